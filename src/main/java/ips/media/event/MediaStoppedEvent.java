/*
 * Fired after stop(); the position then stays where playback halted.
 */
package ips.media.event;

import java.util.EventObject;

public class MediaStoppedEvent extends EventObject {
	public MediaStoppedEvent(Object source) {
		super(source);
	}
}
