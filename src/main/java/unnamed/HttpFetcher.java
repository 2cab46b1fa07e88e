package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Posts a request through a socket proxy. The fetch runs on the thread that
 * executes this Runnable, which waits until it is woken for each fetch.
 */
public final class HttpFetcher implements Runnable
{
	private volatile boolean stopped = false;
	private String url;
	private int state=0; // 0 = idle 1 = running 2 = failed or cancelled 3 = completed
	private HttpRequest request=null;
	// The following are reset during each call
	private volatile boolean cancelled = false;
	/**
	 * Set when run first reaches wait and never cleared in this class, so after that a monitor
	 * wakes the worker at once.
	 */
	private volatile boolean waiting;
	private int resultCode;
	private String acceptType;
	private String userAgent;
	private String proxyAddress;
	private Hashtable extraHeaders;

	public HttpFetcher()
	{}

	/**
	 * Start Fetching the requested url
	 *
	 * @param _url	URL of the data to fetch
	 */
	public final void startFetch(String _url)
	{
		cancelled = false;
		url = _url;

		final HttpFetcher fetcher = this;

		// run holds this object's lock except while in wait(), so notifyWaiters can only get in
		// while the worker waits. Polling every 10 ms until then keeps the wake-up from being lost
		// before run first waits.
		final Thread fetcherMonitor = new Thread(new Runnable() {
			public final void run()
			{
				while (!HttpFetcher.isWaiting(fetcher))
				{
					try
					{
						// Locks the Runnable itself, only to make a timed 10 ms sleep.
						synchronized (this)
						{
							wait(10);
						}
					}
					catch (InterruptedException e)
					{}
				}
				HttpFetcher.wakeUp(fetcher);
			}
		});

		fetcherMonitor.start();
	}

	private synchronized void notifyWaiters()
	{
		notifyAll();
	}

	/**
	 * Marks the current fetch as cancelled. The fetch may still be running when this returns.
	 */
	public final void cancel()
	{
		// Checked only before posting and after the post ends; a post already under way runs to
		// completion.
		cancelled = true;
	}

	/**
	 * The body of this thread is a loop that runs, waits (without throwing an InterruptedException) and runs again.
	 */

	public final synchronized void run()
	{
		
		// Every return from wait, including an interrupt, performs a request with the current url.
		// stop sets stopped first, so its wake-up ends the loop instead.
		while(!stopped)
		{     
			waiting = true;
			
			try
			{				
				wait();
			}
			catch (InterruptedException e)
			{}
			
			if (!(stopped))
			{
				try
				{				
					// Exceptions are dropped so one failed fetch does not end the worker thread.
					performRequest(url);
				}
				catch (Exception e)
				{
					
				}				
			}
		}
		
		cancel();

		if (null != request)
		{
			request=null;
		}
	}

	public final void stop()
	{
      stopped = true;
	  notifyWaiters();
	}

	/**
	 * Returns false while a request is running (state 1). request is assigned before the header
	 * setup because getProperty asks request's dispatcher.
	 */
	public final boolean execute(HttpRequest r)
	{
		if(state == 1)	// request has not finished, we cannot restart with a different request
		{
			return false;
		}

		request = r;
		state = 1;
		request.status = 1;
		extraHeaders = new Hashtable();

		String headerstr;
		headerstr = getProperty("UJinn-X-ReqHdrLst", "");
		// Format: the first character is the entry delimiter and each entry is name:value. For
		// example, ";A:1;B:2" gives A=1 and B=2. Every entry needs a ':' because Hashtable does
		// not accept a null value.
		if (headerstr.length() > 1)
		{
			// First char gives the delimiter between the name:value entries
			char hdrdelim = headerstr.charAt(0);
			headerstr = headerstr.substring(1);
			String res[] = null;
			String[] hdrs = null;
			while (headerstr.length() > 0)
			{
				hdrs = splitPair(headerstr, hdrdelim);
				res = splitPair(hdrs[0], ':');
				extraHeaders.put(res[0], res[1]);
				if(hdrs[1] == null)
					headerstr = "";
				else
				headerstr = hdrs[1];
			}
		}
		
		proxyAddress = getProperty("UJinn-X-Proxy", "proxy.carrier.example:80");

		userAgent = buildUserAgent();

		acceptType = getProperty("UJinn-X-Mall-Registration-Accept", null);

		return true;
	}	

	/**
	 * For example, profiles "MIDP-2.0 JTWI-1.0" with CLDC-1.1 gives "Profile/MIDP-2.0
	 * Configuration/CLDC-1.1".
	 */
	private String buildUserAgent()
	{
		StringBuffer sb = new StringBuffer();
		String conf = getProperty("microedition.configuration", "CLDC-1.0");
		// take the first entry from the profiles
		String profile = getProperty("microedition.profiles", "MIDP-2.0");
		int space = profile.indexOf(" ");
		if(space != -1)
			profile = profile.substring(0, space);
		
		sb.append("Profile/");
		sb.append(profile);
		sb.append(" Configuration/");
		sb.append(conf);
		
		return sb.toString();
	}
	
	
	/**
	 * postRequest sets state 3 only after a full response. Any other outcome leaves state 1, which
	 * becomes 2 here with result 7 unless cancelled. fireResult gets 0 on failure or cancel and 1
	 * on success, and request is cleared unless execute has already taken the next one.
	 */
	private int performRequest(final String url)
	{
		resultCode = 0;
		final HttpRequest current = request;

		if(!cancelled && null != url)
		{
            postRequest(url);
		}
		
		// still running: the post did not complete
		if(state == 1)
		{
			state = 2;
			request.status = 2;
			
			if(resultCode == 0 && !cancelled)
			{
				resultCode = 7;			
			}
		}
		
		if(resultCode != 0 || cancelled)
		{	
			if(cancelled && state != 2)
			{
				state = 2;
				request.status = 2;
			}
			
			request.fireResult(0);
		}
		else
		{ 	
			request.fireResult(1);
		}
		
		if (request == current)
			request = null;
		return resultCode;
	}

	private String getProperty(final String key, String def)
	{
		// A non-String value in params[1] throws ClassCastException; request must be set.
		Object[] params = new Object[2]; 
		
		params[0] = key;
		String res = null;		
		
		// the dispatcher fills params[1] with the value, if there is one
		request.handleCommand(21, params);
		
		if(params[1] != null)
		{
			res = (String)params[1];
		}		
		return (res != null)? res: def;
	}

    /**
     * Splits at the first delim only and trims both parts; with no delim the second part is null.
     * For example, "Host: a:80" on ':' gives "Host" and "a:80".
     */
    private static String[] splitPair(String str, char delim)
    {
    	String retStr[] = new String[2];
		int delimidx = str.indexOf(delim);

		if (delimidx != -1)
		{
			retStr[0] = str.substring(0, delimidx).trim();
			retStr[1] = str.substring(delimidx + 1).trim();
		}
		else
		{
			retStr[0] = str.trim();
		}

		return retStr;
    }
    
    	
	/**
	 * A bare \n stays in the line. At end of stream or on IOException it returns what was read so
	 * far, so an exhausted stream yields "", which ends the header loop.
	 */
	private static String readLine(final InputStream is)
    {
    	final StringBuffer line = new StringBuffer();

		boolean bFinished = false;

		try
		{
			int c = is.read();

			while (!bFinished && -1 != c)
			{
				/*
				 * A line ends at \r or \r\n. A character other than \n that
				 * follows a lone \r is kept as the last character of the line.
				 */
				if (c == '\r')
				{
					switch (c = is.read())
					{
						case -1:
							bFinished = true;
							break;

						case '\n':
							bFinished = true;
							break;

						default:
							line.append((char) c);
							bFinished = true;
							break;
					}
				}
				else
				{
					line.append((char) c);
				}

				if (!bFinished)
				{
					c = is.read();
				}
			}
		}
		catch (IOException e)
		{

		}

		return line.toString();
    }

    private void postRequest(final String url)
    {
		StreamConnection con = null;
		InputStream is = null;
		OutputStream os = null;
		String httpUrl = (url.startsWith("uie_http:"))?url.substring(4):url;
		String scheme = "http://";
		// The request goes to the proxy socket with the absolute URL in the request line.
		String proxy = "socket://" + proxyAddress;  

		String file;
		String server;  
		//Add the host and file to the header with the right format	
		int fileIdx = httpUrl.indexOf("/", scheme.length());
		file = "/";

		if (fileIdx > 0)
		{	
			file = httpUrl.substring(fileIdx);
			server = httpUrl.substring(scheme.length(), fileIdx);
		}
		else
		{
			server = httpUrl.substring(scheme.length());
		}

		
		if (server.indexOf(':') < 0)
		{
			server += ":80";
		}

		try
		{
			con = (StreamConnection)Connector.open(proxy, Connector.READ_WRITE, true);

			is = con.openInputStream();
			os = con.openOutputStream();

			// The body is the session id bytes; Content-length counts those bytes, not characters.
			byte data[] = request.sessionId.getBytes();			
			final Hashtable headers = new Hashtable();
			headers.put("Host", server);
			headers.put("User-Agent", userAgent);
			headers.put("Content-Language", "en-US");
			headers.put("Content-type", "text/xml");
			headers.put("Content-length", Integer.toString(data.length));	
            if (null != acceptType)
            {
		   		headers.put("accept", acceptType);
	        }	
			// Adding the extra headers to the header Hashtable
			if(extraHeaders.size() > 0)
			{
				String keystr;
				Enumeration keys = extraHeaders.keys();
				while(keys.hasMoreElements())
				{
					keystr = (String)keys.nextElement();
					headers.put(keystr, extraHeaders.get(keystr));
				}
			}

			// send headers...
			StringBuffer sb = new StringBuffer();
			String str;

			sb.append("POST ");
			sb.append(scheme + server);
			sb.append(file);
			sb.append(" HTTP/1.0");
			os.write(sb.toString().getBytes());
			os.write("\r\n".getBytes());
			// Header order follows Hashtable enumeration, which is unspecified.
			Enumeration keys = headers.keys();
			while (keys.hasMoreElements())
			{
			   str = (String)keys.nextElement();
			   os.write(str.getBytes());
			   os.write(": ".getBytes());
			   os.write(((String)headers.get(str)).getBytes());
			   os.write("\r\n".getBytes());
			}
			os.write("\r\n".getBytes());
			os.write(data);
			os.flush();

			// get the response...
			int contentLengthActual = -1, responseCode = 0;

			String line;
			Hashtable responseHeaders = new Hashtable();
			boolean bHaveResponse = false;
			while (!bHaveResponse)
			{
				line = readLine(is);

				if (line.length() == 0)
				{
					bHaveResponse = true;
				}
				else if (line.startsWith("HTTP/"))
				{
					// "HTTP/1.0 200 OK" yields 200.
					String res[] = splitPair(line, ' ');
					res = splitPair(res[1], ' ');
					responseCode = Integer.parseInt(res[0]);
				}
				else
				{	
					String res[] = splitPair(line, ':');
					responseHeaders.put(res[0].toLowerCase(), res[1].trim());
				}
			}

			// Now read the response
			final String strval = (String)responseHeaders.get("content-length");
			if (null == strval)
			{
				contentLengthActual =  -1;
			}
			else
			{
				contentLengthActual = Integer.parseInt(strval);
			}
			// Set before the check so the code is kept even when the response is rejected. A
			// non-200 leaves state 1, which performRequest turns into a failure.
			this.request.code = responseCode;
			if(responseCode != javax.microedition.io.HttpConnection.HTTP_OK)
			{
				throw new IOException("ResponseCode not OK");
			}
			else if (contentLengthActual != -1)
			{
				if (contentLengthActual < 0)
				{
					throw new IOException("Invalid content length");
				}
				byte buf[] = new byte[128];
				ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
				int remaining = contentLengthActual;
				// Reads exactly content-length bytes; an early end of stream is an error.
				while (remaining > 0)
				{
					int numberOfBytesRead = is.read(buf, 0, Math.min(buf.length, remaining));
					if (numberOfBytesRead == -1)
					{
						throw new EOFException();
					}
					bos.write(buf, 0, numberOfBytesRead);
					remaining -= numberOfBytesRead;
				}
				
				request.onResponse(bos.toByteArray());
				state = 3;
				request.status = 3;
			}
			else
			{	
				// Without content-length the body runs until the proxy closes the connection.
				byte buf[] = new byte[128];
				ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
				int numberOfBytesRead = 0;
				while ((numberOfBytesRead = is.read(buf)) != -1)
				{
					bos.write(buf, 0, numberOfBytesRead);
				}
				request.onResponse(bos.toByteArray());
				state = 3;
				request.status = 3;
			}
		}
		catch (IOException e)
		{
			// Every failure is only logged; state stays 1 and performRequest maps it to a failure.
			System.err.println("readUrlx1: " + e.toString());
		}
		catch (SecurityException s)
		{
			System.err.println("readUrlx2: "+s.toString());
		}
		catch (Exception e)
		{
			System.err.println("readUrlx1: " + e.toString());
		}
		finally
		{
			try
			{
				if (null != is)
				{
					is.close();
				}
			}
			catch (IOException e)
			{}

			try
			{
				if (null != os)
				{
					os.close();
				}
			}
			catch (IOException e)
			{}

			try
			{
				if (null != con)
				{
					con.close();
				}
			}
			catch (IOException e)
			{}
		}
	}

	public static boolean isWaiting(final HttpFetcher fetcher)
	{
		return fetcher.waiting;
	}

	public static void wakeUp(final HttpFetcher fetcher)
	{
		fetcher.notifyWaiters();
	}
}
