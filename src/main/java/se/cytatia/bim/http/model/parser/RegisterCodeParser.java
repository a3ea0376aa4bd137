/*
 * Reads two fields, code GUID then PIN, into a RegisterCode that getData returns; null before a
 * successful parse.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.RegisterCode;
import se.cytatia.bim.http.SHError;

public class RegisterCodeParser extends BimParser {

	RegisterCode registerCode = null;

	public RegisterCodeParser() {
	}

	@Override
	public SHError parseAfterErrorHandling() throws BimParserException   {
		String codeGuid = parseString();
		String pin = parseString();
		registerCode = new RegisterCode(codeGuid, pin);
		return null;
	}

	@Override
	public Object getData() {
		return registerCode;
	}
}
