package ips.media.video;

/**
 * Native window that a player renders video into.
 */
public interface NativeWindowHandle {
}
