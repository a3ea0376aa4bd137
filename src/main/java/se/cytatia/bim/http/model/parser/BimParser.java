/*
 * Reads a whole server response, decodes it as UTF-8 and splits it on the record-separator
 * character into a field array, then reads that array through a shared cursor. parseData treats
 * the first field as a return code. "-1" gives an SHError built from the next two fields. Any
 * value other than "0" gives a generic communication error. "0" hands control to
 * parseAfterErrorHandling, which subclasses override to read their own fields and keep a result
 * for getData. Each parseString call uses up one field, so subclasses must read fields in the
 * order the server sends them; a null return from parseData means success.
 */
package se.cytatia.bim.http.model.parser;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public abstract class BimParser
{
   /**
    * ASCII control character 30 separates the fields of every response.
    */
   protected static final char RECORD_SEPARATOR = (char)30;
   protected static final String TRUE = "T";
   private static final String logTag = BimParser.class.getSimpleName();
   protected InputStream is;
   /**
    * Fields of the current response and the index of the next one to read; partial parsers take
    * both and hand back the new position.
    */
   protected String[] parameters;
   protected int parameterPosition = 0;
   protected static final String ERROR_CODE = Integer.toString(-1);
   protected static final String SUCCESS_CODE = Integer.toString(0);
   private static final boolean debugLogging = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;

   /**
    * Parsed object for subclasses that return it from getData; null until a parse stores
    * something.
    */
   protected Object result;

   public BimParser() {
   }

   /**
    * @deprecated use {@link #parseData(InputStream)} instead.
    */
   @Deprecated
   public BimParser(InputStream is)
   {
      this.is = is;
   }

   /**
    * Copies the stream one byte at a time until read returns -1; an IOException yields null, which
    * parseData turns into a communication error.
    */
   protected byte[] parse(InputStream is)
   {
      try
      {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         int oneByte;
         while ((oneByte = is.read()) > -1)
         {
            baos.write(oneByte);
         }
         baos.flush();
         return baos.toByteArray();
      }
      catch (IOException e)
      {
         return null;
      }
   }

   /** Additional parsing methods to reduce code duplication and make the parsers cleaner. */

   protected String parseString() throws BimParserException {
      // Running past the last field throws here instead of an index error, so a response that is
      // too short becomes a communication error in parseData.
      if(parameterPosition >= parameters.length ) {
         throw new BimParserException("No data to parse: " + this.getClass());
      }
      return parameters[parameterPosition++];
   }

   protected boolean parseBoolean() throws BimParserException {
      // Only the exact field "T" is true; "t", "F" or an empty field are false.
      return parseString().equals(TRUE);
   }

   protected int parseInt() throws BimParserException {
      // A non-numeric field throws NumberFormatException, not BimParserException; parseData's
      // general Exception branch still catches it.
      return Integer.parseInt(parseString());
   }

   protected void setParserString(String data) {
      if(BimConstants.DEBUG_SERVER_COMMUNICATION_DATA) {
         Log.d("BimNetwork", "<-- " + data.replace(String.valueOf(RECORD_SEPARATOR), " | "));
      }

      // Limit -1 keeps trailing empty fields, so "0" followed by one separator gives two fields
      // ["0", ""] instead of one, and field counts stay stable.
      parameters = data.split(String.valueOf(RECORD_SEPARATOR), -1);
   }

   /**
    * Default reads nothing more and reports success.
    */
   protected SHError parseAfterErrorHandling() throws BimParserException{
      return null;
   }

   /**
    * This method use {@link #parseAfterErrorHandling} for doing the actual parsing once the generic error part
    * has been handled.
    */
   public SHError parseData(InputStream is){
      if(is == null) {
         return new SHError(Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
      }

      byte[] inputData = parse(is);
      if(inputData == null) {
         return new SHError(Localizer.getDefaultCommunicationErrorTitle(), Localizer.getDefaultErrorBody());
      }

      try {
         setParserString(new String(inputData, "UTF-8"));
         String returnCode = parseString();
         if (ERROR_CODE.equals(returnCode)){
               // Error response: the server's own title, then body; if either is missing,
               // parseString throws and a generic communication error is returned instead.
               return new SHError(parseString(), parseString());
         } else if(!SUCCESS_CODE.equals(returnCode)) {
            return new SHError(Localizer.getDefaultCommunicationErrorTitle(), Localizer.getDefaultErrorBody());
         }
      }
      catch (BimParserException e) {
         AnalyticsTracker.getInstance().reportException(e);
         return communicationError(e);
      } catch (UnsupportedEncodingException e) {
         AnalyticsTracker.getInstance().reportException(e);
         return new SHError(Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
      }

      try{
         return parseAfterErrorHandling();
      } catch(BimParserException e) {
         AnalyticsTracker.getInstance().reportException(e);
         return communicationError(e);
      } catch (Exception e) {
         AnalyticsTracker.getInstance().reportException(e);
         return communicationError(e);
      }
   }

   private SHError communicationError(Exception e) {
      if(debugLogging) Log.w(logTag, "Bad response from server: " + e);
      if(debugLogging) e.printStackTrace();

      return new SHError(Localizer.getDefaultCommunicationErrorTitle(), Localizer.getDefaultErrorBody());
   }

   /**
    * Default has no data; subclasses override it to return their parsed object.
    */
   public Object getData()
   {
      return null;
   }
}
