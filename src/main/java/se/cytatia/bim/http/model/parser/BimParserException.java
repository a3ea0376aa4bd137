package se.cytatia.bim.http.model.parser;

/**
 * Thrown when a server reply lacks a field the parser expects.
 */
public class BimParserException extends Exception {

	public BimParserException(String message) {
		super(message);
	}
}
