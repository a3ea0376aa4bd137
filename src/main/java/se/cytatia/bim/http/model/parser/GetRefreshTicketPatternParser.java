/*
 * Reads a ticket id, a ticket pattern list and an Aztec image block, then consumes an empty field
 * and a trailing integer. The partial parsers share this parser's field array and cursor, and each
 * returned position is written back before the next read.
 */
package se.cytatia.bim.http.model.parser;

import java.util.ArrayList;

import se.cytatia.bim.domain.model.RefreshPatternResponse;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.parser.partialparsers.AztecImageParser;
import se.cytatia.bim.http.model.parser.partialparsers.TicketPatternListParser;

public class GetRefreshTicketPatternParser extends BimParser
{  
	RefreshPatternResponse response;

	public GetRefreshTicketPatternParser() {
      this.response = new RefreshPatternResponse();
   }

   @Override
   protected SHError parseAfterErrorHandling() throws BimParserException  {
	   // A new response object on every parse, so repeated parses do not add to an old pattern
	   // list.
	   response = new RefreshPatternResponse();

      response.ticketId = parseString();
      response.templateList =  new ArrayList<>();

      parameterPosition = new TicketPatternListParser(parameterPosition, parameters).parseTicketPatternList(response.templateList);


      // Moves the cursor past the Aztec image block by taking the next position the image parser
      // reports.
      parameterPosition = new AztecImageParser(parameterPosition, parameters).parse().nextParameterPostion;

      // empty parameter  will be skipped
      parseString();

      // The trailing integer is read to use it up and check it; the value is dropped.
      Integer.parseInt(parseString());

      return null;
    }

   @Override
  public Object getData()
  {
      return response;
  }
}
