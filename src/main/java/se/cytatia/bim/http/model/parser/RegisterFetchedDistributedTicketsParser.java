/*
 * Reads a count followed by that many ticket id strings into a list returned by getData.
 */
package se.cytatia.bim.http.model.parser;

import java.util.ArrayList;
import java.util.List;

import se.cytatia.bim.http.SHError;

public class RegisterFetchedDistributedTicketsParser extends BimParser {

   List<String> distributedTicketIds;

   public RegisterFetchedDistributedTicketsParser() {
   }
   @Override
   protected SHError parseAfterErrorHandling() throws BimParserException {
      distributedTicketIds = new ArrayList<String>();
      // For example fields "2", "a", "b" give [a, b]. A count of zero or less gives an empty list.
      // A count larger than the fields present makes parseString throw, which becomes a
      // communication error.
      int nr = Integer.parseInt(parseString());
      for (int i = 0; i < nr; i++) {
         distributedTicketIds.add(parseString());
      }
      return null;
   }

   @Override
   public Object getData() {
      return distributedTicketIds;
   }
}
