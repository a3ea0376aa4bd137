/*
 * Reads a ticket type catalogue. It starts with a count of ticket types, each with id, name, short
 * description, price, VAT, icon id and, when includePeriods is set, a counted list of periods. A
 * validity range, purchase and user agreement versions and customer information follow. Without
 * periods the response also carries a return-ticket flag and a campaign block. Everything is
 * gathered in a TicketTypesContainer for getData, and the flag must match the layout the server
 * sends or the cursor drifts.
 */
package se.cytatia.bim.http.model.parser;

import java.util.ArrayList;

import se.cytatia.bim.domain.model.Period;
import se.cytatia.bim.domain.model.TicketInformation;
import se.cytatia.bim.domain.model.TicketType;
import se.cytatia.bim.domain.model.TicketTypesContainer;
import se.cytatia.bim.http.SHError;

public class TicketTypeParser extends BimParser
{   
   private TicketTypesContainer ticketTypesContainer;
   /**
    * Controls two parts of the layout: the period list per ticket type and the trailing
    * return-ticket and campaign fields.
    */
   private final boolean includePeriods;

   public TicketTypeParser(boolean includePeriods) {
      ticketTypesContainer = new TicketTypesContainer();
      this.includePeriods = includePeriods;
   }

   @Override
   protected SHError parseAfterErrorHandling() throws BimParserException {
      TicketType ticketType = null;
      ArrayList<TicketType> ticketTypeList = new ArrayList<TicketType>();

      int numberOfTickets = parseInt();

      for (int i = 0; i < numberOfTickets; i++) {
         ticketType = new TicketType();
         ticketType.setId(parseInt());
         ticketType.setName(parseString());
         ticketType.setShortDescription(parseString());
         // A decimal comma is turned into a dot so Double.parseDouble accepts it, for example
         // "12,50" becomes 12.5.
         ticketType.setPrice(Double.parseDouble(parseString().replace(',', '.')));
         ticketType.setVat(Double.parseDouble(parseString().replace(',', '.')));
         ticketType.setIconId(parseInt());
         if(includePeriods) {
            ArrayList<Period> periods = new ArrayList<Period>();
            int numberOfPeriods = parseInt();
            for (int j = 0; j < numberOfPeriods; j++) {
               Period period = new Period();
               // Period hours and price stay as raw strings, with no comma conversion.
               period.setNumberOfHours(parseString());
               period.setPrice(parseString());
               periods.add(period);
            }
            ticketType.setPeriods(periods);
         }
         ticketTypeList.add(ticketType);
      }

      TicketInformation ticketInfo = new TicketInformation();
      ticketInfo.setFrom(parseString());
      ticketInfo.setTo(parseString());

      // The container is filled only after every ticket type was read, so a failure partway leaves
      // it unchanged.
      ticketTypesContainer.setTicketTypeList(ticketTypeList);
      ticketTypesContainer.setTicketInfo(ticketInfo);
      ticketTypesContainer.setPurchaseAgreementVersion(Integer.parseInt(parseString()));
      ticketTypesContainer.setUserAgreementVersion(Integer.parseInt(parseString()));
      ticketTypesContainer.setCustomerInformation(parseString());

      if (!includePeriods) {
         // Same rule as parseBoolean: only "T" enables return tickets.
         ticketTypesContainer.setReturnTicketEnabled(TRUE.equals(parseString()));
         boolean isCampaignActive = parseBoolean();
         ticketTypesContainer.setCampaignActive(isCampaignActive);
         // The campaign counts and text are present only when the campaign is active; otherwise
         // none of them are read.
         if (isCampaignActive) {
            int nbrOfCampaignTicketsToBuy = parseInt();
            int nbrOfCampaignTicketsToGet = parseInt();
            String campaignText = parseString();
            ticketTypesContainer.setNbrOfCampaignTicketsToBuy(nbrOfCampaignTicketsToBuy);
            ticketTypesContainer.setNbrOfCampaignTicketsToGet(nbrOfCampaignTicketsToGet);
            ticketTypesContainer.setCampaignText(campaignText);
         }
      }
      return null;
   }

   @Override
   public Object getData() {
      return ticketTypesContainer;
   }
}
