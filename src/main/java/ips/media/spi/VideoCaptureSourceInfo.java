/*
 * Marker type without members, returned in a system's capture source list.
 */
package ips.media.spi;

public interface VideoCaptureSourceInfo {
}
