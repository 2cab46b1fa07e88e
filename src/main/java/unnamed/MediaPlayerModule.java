/*
 * Exposes media playback to scripts as the uie_IMedia interface: findIndex maps that name to
 * interface 0, and dispatch routes each numbered function to a private method that reads its
 * arguments from the ArgumentReader and sets one result value. init fetches the display canvas and
 * enters the initialized state. open hands the URL to a background run(), which builds an MMAPI
 * Player from an application resource, a one-entry download cache, an HTTP download or an rtsp
 * locator, stores its result code and issues CMD_RAISEEVENT; on PLAYER_FINISHED, handleEvent fires
 * that outcome and sets ready again. start, pause, stop, close and exit act on that player, and
 * playerUpdate turns the player's own events into state changes. Script events go out through
 * fireEvent on interface 0: id 1 carries a new state, id 0 an error code and id 6 a log message.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class MediaPlayerModule extends BasePeer implements PlayerListener, Runnable {
	// Media states
	private static final int MEDIA_INITIALIZED_STATE = 0;
	private static final int MEDIA_OPEN_STATE = 1;
	private static final int MEDIA_PAUSED_STATE = 2;
	private static final int MEDIA_STARTED_STATE = 3;
	private static final int MEDIA_VOID_STATE = 4;
	private static final int MEDIA_STOPPED_STATE = 5;

	// Return codes
	private static final int UIE_MEDIA_OK = 0;
	/**
	 * Negative codes are both returned by script calls and fired as id-0 error events;
	 * playerUpdate also fires -4, which has no named constant.
	 */
	private static final int UIE_MEDIA_ERROR_INVALID_STATE = -1;
	private static final int UIE_MEDIA_ERROR_IO_ERROR = -3;

	// Event codes handled in handleEvent()
	private static final int PLAYER_FINISHED = 5;
	private static final int UIE_DEBUG_MESSAGE_EVENT = 6;

	// Engine commands
	private static final int CMD_RAISEEVENT = 5;
	/**
	 * Commands the engine answers through handleCommand by filling the passed array: after 21,
	 * slot 1 is read as a property value; after 23, slot 0 is read as a Canvas; after 24, slot 0
	 * is read back as the URL to open.
	 */
	private static final int CMD_GET_UJINN_PROPERTIES = 21;
	private static final int CMD_GET_DISPLAY = 23;
	private static final int CMD_GET_URL = 24;

	/**
	 * True only after run() has built a player; setWindow() pushes geometry to the live video only
	 * then.
	 */
	private boolean opened;
	/**
	 * True when the open player offered a VideoControl, which run() then bound to the canvas.
	 */
	private boolean hasVideoControl;
	
	/**
	 * Window settings stored by setWindow(), with defaults set in the constructor; run() applies
	 * them to each new VideoControl, so they may be set before open.
	 */
	private Boolean visible;
	private Boolean fullScreen;
	/**
	 * Holds one of the MEDIA_*_STATE codes and is changed by the script calls, by run() and by
	 * playerUpdate(); run() opens only from MEDIA_INITIALIZED_STATE.
	 */
	private int state;

	// Screen Position and Size
	private Integer displayX;
	private Integer displayY;
	private Integer displayWidth;
	private Integer displayHeight;
	
	/**
	 * Set by open() through CMD_GET_URL and read by run() on the loader thread.
	 */
	private String url="";
	/**
	 * Stored by handleEvent() for every code other than PLAYER_FINISHED, and dropped by
	 * clearPlayer().
	 */
	private PendingMessage remoteCallback;

	private Player player;
	// The stream the open player reads; closed when the player is released.
	private InputStream source;
	private VideoControl videoControl;
	/**
	 * Fetched by init(); run() draws direct video on it, so init must come before open.
	 */
	private Canvas canvas;
	
	/**
	 * Loader thread started by open(); handleEvent() drops the reference once its result is
	 * handled.
	 */
	private Thread Player_thread;
	/**
	 * Result of the last run(), left here for handleEvent() to report: UIE_MEDIA_OK or an error
	 * code.
	 */
	private int Player_returnCode;
	/**
	 * Text of the exception that failed the last run(); handleEvent() logs it.
	 */
	private String lastMessage="";
	/**
	 * Set by run() for the source it opened; handleEvent() only logs them, and an HTTP source of
	 * unknown length leaves -1 here.
	 */
	private String contentType="";
	private int contentLength=0;
	/**
	 * One-entry cache holding the URL, type and bytes of the last fully read HTTP download; they
	 * count only while cacheValid is true.
	 */
	private String cachedUrl;
	private String cachedContentType;
	private boolean cacheValid;
	private byte[] cachedData;
	/**
	 * Decided once in the constructor from an engine property.
	 */
	private boolean useCache;
	/**
	 * Cleared by open() just before the loader thread starts. Set again only when handleEvent()
	 * gets PLAYER_FINISHED with an OK or error result. init, open, start, stop, pause, close and
	 * exit all fail while it is false.
	 */
	private boolean ready=true;


	
	// Constructor
	public MediaPlayerModule(Object context) {
		super(context);
		System.out.println("uie_Media - constructor()");

		opened=false;
		hasVideoControl=false;
		
		visible = new Boolean(true);
		fullScreen = new Boolean(false);
		// No player and no canvas yet, so init() has to run before open().
		state=MEDIA_VOID_STATE;

		displayX = new Integer(0);
		displayY = new Integer(0);
		displayWidth =new Integer(100);
		displayHeight =new Integer(100);

        cacheValid=false;
		Object[] params = new Object[2];
		params[0] = "UJinn-X-uie_Media-UseCache";
		params[1] = null;
		// Only the exact value FALSE turns the cache off; a missing value (slot 1 left null) or
		// any other text keeps it on.
		self().handleCommand(CMD_GET_UJINN_PROPERTIES, params);  
		String use=(String)params[1]; 
		if (use!=null && use.equals("FALSE"))
			useCache=false;
		else
			useCache=true;
	}

	/**
	 * Releases the player and its source stream as clearPlayer() does, but keeps remoteCallback;
	 * run() calls it when an open fails.
	 */
	public final void reset() {
		System.out.println("uie_Media - release()");

		if (player!=null) {
			player.removePlayerListener(this);
			player.close();
			if (source != null) {
				try { source.close( ); } catch( Exception e ) { }
				source = null;
			}
			videoControl=null;
			player=null;
		}
	}

	/**
	 * Only the exact name uie_IMedia matches and gets interface 0, the one value dispatch()
	 * accepts; any other name gives -1.
	 */
	public final int findIndex(String name) {
        System.out.println( new StringBuffer( ).append( "uie_Media - getInterfaceId(): Passed name is '" ).append( name ).append( "'" ).toString( ) );
        if( "uie_IMedia".compareTo(name) == 0 ) {
            return 0;
        }
        return -1;
    }

	/**
	 * Function ids are positional in the script interface, so renumbering a case breaks existing
	 * scripts. An unknown interface or id is an unknown call, which sets no value.
	 */
	public final void dispatch(int iface, int funcId, ArgumentReader ar) {
        if( iface != 0 ) {
            ar.unknownCall( ); // undefined interface
            return;
        }
        switch( funcId ) {
            case 0x000: { init(ar);  return; } // init( bool, bool ) : int;
            case 0x001: { open(ar);  return; } // open( url : String ) : int; 
            case 0x002: { close(ar); return; } // close( ) : int;
            case 0x003: { exit(ar);  return; } // exit( ) : int;
            case 0x004: { start(ar); return; } // start( ) : int;
            case 0x005: { pause(ar); return; } // pause( ) : int; 
            case 0x006: { stop(ar);  return; } // stop( ) : int;
            case 0x007: { getState(ar);               return; } // getState( ) : int;
            case 0x008: { getDuration(ar);               return; } // getDuration( ) : int;
            case 0x009: { getPosition(ar);               return; } // getPosition( ) : int;
            case 0x00A: { setPosition(ar);               return; } // setPosition( seconds : int ) : int;
            case 0x00B: { getRate(ar);               return; } // getRate( ) : int;
            case 0x00C: { setRate(ar);               return; } // setRate( rate : int ) : int;
            case 0x00D: { setWindow(ar);             return; } // setWindow( x, y, w, h : int, fullscreen, visible : bool);
            case 0x00E: { checkUnreadAlerts(ar);          return; } // checkUnreadAlerts( ) : bool;
            case 0x00F: { setVolume(ar);             return; } // setVolume( volume : int ) : int;
            // In the four getSupported/hasSupported handlers, a failed argument read returns
            // without setting a value.
            case 0x010: { getSupportedContentTypes(ar); return; } // getSupportedContentTypes( protocol : string ) : string;
            case 0x011: { getSupportedProtocols(ar);    return; } // getSupportedProtocols( content : string ) : string;
            case 0x012: { hasSupportedProtocol(ar);          return; } // hasSupportedProtocol( contentType : string ) : bool;
            case 0x013: { hasSupportedContentType(ar);       return; } // hasSupportedContentType( protocol : string ) : bool;
            default: {
                System.out.println( new StringBuffer( ).append( "uie_Media - default case, fatal error! - function index is " ).append( funcId ).toString( ) );
                ar.unknownCall( ); // undefined
            }
        }
    }

	/**
	 * PLAYER_FINISHED reports the result run() left in Player_returnCode. Any other code stores
	 * param as the pending remote callback. The return value is 0 in every case.
	 */
	public final int handleEvent(int code, Object param) {
		if (PLAYER_FINISHED==code) {
			Object[] eventParams = new Object[1];
			switch (Player_returnCode) {
			// A successful open fires MEDIA_OPEN_STATE as a state event and lets commands run
			// again.
			case UIE_MEDIA_OK:
				state=MEDIA_OPEN_STATE;
				eventParams[0] = INT_TAG;
				eventParams[0] = new Integer(state);
				self().fireEvent(0, 1, eventParams);
				log("contentType="+contentType+" len="+contentLength);
				Player_thread = null;
				ready=true;
				break;
			case UIE_DEBUG_MESSAGE_EVENT:
				log("ON_DEBUG_MESSAGE_EVENT "+lastMessage);;
				break;
			// A failure code, e.g. -3 after a failed download, is fired as an id-0 error event,
			// and ready is restored so the script can retry after close.
			default:
				eventParams[0] = new Integer(Player_returnCode);
				self().fireEvent(0, 0, eventParams);
				log("contentType="+contentType+" len="+contentLength);;
				log("Callback Err("+Player_returnCode+"):"+lastMessage);
				Player_thread = null;
				ready=true;
			}					
		} else {
			System.out.println( new StringBuffer( ).append( "uie_Media - callback():\n\t" ).append( "code=" ).append( code ).toString( ) );
			remoteCallback = (PendingMessage) param;
			if (remoteCallback == null)
				System.out.println( "\tRemote Object is null!!!" );
		}

		return 0;
	}

	private static String resourcePath (String src) {
		int n = src.indexOf(':') + 1;
		
		if (n == 0) // no 'protocol' part
			return src;

		if (!src.startsWith("http")) {
			return null;
		}

		if (src.startsWith("//", n))
			n += 2;

		n = src.indexOf('/', n);
		if (n == -1)
			return null;

		int n2 = src.indexOf('?', n);

		return src.substring(n, n2 == -1 ? src.length() : n2);			
	}
	
	// function init( bool, bool ) : int;
	private void init(ArgumentReader ar) {
		log("init() command");

		int returnCode;
		Object[] params;

		Object[] args= new Object[2];
		args[0]= BOOLEAN_TAG;
		args[1]= BOOLEAN_TAG;
		
		Object[] eventParams= new Object[1];
		eventParams[0]= INT_TAG;
		
		// Works from any state while no load is pending. It drops any player and asks the engine
		// for the display canvas that run() needs for video. A failed argument read or a pending
		// load returns -1 without an event.
		if( ar.readArgs( args ) && ready) {
			opened=false;
			hasVideoControl=false;
			clearPlayer();

			params = new Object[1];
			params[0] = null;
			self().handleCommand(CMD_GET_DISPLAY, params);  
			canvas = (Canvas) params[0];

			// Without a canvas the state is left as it was, and -1 is fired as an error event.
			if (canvas == null) {
				returnCode = -1;
				eventParams[0] = new Integer( -1 );
				self().fireEvent(0, 0, eventParams);
			} else {
				state=MEDIA_INITIALIZED_STATE;
				returnCode = UIE_MEDIA_OK;
				eventParams[0] = new Integer( state );
				self().fireEvent(0, 1, eventParams);
			}
		} else {
			returnCode = -1;
		}
		
		ar.setValue(new Integer(returnCode));
		
	}

	/**
	 * Maps a file suffix to an MMAPI content type. Local resources use it, and HTTP downloads fall
	 * back to it when the response has no type. An unknown suffix gives the empty string.
	 */
	private static String contentTypeFor (String n) {
		if (ScriptVm.matchesSuffix(n, "mid"))
			return "audio/midi";
		if (ScriptVm.matchesSuffix(n, "wav"))
			return "audio/x-wav";
		if (ScriptVm.matchesSuffix(n, "mp3"))
			return "audio/mp3";
		if (ScriptVm.matchesSuffix(n, "3gp"))
			return "video/3gpp";
		if (ScriptVm.matchesSuffix(n, "mpg"))
			return "video/mpeg";
		if (ScriptVm.matchesSuffix(n, "mp4"))
			return "video/mp4";
		return "";
	}

	// function exit( ) : int;
	private void exit(ArgumentReader ar) {
		log("exit() command");

		int returnCode = UIE_MEDIA_OK;
		Object[] eventParams = new Object[1];
		eventParams[0] = INT_TAG;
		
		if ( ready) {
			opened=false;
			hasVideoControl=false;
			clearPlayer();
			
			state=MEDIA_VOID_STATE;
			eventParams[0] = new Integer( state );
			self().fireEvent(0, 1, eventParams);
		} else {
			returnCode = UIE_MEDIA_ERROR_INVALID_STATE;
		}	
		ar.setValue(new Integer(returnCode));
	}

	// function open(url : String ) : int;
	private void open(ArgumentReader ar) {
		log("open() command");
		Object[] params=new Object[1];
		params[0]=STRING_TAG;

		int returnCode=UIE_MEDIA_OK;
		if (ar.readArgs(params) && ready) {
			
			// The engine resolves the script's string in place, so slot 0 then holds the URL run()
			// will open.
			self().handleCommand(CMD_GET_URL, params); 
			url = (String)params[0];
			
			Player_thread = new Thread( this );
			if (Player_thread!=null) {
					// ready is cleared before the thread starts, so no other command touches
					// player while run() builds it.
					ready=false;
					Player_thread.start( );
			}
		} else {
			returnCode=-1;
		}
		
		ar.setValue(new Integer(returnCode));
		log("open() returned  "+returnCode);
	}

	private void start(ArgumentReader ar) {
		log("start() command");

		int returnCode = UIE_MEDIA_OK;		
		Object[] eventParams= new Object[1];

		// Playing is allowed only from the open, paused or stopped state. The state becomes
		// MEDIA_STARTED_STATE only when the player posts STARTED to playerUpdate().
		if (!( ready && (player != null) && ((state == MEDIA_OPEN_STATE) || (state == MEDIA_PAUSED_STATE) || (state == MEDIA_STOPPED_STATE)))) {
			log("start Err2: Returning UIE_MEDIA_ERROR_INVALID_STATE.");
			returnCode = UIE_MEDIA_ERROR_INVALID_STATE;
		} else {
			try { 
				// Rewinds a finished clip so that a replay starts from the beginning; with an
				// unknown duration the position is left as it is.
				long duration = player.getDuration();
				if (duration != Player.TIME_UNKNOWN) {
					if (player.getMediaTime() >= duration)
						player.setMediaTime(0);
				}
				
				// With one loop, the clip plays once for each start.
				player.setLoopCount(1);
				player.start();
			} catch (Throwable e) {
				returnCode = UIE_MEDIA_ERROR_IO_ERROR;
				eventParams[0] = new Integer( UIE_MEDIA_ERROR_IO_ERROR );
				self().fireEvent(0, 0, eventParams);
				System.out.println( new StringBuffer( ).append( "uie_Media play(): Returning UIE_MEDIA_ERROR_IO_ERROR - " ).append( e.getMessage( ) ).toString( ) );
				log("start Err1: "+e.getMessage());
			}
		}
		ar.setValue(new Integer(returnCode));
		log("start result:"+returnCode);
	}

	private void stop(ArgumentReader ar) {
		log("stop() command");

		int returnCode = UIE_MEDIA_OK;		

		Object[] eventParams= new Object[1];
		eventParams[0]= INT_TAG;
		// Only a started player can be stopped. The new state arrives through the player's STOPPED
		// event in playerUpdate().
		if ((state != MEDIA_STARTED_STATE) || (player == null) || !(ready)) {
				returnCode = UIE_MEDIA_ERROR_INVALID_STATE;
				log("stop() err. Invalid state.");
		} else {
			try { 
				player.stop();
			} catch (Exception e) {
				eventParams[0] = new Integer( UIE_MEDIA_ERROR_IO_ERROR );
				self().fireEvent(0, 0, eventParams);
				returnCode= UIE_MEDIA_ERROR_IO_ERROR;
				log("stop() err. "+e.getMessage());
			}
		}
		ar.setValue( new Integer( returnCode ) );
		System.out.println( "uie_Media stop(): Returning MEDIA_OK " );
	}

	private void close(ArgumentReader ar) {
		log("close() command");

		Object[] eventParams= new Object[1];
		eventParams[0]= INT_TAG;
		int returnCode = UIE_MEDIA_OK;

		// Drops the player and returns to MEDIA_INITIALIZED_STATE, the only state run() opens
		// from, so a close must come between two opens; the canvas is kept.
		if (!( ready)) {
			returnCode= UIE_MEDIA_ERROR_INVALID_STATE;
		} else {
			opened=false;
			hasVideoControl=false;
			
			clearPlayer();
			state=MEDIA_INITIALIZED_STATE;
			eventParams[0] = new Integer( state );
			self().fireEvent(0, 1, eventParams);
		}
		
		ar.setValue(new Integer(returnCode));
	}

// function getState( ) : int;
	private void getState(ArgumentReader ar) {
		log("getState() command");
		ar.setValue(new Integer(state));
	}

	// function getDuration( ) : int;
	private void getDuration(ArgumentReader ar) {
		// Divides the player's time by 1000, the same scale setPosition() multiplies by.
		// Player.TIME_UNKNOWN (-1) becomes 0 through integer division, and any other negative
		// result is clamped to 0; without a player the result is 0.
		int duration=0;
		if (player != null) {
			duration = (int)(player.getDuration()/1000);
			if (duration<0)
				duration = 0;
		}
		ar.setValue(new Integer(duration));
	}

	// function getPosition( ) : int;
	private void getPosition(ArgumentReader ar) {
		int position=0;
		if (player != null) {
			position = (int)(player.getMediaTime()/1000);
			if (position<0)
				position = 0;
		}
		ar.setValue(new Integer(position));
	}

	// function setPosition( seconds : int ) : int;
	private void setPosition(ArgumentReader ar) {
		Object[] params;

		params= new Object[1];
		params[0]= INT_TAG;
		
		Object[] errEventParams= new Object[1];
		errEventParams[0]= INT_TAG;

		int returnCode = UIE_MEDIA_OK;
		// On a failed read, or without a player, nothing moves and UIE_MEDIA_OK is still returned.
		// An argument of 30 becomes setMediaTime(30000).
		if (ar.readArgs(params) && (player != null)) {
			Integer seconds=(Integer)params[0];
			
			try { 
				player.setMediaTime(seconds.longValue() * 1000);
				System.out.println( "uie_Media setPosition(): " + seconds.longValue( ) );
			} catch (Exception e) {
				errEventParams[0] = new Integer( UIE_MEDIA_ERROR_IO_ERROR );
				self().fireEvent(0, 0, errEventParams);
				returnCode= UIE_MEDIA_ERROR_IO_ERROR;
				System.out.println( "uie_Media setPosition(): Returning MEDIA_ERROR_IO_ERROR - " + e.getMessage( ) );
			}
		}
		
		ar.setValue(new Integer(returnCode));
	}

	// function setWindow( x, y, w, h : int, fullscreen, visible : bool);
	private void setWindow(ArgumentReader ar) {
		Object[] params= new Object[6];
		params[0]= INT_TAG;
		params[1]= INT_TAG;
		params[2]= INT_TAG;
		params[3]= INT_TAG;
		params[4]= BOOLEAN_TAG;
		params[5]= BOOLEAN_TAG;
	
		Object[] errEventParams= new Object[1];
		errEventParams[0]= INT_TAG;

		// The values are always stored for the next open, but they reach the screen now only if a
		// player is open and has video. No return value is set.
		if (ar.readArgs(params)) {
			displayX = (Integer) params[0];
			displayY = (Integer) params[1];
			displayWidth = (Integer) params[2]; 
			displayHeight = (Integer) params[3]; 
			fullScreen = (Boolean) params[4];
			visible = (Boolean)params[5];
		
			if (opened) {
				if (hasVideoControl) {
					try {
						videoControl.setDisplayFullScreen(fullScreen);
						videoControl.setDisplayLocation(displayX, displayY);
						videoControl.setDisplaySize(displayWidth, displayHeight);
						videoControl.setVisible(visible);
					} catch (Exception ex) {
						errEventParams[0] = new Integer( UIE_MEDIA_ERROR_IO_ERROR );
						self().fireEvent(0, 0, errEventParams);
						System.out.println( "uie_Media - setWindow(): ERROR - " + ex.getMessage( ) );
					}
				}
			}
			System.out.println( "uie_Media - setWindow(): X/Y/W/H/Full/Vis = " + displayX + "/" + displayY + "/" + displayWidth + "/" + displayHeight + "/" + fullScreen + "/" + visible );
		}
	}

	/**
	 * Turns the player's own events into state changes and script events; events other than these
	 * four are ignored.
	 */
	public final void playerUpdate(Player aplayer, String event, Object eventData) {
		log("playerUpdate() called");
		Object[] eventParams= new Object[1];
		eventParams[0]= INT_TAG;

		// At the end of the clip the position goes back to 0 and the state becomes stopped, and
		// the state event fires even if the rewind throws.
		if (event.equals (PlayerListener.END_OF_MEDIA)) {
			log("PlayerListener.END_OF_MEDIA.  UIE_MEDIA_STATE_STOPPED.");
			try { 
				if( player != null ) {
					player.setMediaTime(0); // setting position to 0
				}
				state = MEDIA_STOPPED_STATE;
				eventParams[0] = new Integer( state );
				self().fireEvent(0, 1, eventParams);
			} catch (Exception e) {
				state = MEDIA_STOPPED_STATE;
				eventParams[0] = new Integer( state );
				self().fireEvent(0, 1, eventParams);
			}
			
		} else if (event.equals (PlayerListener.STOPPED)) {
			log("PlayerListener.STOPPED.  UIE_MEDIA_STATE_STOPPED.");
			try { 
				state = MEDIA_STOPPED_STATE;
				eventParams[0] = new Integer( state );
				self().fireEvent(0, 1, eventParams);
			} catch (Exception e) {
				eventParams[0] = new Integer( -4 );
				self().fireEvent(0, 0, eventParams);
			}
		} else if (event.equals (PlayerListener.STARTED)) {
			log("PlayerListener.STARTED. UIE_MEDIA_STATE_PLAYING.");
			try { 
				state = MEDIA_STARTED_STATE;
				eventParams[0] = new Integer( state );
				self().fireEvent(0, 1, eventParams);
				System.out.println( "uie_Media - PlayerListener.STARTED event. Changing state to MEDIA_PLAYING_STATE." );
			} catch (Exception e) {
				eventParams[0] = new Integer( -4 );
				self().fireEvent(0, 0, eventParams);
			}
		} else if (event.equals (PlayerListener.ERROR)) {
			log("PlayerListener.ERROR. UIE_MEDIA_STATE_STOPPED.");
			try {
				if (player != null)
					player.stop();
			} catch (Exception e) {
			}
			state = MEDIA_STOPPED_STATE;
			eventParams[0] = new Integer( -4 );
			self().fireEvent(0, 0, eventParams);
		}

	}
	// function pause( ) : int;
	private void pause(ArgumentReader ar) {
		log("pause() command");

		Object[] eventParams= new Object[1];
		eventParams[0] = INT_TAG;
		int returnCode = UIE_MEDIA_OK;
		// Allowed only while started. The player is stopped and MEDIA_PAUSED_STATE is set here,
		// not through the listener; start() later resumes from the same position.
		if (state != MEDIA_STARTED_STATE || player==null || !(ready)) {
			log("pause() err2: Returning UIE_MEDIA_ERROR_INVALID_STATE.");
			returnCode = UIE_MEDIA_ERROR_INVALID_STATE;
		} else {
			try {
				player.stop();
				state = MEDIA_PAUSED_STATE;
				eventParams[0] = new Integer( state );
				self().fireEvent(0, 1, eventParams);
			} catch (Exception e) {
				eventParams[0] = new Integer( UIE_MEDIA_ERROR_IO_ERROR );
				self().fireEvent(0, 0, eventParams);
				returnCode= UIE_MEDIA_ERROR_IO_ERROR;
				log("pause() err1: Returning UIE_MEDIA_ERROR_IO_ERROR - "+e.getMessage());
			}
		}
		ar.setValue(new Integer(returnCode));
	}


	private void getRate(ArgumentReader ar) {
		log("getRate() command");

		// RateControl counts in thousandths of a percent, so the normal rate of 100000 reads back
		// as 100; 100 is also the answer without a player or a RateControl.
		int rate = 100;
		
		RateControl c;
		if ((player != null) && ((c = (RateControl) player.getControl("RateControl")) != null))
			rate = c.getRate()/1000;

		ar.setValue(new Integer(rate));
	}
	
	
	private void setRate(ArgumentReader ar) {
		log("setRate() command");

		Object[] params= new Object[1];
		params[0]= INT_TAG;
		 
		// The percent is scaled back by 1000, e.g. 50 becomes 50000. UIE_MEDIA_OK is returned
		// whether or not a rate was set.
		if (ar.readArgs(params) && (player != null)) {
			Integer rate = (Integer) params[0];

			RateControl c;
			if ((c = (RateControl) player.getControl("RateControl")) != null)
				c.setRate(rate.intValue()*1000);
		}

		ar.setValue(new Integer(UIE_MEDIA_OK));
		System.out.println( "uie_Media getRate(): Returning MEDIA_OK " );
	}
	

	// function checkUnreadAlerts( ) : bool;
	private static void checkUnreadAlerts(ArgumentReader ar) {

		// Always answers false.
		Boolean rtn = new Boolean(false);
		ar.setValue(rtn);
		System.out.println( new StringBuffer( ).append( "uie_Media checkUnreadAlerts(): Returning  " ).append( rtn ).toString( ) );
	}

	// function setVolume( volume : int ) : int;
	private void setVolume(ArgumentReader ar) {
		log("setVolume() command");

		Object[] params= new Object[1];
		params[0]= INT_TAG;

		// The level goes straight to VolumeControl, whose scale runs from 0 to 100. UIE_MEDIA_OK
		// is returned even without a player or a volume control.
		if (ar.readArgs(params) && (player != null)) {
			Integer newVolume = (Integer) params[0];

			VolumeControl vc;
			if ((vc = (VolumeControl) player.getControl("VolumeControl")) != null)
				vc.setLevel(newVolume);
		}

		ar.setValue(new Integer(UIE_MEDIA_OK));
		System.out.println( "uie_Media setVolume(): Returning MEDIA_OK" );
	}
	// function getSupportedContentTypes( protocol : string ) : string;
	private void getSupportedContentTypes(ArgumentReader ar) {
		log("getSupportedContentTypes() command");

		Object[] param= new Object[1];
		param[0]= STRING_TAG;

		if (!ar.readArgs(param))
			return;

		String protocol = (String) param[0];
		String result = "";

		// An empty protocol becomes null, which asks Manager for the content types of all
		// protocols.
		if (protocol.length() == 0)
			protocol = null;

		String[] types = Manager.getSupportedContentTypes(protocol);
		// Joined with commas and no spaces, so audio/midi and audio/x-wav give
		// audio/midi,audio/x-wav; an empty list gives the empty string.
		for (int i = 0; i < types.length; i++) {
			if (i>0)
				result += ",";
			result += types[i];
		}

		ar.setValue(result);
	}
	// function getSupportedProtocols( content : string ) : string;
	private void getSupportedProtocols(ArgumentReader ar) {
		// Follows the same rules as getSupportedContentTypes(): an empty content type means all,
		// and the result is joined with commas.
		log("getSupportedProtocols() command");
		Object[] param= new Object[1];
		param[0]= STRING_TAG;

		if (!ar.readArgs(param))
			return;

		String content = (String) param[0];
		String result = "";

		if (content.length() == 0)
			content = null;

		String[] protocols = Manager.getSupportedProtocols(content);
		for (int i = 0; i < protocols.length; i++) {
			if( i > 0 ) {
				result += ",";
			}
			result+=protocols[i];
		}

		ar.setValue(result);
	}
	// function hasSupportedContentType( protocol : string ) : bool;
	private static void hasSupportedContentType(ArgumentReader ar) {
		// The string read is passed as a protocol. The answer is true when Manager lists at least
		// one content type for it; an empty string gives true when any content type is supported.
		Object[] param= new Object[1];
		param[0]= STRING_TAG;

		if (!ar.readArgs(param))
			return;

		String contentType = (String) param[0];
		boolean hasSupportedContentType = false;

		if (contentType.length() == 0)
			contentType = null;

		String[] types;
		if ((types = Manager.getSupportedContentTypes(contentType)).length > 0) {
			hasSupportedContentType = true;
		}

		ar.setValue(new Boolean(hasSupportedContentType));
	}

	// function hasSupportedProtocol( contentType : string ) : bool;
	private static void hasSupportedProtocol(ArgumentReader ar) {
		// The string read is passed as a content type. The answer is true when at least one
		// protocol is listed for it; an empty string gives true when any protocol is supported.
		Object[] param= new Object[1];
		param[0]= STRING_TAG;

		if (!ar.readArgs(param))
			return;

		String protocol = (String) param[0];
		boolean hasSupportedProtocol = false;

		if (protocol.length() == 0)
			protocol = null;

		String[] protocols;
		if ((protocols = Manager.getSupportedProtocols(protocol)).length > 0) {
			hasSupportedProtocol = true;
		}

		ar.setValue(new Boolean(hasSupportedProtocol));
	}


	/**
	 * Fires the message to the script as event id 6 on interface 0 and prints it, so each log line
	 * is also a script event.
	 */
	private void log( String mesg ) {
				Object[] eventParams = new Object[1];
				eventParams[0] = STRING_TAG;
				eventParams[0] = mesg;
				self().fireEvent(0, 6, eventParams);
				System.out.println( mesg );
	}
	
	private void clearPlayer() {
		if (player != null) {
			// The listener is removed before close(), so the closing player's events no longer
			// reach playerUpdate().
			player.removePlayerListener(this);

			player.close();
			// The source is closed only after the player, which reads from it until it is closed.
			if (source != null) {
				try { source.close( ); } catch( Exception e ) { }
				source = null;
			}

			videoControl=null;
			player = null;
		}

		if( remoteCallback!= null ) {
			remoteCallback= null;
		}
	}

	// Opens the media of 'url' in a background thread; the result is reported through CMD_RAISEEVENT
	public final synchronized void run( ) {
		int returnCode = UIE_MEDIA_OK;
		Object[] params= new Object[1];
		params[0]= INT_TAG;
		
        InputStream is= null;
        HttpConnection hc= null;

		opened=false;
		hasVideoControl=false;
		System.out.println( new StringBuffer( ).append( "uie_Media - run(): url is " ).append( "\n    \"" ).append( url ).append( "\"" ).toString( ) );
		String name;
		boolean stream;
		// the part after an optional '#' is checked for the rtsp protocol
		int ix = url.indexOf ("#");
		name = url.substring (ix + 1);
		stream = name.startsWith ("rtsp");

		// Opens only from MEDIA_INITIALIZED_STATE, i.e. after init() or close(); in any other
		// state the result is INVALID_STATE with an empty message.
		if( state == MEDIA_INITIALIZED_STATE) {
			String http_content_type="";
			System.out.println("    Attempting to open non-streaming video...");
			try {

				if (url.startsWith("http://localhost")) {
					// local content is read from the application's resources
					String res = resourcePath (url);
					System.out.println ("ArchivePath: " + res);
					is = getClass().getResourceAsStream(res);
					if (is == null)
						throw new MediaException ("Could not open local source");

					http_content_type = contentTypeFor (url); //get media format/content type
					// available() is taken as the length of the resource.
					contentLength=is.available();
				} else if (!stream) {

					String guessedType;
					if (useCache && cacheValid && url.equals(cachedUrl)) {
						// content is already downloaded/cached, just open a copy
						contentLength = cachedData.length;
						is = new ByteArrayInputStream(cachedData);
						http_content_type = cachedContentType;
					} else {
						//downloading fresh content...
						cacheValid=false;
						cachedData=null;
						guessedType = contentTypeFor (url);

						hc = (HttpConnection) Connector.open(url);
						int rc = hc.getResponseCode();
						http_content_type = hc.getType();
						int len = (int) hc.getLength();
						contentLength=len;
						// A missing or empty Content-Type falls back to the suffix guess.
						if (http_content_type == null || http_content_type.length() == 0) {
							http_content_type = guessedType;
							System.out.println("Content type from http response = "+http_content_type);
						}
						// Any response other than 200 fails the open.
						if( rc != HttpConnection.HTTP_OK ) {

							System.out.println ("HttpConnect Server responded code " + rc);
							throw new MediaException("HttpConnect Server responded code " + rc);
						}
						is = hc.openInputStream( );
						try {
							// With the cache on and a known length, the whole body is read into
							// memory, the network stream is closed, and the player reads from the
							// byte array. When getLength gives -1 the player reads the network
							// stream and nothing is cached.
							if (useCache && len>0) {
								cachedData=new byte[len];
								DataInputStream s=new DataInputStream(is);
								s.readFully(cachedData);
								is.close();
								cachedUrl=url;
								cachedContentType=http_content_type;
								cacheValid=true;
								is = new ByteArrayInputStream(cachedData);
							}
						} catch (OutOfMemoryError e) {
							cachedData=null;
							cacheValid=false;
							throw new MediaException("OutOfMemoryError");
						} catch (Exception t) {
							cachedData=null;
							cacheValid=false;
							throw new MediaException("Unknown err: "+t.toString());
						}
					}
				}

				// rtsp sources go to the player by locator; all other sources are handed over as a
				// stream with the type found above.
				if (stream)
					player = Manager.createPlayer(url);
				else {
					System.out.println("Content type = "+http_content_type);
					contentType = http_content_type;
					player = Manager.createPlayer(is, http_content_type);
				}
				if (player == null)
					throw new MediaException("null player");
				player.addPlayerListener(this);
				// Streams are only realized, not prefetched; a prefetched player is already
				// realized, so realize() then returns at once.
				if( !stream ) {
					player.prefetch();
				}

				player.realize();
				if ((videoControl = (VideoControl) player.getControl ("VideoControl")) != null) {
					// Direct video draws on the canvas fetched by init(), using the geometry last
					// given to setWindow().
					videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
					videoControl.setDisplayFullScreen(fullScreen);
					videoControl.setDisplayLocation(displayX, displayY);
					videoControl.setDisplaySize(displayWidth, displayHeight);
					
					videoControl.setVisible(visible);
					
					hasVideoControl = true;
				} else {
					hasVideoControl = false;
				}
				// Both are set only after every step succeeded, and finally checks opened to
				// decide whether the player keeps the stream.
				opened=true;
				state = MEDIA_OPEN_STATE;
				System.out.println( new StringBuffer( ).append( "Changing state to MEDIA_OPEN_STATE." ).toString( ) );
			} catch (MediaException e) {
				returnCode= UIE_MEDIA_ERROR_IO_ERROR;
				lastMessage=e.toString();
			} catch (IOException e) {
				returnCode= UIE_MEDIA_ERROR_IO_ERROR;
				lastMessage=e.toString();
			} catch (Throwable e) {
				returnCode= UIE_MEDIA_ERROR_IO_ERROR;
				lastMessage=e.toString();
			} finally {
				// After an open the player keeps reading the stream, until it is released. A
				// failed open releases the player it made, and closes both.
				if (opened) {
					source = is;
					is = null;
				} else {
					reset();
				}
				// The stream is closed here only when it was not handed to the player.
				if (is != null) {
					try { is.close( ); } catch( Exception e2 ) { }
				}
				// The HTTP connection is closed whether the open succeeded or failed.
				if (hc != null) {
					try { hc.close( ); } catch( Exception e2 ) { }
				}
			}
		} else {
			lastMessage="";
			returnCode= UIE_MEDIA_ERROR_INVALID_STATE;
		}
		// The result is left in Player_returnCode before CMD_RAISEEVENT, because handleEvent()
		// reads it from there.
		Player_returnCode=returnCode;
		self().handleCommand(CMD_RAISEEVENT, null); 
	}
}
