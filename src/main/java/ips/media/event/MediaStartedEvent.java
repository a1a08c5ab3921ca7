/*
 * Player event fired after start(); carries only its source.
 */
package ips.media.event;

import java.util.EventObject;

public class MediaStartedEvent extends EventObject {
	public MediaStartedEvent(Object source) {
		super(source);
	}
}
