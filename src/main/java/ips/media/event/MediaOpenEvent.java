/*
 * Fired after a successful open(); the tests expect failed opens to fire none.
 */
package ips.media.event;

import java.util.EventObject;

public class MediaOpenEvent extends EventObject {
	public MediaOpenEvent(Object source) {
		super(source);
	}
}
