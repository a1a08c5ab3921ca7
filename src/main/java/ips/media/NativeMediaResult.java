package ips.media;

/**
 * Result of a native media operation.
 */
public class NativeMediaResult {
	public enum Type {SUCCESS}

	private Type type;

	public NativeMediaResult(Type type) {
		this.type=type;
	}

	public Type getType() {
		return type;
	}
}
