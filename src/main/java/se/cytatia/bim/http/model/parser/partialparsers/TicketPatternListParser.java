/*
 * Reads a count and then that many five-field pattern records from the shared parameter array.
 * Each record holds two colors, an animation direction and a start and end time, and becomes one
 * TicketPattern appended to the caller's list. The method returns the position after the last
 * record.
 */
package se.cytatia.bim.http.model.parser.partialparsers;

import java.util.List;

import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.http.model.parser.BimParserException;

/**
 * Partial parser used to parse a {@link List} of {@link TicketPattern}s in a response from
 * the server.
 */
public class TicketPatternListParser extends PartialBimParser {

    public TicketPatternListParser(final int parameterPosition, final String[] parameters) {
        super(parameterPosition, parameters);
    }

    public int parseTicketPatternList(final List<TicketPattern> patterns) throws BimParserException {

        int numberOfPatterns = Integer.parseInt(parseField());
        for (int i = 0; i < numberOfPatterns; i++) {
            TicketPattern pattern = new TicketPattern();

            // The two colors are added in the order they arrive; a non-numeric field throws
            // NumberFormatException, not BimParserException.
            pattern.addColor(Integer.parseInt(parseField()));
            pattern.addColor(Integer.parseInt(parseField()));
            pattern.setAnimationDirection(Integer.parseInt(parseField()));

            ValidTime validTime = new ValidTime();
            validTime.setStart(Long.parseLong(parseField()));
            validTime.setEnd(Long.parseLong(parseField()));

            pattern.setValidTime(validTime);

            patterns.add(pattern);
        }
        // With a count of 0 this is the position just past the count field.
        return parameterPosition;
    }
}
