/*
 * Reads three numeric fields in order (UTC time, minimum acceptable clock sync request time in ms,
 * local time) into a ClockSynchResponse, which getData returns.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.ClockSynchResponse;
import se.cytatia.bim.http.SHError;

public class ClockSynchParser extends BimParser
{
   private ClockSynchResponse response = new ClockSynchResponse();

   @Override
   public SHError parseAfterErrorHandling()throws BimParserException  {
         // A non-numeric field makes Long.parseLong throw, which parseData reports as a
         // communication error.
         response.setCurrentDateTimeUTC(Long.parseLong(parseString()));
         response.setMinAcceptableClockSyncRequestTimeMs(Long.parseLong(parseString()));
         response.setCurrentDateTimeLocal(Long.parseLong(parseString()));

         return null;
   }

   @Override
   public Object getData() {
      return response;
   }
}
