/*
 * Reads no fields after the return code; a successful parse only creates an empty Push, so getData
 * is null until then.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.Push;
import se.cytatia.bim.http.SHError;

public class PushParser extends BimParser {

	Push push = null;

	public PushParser() {
	}

	@Override
	public SHError parseAfterErrorHandling() {
		push = new Push();
		return null;
	}

	@Override
	public Object getData() {
		return push;
	}
}
