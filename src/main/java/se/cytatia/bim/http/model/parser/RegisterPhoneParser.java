/*
 * Reads app id, app GUID and phone number in that order into a new RegisterPhone, which getData
 * returns; null before a successful parse.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.http.SHError;

public class RegisterPhoneParser extends BimParser {

   private RegisterPhone registerPhone;

   @Override
   protected SHError parseAfterErrorHandling() throws BimParserException{
         registerPhone = new RegisterPhone();
         registerPhone.setAppId(parseString());
         registerPhone.setAppGuid(parseString());
         registerPhone.setPhoneNumber(parseString());
         return null;
   }

   @Override
    public Object getData() {
      return registerPhone;
   }
}
