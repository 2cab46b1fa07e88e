/*
 * Stand-in for the JSR 135 (MMAPI) rate control, which MicroEmulator 2.0.4 does not have.
 * Only the members that unnamed.MediaPlayerModule calls. Rates are in milli-percent
 * (100000 is normal speed). The stand-in SoundPlayer gives one for MIDI.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control {

	int getRate();

	int setRate(int millirate);
}
