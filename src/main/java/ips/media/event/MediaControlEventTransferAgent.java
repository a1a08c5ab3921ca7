package ips.media.event;

import ips.media.control.MediaControlListener;

import java.awt.EventQueue;
import java.util.EventObject;
import java.util.Vector;

/**
 * Hands the events of a player to its listeners on the AWT event dispatch thread, in firing order,
 * so that a listener may call back into the player without waiting for the firing thread.
 */
public class MediaControlEventTransferAgent {
	private Vector<MediaControlListener> listeners=new Vector<MediaControlListener>();

	public void addListener(MediaControlListener listener) {
		listeners.add(listener);
	}

	public void removeListener(MediaControlListener listener) {
		listeners.remove(listener);
	}

	public void fireEvent(final EventObject event) {
		final MediaControlListener[] receivers=listeners.toArray(new MediaControlListener[0]);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				for(MediaControlListener l:receivers) {
					l.update(event);
				}
			}
		});
	}
}
