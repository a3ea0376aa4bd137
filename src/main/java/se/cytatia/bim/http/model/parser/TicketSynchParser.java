/*
 * Reads a ticket sync response in three parts. First comes a count followed by id and status pairs
 * of tickets to remove. Next is a list of new tickets read by TicketListParser. Last, only when at
 * least one new ticket arrived, comes a ticket pattern list. Both partial parsers read from this
 * parser's field array at the current cursor and return the next position, which is assigned back
 * to parameterPosition. Everything is collected in a TicketSynchResponse for getData.
 */
package se.cytatia.bim.http.model.parser;

import java.util.ArrayList;
import java.util.List;

import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.parser.partialparsers.TicketListParser;
import se.cytatia.bim.http.model.parser.partialparsers.TicketPatternListParser;

public class TicketSynchParser extends BimParser
{
   private TicketSynchResponse response;

   public TicketSynchParser() {
      response = new TicketSynchResponse();
   }

   @Override
   public SHError parseAfterErrorHandling() throws BimParserException  {
      // A fresh response per parse, so lists from an earlier parse are not mixed in.
      response = new TicketSynchResponse();
      // Each removal entry uses exactly two fields, so a count of 2 consumes four more fields.
      int nrOfTicketsToRemove = Integer.parseInt(parseString());
      for (int i = 0; i < nrOfTicketsToRemove; i++) {
         TicketToRemove ticketToRemove = new TicketToRemove();
         ticketToRemove.setTicketId(parseString());
         ticketToRemove.setStatus(parseString());
         response.ticketsToRemove.add(ticketToRemove);
      }

      parameterPosition = new TicketListParser(parameterPosition, parameters).parseTicketsList(response.newTickets);

         // The pattern list is only read when new tickets arrived; with zero new tickets no
         // pattern fields are read, and anything after the ticket list is left alone.
         if(response.newTickets.size() > 0){
        	  parameterPosition = new TicketPatternListParser(parameterPosition, parameters).parseTicketPatternList(response.ticketPatterns);
      }

      return null;
    }

   @Override
   public Object getData()
   {
      return response;
   }

   /**
    * Holder with public lists created empty, so the parser and partial parsers can add to them
    * directly.
    */
   public static class TicketSynchResponse {
      public List<TicketToRemove> ticketsToRemove = new ArrayList<TicketToRemove>();
      public List<Ticket> newTickets = new ArrayList<Ticket>();
      public List<TicketPattern> ticketPatterns = new ArrayList<TicketPattern>();
   }

   /**
    * Removal entry; the parser fills only ticket id and status, so message title and body stay
    * null unless set by other code.
    */
   public static class TicketToRemove {
      private String ticketId;
      private String status;
      private String messageTitle;
      private String messageBody;


      public String getTicketId() {
         return ticketId;
      }
      public void setTicketId(String ticketId) {
         this.ticketId = ticketId;
      }

      public String getStatus() {
         return status;
      }
      public void setStatus(String status) {
         this.status = status;
      }

      public String getMessageTitle() {
         return messageTitle;
      }
      public void setMessageTitle(String messageTitle) {
         this.messageTitle = messageTitle;
      }

      public String getMessageBody() {
         return messageBody;
      }
      public void setMessageBody(String messageBody) {
         this.messageBody = messageBody;
      }
   }
}
