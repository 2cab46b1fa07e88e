/*
 * Stand-in for the JSR 75 PIM exception (no registry serves javax.microedition.pim).
 * Thrown by the contact store stand-in when the contacts file cannot be read.
 */
package javax.microedition.pim;

public class PIMException extends Exception {

	public PIMException(String message) {
		super(message);
	}
}
