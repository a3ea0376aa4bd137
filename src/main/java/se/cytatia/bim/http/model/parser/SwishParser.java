/*
 * Builds a SwishPayment from the next two fields, which getData returns.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.SwishPayment;
import se.cytatia.bim.http.SHError;

public class SwishParser extends BimParser {

   private SwishPayment swishPayment;

   @Override
   protected SHError parseAfterErrorHandling() throws BimParserException {
      // Java evaluates arguments left to right, so the first field becomes the first constructor
      // argument.
      swishPayment = new SwishPayment(parseString(), parseString());

      return null;
   }

   @Override
   public Object getData() {
      return swishPayment;
   }

}
