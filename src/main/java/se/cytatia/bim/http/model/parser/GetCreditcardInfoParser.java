/*
 * Reads five card fields in order (transaction id, PAN hash, masked number, card type, valid date)
 * into a CreditCardInfo. The result is stored for getData only when the card object's sanity check
 * passes.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.language.Localizer;

public class GetCreditcardInfoParser extends BimParser {

	@Override
	protected SHError parseAfterErrorHandling() throws BimParserException {
		CreditCardInfo creditCardInfo = new CreditCardInfo();
		creditCardInfo.setTransactionId(parseString());
		creditCardInfo.setPanHash(parseString());
		creditCardInfo.setCreditCardMaskedNumber(parseString());
		creditCardInfo.setCreditCardType(parseString());
		creditCardInfo.setCreditCardValidDate(parseString());
		// On a failed check an internal error is returned and result is left unset, so getData
		// keeps returning its previous value, null on a fresh parser.
		if(!creditCardInfo.isSanityCheckOk()){
			return new SHError(Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
		}
		result = creditCardInfo;
		return null;
	}

	@Override
	public Object getData() {
		return result;
	}

}
