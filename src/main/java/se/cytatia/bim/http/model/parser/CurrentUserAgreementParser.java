/*
 * Reads one integer field as the current user agreement id; getData returns it boxed, and it stays
 * 0 until a parse succeeds.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.http.SHError;

public class CurrentUserAgreementParser extends BimParser {

   private int userAgreementId = 0;

   @Override
   protected SHError parseAfterErrorHandling() throws BimParserException {
      userAgreementId = Integer.parseInt(parseString());
      return null;
   }

   @Override
   public Object getData() {
      return userAgreementId;
   }
}
