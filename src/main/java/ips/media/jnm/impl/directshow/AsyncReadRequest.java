/*
 * Carries one queued read: target buffer, native sample, byte position, request ID.
 */
package ips.media.jnm.impl.directshow;

import java.nio.ByteBuffer;

public class AsyncReadRequest {
	public ByteBuffer buf;
	public ByteBuffer pIMediaSample;
	public long position;
	public long dwUser;
}
