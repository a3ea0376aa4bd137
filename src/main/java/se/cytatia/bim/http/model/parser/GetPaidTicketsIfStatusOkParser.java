/*
 * Reads a payment status record (transaction id, numeric status, title, body, payment kind), then
 * continues into ticket data only when the status is 2. The ticket list and the pattern list are
 * read by partial parsers that work on this parser's field array from the current cursor. getData
 * returns the PaymentStatus, or null if parsing never reached it.
 */
package se.cytatia.bim.http.model.parser;

import java.util.ArrayList;
import java.util.List;

import se.cytatia.bim.domain.model.PaymentStatus;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.parser.partialparsers.TicketListParser;
import se.cytatia.bim.http.model.parser.partialparsers.TicketPatternListParser;

public class GetPaidTicketsIfStatusOkParser extends BimParser {

   private PaymentStatus paymentStatus = null;

   public GetPaidTicketsIfStatusOkParser() {}

   @Override
   protected SHError parseAfterErrorHandling() throws BimParserException
   {
         paymentStatus = new PaymentStatus();
         paymentStatus.setTransactionId(parseString());
         paymentStatus.setStatus(parseInt());
         paymentStatus.setTitle(parseString());
         paymentStatus.setBoody(parseString());
         // Only the exact field "W" sets the Swish flag.
         paymentStatus.setIsSwish("W".equals(parseString()));
         result = paymentStatus;

        // status 2: tickets are included in the response
        if(paymentStatus.getStatus() == 2){
        	List<Ticket> ticketList = new ArrayList<Ticket>();
        	// The partial parser starts at the current cursor and returns the position after the
        	// list; assigning it back keeps the following reads aligned.
        	parameterPosition = new TicketListParser(parameterPosition, parameters).parseTicketsList(ticketList);
        	for (Ticket ticket : ticketList) {
        	   paymentStatus.addTicket(ticket);
        	}

        	List<TicketPattern> templateList = new ArrayList<TicketPattern>();
        	parameterPosition = new TicketPatternListParser(parameterPosition, parameters).parseTicketPatternList(templateList);
        	for (TicketPattern templat : templateList) {
        	   paymentStatus.addTempalte(templat);
        	}

        	// The trailing field is parsed only to use it up and check it is numeric; its value is
        	// dropped, and a non-number becomes a communication error.
        	Integer.parseInt(parseString());

         }

         return null;
   }

   @Override
   public Object getData() {
       return paymentStatus;
   }
}
