package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/** uie_Media opens and plays a clip and reports its states and errors to the page. */
public class MediaModuleTest
{
	private static final int I = PageBuilder.INT, S = PageBuilder.STRING;
	/** init and open (s0 s1), start (s3), the end of the clip (s5); close and exit (s0 s4). */
	private static final String PLAYED = ",0,0 s0 s1,0 s3 s5,0,0 s0 s4";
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

	/** A MIDI clip of one note of ms milliseconds (120 beats a minute, 480 ticks a beat). */
	private static byte[] midi(int ms) throws Exception
	{
		Sequence s = new Sequence(Sequence.PPQ, 480);
		Track t = s.createTrack();
		t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
		t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), ms * 960 / 1000));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		MidiSystem.write(s, 0, b);
		return b.toByteArray();
	}

	/** Appends "," and the result (of the type) of the media call whose arguments are on the stack. */
	private static void call(PageBuilder p, int media, int method, int type)
	{
		p.getAttr(media).callPeer(method);
		if (S != type)
			p.toStr(type);
		p.pushString(",").builtin(0, 2, S).append(media + 1);   // the page's text follows the media
	}

	/**
	 * Starts the page: every state event appends " s" and the state, every error " e" and the
	 * code. Keys: 0 init and open url, 1 start, 2 pause, 3 stop, 4 the position,
	 * 5 rate 200 and the rate, 6 the duration, 7 volume 50 and position 0, 8 close and exit, 9 the supported
	 * content types and protocols, and whether there are any.
	 */
	private void start(String url) throws Exception
	{
		PageBuilder p = new PageBuilder();
		int media = p.attr(PageBuilder.OBJECT), out = p.attr(S), state = p.trackAttr(I);
		int value = state + 1, error = state + 2;   // the handlers' parameters
		int mediaCode = p.here();
		p.getAttr(media).end();
		int onState = p.here();
		p.op(104 | I).op(value).toStr(I).pushString(" s").builtin(0, 2, S);
		p.append(out).end();
		int onError = p.here();
		p.op(104 | I).op(error).toStr(I).pushString(" e").builtin(0, 2, S);
		p.append(out).end();
		int[] keys = new int[10];
		keys[0] = p.here();
		p.pushBool(true).pushBool(true);
		call(p, media, 0, I);
		p.pushString(url);
		call(p, media, 1, I);
		p.end();
		int[][] calls = { null, { 4 }, { 5 }, { 6 }, { 9 }, { 12, 11 }, { 8 }, { 15, 10 }, { 2, 3 } };
		for (int k = 1; k < calls.length; ++k) {
			keys[k] = p.here();
			for (int i = 0; i < calls[k].length; ++i) {
				if (12 == calls[k][i] || 15 == calls[k][i] || 10 == calls[k][i])
					p.pushInt(12 == calls[k][i] ? 200 : 15 == calls[k][i] ? 50 : 0);
				call(p, media, calls[k][i], I);
			}
			p.end();
		}
		keys[9] = p.here();
		for (int method = 16; method < 20; ++method) {
			p.pushString("");
			call(p, media, method, method < 18 ? S : PageBuilder.BOOL);
		}
		p.end();
		PageBuilder.Track t = p.track(state, 1);
		for (int k = 0; k < keys.length; ++k)
			t.onKey(t.item(PageBuilder.BOX, 0x3F, p.box(0, 0, 9, 9, 0)), keys[k], String.valueOf(k));
		t.bind("uie_IMedia", 1, mediaCode, onState, new int[] { I });
		t.bind("uie_IMedia", 0, mediaCode, onError, new int[] { I });
		p.head(p.here());
		p.peer("uie_Media", "uie_IMedia").setAttr(media);
		p.pushInt(1).setAttr(state);
		p.pushBool(true).pushBool(false).pushInt(40).pushInt(40).pushInt(0).pushInt(0).getAttr(media).callPeer(13);
		p.pushString("").setAttr(out).end();
		host.start(PlayerApp.class, host.serve("media.ujbc", p.build()));
	}

	/** Presses the key and returns what the page adds, once it holds end (or an error). */
	private String key(char key, final String end) throws Exception
	{
		final int done = ((String) host.attr(1)).length();
		host.key(key);
		host.waitUntil(new MidletHarness.Condition() {
			public boolean holds()
			{
				String s = ((String) host.attr(1)).substring(done);
				return s.indexOf(end) >= 0 || s.indexOf(" e") >= 0;
			}
		});
		return ((String) host.attr(1)).substring(done);
	}

	/** Opens, starts, waits for the end of the clip, closes and exits; returns what the page adds. */
	private String play() throws Exception
	{
		String s = key('0', " s1");
		return s.indexOf(" e") >= 0 ? s : s + key('1', " s5") + key('8', " s4");
	}

	/** The URL that the module reads from the MIDlet's resources (http://localhost/...). */
	private String bundled(String name, byte[] data)
	{
		return host.serve(name, data).replaceFirst("^http://[^/]*/", "http://localhost/");
	}

	/** The position that key 4 answers, in ms. */
	private int position() throws Exception
	{
		return Integer.parseInt(key('4', "").substring(1));
	}

	@Test
	public void playsAMidiClipWithPauseStopRateAndTypes() throws Exception
	{
		start(bundled("tune.mid", midi(4000)));
		assertEquals(",0,0 s0 s1", key('0', " s1"));
		assertEquals(",4000", key('6', ""));
		assertEquals(",audio/midi,audio/x-wav,http,true,true", key('9', ""));
		assertEquals(",0 s3", key('1', " s3"));
		Thread.sleep(300);
		// paused: the module's state event and the player's STOPPED, in either order, and the position kept
		String pause = key('2', " s5");
		assertTrue(pause, pause.equals(",0 s2 s5") || pause.equals(",0 s5 s2"));
		int paused = position();
		assertTrue(String.valueOf(paused), paused >= 300);
		Thread.sleep(300);
		assertEquals(paused, position());
		assertEquals(",0,200", key('5', ""));
		assertEquals(",0 s3", key('1', " s3"));
		Thread.sleep(300);
		assertEquals(",0 s5", key('3', " s5"));
		int stopped = position();
		assertTrue(paused + " " + stopped, stopped >= paused + 2 * 200);   // twice as fast
		assertEquals(",0,0 s0 s4", key('8', " s4"));
	}

	@Test
	public void playsABundledClipToItsEnd() throws Exception
	{
		start(bundled("tone.wav", wav(200)));
		assertEquals(",0,0 s0 s1", key('0', " s1"));
		assertEquals(",200", key('6', ""));
		assertEquals(",0 s3", key('1', " s3"));
		// volume, and the position set while the clip plays: the end still comes
		assertEquals(",0,0 s5", key('7', " s5"));
		Field player = MediaPlayerModule.class.getDeclaredField("player");
		player.setAccessible(true);
		Player p = (Player) player.get(((Slot) host.attr(0)).owner);
		assertEquals(50, ((VolumeControl) p.getControl("VolumeControl")).getLevel());
		assertEquals(",0,0 s0 s4", key('8', " s4"));
	}

	/** An open that fails once its player is made (no WAV in the file) releases that player. */
	@Test
	public void aFailedOpenReleasesItsPlayer() throws Exception
	{
		start(bundled("bad.wav", new byte[64]));
		assertEquals(",0,0 s0 e-3", key('0', " e"));
		Field player = MediaPlayerModule.class.getDeclaredField("player");
		player.setAccessible(true);
		assertNull(player.get(((Slot) host.attr(0)).owner));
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
			start("http://127.0.0.1:" + host.gatewayStub().getPort() + path);
			assertEquals(PLAYED, play());
			host.gatewayStub().stop();
			assertEquals(0 == i ? PLAYED : ",0,0 s0 e-3", play());
			host.jad("UJinn-X-uie_Media-UseCache", "FALSE");
		}
	}
}
