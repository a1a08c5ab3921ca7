/*
 * Takes options and one media file from the command line, loads the first NativeMediaSystem
 * provider through ServiceLoader, initializes it and plays the file through a MediaDecodingPlayer.
 * A control listener prints each event and releases a latch on MediaEndEvent, while decoded video
 * frames are only counted. After open() and start(), main waits on that latch, prints the final
 * position and frame count, then closes the player and any window it made.
 */
import ips.media.MediaDecodingPlayer;
import ips.media.NativeMediaSystemException;
import ips.media.event.MediaDurationAvailableEvent;
import ips.media.event.MediaEndEvent;
import ips.media.io.StreamSource;
import ips.media.spi.NativeMediaSystem;
import ips.media.video.NativeWindowHandleLong;
import ips.media.video.VideoFormat;
import ips.media.video.VideoTrackListener;

import java.awt.Canvas;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does a host's part: finds the media system, initializes it and plays one media file, printing
 * the player's events. Usage: see README.md.
 */
public class PlayMedia {

	public static void main(String[] args) throws Exception {
		boolean stream=false,javaSound=false,silent=false,canvas=false;
		Long window=null;
		int i=0;
		// Stops one before the last argument, so the last argument is always the file; an unknown
		// option sets i to args.length, which ends the loop and fails the check below.
		for(;i<args.length-1;i++) {
			switch(args[i]) {
			case "--stream": stream=true; break;
			case "--javasound": javaSound=true; break;
			case "--silent": silent=true; break;
			case "--canvas": canvas=true; break;
			// Takes the next argument as the handle, and Long.decode also accepts 0x hex; for
			// "--window 5" i becomes 1, then 2 after the loop step, so usage is printed.
			case "--window": window=Long.decode(args[++i]); break;
			default: i=args.length;
			}
		}
		// Holds only when every option was recognised and exactly the file remains; with no
		// arguments the right side is -1.
		if(i!=args.length-1) {
			System.err.println("Usage: PlayMedia [--stream] [--javasound] [--silent] [--canvas] [--window HANDLE] FILE");
			System.exit(2);
		}
		File file=new File(args[i]);
		// next() throws NoSuchElementException when no provider is registered.
		NativeMediaSystem system=ServiceLoader.load(NativeMediaSystem.class).iterator().next();
		system.initialize();
		System.out.println(system.getTitle()+" "+system.getImplementationVersion());
		MediaDecodingPlayer player=system.createMediaDecodingPlayer();
		CountDownLatch end=new CountDownLatch(1);
		player.addMediaControlListener(e -> {
			if(e instanceof MediaDurationAvailableEvent) {
				// The duration is in nanoseconds, so 250000000 prints as 250 ms.
				System.out.println("duration: "+((MediaDurationAvailableEvent)e).getDuration()/1000000+" ms");
			} else {
				System.out.println(e.getClass().getSimpleName());
			}
			if(e instanceof MediaEndEvent) {
				end.countDown();
			}
		});
		// Atomic, so counts made on whichever thread calls the listener are seen by main at the
		// end.
		AtomicInteger frames=new AtomicInteger();
		player.addVideoTrackListener(new VideoTrackListener() {
			public void setVideoFormat(VideoFormat f) {
				System.out.println("video format: "+f.getWidth()+"x"+f.getHeight()+", "+f.getBytesPerPixel()+" bytes per pixel, bands "
						+Arrays.toString(f.getBandOffsets())+", alpha "+f.hasAlpha()+", bottom-up "+f.isLinesBottomUp());
			}
			public void decodedVideoFrame(byte[] frameData) {
				frames.incrementAndGet();
			}
		});
		if(stream) {
			player.setMediaStreamSource(new FileStreamSource(file));
		} else {
			player.setNativeMediaFile(file);
		}
		player.setUseJavaSound(javaSound);
		player.setSilent(silent);
		Frame frame=null;
		if(canvas) {
			frame=new Frame("PlayMedia");
			Canvas c=new Canvas();
			c.setSize(320,240);
			frame.add(c);
			frame.pack();
			frame.setVisible(true);
			player.setAWTVideoComponent(c);
		}
		if(window!=null) {
			player.setVideoComponentNativeWindowHandle(new NativeWindowHandleLong(window));
		}
		try {
			player.open();
		} catch(NativeMediaSystemException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
		player.start();
		// Blocks until MediaEndEvent arrives; there is no timeout.
		end.await();
		System.out.println("position: "+player.getPositionNs()/1000000+" ms, video frames: "+frames);
		player.close();
		if(frame!=null) {
			frame.dispose();
		}
	}

	/**
	 * A media file read as a stream; opened by the player.
	 */
	static class FileStreamSource implements StreamSource {
		private File file;
		/**
		 * Null until the player calls open(), so length, seek and read need open() first.
		 */
		private RandomAccessFile raf;

		FileStreamSource(File file) {
			this.file=file;
		}

		public void open() throws IOException {
			raf=new RandomAccessFile(file,"r");
		}

		public long length() throws IOException {
			return raf.length();
		}

		public void seek(long position) throws IOException {
			raf.seek(position);
		}

		public int read(byte[] buf,int offset,int len) throws IOException {
			// RandomAccessFile returns -1 at end of file, matching the StreamSource read contract.
			return raf.read(buf,offset,len);
		}
	}
}
