/*
 * Runs a script VM (ScriptVm) as a MIDP MIDlet. The constructor turns application properties into
 * fixed settings. The first startApp builds the canvas, registers key names in CharCodeTable and
 * starts the VM on the start URL; later startApp calls resume it. Canvas input and soft-key
 * commands become events queued on the VM, and the VM paints back through the draw methods, which
 * work only while paintClipped has set clipGraphics. URLs are fetched with hand-written HTTP/1.0
 * requests to a proxy socket, and fetched bytes can sit in a most-recently-used cache guarded by
 * the cache table's monitor, which is loaded from and written back to record stores named with the
 * "_Cache" prefix.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Receives soft-key commands from both the canvas and the text boxes opened by showTextBox. run
 * does one of two jobs, chosen by the calling thread.
 */
public class CachingMidlet extends MIDlet
implements CommandListener, Runnable
{

    public final Display display;
    /**
     * Null until the first startApp, which creates it once; pauseApp and destroyApp do nothing
     * while it is null.
     */
    public ScriptVm scriptVm;
    /**
     * Cleared by destroyApp so that a later exit writes the cache back but does not call
     * notifyDestroyed.
     */
    private boolean destroyNotify;
    public String startUrl;
    public String keymap;
    /**
     * When set, a size change or restart builds a whole new canvas on the UI thread instead of
     * measuring the existing one.
     */
    private boolean resizeNewCanvas;
    /**
     * A value of 0 means no menu key is configured.
     */
    private int menuKey;
    public Canvas canvas;
    public int canvasWidth;
    /**
     * May come from configHeight rather than from the canvas; see updateCanvasSize.
     */
    public int canvasHeight;
    private boolean hasPointerEvents;
    /**
     * While set, startCanvas returns at once.
     */
    private boolean paused;
    /**
     * Bits per colour: the number of times numColors can be halved before reaching 1.
     */
    private final int colorDepth;
    private final boolean colorDisplay;
    /**
     * Graphics of the paint in progress; the draw methods below all draw through it.
     */
    private Graphics clipGraphics;
    private static final String platformInfo;
    private final String buildInfo;
    /**
     * True when the platform string starts with the vendor prefix tested in the static block; only
     * getFontHeight reads it.
     */
    private static final boolean nokiaPlatform;
    /**
     * When set, getFont drops the underline bit and drawText draws the underline as a line.
     */
    private final boolean underlineEnabled;
    /**
     * When set, setSoftKeyLabels appends a space to a label that reads "back" in any case; the
     * next field does the same for "cancel".
     */
    private final boolean backLabelFix;
    private final boolean cancelLabelFix;
    /**
     * Size code used whenever a caller passes size 0: 1 small, 2 large, 0 medium.
     */
    public final int defaultFontSize;
    public final boolean softkeysHidden;
    private final boolean jpgPermitted;
    /**
     * Cleared once a text box hands its contents to the VM in commandAction.
     */
    public boolean keyPressPending;
    /**
     * Capacity of text boxes; showTextBox updates it to the capacity the device actually grants.
     */
    private int editMaxSize;
    private String userAgent;
    /**
     * host:port of the proxy that every fetchUrl request is sent to over a raw socket.
     */
    private String proxyAddress;
    /**
     * Extra request headers from the header-list property; fetchUrl adds them after its defaults,
     * so an equal name replaces a default.
     */
    private Hashtable requestHeaders;
    
    /**
     * Reads every setting from application properties; a missing property, or a numeric one that
     * does not parse, falls back to the default given beside it.
     */
    public CachingMidlet()
    {
        display = Display.getDisplay(this);
        // -1 means no HTTP status has been read yet; getIntAttribute(100) reports it.
        responseCode = -1;
        resizeNewCanvas = false;
        destroyNotify = true;
        clipGraphics = null;
        // Slot 0 holds the F1 soft key and slot 1 the F2 soft key; a null slot has no command.
        softKeys = new Command[2];
        fireCommand = null;
        
        cache = new Hashtable();
        cacheKeys = new Vector();
        
        startUrl =          getStringProperty("UJinn-Url", "");
        keymap =            getStringProperty("UJinn-X-Keymap", "");
        
        f1CmdType =         getIntProperty("UJinn-X-F1CmdType", 2);
        f2CmdType =         getIntProperty("UJinn-X-F2CmdType", 1);
        fireCmdType =       getIntProperty("UJinn-X-FireCmdType", -1);
        
        menuKey =           getIntProperty("UJinn-X-Menu-Key", 0);
        
        // Byte budget of the in-memory cache, 5120 bytes by default; putCached refuses larger
        // entries.
        maxDataSize =       getIntProperty("MIDlet-Data-Size", 5 * 1024);
        
        cacheLen =          getIntProperty("UJinn-X-CacheLen", 1);
        // -1, or any value not above 0, lets updateCanvasSize use the canvas height.
        configHeight =      getIntProperty("UJinn-X-Height", -1);
        // Any value other than exactly "FALSE" turns the label change on.
        backLabelFix =      !getStringProperty("UJinn-X-MaintBackFLabel", "FALSE").equals("FALSE");
        cancelLabelFix =    !getStringProperty("UJinn-X-MaintCancelFLabel", "FALSE").equals("FALSE");
        
        String s =          getStringProperty("UJinn-X-DefaultFontSize", "");
        // Any value other than the two names, including an empty one, gives 0 (medium).
        if(s.equals("_FONT_SIZE_SMALL"))
            defaultFontSize = 1;
        else
        if(s.equals("_FONT_SIZE_LARGE"))
            defaultFontSize = 2;
        else
            defaultFontSize = 0;
        
        s = getStringProperty("UJinn-X-UseUIEUnderlining", "FALSE");
        if(s.equals("FALSE"))
            underlineEnabled = false;
        else
            underlineEnabled = true;
        
        s = getStringProperty("UJinn-X-PermitJPG", "TRUE");
        // Only the exact value "TRUE" permits JPEG; createImage returns null for JPEG data
        // otherwise.
        if(s.equals("TRUE"))
            jpgPermitted = true;
        else
            jpgPermitted = false;
        
        s = getStringProperty("CarrierDeviceId","");
        String buildInfoSetting = getStringProperty("UJinn-X-BuildInfo", "");
        // The carrier device id, when present, is added to the build info that
        // getStringAttribute(100) reports.
        if( 0 != s.compareTo("") )
            buildInfo =     buildInfoSetting + ",CarrierDeviceId: " + s;
        else
            buildInfo =     buildInfoSetting;
        
        getIntProperty("UJinn-X-NetworkTimeout", 60);
        getIntProperty("UJinn-X-NetworkThreadDiscard", 0);
        
        editMaxSize =           getIntProperty("UJinn-X-EditBoxMaxSize", 255);
        
        String maintainSoftkeys = "FALSE";
        if( maintainSoftkeys.equals("TRUE"))
            softkeysHidden =     true;
        else
            softkeysHidden =     false;
        
        colorDisplay =          display.isColor();
        int nColor = 0;
        // For example numColors 256 is halved 8 times to reach 1, giving depth 8; 65536 gives 16
        // and 2 gives 1.
        for(int n = display.numColors(); n > 1 ; n >>=1, ++nColor);
        colorDepth =             nColor;
        
        String newCanvasSetting = getStringProperty("UJinn-X-NewCanvasOnResize", "FALSE");
        if(newCanvasSetting.equals("FALSE"))
            resizeNewCanvas =    false;
        else 
            resizeNewCanvas =    true;
        
        keyPressPending =    false;
        
        requestHeaders =     new Hashtable();
        
        // The first character is the separator and the rest holds "Name: value" entries. For
        // example "|X-A: 1|X-B: 2" yields X-A "1" and X-B "2". At least two characters are needed,
        // a separator and one more.
        String extraHdrs =   getStringProperty("UJinn-X-ReqHdrLst", "");
        if( extraHdrs.length() > 1 ){
            char separator =     extraHdrs.charAt(0);
            extraHdrs =          extraHdrs.substring(1);
            while( extraHdrs.length() > 0 ){
                // Element 0 is the next entry and element 1 the remainder, which is null once no
                // separator is left; that ends the loop below.
                String[] entryAndRest = splitOnce(extraHdrs, separator);
                String[] hdr =         splitOnce(entryAndRest[0], ':');
                requestHeaders.put(hdr[0], hdr[1]);
                if(null != entryAndRest[1])
                    extraHdrs =     entryAndRest[1];
                else
                    extraHdrs =     "";
            }
            
        }
        
        userAgent =          buildUserAgent();
        proxyAddress =   getStringProperty("UJinn-X-Proxy", "wap-gateway.example:80");
    }
    
    /**
     * Builds "Profile/<first profile> Configuration/<configuration>"; for example profiles
     * "MIDP-2.0 JTWI-1.0" with configuration "CLDC-1.1" give "Profile/MIDP-2.0
     * Configuration/CLDC-1.1". Both come from application properties through getStringProperty, so
     * the defaults apply when those properties are absent.
     */
    private String buildUserAgent()
    {
        StringBuffer buffer =   new StringBuffer();
        String configuration =  getStringProperty("microedition.configuration", "CLDC-1.0");
        String profiles =       getStringProperty("microedition.profiles", "MIDP-2.0");
        
        // Only the first of several space-separated profiles is kept.
        int n = profiles.indexOf(" ");
        if( n != -1)
            profiles = profiles.substring(0, n);
        
        buffer.append("Profile/");
        buffer.append(profiles);
        buffer.append(" Configuration/");
        buffer.append(configuration);
        
        return buffer.toString();
    }
    
    /**
     * Integer.parseInt does not trim, so a value such as " 5" or "abc" gives the default as well.
     */
    public final int getIntProperty(String propertyName, int defaultValue)
    {
        String s = getAppProperty(propertyName);
        if (s != null)
        {
            try
            {
                return Integer.parseInt(s);
            }
            catch (NumberFormatException e)
            {
                return defaultValue;
            }
        }
        else
        {
            return defaultValue;
        }
    }
    
    public final String getStringProperty(String propertyName, String defaultValue)
    {
        String s = getAppProperty(propertyName);
        if (s != null)
        {
            return s;
        }
        else
        {
            return defaultValue;
        }
    }
    
    /**
     * Splits at the first c only and trims both halves; for example "Host: h:80" on ':' gives
     * "Host" and "h:80". When c is absent, element 0 is the whole trimmed string and element 1
     * stays null.
     */
    private static String[] splitOnce(String str, char c)
    {
        String s[] = new String[2];
        int i = str.indexOf(c);
        if (i != -1)
        {
            s[0] = str.substring(0, i).trim();
            s[1] = str.substring(i + 1).trim();
        } else
        {
            s[0] = str.trim();
        }
        return s;
    }
    
    
    // -------------------------------------------------------------------------
    //  !!!!!! LIFE CYCLE
    // -------------------------------------------------------------------------
    
    public final void updateCanvasSize()
    {
        canvasWidth = canvas.getWidth();
        // A positive configured height replaces the height the canvas reports.
        canvasHeight = configHeight > 0 ? configHeight : canvas.getHeight();
        StringBuffer msgbuf = new StringBuffer();
        msgbuf.append(canvasWidth); msgbuf.append(",");
        msgbuf.append(canvasHeight);        msgbuf.append(",");
        msgbuf.append(colorDisplay);        msgbuf.append(",");
        msgbuf.append(colorDepth);
    }
    
    /**
     * Called from checkCanvasResize when the canvas size changed while another screen was shown.
     */
    public void startCanvas()
    {
        if(paused)
        {
            return;
        }
        if( resizeNewCanvas ){
            // A new canvas starts with no commands, so the soft keys and the fire command are
            // added again on the UI thread before the VM redraws.
            display.callSerially(new Runnable() { public final void run()
            {
                invokeSetupCanvas(CachingMidlet.this);
                for (int i = 0; i < getSoftKeys(CachingMidlet.this).length; i++)
                { if (getSoftKeys(CachingMidlet.this)[i] != null)
                    canvas.addCommand(getSoftKeys(CachingMidlet.this)[i]);
                }
                if (getFireCommand(CachingMidlet.this) != null)
                    canvas.addCommand(getFireCommand(CachingMidlet.this));
                
                scriptVm.flushCanvas();
            }
            });
        }else{
            updateCanvasSize();
            scriptVm.flushCanvas();
        }
    }



    
    /**
     * The first call builds everything and starts the VM; each later call, after pauseApp, resumes
     * the same VM.
     */
    public final void startApp()
    {
        paused = false;
        if (scriptVm == null)
        {
            scriptVm = new ScriptVm(this, cacheLen);
            setupCanvas();
            // The soft keys have no canvas key code, so fixed codes are registered for them;
            // commandAction and keyReleased look these names up.
            CharCodeTable.addCode("F1", -2147483647);
            CharCodeTable.addCode("F2", -2147483646);
            try
            {
                CharCodeTable.addCode("FIRE", canvas.getKeyCode(Canvas.FIRE));
                CharCodeTable.addCode("LEFT", canvas.getKeyCode(Canvas.LEFT));
                CharCodeTable.addCode("RIGHT", canvas.getKeyCode(Canvas.RIGHT));
                CharCodeTable.addCode("UP", canvas.getKeyCode(Canvas.UP));
                CharCodeTable.addCode("DOWN", canvas.getKeyCode(Canvas.DOWN));
            } catch (IllegalArgumentException ignore)
            {
                throw ignore;
            }
            try
            {
                // A game key is registered only when the device maps it to a negative,
                // non-character code.
                int i = canvas.getKeyCode(Canvas.GAME_A);
                if (i < 0)
                {
                    CharCodeTable.addCode("GAME_A", i);
                }
                i = canvas.getKeyCode(Canvas.GAME_B);
                if (i < 0)
                {
                    CharCodeTable.addCode("GAME_B", i);
                }
                i = canvas.getKeyCode(Canvas.GAME_C);
                if (i < 0)
                {
                    CharCodeTable.addCode("GAME_C", i);
                }
                i = canvas.getKeyCode(Canvas.GAME_D);
                if (i < 0)
                {
                    CharCodeTable.addCode("GAME_D", i);
                }
            } catch (IllegalArgumentException _ex)
            {
            }
            // These keys use their character codes: 35 is '#', 42 is '*' and 32 is a space.
            CharCodeTable.addCode("POUND", 35);
            CharCodeTable.addCode("STAR", 42);
            CharCodeTable.addCode("SPACE", 32);
            CharCodeTable.addCode("BACKSPACE", -301);
            CharCodeTable.addCode("UNLOAD", -300);
            // The VM starts only after the canvas and the key table are in place.
            scriptVm.start(startUrl, null, keymap);
        }else{
            // Size is measured again before resuming, because the screen may have changed while
            // paused.
            updateCanvasSize();
            scriptVm.resume();
            // Same rebuild as in startCanvas, except that commands are left off when
            // softkeysHidden is set.
            if( resizeNewCanvas ){
                display.callSerially(new Runnable() { public final void run()
                {
                    invokeSetupCanvas(CachingMidlet.this);
                    for (int i = 0; i < getSoftKeys(CachingMidlet.this).length; i++)
                    { if (getSoftKeys(CachingMidlet.this)[i] != null && !softkeysHidden)
                        canvas.addCommand(getSoftKeys(CachingMidlet.this)[i]);
                    }
                    if (getFireCommand(CachingMidlet.this) != null && !softkeysHidden)
                        canvas.addCommand(getFireCommand(CachingMidlet.this));
                    
                    scriptVm.flushCanvas();
                }
                });
            }else{
                scriptVm.flushCanvas();
            }
        }
    }
    
    /**
     * createCanvas may be overridden to return null; then no listener, size or display change is
     * made.
     */
    private void setupCanvas()
    {
        canvas = createCanvas();
        if( canvas == null ) return;
        
        if(!softkeysHidden){
            canvas.setCommandListener(this);
            if (fireCmdType > 0)
            {
                // The label is a no-break space, so the command shows no visible text;
                // commandAction turns it into a FIRE press.
                fireCommand = new Command("\u00A0", fireCmdType, 2);
                addCommand(fireCommand);
            }
        }
        
        hasPointerEvents = canvas.hasPointerEvents();
        // The size is measured before the canvas is made current, and onCanvasReady runs only
        // after it is shown.
        updateCanvasSize();
        display.setCurrent(canvas);
        onCanvasReady();
    }
    
    /**
     * Hook that runs once the canvas is current; empty here.
     */
    public void onCanvasReady(){ }
    
    public Canvas getCanvas()
    {
        return canvas;
    }
    
    /**
     * Factory that subclasses may override; setupCanvas calls it each time a canvas is built.
     */
    public Canvas createCanvas()
    {
        return new CanvasScreen(this);
    }
    
    public final void pauseApp()
    {
        if (scriptVm != null){
            scriptVm.pause();
            // paused is set only once a VM exists.
            paused = true;
        }
    }
    
    public final void destroyApp(boolean flag)
    {
        if (scriptVm != null)
        {
            // Cleared before unloading, so an exit reached from unloadAllNow does not report
            // destruction back to the platform.
            destroyNotify = false;
            scriptVm.unloadAllNow();
        }
    }
    
    // -------------------------------------------------------------------------
    //  !!!!!! RUNNABLE
    // -------------------------------------------------------------------------
    
    public final void exit()
    {
        // The cache is written to its record store before the MIDlet reports that it is done.
        unloadCache();
        if (destroyNotify)
        {
            notifyDestroyed();
        }
    }
    
    /******************* read block **************************/
    
    private volatile Thread networkThread = null;
    private volatile HttpConnection conn = null;
    private volatile int responseCode = -1;
    
    /**
     * On the network thread it reads the HTTP status, which blocks, stores -1 on any failure, then
     * clears conn and networkThread so others can see the request has ended. On any other thread,
     * such as one reached through callSerially, it drains the VM's event queue.
     */
    public final void run()
    {
        if (Thread.currentThread() == networkThread)
            try
            {
                responseCode = conn.getResponseCode();
            } catch (Throwable t){
                responseCode = -1;
            } finally {
                conn = null;
                networkThread = null;
            }
            else
            {
                scriptVm.drainEvents();
            }
    }
    
    public void repaintRegion(int x, int y, int w, int h)
    {
        canvas.repaint(x, y, w, h);
        // serviceRepaints makes the call return only after pending repaints have been painted.
        canvas.serviceRepaints();
    }


    /******************* supports feature block **************************/
    public boolean supportsFeature(int feature)
    {
        // The listed feature numbers are always supported, 3 depends on pointer support and 27 on
        // the JPEG setting; any other number is passed to ScriptVm.
        switch(feature)
        {
            case 1:
            case 2:
            case 7:
            case 23:
            case 26:
            {
                return true;
            }
            
            case 3:
                return hasPointerEvents;
                
            case 27:
            {
                return jpgPermitted;
            }
            
            default:
                return ScriptVm.supportsFeature(feature);
        }
    }
    
    /******************* supports capability block **************************/
    
    public final boolean checkCapability(int capability)
    {
        // Capability 0 is whether the display is colour; 3 is always true; any other number is
        // false.
        switch (capability)
        {
            case 0:
            {
                return colorDisplay;
            }
            
            case 3:
            {
                return true;
            }
            
            case 1:
            case 2:
            default:
            {
                return false;
            }
        }
    }
    
    /******************* get int attrib block **************************/
    
    public final int getIntAttribute(int index)
    {
        // Index 7 gives the soft-key count, 2; index 100 the last HTTP status or -1; any unlisted
        // index gives 0.
        switch (index)
        {
            case 0:
            {
                return canvasWidth;
            }
            
            case 1:
            {
                return canvasHeight;
            }
            
            case 2:
            {
                return colorDepth;
            }
            
            case 7:
            {
                return softKeys.length;
            }
            
            case 100:
            {
                return responseCode;
            }
            
            case 10006:
            {
                return editMaxSize;
            }
        }
        return 0;
    }
    /**
     * For example a locale "en_US" becomes "en-US"; "en" is used when the platform reports none.
     */
    private static final String locale = null != System.getProperty("microedition.locale") ? System.getProperty("microedition.locale").replace('_', '-') : "en";
    
    public String getStringAttribute(int index)
    {
        switch(index) {
            case 0:
                return locale;
                
            case 1:
                return "png";
                
            case 100:
                // With build info present, the result is the platform info and the build info
                // joined by a comma.
                if (buildInfo.length() > 0) {
                    return platformInfo + "," + buildInfo;
                }
                return platformInfo;
                
            default:
                break;
        }
        
        return "";
    }
    
    /**
     * Joins platform, configuration and profiles with commas, using "j2me" when no platform is
     * reported and leaving out any part that is missing.
     */
    static
    {
        String s1 = System.getProperty("microedition.platform");
        String s;
        if (s1 != null)
        {
            s = s1;
        } else
        {
            s = "j2me";
        }
        s1 = System.getProperty("microedition.configuration");
        if (s1 != null)
        {
            s = s + "," + s1;
        }
        s1 = System.getProperty("microedition.profiles");
        if (s1 != null)
        {
            s = s + "," + s1;
        }
        platformInfo = s;
        s = platformInfo;
        nokiaPlatform = s.startsWith("Nokia");
    }
    
    
    /******************* font stuff block **************************/
    public final int getFontHeight(int fontsize, int style, int fontFamily)
    {
        if (fontsize == 0)
        {
            fontsize = defaultFontSize;
        }
        Font localFont = getFont(fontsize, style, fontFamily);
        int res = localFont.getHeight();
        
        // For example a 16-pixel font with baseline 11 has 5 pixels below the baseline and is
        // reported as 14 pixels high on that platform.
        if ((nokiaPlatform)&&(res < 19)&&(res - localFont.getBaselinePosition()>=5))
        {
            res = res -2;
        }
        return res;
    }
    
    public final int stringWidth(String str, int fontSize, int style, int fontFamily)
    {
                if (fontSize == 0)
                {
                    fontSize = defaultFontSize;
                }
                Font font = getFont(fontSize, style, fontFamily);
                return font.stringWidth(str);
    }
    
    public final int getWrappedTextHeight(String str, int width, int fontSize, int style, int fontFamily)
    {
        if (fontSize == 0)
        {
            fontSize = defaultFontSize;
        }
        // Wraps with unlimited height and no line list, so only the total height is computed.
        return wrapText(str, width, 0x7fffffff, fontSize, style, fontFamily, getFontHeight(fontSize, style, fontFamily), null);
    }
    
    /**
     * Splits text into lines no wider than width, breaking at newlines, then at the last space
     * that fits, else inside a word. Lines are added to lines when it is not null. It returns the
     * number of lines times fontHeight and stops before a line that would pass maxHeight. Empty
     * text gives 0.
     */
    public final int wrapText(String text, int width, int maxHeight, int fontSize, int style, int fontFamily, int fontHeight, Vector lines)
    {
        if (fontSize == 0)
        {
            fontSize = defaultFontSize;
        }
        Font font = getFont(fontSize, style, fontFamily);
        int y = 0;
        int start = 0;
        int end = -1;
        // start is the first character of the next line; end is the end of the current paragraph,
        // that is, the next newline or the end of the text.
        for (int len = text.length(); start < len && y + fontHeight <= maxHeight; y += fontHeight)
        {
            // The paragraph end is found again only after start has moved past it, so lines
            // wrapped inside one paragraph share the same end.
            if (end < start)
            {
                end = text.indexOf('\n', start);
                if (end == -1)
                {
                    end = len;
                }
            }
            int lineEnd = start;
            int lineWidth = 0;
            // lineEnd stops at the first character that would overflow the width, or at the
            // paragraph end.
            while (lineEnd < end)
            {
                lineWidth += font.charWidth(text.charAt(lineEnd));
                if (lineWidth > width)
                {
                    break;
                }
                lineEnd++;
            }
            // Not even one character fits, so wrapping stops here instead of looping with no
            // progress.
            if (lineEnd == start && lineEnd != end)
            {
                break;
            }
            // For example, in "hello world" with room for 9 characters, lineEnd is 9; scanning
            // back finds the space at 5, the line is "hello", and the next line starts at "world".
            if (lineEnd < end)
            {
                for (int breakpoint = lineEnd; breakpoint > start; breakpoint--)
                {
                    if (text.charAt(breakpoint) == ' ')
                    {
                        lineEnd = breakpoint;
                        break;
                    }
                }
            }
            if (lines != null)
            {
                lines.addElement(text.substring(start, lineEnd));
            }
            start = lineEnd;
            // A line that reaches the paragraph end also skips the newline; an empty paragraph
            // thus gives an empty line.
            if (lineEnd == end)
            {
                start++;
            }
            // Spaces left at a break do not start the next line.
            while (start < len && text.charAt(start) == ' ')
            {
                start++;
            }
        }
        
        return y;
    }
    
    /**
     * Style bits 1, 2 and 4 map to bold, italic and underlined, and size 1 or 2 to small or large
     * with medium otherwise. The face is always FACE_SYSTEM, so fontFamily matters only for the
     * default-font test.
     */
    public final Font getFont(int fontSize, int style, int fontFamily)
    {
        if (fontSize == 0)
        {
            fontSize = defaultFontSize;
        }
        if( underlineEnabled ){     //strip out underline style since its done later
            style = style & ~(1<<2);
        }
        // Because size 0 has been replaced above, the device default font is used only when
        // defaultFontSize is also 0.
        if (fontFamily == 0 && style == 0 && fontSize == 0)
        {
            return Font.getDefaultFont();
        }
        int newStyle = Font.STYLE_PLAIN;
        if ((style & 1) != 0)
        {
            newStyle = Font.STYLE_BOLD;
        }
        if ((style & 1<<1) != 0)
        {
            newStyle |= Font.STYLE_ITALIC;
        }
        if ((style & 1<<2) != 0)
        {
            newStyle |= Font.STYLE_UNDERLINED;
        }
        
        int newSize;
        if (fontSize == 1)
        {
            newSize = Font.SIZE_SMALL;
        } else if (fontSize == 2)
        {
            newSize = Font.SIZE_LARGE;
        } else
        {
            newSize = Font.SIZE_MEDIUM;
        }
        return Font.getFont(Font.FACE_SYSTEM, newStyle, newSize);
    }
    

    /******** lookup methods block********************/
    public static final String lookupKeyName(int i){
        return CharCodeTable.nameFor(i);
    }
    
    public static int countKeyCodes(String str)
    {
        return CharCodeTable.countCodes(str);
    }
    
    public static int lookupKeyCodeAt(String str, int i)
    {
        return CharCodeTable.codeAt(str, i);
    }
    
    public static int lookupKeyCode(String str)
    {
        return CharCodeTable.lastCode(str);
    }
    


    /******Drawing code **************/
    public static final void setColor(Graphics g, int n){
        // MIDP ignores the high byte of the value, so the alpha byte that the draw methods test
        // does not change the colour.
        g.setColor(n);
    }

    /**
     * clipGraphics is set only while paintTracks runs. All draw* methods use it, so
     * calling them outside a paint throws a NullPointerException.
     */
    public final void paintClipped(Graphics g, int x, int y, int w, int h)
    {
        // The clip is set before clipGraphics is published, so everything the VM draws through
        // paintTracks stays inside the region.
        g.setClip(x, y, w, h);
        clipGraphics = g;
        clipGraphics.getClipX();
        clipGraphics.getClipY();
        clipGraphics.getClipWidth();
        clipGraphics.getClipHeight();
        scriptVm.paintTracks(this);
        clipGraphics = null;
    }
    
    public final void paint(Graphics g)
    {
        try {
            // Holding the VM's monitor keeps a paint from running while another thread holds it.
            synchronized (scriptVm){
                paintClipped(g, 0, 0, canvasWidth, canvasHeight);
            }
        }catch (Throwable t) {  ;   } //ignore exceptions while painting
    }
    
    public void drawLine(int x1, int y1, int x2, int y2, int color)
    {
        clipGraphics.drawLine(x1, y1, x2, y2);
    }
    
    public void drawBox(int x, int y, int width, int height, int color1, int color2)
    {
        // A colour with a zero high byte is not drawn; the fill is drawn first so the frame lies
        // on top of it.
        int col2Opt = 0xff000000 & color2;
        
        if(col2Opt != 0){
            setColor(clipGraphics, color2);
            clipGraphics.fillRect(x, y, width, height);
        }
        
        int col1Opt = 0xff000000 & color1;
        if( col1Opt != 0 ){
            setColor(clipGraphics, color1);
            // drawRect covers width+1 pixels, so width-1 keeps the frame inside the box; for
            // example x 0 and width 10 give an outline over pixels 0 to 9.
            clipGraphics.drawRect(x, y, width-1, height-1);
        }
    }
    
    public final void drawEllipse(int x, int y, int arcWidth, int arcHeight, int col1, int col2)
    {
        boolean colorOpt1 = (0xff000000 & col1) != 0;
        if (colorOpt1)
        {
            // drawArc covers width+1 pixels, so an outlined ellipse is shrunk by one; the fill
            // then uses the same reduced size.
            arcWidth--;
            arcHeight--;
        }
        boolean colorOpt2 = (0xff000000 & col2) != 0;
        if (colorOpt2)
        {
            setColor(clipGraphics, col2);
            clipGraphics.fillArc(x, y, arcWidth, arcHeight, 0, 360);
        }
        if (colorOpt1)
        {
            setColor(clipGraphics, col1);
            clipGraphics.drawArc(x, y, arcWidth, arcHeight, 0, 360);
        }
    }
    
    
    /**
     * A single point draws one pixel; otherwise each pair of neighbours is joined and the last
     * point is joined to the first. A fully opaque colour draws straight on the graphics, while
     * any other non-zero alpha goes through drawLine. y is indexed up to the length of x.
     */
    public final void drawPolygon(int[] x, int[] y, int color)
    {
        int colorOpt = 0xff000000 & color;
        if (colorOpt != 0)
        {
            setColor(clipGraphics, color);
            int sides = x.length;
            
            if( sides == 1){
                if(colorOpt == 0xff000000 )
                    clipGraphics.drawLine( x[0], y[0], x[0], y[0] );
                else
                    drawLine( x[0], y[0], x[0], y[0], color );
                return;
            }
            int k;
            for (k = 1; k < sides; k++) {
                if(colorOpt == 0xff000000 )
                    clipGraphics.drawLine( x[k-1], y[k-1], x[k], y[k] );
                else
                    drawLine(x[k - 1], y[k - 1], x[k], y[k], color );
            }
            // With exactly two points the closing edge would repeat the only edge, so it is drawn
            // only for three or more.
            if( sides > 2 ){
                k--;
                if(colorOpt == 0xff000000 )
                    clipGraphics.drawLine( x[k], y[k], x[0], y[0] );
                else
                    drawLine(x[k], y[k], x[0], y[0], color );
            }
        }
    }
    
    /**
     * Same as drawPolygon, without the closing edge.
     */
    public final void drawPolyline(int[] x, int[] y, int color)
    {
        int colorOpt = 0xff000000 & color;
        
        if (colorOpt != 0)
        {
            setColor(clipGraphics, color);
            int sides = x.length;
            
            if( sides == 1){
                if(colorOpt == 0xff000000 )
                    clipGraphics.drawLine( x[0], y[0], x[0], y[0] );
                else
                    drawLine( x[0], y[0], x[0], y[0], color );
                return;
            }
            int k;
            for (k = 1; k < sides; k++) {
                if(colorOpt == 0xff000000 )
                    clipGraphics.drawLine( x[k-1], y[k-1], x[k], y[k] );
                else
                    drawLine(x[k - 1], y[k - 1], x[k], y[k], color );
            }
        }
    }
    
    public final void drawBoxOrFrame(int x, int y, int width, int height, int color1, int color2)
    {
        int fillAlpha = 0xff000000 & color2;
        int frameAlpha = 0xff000000 & color1;
        // With both colours fully opaque it draws directly; otherwise drawBox is called when the
        // sum of the two masked bytes is non-zero, which it is not when both are zero.
        if ((fillAlpha == 0xff000000) && (frameAlpha == 0xff000000))
        {
            if (fillAlpha != 0 )
            {
                setColor(clipGraphics, color2);
                clipGraphics.fillRect(x, y, width, height);
            }
            if (frameAlpha != 0)
            {
                setColor(clipGraphics, color1);
                clipGraphics.drawRect(x, y, width - 1, height - 1);
            }
            return;
        }
        else if ((fillAlpha + frameAlpha) != 0)
        {
            drawBox(x, y, width, height, color1, color2);
        }
    }
    
    public final void drawText(String text, int fontSize, int fontStyle, int fontFamily, int x, int y, int color)
    {
        if (fontSize == 0)
        {
            fontSize = defaultFontSize;
        }
        int colorOpt = 0xff000000 & color;
        if( colorOpt != 0){
            Font font = getFont(fontSize, fontStyle, fontFamily);
            clipGraphics.setFont(font);
            setColor(clipGraphics, color);
            int style = Graphics.TOP | Graphics.LEFT;
            clipGraphics.drawString(text, x, y, style);
            // The line is drawn by hand when underlining was asked for but the chosen font is not
            // underlined, as happens when getFont removed the bit.
            boolean drawUnderlined = (Font.STYLE_UNDERLINED & fontStyle) != 0 && ( !font.isUnderlined() );
            if(drawUnderlined){
                int width = font.stringWidth(text);
                if(width > 0 ){
                    int posBaseline = font.getBaselinePosition();
                    int height = getFontHeight(fontSize, fontStyle, fontFamily);
                    // The line sits on the baseline, kept inside the line height; for example
                    // baseline 14 and height 14 put it at y+13, while baseline 12 puts it at y+12.
                    if(posBaseline >= height)
                        posBaseline = height - 1;
                    if(colorOpt == 0xff000000 )
                        clipGraphics.drawLine( x, y + posBaseline, x + width - 1, y + posBaseline );
                    else
                        drawLine( x, y + posBaseline, x + width - 1, y + posBaseline, color );
                }
            }
        }
    }
    
    /**
     * Draws the image so that its point (anchorX, anchorY) lands at (clipX, clipY), showing only
     * the clip rectangle. For example anchor (16, 0) and clip (10, 20, 16, 16) place the image at
     * (-6, 20) and show its columns 16 to 31. Nothing is drawn when the rectangle misses the
     * current clip.
     */
    public final void drawImage(PendingMessage pmsg, int anchorX, int anchorY, int clipX, int clipY, int clipWidth, int clipHeight)
    {
        Image image = (Image) pmsg.getValue();
        if( image != null ) {
            int clipEndX = clipX + clipWidth;
            int clipEndY = clipY + clipHeight;
            int ox = clipGraphics.getClipX();
            int oy = clipGraphics.getClipY();
            int ow = clipGraphics.getClipWidth();
            int oh = clipGraphics.getClipHeight();
            if (clipX < ox + ow && clipEndX > ox && clipY < oy + oh && clipEndY > oy) {
                int imgWidth = image.getWidth();
                int imgHeight = image.getHeight();
                // An extra clip is needed unless the image starts at its origin and fits inside
                // the rectangle; the saved clip is restored afterwards.
                boolean boolNeedClipped = !(anchorX == 0 && anchorY == 0 && imgWidth <= clipWidth && imgHeight <= clipHeight);
                if (boolNeedClipped) clipGraphics.clipRect(clipX,clipY,clipWidth,clipHeight);
                clipGraphics.drawImage(image, clipX - anchorX , clipY - anchorY , Graphics.TOP | Graphics.LEFT);
                if (boolNeedClipped) clipGraphics.setClip(ox, oy, ow, oh);
            }
        }
    }
    
    public final void setClipRect(int x, int y, int w, int h)
    {
        // clipRect intersects with the current clip, so it can only shrink it; use saveClip and
        // restoreClip to undo.
        clipGraphics.clipRect(x, y, w, h);
    }

    /**
     * Returns the current clip as an int[4] of x, y, width and height; restoreClip expects exactly
     * this object.
     */
    public static Object saveClip(CachingMidlet midlet)
    {
        int clip[] = new int[4];
        clip[0] = midlet.clipGraphics.getClipX();
        clip[1] = midlet.clipGraphics.getClipY();
        clip[2] = midlet.clipGraphics.getClipWidth();
        clip[3] = midlet.clipGraphics.getClipHeight();
        return clip;
    }
    
    public static void restoreClip(CachingMidlet midlet, Object savedClip)
    {
        int clip[] = (int[])savedClip;
        midlet.clipGraphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public final void keyPressed(int keyCode)
    {
        scriptVm.enqueueKeyPressed(keyCode);
    }
    
    public final void keyReleased(int keyCode)
    {
        // Releases of the soft-key codes are dropped here, because commandAction sends those
        // releases itself.
        if( lookupKeyCode("F1") != keyCode && lookupKeyCode("F2") != keyCode)
            scriptVm.enqueueKeyReleased(keyCode);
    }
    
    public final void keyRepeated(int keyCode)
    {
        scriptVm.enqueueKeyRepeated(keyCode);
    }
    
    public final boolean isMenuKey(int keyCode)
    {
        return menuKey != 0 && menuKey == keyCode;
    }
    
    public static int identity(int param)
    {
        return param;
    }
    
    public final void pointerPressed(int x, int y)
    {
        // A press queues a pointer event first and then a click event; a release does the same.
        scriptVm.enqueuePointerPressed(x, y);
        scriptVm.enqueueClickPressed(x, y);
    }
    
    public final void pointerReleased(int x, int y)
    {
        scriptVm.enqueuePointerReleased(x, y);
        scriptVm.enqueueClickReleased(x, y);
    }
    
    public final void pointerDragged(int x, int y)
    {
        scriptVm.enqueuePointerDragged(x, y);
    }
    
    /**
     * Commands other than the two soft keys and the fire command are ignored.
     */
    public final void commandAction(Command c, Displayable d)
    {
        int event = Integer.MIN_VALUE;
        if (c == softKeys[0])
            event = lookupKeyCode("F1");
        else if (c == softKeys[1])
            event = lookupKeyCode("F2");
        else if (c == fireCommand)
            event = lookupKeyCode("FIRE");
        if (event == Integer.MIN_VALUE)
            return;
        if (d == canvas) {
            // FIRE on the canvas is sent as press, release and repeat in turn; soft keys send only
            // a release.
            if (event == lookupKeyCode("FIRE")){
                scriptVm.enqueueKeyPressed(event);
                scriptVm.enqueueKeyReleased(event);
                scriptVm.enqueueKeyRepeated(event);
            }else
                scriptVm.enqueueKeyReleased(event);
        } else {
            // From a text box, the key code and the text are sent together as one text-entered
            // event.
            scriptVm.enqueueTextEntered(event, ((TextBox) d).getString());
            this.keyPressPending = false;
        }
    }
    
    /**
     * labels needs one element per soft key; a null label removes that key. F1 gets priority 2 and
     * F2 priority 3, the old command is removed before the new one is added, and the canvas is
     * redrawn at the end.
     */
    public void setSoftKeyLabels(String labels[])
    {
        int length = softKeys.length;
        for (int i = 0; i < length; i++)
        {
            Command sk = softKeys[i];
            Command newsk = null;
            String s;
            if ((s = labels[i]) != null)
            {
                if( backLabelFix && s.toLowerCase().equals("back")){
                    s = s + " ";
                }
                if( cancelLabelFix && s.toLowerCase().equals("cancel")){
                    s = s + " ";
                }
                newsk = (i == 0) ? new Command(s, f1CmdType, 2) : new Command(s, f2CmdType, 3);
            }
            softKeys[i] = newsk;
            if (sk != null)
                removeCommand(sk);
            if (newsk != null)
                addCommand(newsk);
        
        }
        
        scriptVm.flushCanvas();
    }
    
    public final void addCommand(Command c)
    {
        canvas.addCommand(c);
    }
    
    public final void removeCommand(Command c)
    {
        canvas.removeCommand(c);
    }
    
    public final void showTextBox(String title, String text)
    {
        // The text is cut to the capacity first, because the TextBox constructor throws
        // IllegalArgumentException for text longer than its maximum size.
        if( text != null && text.length() > editMaxSize )
            text = text.substring(0,editMaxSize);
        
        TextBox tb = new TextBox(title, text, editMaxSize, TextField.ANY);
        // The device may grant less than requested, and later boxes use what it granted.
        editMaxSize =     tb.getMaxSize();
        int length = softKeys.length;
        for (int i = 0; i < length; i++)
            if (softKeys[i] != null){
                // BACK soft keys are replaced with OK ones on the canvas as well, and the change
                // persists after the TextBox closes.
                if ((softKeys[i].getCommandType() == Command.BACK)){
                    removeCommand(softKeys[i]);
                    softKeys[i] = new Command(softKeys[i].getLabel(), Command.OK,softKeys[i].getPriority());
                    addCommand(softKeys[i]);
                }
                tb.addCommand(softKeys[i]);
            }
        // With this listener, the commands arrive in commandAction with the text box as the
        // displayable, which selects the text-entered path.
        tb.setCommandListener(this);
        showScreen(tb);
    }
    
    public void showScreen(Displayable screen) {
        // The canvas size is recorded before leaving, so checkCanvasResize can tell whether it
        // changed meanwhile.
        lastWidth = canvas.getWidth();
        lastHeight = canvas.getHeight();
        display.setCurrent(screen);
    }
    
    public final void resume() {
        checkCanvasResize();
    }

    public void checkCanvasResize() {
        
        display.setCurrent(canvas);
        // For example 240x320 recorded and 320x240 now means the canvas is restarted; an unchanged
        // size only brings it back to the front.
        if (canvas.getWidth() != lastWidth || canvas.getHeight() != lastHeight) {
            startCanvas();
        }
    }
    
    /************************** URL-ENCODING BLOCK ***********************/
    public static final String urlEncode(final String stringToEncode) {
        // ASCII letters and digits are kept; every other character becomes percent-escaped UTF-8
        // bytes: one byte up to 0x7F, two up to 0x7FF, else three. For example a space gives
        // "%20", '-' gives "%2D", and 'é' (0xE9) gives "%C3%A9".
        final StringBuffer sb = new StringBuffer();
        final int length = stringToEncode.length();
        
        for (int loop = 0; loop < length; loop++) {
            char c = stringToEncode.charAt(loop);
            if ('A' <= c && c <= 'Z' ) {
                sb.append(c);
            } else if ('a' <= c && c <= 'z' ) {
                sb.append(c);
            } else if ('0' <= c && c <= '9' ) {
                sb.append(c);
            } else {
                if (c <= 0x7f) {
                    appendPercentEncoded(sb, c);
                } else if (c <= 0x07FF) {
                    appendPercentEncoded(sb, 0xC0 | (c >> 6));
                    appendPercentEncoded(sb, 0x80 | (c & 0x3F));
                } else {
                    appendPercentEncoded(sb, 0xE0 | (c >> 12));
                    appendPercentEncoded(sb, 0x80 | ((c >> 6) & 0x3F));
                    appendPercentEncoded(sb, 0x80 | (c & 0x3F));
                }
            }
        }
        
        return sb.toString();
    }
    
    private static void appendPercentEncoded(final StringBuffer sb, int b) {
        sb.append('%');
        appendHexDigits(sb, b);
    }
    
    /**
     * Writes the low byte as two upper-case hex digits; for example 0xA9 gives "A9".
     */
    private static void appendHexDigits(final StringBuffer sb, int b) {
        int i = (b & 0xf0) >> 4;
        sb.append((char)(i < 10 ? '0' + i : 'A' + i - 10));
        i = b & 0xf;
        sb.append((char)(i < 10 ? '0' + i : 'A' + i - 10));
    }
    
    /************************** network READ BLOCK ***********************/
    private static String readLine(InputStream is) {
        StringBuffer sb = new StringBuffer();
        boolean eol = false;
        
        try {
            int c = is.read();
            while(!eol && -1 != c) {
                switch (c) {
                    case '\r':
                        c = is.read();
                        switch (c) {
                            case '\n':
                                eol = true;
                                break;
                            case -1:
                                eol = true;
                                break;
                            default:
                                // a CR not followed by LF also ends the line;
                                // the character after it is kept
                                sb.append((char)c);
                                eol = true;
                                break;
                        }
                        break;
                    default:
                        sb.append((char)c);
                        break;
                }
                
                if (!eol) {
                    c = is.read();
                }
            }
        } catch (IOException e) {
        }
        
        return sb.toString();
    }
    
    public final byte[] fetchUrl(String url)
    throws IOException {
        String proxyURL;
        String requestLine;
        String hostport;
        String path;
        int pathIndex;
        InputStream is = null;
        OutputStream os = null;
        StreamConnection sc = null;
        byte[] content = null;
        
        // "uie_http:..." becomes "http:..."
        if (url.startsWith("uie_http:"))
            url = url.substring("uie_".length());
        
        proxyURL = "socket://"+proxyAddress;
        
        
        pathIndex = url.indexOf("/", "http://".length());
        if (pathIndex > 0) {
            path = url.substring(pathIndex);
            hostport = url.substring("http://".length(), pathIndex);
        } else {
            path = "/";
            hostport = url.substring("http://".length());
        }
        
        // A host without a colon gets port 80, so the request line and the Host header always
        // carry a port.
        if( hostport.indexOf(':') < 0 ) {
            hostport = hostport + ":80";
        }
        
        try{
            sc = (StreamConnection)Connector.open(proxyURL, Connector.READ_WRITE, true);
            is = sc.openInputStream();
            os = sc.openOutputStream();
            Hashtable requestHeaders = new Hashtable();
            requestHeaders.put("Host", hostport);
            requestHeaders.put("User-Agent",userAgent);
            requestHeaders.put("Content-Language", "en-US");
            requestHeaders.put("Accept", "*/*");
            requestHeaders.put("Connection", "Keep-Alive");
            
            // Configured headers are copied in after the defaults, so one with the same exact name
            // replaces the default value.
            if(this.requestHeaders.size() > 0 ){
                Enumeration keys = this.requestHeaders.keys();
                while(keys.hasMoreElements()){
                    String key = (String)keys.nextElement();
                    requestHeaders.put(key, this.requestHeaders.get(key));
                }
            }
            
            String method = "GET";
            
            // The request line carries the absolute URL, which is the form a proxy forwards.
            requestLine = method + " http://" + hostport + path + " HTTP/1.0";
            os.write(requestLine.getBytes());
            os.write("\r\n".getBytes());
            
            String key;
            Enumeration keys = requestHeaders.keys();
            // Headers go out in the table's enumeration order; a blank line then ends the request.
            while (keys.hasMoreElements()) {
                key = (String) keys.nextElement();
                os.write(key.getBytes());
                os.write(": ".getBytes());
                os.write(((String) requestHeaders.get(key)).getBytes());
                os.write("\r\n".getBytes());
            }
            os.write("\r\n".getBytes());
            os.flush();
            
            int rc = 0;
            boolean readHeaders = false;
            
            Hashtable responseHeaders = new Hashtable();
            String line;
            // A blank line ends the headers; so does end of stream, because readLine then returns
            // an empty string.
            while (!readHeaders) {
                line = readLine(is);
                
                if (line.length() == 0) {
                    readHeaders = true;
                } else if (line.startsWith("HTTP/")) {
                    // For example "HTTP/1.0 200 OK" gives "200 OK" after the first space and then
                    // status 200.
                    line = splitOnce(line, ' ')[1];
                    rc = Integer.parseInt(splitOnce(line, ' ')[0]);
                } else {
                    String headerName = null;
                    String headerValue = null;
                    
                    // Names are stored in lower case so the "content-length" lookup matches any
                    // case; values are trimmed.
                    headerName = splitOnce(line, ':')[0].toLowerCase();
                    headerValue = splitOnce(line, ':')[1].trim();
                    responseHeaders.put(headerName, headerValue);
                }
            }     // end while (!readHeaders)
            
            String contentLength = null;
            contentLength = (String) responseHeaders.get("content-length");
            
            int contentLenInt;
            if(null == contentLength )
                contentLenInt = -1;
            else
                contentLenInt = Integer.parseInt(contentLength);
                
            responseCode = rc;
                
            if (responseCode == 200) {
                // With a length given, exactly that many bytes are read and a shorter stream
                // fails; the buffer starts at no more than 512 bytes. A length of 0 gives an empty
                // array.
                if (contentLenInt != -1) {
                    if (contentLenInt < 0)
                        throw new IOException("Invalid Content-Length");
                    byte[] b = new byte[128];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(contentLenInt, 512));
                    int remaining = contentLenInt;
                    while (remaining > 0) {
                        int n = is.read(b, 0, Math.min(b.length, remaining));
                        if (n == -1)
                            throw new EOFException();
                        baos.write(b, 0, n);
                        remaining -= n;
                    }
                    content = baos.toByteArray();
                }else{      // no content length: read until the connection closes
                    byte[] b = new byte[128];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
                    
                    for (int n; (n = is.read(b)) != -1; ){
                        baos.write(b, 0, n);
                    }
                    content = baos.toByteArray();
                }
            } else {
                throw new IOException("ResponseCode not OK");
            }
                
            
        }catch( IOException ioe )
        {
            // Every failure is rethrown as an IOException whose message records its kind, after it
            // is logged.
            System.err.println("readUrlx1: " + ioe.toString());
            throw new IOException("IOException @ readUrl(): "+ioe.toString());
        }catch( SecurityException se )
        {
            System.err.println("readUrlx2: " + se.toString());
            throw new IOException("Security Exception @ readUrl(): "+se.toString());
        }catch( Exception e )
        {
            System.err.println("readUrlx1: " + e.toString());
            throw new IOException("generic Exception @ ReadUrl: "+e.toString());
        }finally
        {
            try {
                if(is!=null){
                    is.close();
                }
            } catch (IOException e) {
            }
            
            try {
                if(os!=null){
                    os.close();
                }
            } catch (IOException e) {
            }
            
            try {
                if(sc!=null){
                    sc.close();
                }
            } catch (IOException e) {
            }
        }
        
        return content;
    }
    
    
    
    /************************ FORMAT PARSER BLOCK ************************/
    
    public final Object createImage(byte[] buffer) throws Exception {
        // PNG and GIF data are decoded whatever the settings; JPEG only when permitted; any other
        // data gives null. A decoding error from createImage is passed on.
        if (ScriptVm.isPng(buffer)
        || ScriptVm.isGif(buffer)){
            return Image.createImage(buffer, 0, buffer.length);
        }
        if (jpgPermitted && (ScriptVm.isJpeg(buffer))){
            return Image.createImage(buffer, 0, buffer.length);
        }else{
            return null;
        }
    }
    
    /**
     * Returns true, after redrawing the canvas, only when the message holds a decoded Image.
     */
    public final boolean onImageLoaded(PendingMessage pmsg) throws Exception{
        Object object = pmsg.getValue();
        
        if (object instanceof Image){
            scriptVm.flushCanvas();
            return true;
        }
        return false;
    }
    
    /**
     * Both hooks do nothing here and can be overridden.
     */
    public void openUrl(String url) {;}
    public void callNumber(String phone)  {;}
    
    /**
     * Set by showScreen, read by checkCanvasResize.
     */
    public int lastWidth;
    public int lastHeight;
    
    
    private final int cacheLen;
    private final int configHeight;
    private final int f1CmdType;
    private final int f2CmdType;
    private final int fireCmdType;
    private final Command softKeys[];
    private Command fireCommand;
    
    /***************** CACHING *********************************/
    
    private final Hashtable cache;
    private final Vector cacheKeys;
    private final int maxDataSize;
    /**
     * Whether the record store has already been loaded into memory; cache reads load it lazily.
     */
    private boolean storeLoaded;
    /**
     * Sum of the lengths of all cached arrays, kept in step by each change to cache.
     */
    private int cacheBytes;
    
    /**
     * Frees record-store space by loading the cache, which deletes the "_Cache" stores. It returns
     * true only when a store was deleted, which can happen only on the first call after a load
     * reset, so callers retry at most once.
     */
    private boolean evictStores()
    throws RecordStoreException
    {
        synchronized (cache){
            return ensureCacheLoaded();
        }
    }
    
    private boolean ensureCacheLoaded()
    throws RecordStoreException
    {
        // The flag is set before reading, so a failed read is not tried again. After loading, the
        // stores are deleted and the cache lives only in memory until unloadCache writes it back.
        if (!storeLoaded){
            storeLoaded = true;
            readCacheStore();
            return deleteCacheStores();
        }else
            return false;
    }
    
    private void unloadCache(){
        synchronized (cache){
            if(storeLoaded){
                writeCacheStore();
                clearCache();
                // Resetting the flag makes the next cache access read the store again.
                storeLoaded = false;
            }
        }
    }
    
    /**
     * Record 1 holds the index and records 2 onwards hold the data, in index order; an empty
     * record is an entry that writeCacheStore left out. A missing store leaves the cache empty. A
     * wrong marker stops loading, and any other error clears what was loaded.
     */
    private void readCacheStore() {
        try {
            RecordStore store = RecordStore.openRecordStore("_Cache", false);
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // A record that does not start with the marker is not this index, so nothing is
                // loaded.
                if (dis.readInt() != 0x53507634) return;
                short count = dis.readShort();
                for (int i = 0; i < count; i++) {
                    String key = dis.readUTF();
                    // The data of the key at index position i is record i+2, because record 1 is
                    // the index.
                    byte[] data = store.getRecord(i + 2);
                    if (data == null) continue;
                    cacheKeys.addElement(key);
                    cache.put(key, data);
                    cacheBytes += data.length;
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            return;
        } catch (Throwable t) {
            clearCache();
        }
    }
    
    /**
     * Does nothing when the cache is empty. Otherwise it rebuilds the store from scratch, so the
     * index becomes record 1 and the data records follow as 2, 3 and so on, in the same order as
     * the keys in the index. A full store ends the write early.
     */
    private void writeCacheStore() {
        int count = cacheKeys.size();
        if (count == 0) return;
        try {
            deleteRecordStore("_Cache");
            RecordStore store = RecordStore.openRecordStore("_Cache",
            true);
            try {
                byte[] index = serializeIndex();
                store.addRecord(index, 0, index.length);
                for (int i = 0; i < count; i++) {
                    String key = (String) cacheKeys.elementAt(i);
                    byte[] data = (byte[]) cache.get(key);
                    
                    // an entry that would leave less than 2048 bytes free is stored empty, so each
                    // record stays at its key's place; readCacheStore skips it
                    if (data.length > store.getSizeAvailable() - 2048) data = new byte[0];
                    
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreFullException e) {
            return;
        } catch (Throwable t) {
        }
    }
    
    /**
     * Writes the marker, the key count as a short, then each key in UTF form, most recent first.
     */
    private byte[] serializeIndex() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(0x53507634);
        int count = cacheKeys.size();
        dos.writeShort(count);
        for (int i = 0; i < count; i++) {
            dos.writeUTF((String) cacheKeys.elementAt(i));
        }
        return baos.toByteArray();
    }
    
    private void clearCache()
    {
        cache.clear();
        cacheKeys.removeAllElements();
        cacheBytes = 0;
    }
    
    /**
     * Deletes every record store whose name begins with "_Cache" and reports whether any was
     * deleted.
     */
    private static boolean deleteCacheStores()
    throws RecordStoreException
    {
        boolean anyStoreDeleted = false;
        String stores[] = RecordStore.listRecordStores();
        if (stores != null)
        {
            int length = stores.length;
            for (int i = 0; i < length; i++)
            {
                if (stores[i].startsWith("_Cache"))
                    anyStoreDeleted |= deleteRecordStore(stores[i]);
            }
            
        }
        return anyStoreDeleted;
    }
    
    /**
     * Loads the store on first use. A hit moves the key to the front so it is evicted last; a miss
     * returns null and changes nothing.
     */
    public final byte[] getCached(String key)
        throws RecordStoreException {
        byte[] data;
        synchronized (cache) {
            ensureCacheLoaded();
            data = (byte[]) cache.get(key);
            if (data == null) return null;
            int index = cacheKeys.indexOf(key);
            if (index > 0) {
                cacheKeys.removeElementAt(index);
                cacheKeys.insertElementAt(key, 0);
            }
        }
        return data;
    }
    
    /**
     * Entries larger than the whole budget are refused. Otherwise an entry of the same URL is
     * dropped, then the least recently used entries are evicted until the new one fits. For
     * example, with a budget of 5120, 4000 bytes used and 2000 new bytes, at least 880 bytes are
     * evicted.
     */
    public final boolean putCached(String url, byte data[]) {
        if (data.length > maxDataSize) return false;
        synchronized (cache) {
            byte[] old = (byte[]) cache.remove(url);
            if (old != null) {
                cacheKeys.removeElement(url);
                cacheBytes -= old.length;
            }
            int excess = cacheBytes + data.length - maxDataSize;
            // Eviction runs from the end of the list, the least recently used; removing at i does
            // not shift the entries still to be checked.
            for (int i = cacheKeys.size(); excess > 0 && --i >= 0;) {
                Object evictedUrl = cacheKeys.elementAt(i);
                cacheKeys.removeElementAt(i);
                int evictedBytes = ((byte[]) cache.remove(evictedUrl)).length;
                cacheBytes -= evictedBytes;
                excess -= evictedBytes;
            }
            if (excess <= 0) {
                cache.put(url, data);
                cacheKeys.insertElementAt(url, 0);
                cacheBytes += data.length;
                return true;
            } else {
                return false;
            }
        }
    }
    
    public final void invalidateCached(String url)
    throws RecordStoreException
    {
        synchronized (cache)
        {
            if ("/*".equals(url))
            {
                storeLoaded = true;
                clearCache();
                deleteCacheStores();
            } else
            {
                ensureCacheLoaded();
                byte data[] = (byte[]) cache.remove(url);
                if (data != null)
                {
                    cacheKeys.removeElement(url);
                    cacheBytes -= data.length;
                }
            }
        }
    }
    
    /**
     * Returns record 1 of the named store. If the store is full, it frees space once through
     * evictStores and tries again; it rethrows when nothing was freed.
     */
    private byte[] readRecordStore(String storeName)
    throws RecordStoreException
    {
        for(;;) {
            try {
                RecordStore store = RecordStore.openRecordStore(storeName, false);
                try {
                    return store.getRecord(1);
                } finally {
                    store.closeRecordStore();
                }
            } catch (RecordStoreFullException e) {
                if (!evictStores()) throw e;
            }
        }
    }
    
    /**
     * Replaces the store with one record holding data. If adding fails, the new store is deleted
     * so no empty store is left. A full store is handled as in readRecordStore.
     */
    private void writeRecordStore(String storeName, byte[] data)
    throws RecordStoreException
    {
        deleteRecordStore(storeName);
        boolean added = false;
        while (!added) {
            try {
                RecordStore store = RecordStore.openRecordStore(storeName, true);
                try {
                    store.addRecord(data, 0, data.length);
                    added = true;
                } finally {
                    store.closeRecordStore();
                    if (!added) RecordStore.deleteRecordStore(storeName);
                }
            } catch (RecordStoreFullException e) {
                if (!evictStores()) throw e;
            }
        }
    }
    
    /**
     * Returns false only when the store does not exist; other errors are passed on.
     */
    private static boolean deleteRecordStore(String storeName)
    throws RecordStoreException
    {
        try {
            RecordStore.deleteRecordStore(storeName);
            return true;
        } catch (RecordStoreNotFoundException e) {
            return false;
        }
    }
    
    public final byte[] loadStore(String storeName)
    throws RecordStoreException
    {
        // RecordStoreNotFoundException is a subclass of RecordStoreException, so it must be caught
        // first: a missing store gives null, and any other error deletes the store before
        // rethrowing.
        try {
            return readRecordStore(storeName);
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (RecordStoreException e) {
            deleteStore(storeName);
            throw e;
        }
    }
    
    public final void saveStore(String storeName, byte data[])
    throws RecordStoreException
    {
        writeRecordStore(storeName, data);
    }
    
    /**
     * Deleting a store that does not exist is not an error.
     */
    public static void deleteStore(String storeName)
    throws RecordStoreException
    {
        deleteRecordStore(storeName);
    }

    /**
     * Static accessors that the anonymous Runnables in startCanvas and startApp use to reach
     * private members; getSoftKeys returns the live array.
     */
    public static void invokeSetupCanvas(CachingMidlet obj)
    {
        obj.setupCanvas();
    }
    
    public static Command[] getSoftKeys(CachingMidlet obj)
    {
        return obj.softKeys;
    }
    
    public static Command getFireCommand(CachingMidlet obj)
    {
        return obj.fireCommand;
    }
    
}
