/*
 * Plays media through a native DirectShow graph reached by JNI; every native call takes the
 * ByteBuffer handle that init returns in the constructor. Callers first set a video target, a file
 * or stream source and audio options, then call open. open builds the graph, starts a thread that
 * loops on native waitForEvent, opens the source and fires open and duration events; start, stop,
 * rewind and close follow. Stream reads, flushes and read requests are passed on to one
 * AsyncReader. setVideoFormat builds a BufferedImage over a byte array, and render hands frame
 * bytes to the video track listeners.
 */
package ips.media.jnm.impl.directshow;

import ips.media.MediaDecodingPlayer;
import ips.media.NativeMediaResult;
import ips.media.NativeMediaSystemException;
import ips.media.control.MediaControlListener;
import ips.media.event.MediaCloseEvent;
import ips.media.event.MediaControlEventTransferAgent;
import ips.media.event.MediaDurationAvailableEvent;
import ips.media.event.MediaEndEvent;
import ips.media.event.MediaOpenEvent;
import ips.media.event.MediaStartedEvent;
import ips.media.event.MediaStoppedEvent;
import ips.media.io.StreamSource;
import ips.media.video.NativeWindowHandle;
import ips.media.video.NativeWindowHandleLong;
import ips.media.video.NativeWindowHandlePointer;
import ips.media.video.VideoFormat;
import ips.media.video.VideoTrackListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.sound.sampled.Mixer;

public class DSMediaDecodingPlayer implements MediaDecodingPlayer, Runnable, ComponentListener, HierarchyListener {
	
	public final static boolean DEBUG=false;
	
	public final static boolean VIDEO_ENABLED=false;
	
	private ConcurrentLinkedQueue<AsyncReadRequest> bufferFillRequests=new ConcurrentLinkedQueue<AsyncReadRequest>();
	private volatile AsyncReadRequest currentRequest=null;
	private volatile boolean open=false;
	private Thread thread;
	private volatile boolean running;
	
	/**
	 * Handle to this player's native state, obtained from init; it is the first argument of every
	 * native method and is released in finalize.
	 */
	private ByteBuffer nativePointer;
	
	private File mediaFile;
	@SuppressWarnings("unused")
	private VideoFormat videoFormat;
	/**
	 * Dispatches open, duration, start, stop, end and close events to the registered media control
	 * listeners.
	 */
	private MediaControlEventTransferAgent mceta;
	/**
	 * Native file source; it and the AsyncReader stream source exclude each other, because each
	 * setter clears the other.
	 */
	private File nativeMediaFile;
	private AsyncReader asyncReader;
	/**
	 * Created lazily in open when Java Sound is used, and dropped by _close so that the next open
	 * builds a fresh one.
	 */
	private JAudioRenderer audioRenderer;
	
	/**
	 * Frame buffer returned by setVideoFormat; it is the same array that backs the raster of bi.
	 */
	private volatile byte[] data;
	
	public DSMediaDecodingPlayer() {
		mceta=new MediaControlEventTransferAgent();
		nativePointer=init();
		asyncReader=new AsyncReader();
		// logical scaling for Java versions from 1.8.0_77 on, compared by number: 1.8.0_101 is later
		String[] jVers =System.getProperty("java.version").split("[._-]");
		// For 1.8.0_77 the parts are 1,8,0,77 and the last test passes; for 1.7.0_80 the second
		// part 7 fails every test; for 1.8.0 there is no fourth part, so the result is false; for
		// 11.0.2 the first part is not 1, so the result is true.
		scaleSizeLogical=!jVers[0].equals("1") || Integer.parseInt(jVers[1])>8 || (jVers[1].equals("8") && jVers.length>3 && Integer.parseInt(jVers[3])>=77);
	}
	
	public native ByteBuffer init();

	/**
	 * Get API level as integer.
	 * 
	 * @return API level
	 */
	public native int getApiLevel();
	
	
	/**
	 * Build DirectShow graph.
	 * @param useVideo
	 * @throws NativeMediaSystemException 
	 */
	public native void buildGraph(ByteBuffer np,boolean useVideo) throws NativeMediaSystemException;

	/**
	 * Set JNM video component window handle.
	 * 
	 * @param hwnd window handle
	 */
	private native void setNativeVideoWindowHandleLong(ByteBuffer np,long hwnd);

	/**
	 * Set JNM video component window C pointer.
	 * 
	 * @param hwnd window pointer
	 */
	private native void setNativeVideoWindowHandlePointer(ByteBuffer np,ByteBuffer hwnd);

	private native void setAWTVideoComponent(ByteBuffer np,Component component);
	
	/**
	 * Open native media file by DirectShow media file name.
	 * 
	 * @param mediaFile
	 * @throws NativeMediaSystemException 
	 */
	public native NativeMediaResult open(ByteBuffer np,String mediaFile) throws NativeMediaSystemException;
	
	public native void setVideoCanvasSize(ByteBuffer np,int x,int y,int width, int height,boolean scaleLogical);
	
	public native boolean start(ByteBuffer np);
	
	public native boolean stop(ByteBuffer np);
	
	public native void releaseGraph(ByteBuffer np);
	
	public native void close(ByteBuffer np);
	
	public native long getDuration(ByteBuffer np);
	
	public native long getPosition(ByteBuffer np);
	
	public native boolean rewind(ByteBuffer np);
	
	public native void release(ByteBuffer np);
	
	public void beginFlush() {
		asyncReader.beginFlush();
	}
	
	public void endFlush() {
		asyncReader.endFlush();
	}
	
	public long length() throws IOException {
		return asyncReader.length();
	}
	
	
	public boolean isMediaStreamSourceSupported() {
		return true;
	}
	
	public StreamSource getMediaStreamSource() {
		return asyncReader.getMediaStreamSource();
	}


	public void setMediaStreamSource(StreamSource mediaStreamSource) {
		asyncReader.setMediaStreamSource( mediaStreamSource);
		nativeMediaFile=null;
	}

	
	public int readSync(long pos,byte[] buf, int len) throws IOException {
		return asyncReader.readSync(pos, buf, len);
	}
	
	
	/**
	 * Queues a native read request in the AsyncReader; the bytes are read later, when waitForNext
	 * serves it.
	 */
	public void request(ByteBuffer nativeIMediaSample,long position,ByteBuffer bb,long requestID) {
		asyncReader.request(nativeIMediaSample, position, bb, requestID);
	}
	
	
	/**
	 * Blocks in the AsyncReader until a queued request has been read and can be returned; returns
	 * null once flushing leaves nothing queued. The timeout is ignored there.
	 */
	public AsyncReadRequest waitForNext(long timeout) {
		return asyncReader.waitForNext(timeout);
	}
	
	public int readSync(long pos,ByteBuffer buf,int len) throws IOException {
		return asyncReader.readSync(pos, buf, len);
	}
	
	
	private Vector<MediaControlListener> ctrlListeners=new Vector<MediaControlListener>();
	private Vector<VideoTrackListener> listeners=new Vector<VideoTrackListener>();
	
	private volatile boolean stopReq;


	private PixelInterleavedSampleModel csm;


	private volatile DataBuffer dataBuf;


	private ComponentColorModel ccm;


	/**
	 * wr and bi are replaced by each setVideoFormat call with a non-zero size, and are left as
	 * they are otherwise.
	 */
	private volatile WritableRaster wr;


	private volatile BufferedImage bi;


	/**
	 * When true, open attaches a JAudioRenderer to the native side before building the graph.
	 */
	private boolean useJavaSound=false;


	/**
	 * At most one video target is set: setAWTVideoComponent clears the native handle, and
	 * setVideoComponentNativeWindowHandle clears the component. With neither set, buildGraph is
	 * told to use no video.
	 */
	private Component awtVideoComponent=null;
	
	private NativeWindowHandle videoComponentNativeWindowHandle=null;


	/**
	 * Set by the Java version test in the constructor and forced to false by setAWTVideoComponent;
	 * it is passed to the native size calls.
	 */
	private boolean scaleSizeLogical;


	/**
	 * Reaches the JAudioRenderer only when open creates it; a change made later does not affect a
	 * renderer that already exists.
	 */
	private boolean silent;

	private Mixer.Info audioDeviceInfo;
	
	/**
	 * Takes the frame layout from the caller: bits must be 24 or 32, otherwise null is returned
	 * and nothing changes. For example, width 640, height -480 and 32 bits without alpha give 4
	 * bytes per pixel, top-down lines and a 1,228,800 byte array, and the fourth byte of each
	 * pixel belongs to no band.
	 */
	public byte[] setVideoFormat(int bits,long width,long height,boolean hasAlpha) {
		int bytes=bits/8;
		int[] bandOffsets;
		if( bits==24) {
			// Band offsets give the byte position of red, green and blue (then alpha) within a
			// pixel, so the bytes are stored in blue, green, red order.
			bandOffsets=new int[]{2,1,0};
		} else if( bits==32) {
			if( hasAlpha) {
				bandOffsets=new int[]{2,1,0,3};
			} else {
				bandOffsets=new int[]{2,1,0};
			}
		} else {
			return null;
		}
		// non-negative height means bottom-up lines
		boolean linesBottomUp=false;
		if( height>=0) {
			linesBottomUp=true;
		} else {
			height=-height;
		}
		Dimension videoSize=new Dimension((int)width,(int)height);
		videoFormat=new VideoFormat(bytes, bandOffsets, hasAlpha, linesBottomUp,(int)width,(int)height);
		// width times height times bytes is computed as a long and then narrowed to int.
		int imgBufsize = (int)(width*height*bytes);
		data=new byte[imgBufsize];
		
		// A zero size skips building the image, so wr and bi from an earlier format stay in place.
		if( imgBufsize>0) {
	
			csm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, 
					videoSize.width, videoSize.height, bytes, 
					videoSize.width * bytes, 
						bandOffsets);
			// Wraps data without copying it, so bytes written into the returned array show up in
			// bi.
			dataBuf = new DataBufferByte(data, videoSize.width * videoSize.height *bytes);
	
			// alpha is not premultiplied
			ccm=new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
							hasAlpha, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE
							);
			
			wr=Raster.createWritableRaster(csm, dataBuf, new Point(0,0));
	
			bi=new BufferedImage(ccm, wr, false, null);
		
		}
		
		// Listeners get the format only when no AWT component renders the video. A copy is iterated,
		// so that listeners may be added or removed meanwhile.
		for(VideoTrackListener vtl:new Vector<VideoTrackListener>(listeners)) {					
			if( awtVideoComponent==null) {
				vtl.setVideoFormat(videoFormat);
			}
		}
		
		return data;
	}
	
	/**
	 * Returns a new raster with the rows in reverse order; for height 3, output row 0 is source
	 * row 2. lineData is allocated by the first getDataElements call and reused for every later
	 * row.
	 */
	private WritableRaster upsideDown(Raster r) {
		WritableRaster upR=r.createCompatibleWritableRaster();
		int w=r.getWidth();
		int h=r.getHeight();
		int bx=r.getMinX();
		int by=r.getMinY();
		byte[] lineData=null;
		for(int l=0;l<h;l++) {
			lineData=(byte[])r.getDataElements(bx, by+h-l-1, w, 1, lineData);
			upR.setDataElements(bx, by+l, w, 1, lineData);
		}
		return upR;
	}

	/**
	 * Passes decoded video frame data to the video track listeners.
	 * 
	 * */
	public void render(byte[] data) {
		// Null frames are ignored; listeners are called on a copy of the list, so they may
		// unregister while being notified.
		if( data!=null) {
			for(VideoTrackListener vtl:new Vector<VideoTrackListener>(listeners)) {		
					vtl.decodedVideoFrame(data);
			}
		}
	}

	/**
	 * Null listeners and listeners that are already registered are ignored.
	 */
	public void addVideoTrackListener(VideoTrackListener vtl) {
		synchronized(listeners) {
			if( vtl!=null ) {
				if ( !listeners.contains(vtl)) {
					listeners.addElement(vtl);
				}
			}
		}
		
		
	}

	public synchronized void removeVideoTrackListener(VideoTrackListener vtl) {
		if( vtl!=null ) {
			listeners.removeElement(vtl);
		}
	}
	
	@Override
	protected void finalize() {
		// Frees the native state when the player is garbage collected; close is not called here.
		release(nativePointer);
	}

	private native void setAudioRenderer(ByteBuffer np,ByteBuffer pJAudioRenderer);
	
	/**
	 * Runs its steps in a fixed order: attach audio, build the graph, set the video target and
	 * size, start the event thread, open the source, then fire the events. If the source or the
	 * native open fails, _close stops the thread and releases the graph before the exception is
	 * rethrown, and no open event fires.
	 */
	public NativeMediaResult open() throws NativeMediaSystemException {
		NativeMediaResult res=new NativeMediaResult(NativeMediaResult.Type.SUCCESS);
		if(useJavaSound) {
			if(audioRenderer==null) {
				audioRenderer=new JAudioRenderer();
				audioRenderer.setEnabled(!silent);
				audioRenderer.setAudioDeviceInfo(audioDeviceInfo);
			}
			// The renderer is handed to native code before buildGraph runs.
			setAudioRenderer(nativePointer,audioRenderer.nativePointer());
		}
		// Video is requested when either video target is set.
		buildGraph(nativePointer,awtVideoComponent!=null||videoComponentNativeWindowHandle!=null);
		// The window handle is applied only after the graph exists; the AWT component is handed
		// over only if it is already a displayable heavyweight.
		if(videoComponentNativeWindowHandle!=null) {
			_setVideoComponentNativeWindowHandle(videoComponentNativeWindowHandle);
		} else if(awtVideoComponent!=null) {
			trySetAwtVideoComponent();
		}

		if(videoComponentNativeWindowHandle!=null) {
			// Native window targets start with a fixed 800 by 400 canvas until
			// setNativeVideoCanvasSize changes it.
			setVideoCanvasSize(nativePointer,0,0,800,400,scaleSizeLogical);
		} else if( awtVideoComponent!=null) {
			Dimension s= awtVideoComponent.getSize();
			// The initial AWT size is always passed with logical scaling off.
			setVideoCanvasSize(nativePointer,0,0,s.width,s.height,false);
		}
		running=true;
		// A new event thread is created for each open; _close interrupts it and joins it.
		thread=new Thread(this);
		thread.start();
		String mediaFilePath=null;
		// The path stays null when a stream source is used.
		if( nativeMediaFile!=null) {
			mediaFilePath=nativeMediaFile.getAbsolutePath();
		}
		try {
			try {
				// a stream source is opened before the native side reads it
				asyncReader.open();
			} catch (IOException ioe) {
				throw new NativeMediaSystemException("Cannot open media stream source: "+ioe.getMessage());
			}
			// A null native result keeps the SUCCESS result created above.
			NativeMediaResult nRes=open(nativePointer,mediaFilePath);
			if( nRes!=null) {
				res=nRes;
			}
		} catch (NativeMediaSystemException nme) {
			// The IOException is wrapped inside this try, so a failing stream source also reaches
			// _close.
			_close();
			throw nme;
		}
		open=true;
		mceta.fireEvent(new MediaOpenEvent(this));
		// native duration is in 100 ns units
		long durationNs=this.getDuration(nativePointer)*100;
		// For example, 100,000,000 native units give 10,000,000,000 ns, that is 10 s.
		mceta.fireEvent(new MediaDurationAvailableEvent(this,durationNs));
		return res;
	}

	public void start() {
		if(open) {
			// Calls before open do nothing, and the started event fires only when native start
			// returns true.
			if( start(nativePointer)) {
				mceta.fireEvent(new MediaStartedEvent(this));
			}
		}
	}
	
	public void stop() {
		// Not checked against open; the stopped event fires only when native stop returns true.
		if( stop(nativePointer)) {
			mceta.fireEvent(new MediaStoppedEvent(this));
		}
	}

	private void _close() {
		// Cleared first, so the event loop ends once its current waitForEvent call returns.
		running=false;
		if( thread!=null) {
			thread.interrupt();
			// An interrupt of the closing thread does not end the wait for the event thread.
			while(thread.isAlive()) {
				try {
					thread.join();
				} catch (InterruptedException e) {}
			}
		}
		open=false;
		// Native close and graph release run only after the event thread has ended.
		close(nativePointer);
		releaseGraph(nativePointer);
		// Dropped so that the next open creates a new renderer with the current silent and device
		// settings.
		audioRenderer=null;
	}
	
	public void close() {
		// Closing a player that is not open does nothing and fires no close event.
		if(!open) {
			return;
		}
		_close();
		mceta.fireEvent(new MediaCloseEvent(this));
	}
	
	public native void waitForEvent(ByteBuffer np);

	@Override
	public void run() {
		// Each waitForEvent call must return before running is checked again, so the join in
		// _close lasts until the current native call returns.
		while( running) {
			waitForEvent(nativePointer);
		}
	}

	@Override
	public void pause() {
	}

	public void endOfStream() {
		mceta.fireEvent(new MediaEndEvent(this));
	}

	@Override
	public void addMediaControlListener(MediaControlListener mediaControlListener) {
		mceta.addListener(mediaControlListener);
	}

	@Override
	public void removeMediaControlListener(MediaControlListener mediaControlListener) {
		mceta.removeListener(mediaControlListener);
	}

	@Override
	public void rewind() {
		// Rewind is ignored before open.
		if(open) {
			rewind(nativePointer);
		}
	}

	@Override
	public void setNativeMediaFile(File mediaFile) {
		// Choosing a native file clears any stream source; setMediaStreamSource does the reverse.
		nativeMediaFile=mediaFile;
		asyncReader.setMediaStreamSource(null);
	}

	@Override
	public void stepForward() {
	}

	@Override
	public boolean isNativeVideoComponentRenderingSupported() {
		return true;
	}

	private void trySetAwtVideoComponent() {
		// Lightweight components have no native window of their own, so only heavyweight
		// components that are already displayable are passed on.
		if(awtVideoComponent!=null && awtVideoComponent.isDisplayable() && !awtVideoComponent.isLightweight()) {
			setAWTVideoComponent(nativePointer,awtVideoComponent);
		}		
	}

	private void detachAwtVideoComponent() {
		// The previous component no longer reports its resizes and hierarchy changes.
		if(awtVideoComponent!=null) {
			awtVideoComponent.removeComponentListener(this);
			awtVideoComponent.removeHierarchyListener(this);
		}
	}
	
	@Override
	public void setAWTVideoComponent(Component videoCanvas) throws NativeMediaSystemException {
		// A lightweight component is rejected only once displayable. Handing it to native code
		// waits until it is displayable, retried from hierarchyChanged, and never hands a
		// lightweight one.
		if(videoCanvas.isDisplayable() && videoCanvas.isLightweight() ) {
			throw new NativeMediaSystemException("Lightweight (Swing) components not supported! Please use AWT Canvas.");
		}
		// The listeners move from the old component to the new one, so resizes of the old
		// component stop reaching the native canvas.
		detachAwtVideoComponent();
		videoComponentNativeWindowHandle=null;
		// Logical scaling stays off for AWT targets, and so also for later resizes.
		scaleSizeLogical=false;
		awtVideoComponent=videoCanvas;
		awtVideoComponent.addComponentListener(this);
		awtVideoComponent.addHierarchyListener(this);
		trySetAwtVideoComponent();
	}

	@Override
	public boolean isJavaSoundSupported() {
		return true;
	}

	@Override
	public void setUseJavaSound(boolean useJavaSound) {
		this.useJavaSound=useJavaSound;
	}

	@Override
	public void setAudioDeviceInfo(Mixer.Info audioDeviceInfo) {
		this.audioDeviceInfo=audioDeviceInfo;
	}

	@Override
	public void setSilent(boolean silent) {
		this.silent=silent;
	}

	@Override
	public void componentHidden(ComponentEvent arg0) {
		// do nothing
	}

	@Override
	public void componentMoved(ComponentEvent arg0) {
		// do nothing
		
	}

	@Override
	public void componentResized(ComponentEvent arg0) {
		// Resizes before open are ignored; open itself applies the size the component has at that
		// time.
		if(open) {
			Dimension s= awtVideoComponent.getSize();
			setVideoCanvasSize(nativePointer,0,0,s.width,s.height,scaleSizeLogical);
		}
	}

	@Override
	public void componentShown(ComponentEvent arg0) {
		// do nothing
	}

	@Override
	public long getPositionNs() {
		// Converts 100 ns units to ns: 5,000,000 gives 500,000,000 ns.
		return getPosition(nativePointer)*100;
	}

	@Override
	public void setNativeVideoCanvasSize(double width, double height) {
		if(open) {
			// Fractional sizes are truncated: 640.9 becomes 640. Calls before open are ignored.
			setVideoCanvasSize(nativePointer,0, 0, (int)width, (int)height,scaleSizeLogical);
		}
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public boolean requiresDisplayableToRun() {
		return false;
	}

	@Override
	public void hierarchyChanged(HierarchyEvent arg0) {
		// reset video component, see setAWTVideoComponent
		trySetAwtVideoComponent();
	}

	@Override
	public void setVideoComponentNativeWindowHandle(NativeWindowHandle nativeWindowHandle) throws NativeMediaSystemException {
		detachAwtVideoComponent();
		awtVideoComponent=null;
		videoComponentNativeWindowHandle=nativeWindowHandle;
		// Passed to native code at once, even before open; open passes it again after buildGraph.
		_setVideoComponentNativeWindowHandle(videoComponentNativeWindowHandle);
	}

	private boolean builtGraph=false;


	private void _setVideoComponentNativeWindowHandle(NativeWindowHandle nativeWindowHandle) throws NativeMediaSystemException {
		// Handles of any other NativeWindowHandle type, and null, are ignored without an error.
		if(nativeWindowHandle instanceof NativeWindowHandleLong) {
			setNativeVideoWindowHandleLong(nativePointer,((NativeWindowHandleLong)nativeWindowHandle).getHandle());
		} else if(nativeWindowHandle instanceof NativeWindowHandlePointer) {
			setNativeVideoWindowHandlePointer(nativePointer,((NativeWindowHandlePointer)nativeWindowHandle).getPointer());
			
		}
		
	}


}
