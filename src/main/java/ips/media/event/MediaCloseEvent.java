/*
 * Player event fired after close(); carries only its source.
 */
package ips.media.event;

import java.util.EventObject;

public class MediaCloseEvent extends EventObject {
	public MediaCloseEvent(Object source) {
		super(source);
	}
}
