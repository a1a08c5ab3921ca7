/*
 * Setters choose the source (a file, or a StreamSource the player opens itself), where video goes
 * (an AWT component, a native window handle or VideoTrackListener callbacks) and how audio is
 * handled (Java Sound, device, silence). The example and tests make these settings before open(),
 * which signals failure by NativeMediaSystemException. start, pause, stop, stepForward and rewind
 * then drive playback, close ends it, and control events reach each MediaControlListener.
 */
package ips.media;

import ips.media.control.MediaControlListener;
import ips.media.io.StreamSource;
import ips.media.video.NativeWindowHandle;
import ips.media.video.VideoTrackListener;

import java.awt.Component;
import java.io.File;

import javax.sound.sampled.Mixer;

/**
 * A player that decodes a media file or a stream source, created by a NativeMediaSystem.
 */
public interface MediaDecodingPlayer {
	public void setNativeMediaFile(File mediaFile);
	public void setMediaStreamSource(StreamSource mediaStreamSource);
	public void setAWTVideoComponent(Component videoCanvas) throws NativeMediaSystemException;
	public void setVideoComponentNativeWindowHandle(NativeWindowHandle nativeWindowHandle) throws NativeMediaSystemException;
	public void setNativeVideoCanvasSize(double width, double height);
	public boolean isNativeVideoComponentRenderingSupported();
	public boolean requiresDisplayableToRun();
	public void addVideoTrackListener(VideoTrackListener videoTrackListener);
	public boolean isJavaSoundSupported();
	public void setUseJavaSound(boolean useJavaSound);
	public void setAudioDeviceInfo(Mixer.Info audioDeviceInfo);
	public void setSilent(boolean silent);
	public void addMediaControlListener(MediaControlListener mediaControlListener);
	public void removeMediaControlListener(MediaControlListener mediaControlListener);
	public NativeMediaResult open() throws NativeMediaSystemException;
	public void start();
	public void pause();
	public void stop();
	public void stepForward();
	public void rewind();
	public void close();
	/**
	 * In nanoseconds; the tests expect the media duration after MediaEndEvent and 0 after
	 * rewind().
	 */
	public long getPositionNs();
	public boolean isOpen();
	public boolean isRunning();
}
