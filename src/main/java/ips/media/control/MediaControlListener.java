package ips.media.control;

import java.util.EventObject;

/**
 * Receives the events of a media player.
 */
public interface MediaControlListener {
	public void update(EventObject mediaEvent);
}
