/*
 * Window handle held as a long, as the example's --window option gives it.
 */
package ips.media.video;

public class NativeWindowHandleLong implements NativeWindowHandle {
	private long handle;

	public NativeWindowHandleLong(long handle) {
		this.handle=handle;
	}

	public long getHandle() {
		return handle;
	}
}
