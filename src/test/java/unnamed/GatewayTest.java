/*
 * Runs pages through a gateway the harness provides, or through a plain local socket server acting
 * as the proxy, and checks what arrives. The first test reads status attribute 100 after the
 * page's own fetch and after a failed one, and checks that an image from the gateway is drawn. The
 * second captures the raw request to check the request line and the headers that UJinn-X-Proxy and
 * UJinn-X-ReqHdrLst produce.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/** Pages and images fetched through the gateway (UJinn-X-Proxy); status attribute 100. */
public class GatewayTest
{
	private final MidletHarness host = new MidletHarness();

	@After
	public void close() throws Exception
	{
		host.close();
	}

	@Test
	public void pageAndImageComeThroughTheGateway() throws Exception
	{
		PageBuilder p = new PageBuilder();
		int mode = p.trackAttr(PageBuilder.INT), first = p.attr(PageBuilder.INT), failed = p.attr(PageBuilder.INT);
		int onFail = p.here();
		p.pushInt(100).builtin(15, 1, PageBuilder.INT).setAttr(failed).end();
		int image = p.here();
		// x and y offsets, width, height, the image's point, URL
		p.pushInt(20).pushInt(20).pushInt(10).pushInt(10).pushInt(0).pushInt(0).pushString("i.png").end();
		PageBuilder.Track t = p.track(mode, 1);
		t.effect(t.item(PageBuilder.IMAGE, 0x7F, image), 1, onFail, null);
		p.head(p.here());
		// Read before any other load, so it holds the status of this page's own fetch, expected to
		// be 200.
		p.pushInt(100).builtin(15, 1, PageBuilder.INT).setAttr(first);
		// the image first: the failing load is the last, whose status stays
		p.pushInt(1).setAttr(mode).pushString("missing.ujbc").builtin(12, 1, 7).end();

		BufferedImage green = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 100; ++i)
			green.setRGB(i % 10, i / 10, 0x00FF00);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(green, "png", png);
		host.gateway();
		host.serveRemote("i.png", png.toByteArray());
		host.start(PlayerApp.class, host.serveRemote("g.ujbc", p.build()));

		assertEquals(new Integer(200), host.attr(first));
		assertEquals(new Integer(404), host.attr(failed));
		// A point inside the 10 by 10 image drawn at 20, 20.
		assertEquals(0x00FF00, host.pixel(25, 25));
	}

	/** The request in proxy form, with the default headers and UJinn-X-ReqHdrLst's (which win). */
	@Test
	public void configuredHeadersAreSent() throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final List lines = new ArrayList();
		final byte[] page = new PageBuilder().build();
		Thread proxy = new Thread() {
			public void run()
			{
				try {
					Socket s = server.accept();
					InputStream in = s.getInputStream();
					StringBuffer line = new StringBuffer();
					// Reads a byte at a time, dropping \r and stopping at the blank line after the
					// headers, so lines holds the request line and then each header.
					for (int c; (c = in.read()) != -1;) {
						if ('\n' == c) {
							if (0 == line.length())
								break;
							lines.add(line.toString());
							line.setLength(0);
						}
						else if ('\r' != c)
							line.append((char) c);
					}
					OutputStream out = s.getOutputStream();
					out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + page.length + "\r\n\r\n").getBytes());
					out.write(page);
					s.close();
				}
				catch (Exception e) {
					// Errors are added to lines, so a failed exchange shows up in the assertion
					// messages.
					lines.add(e.toString());
				}
			}
		};
		proxy.start();
		host.jad("UJinn-X-Proxy", "localhost:" + server.getLocalPort());
		// The second entry has spaces around its colon; the test expects them trimmed and this
		// User-Agent to be the one sent.
		host.jad("UJinn-X-ReqHdrLst", "|X-Test: a b| User-Agent : phone");
		host.start(PlayerApp.class, "http://h.example/p.ujbc");
		proxy.join(MidletHarness.TIMEOUT);
		server.close();

		// Proxy form: the full URL, with port 80 written out.
		assertEquals("GET http://h.example:80/p.ujbc HTTP/1.0", lines.get(0));
		assertTrue(lines.toString(), lines.contains("X-Test: a b"));
		assertTrue(lines.toString(), lines.contains("User-Agent: phone"));
		assertTrue(lines.toString(), lines.contains("Host: h.example:80"));
		assertTrue(host.vm().currentContext != null);
	}
}
