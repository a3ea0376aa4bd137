package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.http.SHError;

/**
 * Reply to lw81 (log alarm): the return code only.
 */
public class LogAlarmParser extends BimParser {

	public LogAlarmParser() {
	}

	@Override
	public SHError parseAfterErrorHandling() {
		// No payload field is read. A success code alone is the whole answer.
		return null;
	}
}
