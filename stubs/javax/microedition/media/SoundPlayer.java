/*
 * Stand-in for the phone's media player (a JSR 135 Player), made by the stand-in Manager. It hands
 * the work to Java Sound: a Sequencer plays MIDI, a Clip sampled audio (WAV). It posts STARTED,
 * STOPPED, END_OF_MEDIA and CLOSED to its listeners, in order, from a thread of its own. Controls:
 * VolumeControl (the level kept, applied to the Clip's MASTER_GAIN) and, for MIDI, RateControl
 * (the Sequencer's tempo factor). It plays once per start: the module sets no other loop count.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

final class SoundPlayer implements Player, VolumeControl, RateControl, MetaEventListener, LineListener, Runnable {

	static final String MIDI = "audio/midi";

	private static final int END_OF_TRACK = 47;

	private final byte[] data;
	private final String type;
	private final Vector listeners = new Vector();
	/** Events not yet delivered: name, data, name, data, ... */
	private final Vector events = new Vector();
	private int state = UNREALIZED;
	private Sequencer sequencer;
	private Clip clip;
	private int level = 100;
	private boolean muted;

	SoundPlayer(byte[] data, String type) {
		this.data = data;
		this.type = type;
		Thread events = new Thread(this, "SoundPlayer events");
		events.setDaemon(true);
		events.start();
	}

	/** Opens the Sequencer or the Clip on the data. */
	public synchronized void realize() throws MediaException {
		if (state == CLOSED)
			throw new IllegalStateException("closed");
		if (state != UNREALIZED)
			return;
		try {
			if (MIDI.equals(type)) {
				sequencer = MidiSystem.getSequencer();
				sequencer.open();
				sequencer.setSequence(new ByteArrayInputStream(data));
				sequencer.addMetaEventListener(this);
			} else {
				clip = AudioSystem.getClip();
				clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
				clip.addLineListener(this);
				applyLevel();
			}
		} catch (Exception e) {
			release();
			throw new MediaException(e.toString());
		}
		state = REALIZED;
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED)
			state = PREFETCHED;
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state == STARTED)
			return;
		if (null != sequencer)
			sequencer.start();
		else
			clip.start();
		state = STARTED;
		post(PlayerListener.STARTED, new Long(getMediaTime()));
	}

	public synchronized void stop() throws MediaException {
		if (state != STARTED)
			return;
		state = PREFETCHED;   // first, so that the line's stop is not taken for the end
		if (null != sequencer)
			sequencer.stop();
		else
			clip.stop();
		post(PlayerListener.STOPPED, new Long(getMediaTime()));
	}

	/** Not called: the Sequencer or Clip is kept until close. */
	public void deallocate() {
	}

	public synchronized void close() {
		if (state == CLOSED)
			return;
		state = CLOSED;
		release();
		post(PlayerListener.CLOSED, null);
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		if (state == UNREALIZED || state == CLOSED)
			throw new IllegalStateException("not realized");
		now = Math.max(0, Math.min(now, getDuration()));
		if (null != sequencer)
			sequencer.setMicrosecondPosition(now);
		else
			clip.setMicrosecondPosition(now);
		return getMediaTime();
	}

	public synchronized long getMediaTime() {
		if (null != sequencer)
			return sequencer.getMicrosecondPosition();
		return null != clip ? clip.getMicrosecondPosition() : TIME_UNKNOWN;
	}

	public synchronized long getDuration() {
		if (null != sequencer)
			return sequencer.getMicrosecondLength();
		return null != clip ? clip.getMicrosecondLength() : TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public String getContentType() {
		return type;
	}

	/** Refused while started; else nothing, as the only count set is 1. */
	public synchronized void setLoopCount(int count) {
		if (state == STARTED || state == CLOSED)
			throw new IllegalStateException("started or closed");
	}

	public void addPlayerListener(PlayerListener listener) {
		if (null != listener)
			listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return MIDI.equals(type) ? new Control[] { (VolumeControl) this, (RateControl) this } : new Control[] { this };
	}

	/** VolumeControl, and RateControl for MIDI; by the name in javax.microedition.media.control or in full. */
	public Control getControl(String name) {
		name = name.substring(name.lastIndexOf('.') + 1);
		if ("VolumeControl".equals(name))
			return this;
		return "RateControl".equals(name) && MIDI.equals(type) ? this : null;
	}

	// VolumeControl

	public synchronized void setMute(boolean mute) {
		muted = mute;
		applyLevel();
	}

	public boolean isMuted() {
		return muted;
	}

	/** The level, 0 to 100; kept, applied to the Clip's gain. */
	public synchronized int setLevel(int level) {
		this.level = Math.max(0, Math.min(100, level));
		applyLevel();
		return this.level;
	}

	public int getLevel() {
		return level;
	}

	// RateControl: milli-percent, 100000 is the media's own speed

	public synchronized int setRate(int millirate) {
		if (null != sequencer)
			sequencer.setTempoFactor(millirate / 100000f);
		return getRate();
	}

	public synchronized int getRate() {
		return null != sequencer ? Math.round(sequencer.getTempoFactor() * 100000) : 100000;
	}

	// the end of the media

	public void meta(MetaMessage message) {
		if (END_OF_TRACK == message.getType())
			ended();
	}

	public void update(LineEvent event) {
		// The Clip stops at its end and on stop(); a stop while STARTED is the end (stop() leaves STARTED first).
		if (LineEvent.Type.STOP.equals(event.getType()))
			ended();
	}

	private synchronized void ended() {
		if (state != STARTED)
			return;
		state = PREFETCHED;
		post(PlayerListener.END_OF_MEDIA, new Long(getMediaTime()));
	}

	private void release() {
		if (null != sequencer)
			sequencer.close();
		if (null != clip)
			clip.close();
		sequencer = null;
		clip = null;
	}

	/** The level (silence when muted) as the Clip's gain in dB, where it has one. */
	private void applyLevel() {
		if (null != clip && clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
			FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
			float db = muted || 0 == level ? gain.getMinimum() : (float) (20 * Math.log10(level / 100.0));
			gain.setValue(Math.max(gain.getMinimum(), db));
		}
	}

	// events

	private void post(String event, Object eventData) {
		synchronized (events) {
			events.addElement(event);
			events.addElement(eventData);
			events.notifyAll();
		}
	}

	/** Hands the events to the listeners in the order they were posted, until CLOSED. */
	public void run() {
		while (true) {
			String event;
			Object eventData;
			synchronized (events) {
				while (events.isEmpty()) {
					try {
						events.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				event = (String) events.elementAt(0);
				eventData = events.elementAt(1);
				events.removeElementAt(1);
				events.removeElementAt(0);
			}
			Object[] to;
			synchronized (listeners) {
				to = new Object[listeners.size()];
				listeners.copyInto(to);
			}
			for (int i = 0; i < to.length; i++)
				((PlayerListener) to[i]).playerUpdate(this, event, eventData);
			if (PlayerListener.CLOSED.equals(event))
				return;
		}
	}
}
