/*
 * Reads an activation flag, true only for "T", then a message title and body into an
 * OkToActivateTicketResponse. getData returns it with that type instead of Object.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.OkToActivateTicketResponse;
import se.cytatia.bim.http.SHError;

public class OkToActivateTicketParser extends BimParser {

   private OkToActivateTicketResponse response = new OkToActivateTicketResponse();

   @Override
   protected SHError parseAfterErrorHandling() throws BimParserException {
         response.setIsOkToActivate(parseString().equals("T"));
         response.setMessageTitle(parseString());
         response.setMessageBody(parseString());

         return null;
   }

   @Override
    public OkToActivateTicketResponse getData() {
      return response;
   }
}
