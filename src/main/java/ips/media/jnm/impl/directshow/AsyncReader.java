package ips.media.jnm.impl.directshow;

import ips.media.io.StreamSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queue of read requests served either by waitForNext callers or by the run loop. The queue object
 * is also the monitor for every wait and notify.
 */
public class AsyncReader implements Runnable {
	
	private ConcurrentLinkedQueue<AsyncReadRequest> bufferFillRequests=new ConcurrentLinkedQueue<AsyncReadRequest>();
	private volatile AsyncReadRequest currentRequest=null;
	private Thread thread;
	private volatile boolean running;
	private volatile boolean flushing=false;
	@SuppressWarnings("unused")
	private volatile boolean flushed=false;

	private StreamSource mediaStreamSource=null;
	
	
	public AsyncReader() {
		running=true;
	}
	
	
	public long length() throws IOException {
		return mediaStreamSource.length();
	}
	
	
	/**
	 * Open stream.
	 * 
	 * @throws IOException
	 */
	public void open() throws IOException {
		if( mediaStreamSource!=null) {
			mediaStreamSource.open();
		}
	}
	
	/**
	 * Request buffer fill.
	 * 
	 * @param nativeIMediaSample pointer to IMediaSample
	 * @param position position in source stream (in bytes)
	 * @param bb buffer
	 * @param requestID request ID
	 */
	public void request(ByteBuffer nativeIMediaSample,long position,ByteBuffer bb,long requestID) {
		AsyncReadRequest bfr=new AsyncReadRequest();
		bfr.pIMediaSample=nativeIMediaSample;
		bfr.position=position;
		bfr.buf=bb;
		bfr.dwUser=requestID;
		// Added outside the lock, then waiters are woken under it, since notifyAll requires
		// holding the monitor.
		bufferFillRequests.add(bfr);
		synchronized(bufferFillRequests) {
			bufferFillRequests.notifyAll();
		}
	}
	
	
	/**
	 * Begin pausing or seeking. Wakes up pending waitForNext() calls.
	 * 
	 */
	public void beginFlush() {
			synchronized(bufferFillRequests) {
				int pending=bufferFillRequests.size();
				if(pending>0) {
					System.out.println("Pending req: "+pending);
				}
				// Set under the lock before notifyAll so a woken waitForNext sees it and can
				// return null.
				flushing=true;
				bufferFillRequests.notifyAll();
			}
	}
	
	
	/**
	 * End flushing.
	 * 
	 */
	public void endFlush() {
		flushing = false;
	}
	
	
	/**
	 * Block until next buffer is filled.
	 * 
	 * @param timeout not used
	 * @return null when flushing and no requests are pending
	 */
	public AsyncReadRequest waitForNext(long timeout) {
		AsyncReadRequest bfr=null;
		do {
			synchronized(bufferFillRequests) {				
				bfr=bufferFillRequests.poll();
			}
			if(bfr!=null) {
				ByteBuffer bb=bfr.buf;
				int bufSize=bb.capacity();
				// The whole capacity is requested; at end of stream read is smaller, and only that
				// many bytes are put at the buffer's current position. On IOException the request
				// is still returned, unfilled.
				byte[] buf=new byte[bufSize];
				try {
					int read=readForced(bfr.position,buf,0,bufSize);
					bb.put(buf,0,read);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				synchronized(bufferFillRequests) {
						// A request filled by the run loop is handed out; the wait is skipped when a
						// request or a flush came in after the poll.
						if(currentRequest!=null) {
							bfr=currentRequest;
							currentRequest=null;
						} else if(bufferFillRequests.isEmpty() && !flushing) {
							try {
								bufferFillRequests.wait(10000);
							} catch( InterruptedException e) {
								e.printStackTrace();
							}
						}
				}
			}
		} while( bfr==null && (!flushing || bufferFillRequests.size()!=0) );
		return bfr;
	}
	
	public int readSync(long pos,ByteBuffer buf,int len) throws IOException {
		byte[] bufArr=new byte[len];
		int r=readSync(pos,bufArr,len);
		// All len bytes are copied even at the end of stream; the unread tail stays zero.
		for(int i=0;i<len;i++) {
			buf.put(bufArr[i]);
		}
		return r;
	}

	public int readSync(long pos,byte[] buf, int len) throws IOException {
		mediaStreamSource.seek(pos);
		int toRead = len;
		int r = 0;
		int read = 0;
		// Repeats until len bytes are read or end of stream; returns the count, 0 when already at
		// the end.
		do {
			r = mediaStreamSource.read(buf, read, toRead);
			if( r>0) {
				toRead-=r;
				read+=r;
			}
		} while( r!=-1 && toRead>0);
		return read;
	}

	
	public int readForced(long position, byte[] buf, int offset, int len) throws IOException {
		int toRead=len;
		int r=0;
		int read=0;
		mediaStreamSource.seek(position);
		do {
			r=mediaStreamSource.read(buf,offset+read,toRead);
			if(r>0) {
				toRead-=r;
				read+=r;
			}
		} while(r!=-1 && toRead>0);
		
		return read;
	}
	
	@Override
	public void run() {
		while( running) {
			AsyncReadRequest bfr=null;
			synchronized(bufferFillRequests) {				
				bfr=bufferFillRequests.poll();
			}
			if(bfr!=null) {
				ByteBuffer bb=bfr.buf;
				int bufSize=bb.capacity();
				byte[] buf=new byte[bufSize];
				try {
					int read=readForced(bfr.position,buf,0,bufSize);
					bb.put(buf,0,read);
					
					// Publish the filled request, then block in 1 ms steps until currentRequest
					// becomes null or a flush begins.
					synchronized(bufferFillRequests) {
						currentRequest=bfr;
						bufferFillRequests.notify();
						while(currentRequest!=null && !flushing) {
							bufferFillRequests.wait(1);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
					running=false;
				}
			} else {
				synchronized(bufferFillRequests) {
						try {
							bufferFillRequests.wait(100);
						} catch( InterruptedException e) {
							e.printStackTrace();
							running=false;
						}
				}
			}
		}
	}

	/**
	 * @return the mediaStreamSource
	 */
	public StreamSource getMediaStreamSource() {
		return mediaStreamSource;
	}


	/**
	 * @param mediaStreamSource the mediaStreamSource to set
	 */
	public void setMediaStreamSource(StreamSource mediaStreamSource) {
		this.mediaStreamSource = mediaStreamSource;
	}
	
}
