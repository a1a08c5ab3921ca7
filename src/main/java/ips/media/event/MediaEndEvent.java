/*
 * Player event marking the end of playback; carries only its source.
 */
package ips.media.event;

import java.util.EventObject;

public class MediaEndEvent extends EventObject {
	public MediaEndEvent(Object source) {
		super(source);
	}
}
