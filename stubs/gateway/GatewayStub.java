/*
 * Stand-in for the operator's WAP gateway, which cannot be had. It runs on this machine (J2SE),
 * not on the phone, on a loopback port, and answers from a folder of files: the path of the URL
 * (the query left out) is a file under the folder; a missing file gets 404.
 * It takes both forms that the MIDlet sends: the proxy form, with the absolute URL in the request
 * line (CachingMidlet.fetchUrl GET, HttpFetcher.postRequest POST, on socket:// + UJinn-X-Proxy),
 * and the origin form of MediaPlayerModule's direct http:// open. A POST body is read and dropped;
 * the answer is the file at the path. Each answer has the status line, Content-Length and body
 * that the callers read, and closes the connection.
 * Start: java -cp <classpath> gateway.GatewayStub <folder> <port>  (port 0 picks a free one)
 * In-process: new GatewayStub(folder, 0), getPort(), start(), stop().
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class GatewayStub implements Runnable {

	private final File root;
	private final ServerSocket server;

	public GatewayStub(File root, int port) throws IOException {
		this.root = root;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void start() {
		Thread t = new Thread(this, "gateway");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	public void run() {
		while (true) {
			final Socket s;
			try {
				s = server.accept();
				if (server.isClosed()) {
					s.close();	// taken while stop() closed the socket: not answered
					return;
				}
			} catch (IOException e) {
				return;		// closed by stop()
			}
			new Thread(new Runnable() {
				public void run() {
					answer(s);
				}
			}).start();
		}
	}

	private void answer(Socket s) {
		try {
			InputStream is = s.getInputStream();
			OutputStream os = s.getOutputStream();
			// "GET http://host:80/a/b.ujbc?x=1 HTTP/1.0" or "GET /a/b.wav HTTP/1.1"
			String[] request = readLine(is).split(" ");
			int length = 0;
			for (String line; (line = readLine(is)).length() > 0; ) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
					length = Integer.parseInt(line.substring(colon + 1).trim());
			}
			while (length > 0 && is.read() != -1)
				length--;

			String path = request.length > 1 ? request[1] : "/";
			if (path.startsWith("http://")) {
				int slash = path.indexOf('/', "http://".length());
				path = slash < 0 ? "/" : path.substring(slash);
			}
			int query = path.indexOf('?');
			if (query >= 0)
				path = path.substring(0, query);

			File file = new File(root, path);
			byte[] body = file.isFile() ? readFile(file) : null;
			String status = body != null ? "200 OK" : "404 Not Found";
			System.out.println("gateway: " + request[0] + " " + (request.length > 1 ? request[1] : "") + " " + status);
			if (body == null)
				body = new byte[0];
			os.write(("HTTP/1.0 " + status + "\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
			os.write(body);
			os.flush();
		} catch (IOException e) {
			System.err.println("gateway: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** A line up to CRLF or LF, without it; "" at the end of the stream. */
	private static String readLine(InputStream is) throws IOException {
		StringBuffer sb = new StringBuffer();
		for (int c; (c = is.read()) != -1 && c != '\n'; ) {
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) != -1; )
				out.write(b, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: gateway.GatewayStub <folder> <port>");
			System.exit(2);
		}
		GatewayStub gateway = new GatewayStub(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("gateway: serving " + args[0] + " on 127.0.0.1:" + gateway.getPort());
		gateway.run();
	}
}
