/*
 * Checked exception with no added state, created with or without a message.
 */
package se.cytatia.kbcore.utils.coordinatetransformation;

public class FormatException extends Exception {
	private static final long serialVersionUID = 1L;

	public FormatException() {
		super();
	}

	public FormatException(final String msg) {
		super(msg);
	}
}
