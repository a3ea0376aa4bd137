package se.cytatia.bim.http.model.parser.partialparsers;

import se.cytatia.bim.http.model.parser.BimParserException;

/**
 * Base class for a parsers that are used to parse responses from the server in
 * multiple steps.
 */
public class PartialBimParser {

    /**
     * Index of the next field parseField will return. Subclasses hand it on to the next partial
     * parser.
     */
    protected int parameterPosition = 0;

    protected String[] parameters;

    public PartialBimParser(final int parameterPosition, final String[] parameters) {
        this.parameterPosition = parameterPosition;
        this.parameters = parameters;
    }

    /**
     * Returns the current field and advances by one, so fields must be read strictly in wire
     * order. Reading past the end throws instead of returning null.
     */
    protected String parseField() throws BimParserException {
        if (parameterPosition >= parameters.length) {
            throw new BimParserException("No data to parse: " + getClass());
        }
        return parameters[parameterPosition++];
    }
}
