package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.http.SHError;

/**
 * Reply to s14 (ticket status report): the return code only.
 */
public class RegisterTicketStatusParser extends BimParser {

	public RegisterTicketStatusParser() {
	}

	@Override
	public SHError parseAfterErrorHandling() {
		// No payload field is read. A success code alone is the whole answer.
		return null;
	}
}
