/*
 * Reads one field from the shared parameter array and turns it into image bytes. An empty or null
 * field yields null; otherwise the Base64 text after the first comma is decoded.
 */
package se.cytatia.bim.http.model.parser.partialparsers;

import android.text.TextUtils;

import se.cytatia.bim.http.model.parser.BimParserException;
import se.cytatia.bim.util.IoUtils;

public class AztecImageParser extends PartialBimParser {

    public static class ParserResponse {

        public byte[] aztecImage;

        public int nextParameterPostion;
    }

    public AztecImageParser(final int parameterPosition, final String[] parameters) {
        super(parameterPosition, parameters);
    }

    public ParserResponse parse() throws BimParserException {

        ParserResponse response = new ParserResponse();

        String field = parseField();

        if (TextUtils.isEmpty(field)) {
            response.aztecImage = null;
        } else {
            // There is an aztec string available, Base64 decode it!
            int startPosDecoding = field.indexOf(",") + 1; // Start position for decoding
            // indexOf returns -1 when the field has no comma, so decoding then starts at 0 and
            // covers the whole field.
            response.aztecImage = IoUtils.convertBase64StringToBytes(field.substring(startPosDecoding));
        }
        // parseField has already advanced the position by one, so the caller resumes right after
        // this field.
        response.nextParameterPostion = parameterPosition;

        return response;
    }
}
