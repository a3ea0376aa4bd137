/*
 * Reads a status code, then reads different fields depending on how PreparePayment classifies it.
 * An ok status carries a payment id and URL. A new-agreement status carries an error title, body
 * and user agreement id. Any other status carries only an error title and body.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.http.SHError;

public class PreparePaymentParser extends BimParser {

   private PreparePayment preparePayment;

   @Override
   protected SHError parseAfterErrorHandling() throws BimParserException {
         preparePayment = new PreparePayment();

         final int statusCode = parseInt();

         // The status must be set before the isStatus checks below, since they decide how many
         // more fields are consumed.
         preparePayment.setPreparePaymentStatus(statusCode);

         if(preparePayment.isStatusOk()) {
            preparePayment.setPaymentId(parseString());
            preparePayment.setUrl(parseString());
         } else if(preparePayment.isStatusNewAgreement() ) {
            preparePayment.setErrorTitle(parseString());
            preparePayment.setErrorBody(parseString());
            preparePayment.setUserAgreementID(parseInt());
         } else {
            preparePayment.setErrorTitle(parseString());
            preparePayment.setErrorBody(parseString());
         }

         return null;

   }

   @Override
   public Object getData() {
      return preparePayment;
   }

}
