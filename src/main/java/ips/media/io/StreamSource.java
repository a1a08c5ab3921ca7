package ips.media.io;

import java.io.IOException;

/**
 * Random access byte source of a media stream, handed in by the caller.
 */
public interface StreamSource {
	public void open() throws IOException;
	public long length() throws IOException;
	public void seek(long position) throws IOException;
	/**
	 * @return the number of bytes read, -1 at the end of the stream
	 */
	public int read(byte[] buf,int offset,int len) throws IOException;
}
