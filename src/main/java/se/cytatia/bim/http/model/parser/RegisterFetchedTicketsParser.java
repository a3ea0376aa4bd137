/*
 * Reads a single string field into result and returns it from getData; any further fields are left
 * unread.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.http.SHError;

public class RegisterFetchedTicketsParser extends BimParser {

   public RegisterFetchedTicketsParser() {
   }

   @Override
   protected SHError parseAfterErrorHandling() throws BimParserException {
         result = parseString();
         return null;
   }

   @Override
   public Object getData() {
      return result;
   }

}
