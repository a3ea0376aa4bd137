package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.http.SHError;

/**
 * Reply to tr63 (send receipt): the return code only.
 */
public class SendTicketReceiptParser extends BimParser {

	public SendTicketReceiptParser() {
	}

	@Override
	public SHError parseAfterErrorHandling() {
		// No payload field is read. A success code alone is the whole answer.
		return null;
	}
}
