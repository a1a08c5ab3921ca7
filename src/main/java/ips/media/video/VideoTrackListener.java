package ips.media.video;

/**
 * Receives the format and the decoded frames of a video track.
 */
public interface VideoTrackListener {
	public void setVideoFormat(VideoFormat videoFormat);
	public void decodedVideoFrame(byte[] frameData);
}
