package ips.media;

/**
 * Failure of the native media system.
 */
public class NativeMediaSystemException extends Exception {
	public NativeMediaSystemException(String message) {
		super(message);
	}
}
