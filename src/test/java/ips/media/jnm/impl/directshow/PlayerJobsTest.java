/*
 * Loads the first NativeMediaSystem provider, initializes it and drives players as a host does.
 * Each player's control listener pushes events onto one blocking queue, and expect() takes them in
 * order, so a missing, late, extra or reordered event fails the test. Media is built in memory:
 * wav() and chunk() assemble RIFF data with little-endian fields from le(), written to temporary
 * files or served through BytesSource. The cast to DSMediaDecodingPlayer and the AsyncReader reach
 * the implementation's stream reading directly.
 */
package ips.media.jnm.impl.directshow;

import static org.junit.Assert.*;

import ips.media.MediaDecodingPlayer;
import ips.media.NativeMediaSystemException;
import ips.media.event.*;
import ips.media.io.StreamSource;
import ips.media.spi.NativeMediaSystem;
import ips.media.video.NativeWindowHandleLong;
import ips.media.video.VideoFormat;
import ips.media.video.VideoTrackListener;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.Mixer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the media system, run as a host runs them: ServiceLoader, initialize(), a player.
 */
public class PlayerJobsTest {

	/**
	 * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();

	/**
	 * JUnit makes a new instance per test, so each test starts with an empty queue; every player
	 * made by player() within a test adds to this one.
	 */
	private LinkedBlockingQueue<EventObject> events=new LinkedBlockingQueue<EventObject>();

	private MediaDecodingPlayer player() throws Exception {
		NativeMediaSystem system=ServiceLoader.load(NativeMediaSystem.class).iterator().next();
		system.initialize();
		MediaDecodingPlayer p=system.createMediaDecodingPlayer();
		p.addMediaControlListener(events::add);
		return p;
	}

	private EventObject expect(Class<?> type) throws InterruptedException {
		// Waits up to 10 s; a timeout gives null, which the assertion reports as expected type
		// against null rather than as a NullPointerException.
		EventObject e=events.poll(10,TimeUnit.SECONDS);
		assertEquals(type,e==null?null:e.getClass());
		return e;
	}

	@Test
	public void systemInitializesAndNamesItself() throws Exception {
		NativeMediaSystem system=ServiceLoader.load(NativeMediaSystem.class).iterator().next();
		system.initialize();
		assertEquals("DirectShow",system.getTitle().toString());
		assertEquals("0.0.1",system.getImplementationVersion().toString());
		assertTrue(system.supportsMediaDecodingPlayer());
	}

	@Test
	public void wavFilePlaysWithEvents() throws Exception {
		MediaDecodingPlayer p=player();
		p.setNativeMediaFile(file(wav(8000,2000)));
		// 2000 frames at 8000 Hz last 0.25 s, that is 250000000 ns.
		playToEnd(p,250_000_000L);
	}

	@Test
	public void streamSourceIsOpenedAndPlays() throws Exception {
		MediaDecodingPlayer p=player();
		p.setMediaStreamSource(new BytesSource(wav(8000,2000)));
		playToEnd(p,250_000_000L);
	}

	@Test
	public void javaSoundPlaysOnTheChosenDevice() throws Exception {
		MediaDecodingPlayer p=player();
		p.setUseJavaSound(true);
		p.setNativeMediaFile(file(wav(8000,2000)));
		playToEnd(p,250_000_000L);
		// Mixer.Info's constructor is protected, hence the anonymous subclass; no device by this
		// name exists, so open() must throw.
		p.setAudioDeviceInfo(new Mixer.Info("no such device","","","") {});
		try {
			p.open();
			fail("opened on a missing device");
		} catch(NativeMediaSystemException expected) {
		}
	}

	@Test(timeout=5000)
	public void streamReadsFillWholeBuffers() throws Exception {
		// the native side's sync read, over a source that gives at most 3 bytes a call
		DSMediaDecodingPlayer p=(DSMediaDecodingPlayer)player();
		BytesSource source=new BytesSource(ascii("0123456789"),3);
		p.setMediaStreamSource(source);
		// BytesSource refuses every call before open(), and readSync is called directly here
		// rather than through the player's open(), so the test opens the source itself.
		source.open();
		ByteBuffer bb=ByteBuffer.allocate(8);
		// Reading 7 bytes from position 1 takes three source calls of 3, 3 and 1 bytes, yet the
		// whole 7 must come back, with bb's position advanced to 7.
		assertEquals(7,p.readSync(1,bb,7));
		assertEquals("1234567",new String(bb.array(),0,bb.position(),"US-ASCII"));
		// a request that the reader's run loop has filled is handed to waitForNext
		AsyncReader reader=new AsyncReader();
		reader.setMediaStreamSource(source);
		Thread loop=new Thread(reader);
		// Daemon, so the reader's loop cannot keep the JVM alive after the test.
		loop.setDaemon(true);
		loop.start();
		bb.clear();
		reader.request(null,2,bb,7);
		Thread.sleep(200);
		assertEquals(7,reader.waitForNext(0).dwUser);
		assertEquals("23456789",new String(bb.array(),"US-ASCII"));
	}

	@Test
	public void silentPlaybackTakesItsDurationAlsoAfterRewind() throws Exception {
		MediaDecodingPlayer p=player();
		p.setUseJavaSound(true);
		p.setSilent(true);
		p.setNativeMediaFile(file(wav(8000,4000)));
		p.open();
		expect(MediaOpenEvent.class);
		expect(MediaDurationAvailableEvent.class);
		for(int run=0;run<2;run++) {
			p.rewind();
			long t=System.nanoTime();
			p.start();
			expect(MediaStartedEvent.class);
			expect(MediaEndEvent.class);
			// The file is 4000 frames at 8000 Hz, 0.5 s or 5e8 ns; silent playback must still take
			// 0.9 to 1.6 times that in wall time, on the first run and again after rewind().
			double ratio=(System.nanoTime()-t)/5e8;
			assertTrue("run "+run+" took "+ratio+" of the duration",ratio>0.9 && ratio<1.6);
			assertEquals(500_000_000L,p.getPositionNs());
		}
		p.close();
	}

	@Test
	public void aviFramesReachVideoTrackListener() throws Exception {
		final List<VideoFormat> formats=new ArrayList<VideoFormat>();
		final List<byte[]> frames=new ArrayList<byte[]>();
		MediaDecodingPlayer p=player();
		p.addVideoTrackListener(new VideoTrackListener() {
			public void setVideoFormat(VideoFormat f) {
				formats.add(f);
			}
			public void decodedVideoFrame(byte[] data) {
				// Cloned so each recorded frame keeps the bytes it had when delivered.
				frames.add(data.clone());
			}
		});
		p.setVideoComponentNativeWindowHandle(new NativeWindowHandleLong(1));
		// 3 by 2 pixels of 24 bits: 9 bytes a row, padded to 12 in the file
		byte[] f0=new byte[24],f1=new byte[24];
		for(int i=0;i<24;i++) {
			f0[i]=(byte)i;
			f1[i]=(byte)(100+i);
		}
		// avih gives 40000 µs per frame, 2 frames, 1 stream and 3 by 2 pixels; strf is a 40-byte
		// bitmap header with width 3, height 2, 1 plane and 24 bits. Two 40 ms frames give the
		// 80000000 ns duration below.
		byte[] hdrl=chunk("LIST",ascii("hdrl"),chunk("avih",le(40000,0,0,0,2,0,1,0,3,2,0,0,0,0)),
				chunk("LIST",ascii("strl"),chunk("strh",ascii("vids"),new byte[52]),chunk("strf",le(40,3,2,1|24<<16,0,0,0,0,0,0))));
		p.setNativeMediaFile(file(chunk("RIFF",ascii("AVI "),hdrl,chunk("LIST",ascii("movi"),chunk("00db",f0),chunk("00db",f1)))));
		playToEnd(p,80_000_000L);
		VideoFormat f=formats.get(0);
		assertEquals(Arrays.asList(3,2,3,true),Arrays.asList(f.getWidth(),f.getHeight(),f.getBytesPerPixel(),f.isLinesBottomUp()));
		assertEquals(2,frames.size());
		// Row padding is stripped: 9 bytes from each 12-byte row, 0 to 8 then 12 to 20, 18 in all,
		// rows kept in file order.
		assertArrayEquals(new byte[]{0,1,2,3,4,5,6,7,8,12,13,14,15,16,17,18,19,20},frames.get(0));
		// Index 9 is the second row's first byte, at file offset 12, so 100 plus 12.
		assertEquals(112,frames.get(1)[9]);
	}

	@Test
	public void stopKeepsPositionAndRewindPlaysAgain() throws Exception {
		MediaDecodingPlayer p=player();
		p.setNativeMediaFile(file(wav(8000,8000)));
		p.open();
		expect(MediaOpenEvent.class);
		expect(MediaDurationAvailableEvent.class);
		p.start();
		expect(MediaStartedEvent.class);
		// Plays about 0.3 s of the 1 s file (8000 frames at 8000 Hz) before stopping, so the
		// position lies strictly between 0 and 1 s.
		Thread.sleep(300);
		p.stop();
		expect(MediaStoppedEvent.class);
		long pos=p.getPositionNs();
		Thread.sleep(200);
		// The position must not move while stopped.
		assertEquals(pos,p.getPositionNs());
		assertTrue(pos>0 && pos<1_000_000_000L);
		p.rewind();
		// rewind() must reset the position to 0, and a fresh start() then plays to the full 1 s.
		assertEquals(0,p.getPositionNs());
		p.start();
		expect(MediaStartedEvent.class);
		expect(MediaEndEvent.class);
		assertEquals(1_000_000_000L,p.getPositionNs());
		p.close();
	}

	@Test
	public void failedOpensThrowAndFireNoOpenEvent() throws Exception {
		MediaDecodingPlayer p=player();
		// The three failures are a missing file, a file that is not RIFF, and a player given no
		// source, whose message must name NullPointerException.
		p.setNativeMediaFile(new File(tmp.getRoot(),"missing.wav"));
		assertOpenFails(p,"missing.wav");
		p.setNativeMediaFile(file(ascii("not a RIFF file")));
		assertOpenFails(p,"Not a RIFF");
		assertOpenFails(player(),"NullPointerException");
		// Waits for an empty task on the AWT queue, so anything posted there earlier has run
		// before the queue is checked for stray events from any of the three opens.
		EventQueue.invokeAndWait(() -> {});
		assertTrue(events.isEmpty());
	}

	private void assertOpenFails(MediaDecodingPlayer p,String cause) {
		try {
			p.open();
			fail("opened");
		} catch(NativeMediaSystemException e) {
			assertTrue(e.getMessage(),e.getMessage().contains(cause));
		}
		// A failed open must leave the player closed.
		assertFalse(p.isOpen());
	}

	private void playToEnd(MediaDecodingPlayer p,long durationNs) throws Exception {
		// Checks the full cycle in order: open, a duration equal to durationNs, start, end with
		// the position at durationNs, then close.
		p.open();
		expect(MediaOpenEvent.class);
		assertEquals(durationNs,((MediaDurationAvailableEvent)expect(MediaDurationAvailableEvent.class)).getDuration());
		p.start();
		expect(MediaStartedEvent.class);
		expect(MediaEndEvent.class);
		assertEquals(durationNs,p.getPositionNs());
		p.close();
		expect(MediaCloseEvent.class);
	}

	private File file(byte[] data) throws IOException {
		File f=tmp.newFile();
		Files.write(f.toPath(),data);
		return f;
	}

	/** 16 bit mono PCM of a rising ramp. */
	private static byte[] wav(int rate,int frames) {
		// Samples are little-endian with low byte 0 and high byte the low 8 bits of i, so the ramp
		// wraps every 256 samples.
		byte[] pcm=new byte[frames*2];
		for(int i=0;i<frames;i++) {
			pcm[2*i+1]=(byte)i;
		}
		// The fmt fields are format 1 (PCM) with 1 channel, the rate, rate*2 bytes per second, and
		// block align 2 with 16 bits per sample.
		return chunk("RIFF",ascii("WAVE"),chunk("fmt ",le(1|1<<16,rate,rate*2,2|16<<16)),chunk("data",pcm));
	}

	private static byte[] chunk(String id,byte[]... parts) {
		ByteArrayOutputStream body=new ByteArrayOutputStream();
		for(byte[] part:parts) {
			body.write(part,0,part.length);
		}
		int len=body.size();
		// 8 header bytes (id and little-endian length) plus the body plus a pad byte when the
		// length is odd; for example 5 body bytes give 14, with the length field still 5 and a
		// zero pad at the end.
		ByteBuffer b=ByteBuffer.allocate(8+len+(len&1)).order(ByteOrder.LITTLE_ENDIAN);
		return b.put(ascii(id)).putInt(len).put(body.toByteArray()).array();
	}

	private static byte[] le(int... values) {
		ByteBuffer b=ByteBuffer.allocate(values.length*4).order(ByteOrder.LITTLE_ENDIAN);
		for(int v:values) {
			b.putInt(v);
		}
		return b.array();
	}

	private static byte[] ascii(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}

	/** Serves bytes, at most chunk a read, refusing every call until opened. */
	private static class BytesSource implements StreamSource {
		private byte[] data;
		/**
		 * -1 marks not opened; open() sets it to 0.
		 */
		private int pos=-1;
		private int chunk;

		BytesSource(byte[] data) {
			// Integer.MAX_VALUE leaves reads limited only by len and the bytes remaining.
			this(data,Integer.MAX_VALUE);
		}

		BytesSource(byte[] data,int chunk) {
			this.data=data;
			this.chunk=chunk;
		}

		private void check() throws IOException {
			if(pos<0) {
				throw new IOException("not opened");
			}
		}

		public void open() {
			pos=0;
		}

		public long length() throws IOException {
			check();
			return data.length;
		}

		public void seek(long position) throws IOException {
			check();
			pos=(int)position;
		}

		public int read(byte[] buf,int offset,int len) throws IOException {
			check();
			// At or past the end returns -1, as StreamSource specifies.
			if(pos>=data.length) {
				return -1;
			}
			// For example, with chunk 3, 10 bytes and pos 9, a request for 7 yields 1.
			int n=Math.min(Math.min(len,chunk),data.length-pos);
			System.arraycopy(data,pos,buf,offset,n);
			pos+=n;
			return n;
		}
	}
}
