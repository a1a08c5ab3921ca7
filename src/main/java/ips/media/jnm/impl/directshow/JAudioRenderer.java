/*
 * Plays raw PCM audio through a Java Sound source line or, when disabled, simulates playback by
 * counting written bytes against the wall clock. Callers set the format, may pick a mixer, then
 * open, start and write. audioDelay reports the written frames not yet played. It measures played
 * frames from the line position minus the position saved at the last reset, or from elapsed
 * milliseconds times the frame rate. A native handle is created in the constructor and released in
 * finalize.
 */
package ips.media.jnm.impl.directshow;

import ips.media.event.MediaControlEventTransferAgent;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class JAudioRenderer{

	private static final boolean DEBUG = false;
	private float frameRate;

	private native ByteBuffer init();

	private native void release(ByteBuffer pointer);

	private SourceDataLine sdl;
	private int bufferSize;
	private AudioFormat audioFormat;
	private Mixer.Info audioDeviceInfo;
	private long audioFramePositionSync = 0;
	private volatile long audioFramePosition;
	private volatile long audioTimeSync = -1;

	private ByteBuffer nativePointer;
	private boolean videosinkSet = false;
	private boolean useJavaSound = false;
	private volatile long audioBytesWritten;
	private Long audioStart = null;
	private Long lastFakeBufferUpdate = null;

	private int fakeBufFilled;
	private boolean enabled = true;
	private boolean active = false;

	private MediaControlEventTransferAgent mceta;
	public JAudioRenderer() {
		nativePointer = init();
	}

	public void setAudioFormat(int sampleRate, int bitsPerSample, int channelCount) {
		// Signed, little-endian PCM; open reads this in both modes, so it must be set first.
		audioFormat = new AudioFormat(sampleRate, bitsPerSample, channelCount,
				true, false);
	}

	public boolean open() {
		audioBytesWritten = 0;
		audioFramePosition = 0;
		audioFramePositionSync = 0;

		// Disabled mode opens no line; the cached frameRate feeds updateFakeBuffer.
		if (!enabled) {
			fakeBufFilled = 0;
			lastFakeBufferUpdate = null;
			frameRate = audioFormat.getFrameRate();
			active = true;
			return true;
		}

		// Without a chosen mixer the system picks a default line for the format.
		if (audioDeviceInfo == null) {
			try {
				sdl = AudioSystem.getSourceDataLine(audioFormat);
			} catch (LineUnavailableException e) {
				return false;
			}
		} else {
			try {
				sdl = AudioSystem.getSourceDataLine(audioFormat, audioDeviceInfo);
			} catch (LineUnavailableException e) {
				return false;
			}
		}
		if (sdl == null) {
			return false;
		}

		try {
			sdl.open(audioFormat);

			bufferSize = sdl.getBufferSize();

			return true;

		} catch (LineUnavailableException e) {
			return false;
		}
	}

	//JavaSound based functionality
	public void start() {

		// Enabled mode assumes open succeeded, since sdl is used without a null check.
		if (enabled && !sdl.isActive()) {
			sdl.start();
		}

	}

	public void stop() {

		if (enabled) {
			sdl.stop();
		}
	}

	/**
	 * A helper method to simulate playing audio based on a stopwatch: drains
	 * the fake buffer by the frames played since the last update.
	 */
	private void updateFakeBuffer() {
		if (lastFakeBufferUpdate == null) {
			lastFakeBufferUpdate = System.currentTimeMillis();
		}

		long bufPlayedTime = System.currentTimeMillis() - lastFakeBufferUpdate;

		// With a frame rate of 44100 and 20 ms elapsed, 882 is subtracted and the result is
		// clamped at zero.
		int bytesPlayed = (int) (frameRate * bufPlayedTime / 1000.0f);

		int newFbf = fakeBufFilled - bytesPlayed;
		if (newFbf < 0) {
			newFbf = 0;
		}
		fakeBufFilled = newFbf;

		lastFakeBufferUpdate = System.currentTimeMillis();

	}

	public int audioWrite(byte[] buf) {
		int written = 0;

		if (enabled) {

			written = sdl.write(buf, 0, buf.length);
			audioBytesWritten += written;

			return written;
		}
		// The first write starts the stopwatch, so audioDelay counts no played frames before it.
		if (audioStart == null) {
			audioStart = System.currentTimeMillis();
		}
		audioBytesWritten += buf.length;
		return buf.length;

	}

	public int audioDelay() {

		int frameSize = audioFormat.getFrameSize();
		long retFramePos = 0;

		if (enabled) {
			long framePos = sdl.getLongFramePosition();
			retFramePos = framePos - this.audioFramePositionSync;
		} else {
			if (audioStart == null) {
				retFramePos = 0;
			} else {
				long playTime = System.currentTimeMillis() - audioStart;
				retFramePos = (long) ((playTime * audioFormat.getFrameRate()) / 1000.0f);
			}
		}

		// For 16-bit stereo the frame size is 4, so 8820 bytes written is 2205 frames; with 1000
		// played, 1205 is returned.
		return (int)(audioBytesWritten / frameSize - retFramePos);
	}

	public void audioReset() {
		if (!enabled) {
			audioStart = null;
			active = false;
			audioBytesWritten = 0;
		} else if (sdl != null) {
			sdl.stop();
			sdl.flush();
			// Flushing does not rewind the line's frame position, so it is saved here to make
			// audioDelay count played frames from zero again.
			this.audioFramePositionSync = sdl.getLongFramePosition();
			audioBytesWritten = 0;
			sdl.start();
		}

	}

	public boolean audioUnprepare() {
		// Nothing to release here; the line is flushed and reused by audioReset().
		return true;
	}

	public void close() {
		if (enabled && sdl != null) {
			sdl.stop();
			sdl.close();
		}
		
		// These counters are cleared in both modes, so a later open starts fresh.
		this.audioStart = null;
		this.active = false;
		this.audioBytesWritten = 0;
		this.audioFramePositionSync = 0;

	}

	protected void finalize() {
		
		// Frees the native handle obtained from init in the constructor.
		this.release(nativePointer);
	}



	public Mixer.Info getAudioDeviceInfo() {
		return audioDeviceInfo;
	}

	public void setAudioDeviceInfo(Mixer.Info audioDeviceInfo) {
		this.audioDeviceInfo = audioDeviceInfo;
	}

	public ByteBuffer nativePointer() {
		return this.nativePointer;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
}
