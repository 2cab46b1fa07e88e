/*
 * Stand-in for the phone's JSR 135 (MMAPI) media players: takes the place of MicroEmulator's own
 * Manager (the project's classes come first on the class path), whose players never post STARTED
 * or STOPPED and give no controls. Only the members that unnamed.MediaPlayerModule calls. The
 * players (SoundPlayer) hand the work to Java Sound: MIDI to a Sequencer, WAV to a Clip.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Manager {

	/** What SoundPlayer plays: MIDI and WAV, from a stream or from an http:// locator. */
	private static final String[] TYPES = { SoundPlayer.MIDI, "audio/x-wav" };

	private static final String[] PROTOCOLS = { "http" };

	private Manager() {
	}

	/** The content types played over the protocol; all of them for null. */
	public static String[] getSupportedContentTypes(String protocol) {
		return null == protocol || PROTOCOLS[0].equals(protocol) ? TYPES : new String[0];
	}

	/** The protocols over which the content type is played; all of them for null. */
	public static String[] getSupportedProtocols(String contentType) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i].equals(contentType))
				return PROTOCOLS;
		}
		return null == contentType ? PROTOCOLS : new String[0];
	}

	/** A player of the media at an http:// locator, its type from the answer; other protocols are refused. */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (!locator.startsWith(PROTOCOLS[0] + "://"))
			throw new MediaException("protocol not supported: " + locator);
		HttpConnection c = (HttpConnection) Connector.open(locator);
		try {
			if (c.getResponseCode() != HttpConnection.HTTP_OK)
				throw new MediaException("HTTP " + c.getResponseCode());
			return createPlayer(c.openInputStream(), c.getType());
		} finally {
			c.close();
		}
	}

	/** A player of the whole stream: MIDI for audio/midi, else sampled audio (WAV). */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = stream.read(buffer)) > 0;)
			data.write(buffer, 0, n);
		return new SoundPlayer(data.toByteArray(), type);
	}
}
