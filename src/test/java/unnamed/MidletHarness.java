package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import gateway.GatewayStub;

/**
 * Test helper: runs a MIDlet of the project in this JVM under MicroEmulator's headless host, the
 * way org.microemu.app.Headless does (--rms memory --appclassloader system --propertiesjad), with
 * a JAD written to a temp file. Pages are served as classpath resources (ScriptVm.loadBytes looks
 * there first) or, with gateway(), through the gateway stand-in. Input goes through the device's
 * display (MicroEmulator's event thread), and screen() paints the current displayable into an
 * image. Starting again in the same JVM destroys the MIDlet before; restart() keeps the record
 * stores.
 */
public final class MidletHarness
{
	public interface Condition
	{
		boolean holds() throws Exception;
	}

	public static final long TIMEOUT = 10000;
	private static final String HOST = "http://test.invalid/";
	private static int count;
	private static String lastError;

	private final Map jad = new LinkedHashMap();
	private final String dir = "ujtest/" + ++count + "-" + System.nanoTime() % 100000 + "/";
	private final List platformRequests = new Vector();
	private Class midletClass;
	private CachingMidlet midlet;
	private RecordStoreManager records;
	private GatewayStub gateway;
	private File gatewayRoot;

	static {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t)
			{
				if (level == ERROR)
					lastError = text + (null == t ? "" : ": " + t);
			}
		});
	}

	/** Adds a JAD property; call before start. */
	public MidletHarness jad(String key, String value)
	{
		jad.put(key, value);
		return this;
	}

	/** Serves bytes as a resource of the MIDlet's class path; returns its absolute URL. */
	public String serve(String name, byte[] bytes)
	{
		write(new File(classesRoot(), dir + name), bytes);
		return HOST + dir + name;
	}

	/** Starts the gateway stand-in (again: a new one on the same files) and points UJinn-X-Proxy at it; call before start. */
	public MidletHarness gateway() throws IOException
	{
		if (null == gatewayRoot) {
			gatewayRoot = File.createTempFile("gateway", "");
			gatewayRoot.delete();
			gatewayRoot.mkdirs();
		}
		gateway = new GatewayStub(gatewayRoot, 0);
		gateway.start();
		return jad("UJinn-X-Proxy", "localhost:" + gateway.getPort());
	}

	/** The gateway stand-in (its port, stop()); null before gateway(). */
	public GatewayStub gatewayStub()
	{
		return gateway;
	}

	/** Serves bytes through the gateway only (no resource of that name); returns its URL. */
	public String serveRemote(String name, byte[] bytes)
	{
		write(new File(gatewayRoot, dir + name), bytes);
		return HOST + dir + name;
	}

	/** Starts midletClass with UJinn-Url startUrl and the JAD properties, and waits until idle. */
	public MidletHarness start(Class midletClass, String startUrl) throws Exception
	{
		this.midletClass = midletClass;
		jad.put("UJinn-Url", startUrl);
		return launch();
	}

	/** Starts a new instance of the MIDlet with the same JAD and record stores. */
	public MidletHarness restart() throws Exception
	{
		stop();
		return launch();
	}

	private MidletHarness launch() throws Exception
	{
		File file = File.createTempFile("page", ".jad");
		file.deleteOnExit();
		Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		w.write("MIDlet-Name: Test\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n");
		w.write("MIDlet-1: Test,," + midletClass.getName() + "\n");
		for (Iterator i = jad.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			w.write(e.getKey() + ": " + e.getValue() + "\n");
		}
		w.close();
		Common common = new Common(new Context());
		common.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--appclassloader",
			"system", "--propertiesjad", file.getPath(), midletClass.getName() })),
			new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
			J2SEDevice.class);
		if (null != records)
			common.setRecordStoreManager(records);
		records = common.getRecordStoreManager();
		lastError = null;
		common.initMIDlet(true);
		Object current = MIDletBridge.getCurrentMIDlet();
		if (!midletClass.isInstance(current))
			throw new AssertionError("MIDlet not started: " + lastError);
		midlet = (CachingMidlet) current;
		waitIdle();
		return this;
	}

	/** Destroys the MIDlet, as the host does before it starts another. */
	/** Waits until the pixel at x, y has the colour rgb. */
	public void waitForPixel(final int x, final int y, final int rgb) throws Exception
	{
		waitUntil(new Condition() {
			public boolean holds() throws Exception
			{
				return rgb == pixel(x, y);
			}
		});
	}

	/** The value of the current page's attribute. */
	public Object attr(int index)
	{
		return vm().currentContext.getAttribute(index).getValue();
	}

	public void stop() throws Exception
	{
		// A MIDlet that exited by itself has no context left to stop.
		if (null != midlet && null != MIDletBridge.getMIDletContext(midlet)) {
			access().destroyApp(true);
			midlet = null;
		}
	}

	/** stop(), the gateway stopped and the served files removed. */
	public void close() throws Exception
	{
		stop();
		if (null != gateway)
			gateway.stop();
		delete(new File(classesRoot(), dir));
		if (null != gatewayRoot)
			delete(gatewayRoot);
	}

	public void pause() throws Exception
	{
		access().pauseApp();
		waitIdle();
	}

	public void resume() throws Exception
	{
		access().startApp();
		waitIdle();
	}

	public CachingMidlet midlet()
	{
		return midlet;
	}

	public ScriptVm vm()
	{
		return midlet.scriptVm;
	}

	/** URLs the MIDlet passed to platformRequest. */
	public List platformRequests()
	{
		return platformRequests;
	}

	// ---- input ----

	public void press(int keyCode) throws Exception
	{
		display().keyPressed(keyCode);
		waitIdle();
	}

	public void release(int keyCode) throws Exception
	{
		display().keyReleased(keyCode);
		waitIdle();
	}

	public void repeat(int keyCode) throws Exception
	{
		display().keyRepeated(keyCode);
		waitIdle();
	}

	/** Press and release. */
	public void key(int keyCode) throws Exception
	{
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		waitIdle();
	}

	/** The device's key code of a game action (Canvas.FIRE, UP, ...). */
	public int gameKey(int action)
	{
		return midlet.canvas.getKeyCode(action);
	}

	public void pointerPress(int x, int y) throws Exception
	{
		display().pointerPressed(x, y);
		waitIdle();
	}

	public void pointerDrag(int x, int y) throws Exception
	{
		display().pointerDragged(x, y);
		waitIdle();
	}

	public void pointerRelease(int x, int y) throws Exception
	{
		display().pointerReleased(x, y);
		waitIdle();
	}

	public Displayable current()
	{
		return midlet.display.getCurrent();
	}

	/** Commands of the current displayable. */
	public List commands() throws Exception
	{
		Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		m.setAccessible(true);
		return new ArrayList((Vector) m.invoke(current(), new Object[0]));
	}

	/** Fires the current displayable's command with that label, as a soft key press does. */
	public void command(String label) throws Exception
	{
		for (Iterator i = commands().iterator(); i.hasNext();) {
			Command c = (Command) i.next();
			if (c.getLabel().equals(label)) {
				display().commandAction(c, current());
				waitIdle();
				return;
			}
		}
		throw new AssertionError("no command " + label + " in " + commands());
	}

	// ---- screen ----

	/** ARGB pixels of the current displayable, painted as the device paints it. */
	public int[] screen()
	{
		Displayable d = current();
		int w = d.getWidth(), h = d.getHeight();
		Image image = Image.createImage(w, h);
		display().paint(image.getGraphics());
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		return pixels;
	}

	/** RGB (no alpha) of one pixel of the screen. */
	public int pixel(int x, int y)
	{
		return screen()[y * current().getWidth() + x] & 0xFFFFFF;
	}

	// ---- waiting ----

	/** Waits until the condition holds (polling), at most TIMEOUT ms. */
	public void waitUntil(Condition c) throws Exception
	{
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in " + TIMEOUT + " ms");
			Thread.sleep(10);
		}
	}

	/**
	 * Waits until the host's event thread has run what was posted, the VM has no due event and no
	 * load queued, and no thread is inside the project's code except waiting in a loop (ScriptVm's, HttpFetcher's).
	 */
	public void waitIdle() throws Exception
	{
		long end = System.currentTimeMillis() + TIMEOUT;
		int quiet = 0;
		while (quiet < 2) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("not idle after " + TIMEOUT + " ms: " + busy());
			syncEvents();
			String busy = busy();
			quiet = null == busy ? quiet + 1 : 0;
			Thread.sleep(null == busy ? 20 : 5);
		}
	}

	private void syncEvents() throws InterruptedException
	{
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		synchronized (done) {
			midlet.display.callSerially(new Runnable() {
				public void run()
				{
					synchronized (done) {
						ran[0] = true;
						done.notifyAll();
					}
				}
			});
			long end = System.currentTimeMillis() + TIMEOUT;
			while (!ran[0] && System.currentTimeMillis() < end)
				done.wait(100);
		}
	}

	/** What keeps the MIDlet busy, or null. */
	private String busy() throws Exception
	{
		ScriptVm vm = midlet.scriptVm;
		if (null == vm)
			return "no VM";
		Vector loads = (Vector) field(vm, "messageQueue");
		synchronized (loads) {
			if (!loads.isEmpty())
				return "loads " + loads;
		}
		Object head = field(vm, "eventQueue");
		synchronized (head) {
			ScheduledEvent next = ((ScheduledEvent) head).next;
			int now = (int) System.currentTimeMillis() - ((Integer) field(vm, "epochOffset")).intValue();
			if (next != head && 1 == ((Integer) field(vm, "runState")).intValue() && next.time - now <= 1)
				return "event " + next.kind;
		}
		for (Iterator i = Thread.getAllStackTraces().entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			Thread t = (Thread) e.getKey();
			if (t == Thread.currentThread())
				continue;
			StackTraceElement[] stack = (StackTraceElement[]) e.getValue();
			for (int k = 0; k < stack.length; ++k) {
				String c = stack[k].getClassName();
				if (c.startsWith("unnamed.") || c.startsWith("dalvavan.")) {
					boolean waiting = t.getState() == Thread.State.WAITING || t.getState() == Thread.State.TIMED_WAITING;
					String m = stack[k].getMethodName();
					if (!waiting || !(m.equals("takeEvent") || m.equals("run")))
						return t.getName() + " at " + stack[k];
					break;
				}
			}
		}
		return null;
	}

	private static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private MIDletAccess access()
	{
		return MIDletBridge.getMIDletAccess(midlet);
	}

	private DisplayAccess display()
	{
		return access().getDisplayAccess();
	}

	// ---- files ----

	private static File classesRoot()
	{
		try {
			return new File(MidletHarness.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void write(File f, byte[] bytes)
	{
		try {
			f.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(f);
			out.write(bytes);
			out.close();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void delete(File f)
	{
		File[] files = f.listFiles();
		for (int i = 0; null != files && i < files.length; ++i)
			delete(files[i]);
		f.delete();
	}

	/** The host's side: the headless display, J2SE input and fonts; records platform requests. */
	private final class Context implements EmulatorContext
	{
		private final DisplayComponent displayComponent = new NoUiDisplayComponent();
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() { return displayComponent; }
		public InputMethod getDeviceInputMethod() { return inputMethod; }
		public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
		public FontManager getDeviceFontManager() { return fontManager; }

		public InputStream getResourceAsStream(String name)
		{
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url)
		{
			platformRequests.add(url);
			return false;
		}
	}
}
