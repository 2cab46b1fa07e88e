/*
 * One queued event: a kind code, payload, integer argument, due time, and a link to the next
 * queued event.
 */
package unnamed;

public final class ScheduledEvent {
	public final int kind;
	public final Object payload;
	public final int arg;
	public int time;
	public ScheduledEvent next;

	public ScheduledEvent(int kind, Object payload, int arg) {
		this.kind = kind;
		this.payload = payload;
		this.arg = arg;
	}
}
