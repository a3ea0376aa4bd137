/*
 * Takes its stream through the deprecated constructor and parses it with its own parseData(int)
 * instead of the base flow. A first field of "-1" gives an SHError from the next two fields;
 * otherwise the next field is stored as the phone number in a RegisterPhone that getData returns.
 */
package se.cytatia.bim.http.model.parser;

import java.io.InputStream;

import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public class UpdatePhoneNumberParser extends BimParser
{
   private RegisterPhone registerPhone;

   public UpdatePhoneNumberParser(InputStream is)
   {
      super(is);
      registerPhone = new RegisterPhone();
   }

   public SHError parseData(int username) {
      byte[] inputData = parse(is);

      try {
         setParserString(new String(inputData, "UTF-8"));
         // Unlike the base class, any first field other than "-1" counts as success; "0" is not
         // checked.
         if (parseString().equals(ERROR_CODE)){
            return new SHError(parseString(), parseString());
         }
         registerPhone.setPhoneNumber(parseString());
      } catch (Exception e) {
         AnalyticsTracker.getInstance().reportException(e);
         return new SHError(Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
      }

      return null;
   }

   @Override
   public Object getData() {
      return registerPhone;
   }
}
