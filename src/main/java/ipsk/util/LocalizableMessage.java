/*
 * Holds one text, returned unchanged by toString() when hosts print titles.
 */
package ipsk.util;

/**
 * A message text.
 */
public class LocalizableMessage {
	private String message;

	public LocalizableMessage(String message) {
		this.message=message;
	}

	@Override
	public String toString() {
		return message;
	}
}
