package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/** Job 15: uie_Media opens and plays a clip and reports its states and errors to the page. */
public class MediaModuleTest
{
	private static final int I = PageBuilder.INT, S = PageBuilder.STRING;
	/** init, open; STARTED never comes from this host, so pause and stop are refused (-1); no rate
	 * control (100); duration unknown to this host (0); the end of the clip stops it (5); close, exit. */
	private static final String PLAYED = ",0,0 s0 s1,0,-1,-1,100,0,0 s5,0,0 s0 s4";
	private final MidletHarness host = new MidletHarness();

	@After
	public void close() throws Exception
	{
		host.close();
	}

	/** A mono 8-bit 8 kHz WAV of ms milliseconds. */
	private static byte[] wav(int ms)
	{
		int n = 8 * ms;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int[] header = { 0x46464952, 36 + n, 0x45564157, 0x20746d66, 16, 0x10001, 8000, 8000, 0x80001, 0x61746164, n };
		for (int i = 0; i < header.length; ++i)
			for (int k = 0; k < 4; ++k)
				b.write(header[i] >>> (8 * k));
		for (int i = 0; i < n; ++i)
			b.write(i % 16 < 8 ? 0x20 : 0xE0);
		return b.toByteArray();
	}

	/** Appends "," and the int result of the media call whose arguments are on the stack. */
	private static void call(PageBuilder p, int media, int method)
	{
		p.getAttr(media).callPeer(method).toStr(I).pushString(",").builtin(0, 2, S);
	}

	/**
	 * The page opens url; every state event appends " s" and the state, every error " e" and the
	 * code. Once open it starts and tries pause, stop, volume, rate and duration; at the end of
	 * the clip it closes and exits. A key press inits and opens url again.
	 */
	private String run(String url) throws Exception
	{
		PageBuilder p = new PageBuilder();
		int media = p.attr(PageBuilder.OBJECT), out = p.attr(S), step = p.attr(I), state = p.trackAttr(I);
		int value = state + 1, error = state + 2;   // the handlers' parameters
		int opened = p.function(PageBuilder.VOID, new int[0], new int[0]);
		int ended = p.function(PageBuilder.VOID, new int[0], new int[0]);
		int load = p.function(PageBuilder.VOID, new int[0], new int[0]);
		p.body(load);
		p.pushInt(0).setAttr(step).pushBool(true).pushBool(true);
		call(p, media, 0);
		p.append(out);
		p.pushString(url);
		call(p, media, 1);
		p.append(out);
		p.end();
		p.body(opened);
		p.pushInt(1).setAttr(step);
		int[] calls = { 4, 5, 6, 11, 8 };
		for (int i = 0; i < calls.length; ++i) {
			call(p, media, calls[i]);
			p.append(out);
		}
		p.pushInt(50);
		call(p, media, 15);
		p.append(out);
		p.end();
		p.body(ended);
		p.pushInt(2).setAttr(step);
		call(p, media, 2);
		p.append(out);
		call(p, media, 3);
		p.append(out);
		p.end();
		int mediaCode = p.here();
		p.getAttr(media).end();
		int onState = p.here();
		p.op(104 | I).op(value).toStr(I).pushString(" s").builtin(0, 2, S);
		p.append(out);
		p.op(104 | I).op(value).pushInt(1).eq().getAttr(step).pushInt(0).eq().and();
		int skip = p.jumpIfFalseFwd();
		p.call(opened).land(skip);
		p.op(104 | I).op(value).pushInt(5).eq().getAttr(step).pushInt(1).eq().and();
		skip = p.jumpIfFalseFwd();
		p.call(ended).land(skip);
		p.end();
		int onError = p.here();
		p.op(104 | I).op(error).toStr(I).pushString(" e").builtin(0, 2, S);
		p.append(out);
		p.end();
		int onKey = p.here();
		p.call(load).end();
		PageBuilder.Track t = p.track(state, 1);
		t.effect(t.item(PageBuilder.BOX, 0x3F, p.box(0, 0, 9, 9, 0)), 12, onKey, null);
		t.bind("uie_IMedia", 1, mediaCode, onState, new int[] { I });
		t.bind("uie_IMedia", 0, mediaCode, onError, new int[] { I });
		p.head(p.here());
		p.peer("uie_Media", "uie_IMedia").setAttr(media);
		p.pushInt(1).setAttr(state);
		p.pushBool(true).pushBool(false).pushInt(40).pushInt(40).pushInt(0).pushInt(0).getAttr(media).callPeer(13);
		p.pushString("").setAttr(out).call(load).end();
		host.start(PlayerApp.class, host.serve("media.ujbc", p.build()));
		return played("");
	}

	/** Waits until the page's text, past done, ends with exit (s4) or holds an error; returns that part. */
	private String played(final String done) throws Exception
	{
		host.waitUntil(new MidletHarness.Condition() {
			public boolean holds()
			{
				String s = ((String) host.attr(1)).substring(done.length());
				return s.endsWith("s4") || s.indexOf(" e") >= 0;
			}
		});
		return ((String) host.attr(1)).substring(done.length());
	}

	/** Presses a key (the page opens its URL again) and returns what the page adds. */
	private String again() throws Exception
	{
		String done = (String) host.attr(1);
		host.key('5');
		return played(done);
	}

	@Test
	public void playsABundledClipToItsEnd() throws Exception
	{
		String url = host.serve("tone.wav", wav(200)).replaceFirst("^http://[^/]*/", "http://localhost/");
		assertEquals(PLAYED, run(url));
	}

	/**
	 * Opens a URL of the gateway stand-in directly; with the stand-in stopped, the same URL opens
	 * again from the single cache entry, but not with UJinn-X-uie_Media-UseCache FALSE (-3).
	 */
	@Test
	public void opensOverHttpAndReusesTheCachedClip() throws Exception
	{
		for (int i = 0; i < 2; ++i) {
			String path = host.gateway().serveRemote("tone.wav", wav(200)).replaceFirst("^http://[^/]*", "");
			assertEquals(PLAYED, run("http://127.0.0.1:" + host.gatewayStub().getPort() + path));
			host.gatewayStub().stop();
			assertEquals(0 == i ? PLAYED : ",0,0 s0 e-3", again());
			host.jad("UJinn-X-uie_Media-UseCache", "FALSE");
		}
	}
}
