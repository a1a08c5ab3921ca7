/*
 * Window handle held as a ByteBuffer, stored and returned as given, not copied.
 */
package ips.media.video;

import java.nio.ByteBuffer;

public class NativeWindowHandlePointer implements NativeWindowHandle {
	private ByteBuffer pointer;

	public NativeWindowHandlePointer(ByteBuffer pointer) {
		this.pointer=pointer;
	}

	public ByteBuffer getPointer() {
		return pointer;
	}
}
