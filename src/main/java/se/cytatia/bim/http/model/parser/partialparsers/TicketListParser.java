/*
 * Reads a count and then that many ticket records from the shared parameter array, building a
 * Ticket from each record's fields in a fixed order and appending it to the caller's list. Each
 * record holds a run of fixed fields, then zero, one or two validity fields depending on the zone
 * type. After those come one stamp field read through AztecImageParser, one skipped field and a
 * counted list of zones. The returned position lets the caller continue with whatever section
 * follows the tickets.
 */
package se.cytatia.bim.http.model.parser.partialparsers;

import java.util.List;

import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.http.model.parser.BimParserException;

/**
 * Partial parser used to parse a {@link List} of {@link Ticket}s in a response from
 * the server.
 */
public class TicketListParser extends PartialBimParser {

    public TicketListParser(final int parameterPosition, final String[] parameters) {
        super(parameterPosition, parameters);
    }

    public int parseTicketsList(final List<Ticket> tickets) throws BimParserException {

        int numberOfTickets = Integer.parseInt(parseField());

        for (int j = 0; j < numberOfTickets; j++) {
            Ticket.Builder builder = new Ticket.Builder();

            builder.setTicketId(parseField());

            // Dashes are stripped, so a value such as 1234-abcd is stored as 1234abcd.
            builder.setTicketUUID(parseField().replace("-", "")) // UUID
                    .setTicketCreateTime(Long.parseLong(parseField())) // timecreated
                    .setPrice(parseField()) // price
                    .setFrom(parseField())
                    .setFromBigZone(parseField())
                    .setTo(parseField())
                    .setToBigZone(parseField())
                    .setIsFerry("T".equals(parseField()))
                    .setTypeName(parseField())
                    .setTypeIconId(Integer.parseInt(parseField()));

            // Zone type 0 adds one validity field and 1 adds two; any other value adds none.
            // Reading the wrong number of fields shifts every later field of this and all
            // following tickets.
            int zoneType = Integer.parseInt(parseField()); // Zonetype

            if (0 == zoneType) {// Time validity tickets
                builder.setMinimumValidityDuration(Long.parseLong(parseField())); // MinimumValidity
            } else if (1 == zoneType) {
                builder.setMinimumValidityDuration(Long.parseLong(parseField())); // MinimumValidity

                builder.setExplicitValidityEndTime(Integer.parseInt(parseField()));
            }

            // begin parse stamp
            AztecImageParser imageParser = new AztecImageParser(parameterPosition, parameters);
            AztecImageParser.ParserResponse response = imageParser.parse();
            // The image parser advances its own copy of the position, so it is copied back here
            // before reading on; without this the stamp field would be read again as the type
            // UUID.
            parameterPosition = response.nextParameterPostion;
            // end parse stamp
            parseField(); // TypeUUID

            int zones = Integer.parseInt(parseField()); // Zones
            for (int i = 0; i < zones; i++) {
                builder.addZone(parseField());
            }

            Ticket ticket = builder.build();
            tickets.add(ticket);
        }
        // Points just past the last zone of the last ticket.
        return parameterPosition;
    }
}
