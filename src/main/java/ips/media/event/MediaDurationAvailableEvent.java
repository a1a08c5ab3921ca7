package ips.media.event;

import java.util.EventObject;

public class MediaDurationAvailableEvent extends EventObject {
	private long duration;

	/**
	 * @param duration media duration in ns
	 */
	public MediaDurationAvailableEvent(Object source,long duration) {
		super(source);
		this.duration=duration;
	}

	/**
	 * @return media duration in ns
	 */
	public long getDuration() {
		return duration;
	}
}
