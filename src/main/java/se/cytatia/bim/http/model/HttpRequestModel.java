package se.cytatia.bim.http.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.SHExecutor;
import se.cytatia.bim.http.SHHttpMethod;
import se.cytatia.bim.http.SHRequest;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

/**
 * Base for request models. Subclasses build a method, run it with runTask, validate it with
 * checkResponse, then parse the stream.
 */
public abstract class HttpRequestModel {
   private SHError error = null;
   /**
    * Static, so the SSL mode that last worked is shared by all models and is tried first on every
    * later request.
    */
   private static boolean useAltSsl = true;

   /**
    * Computed once at class load. updateUrl must be called after the server setting changes, or
    * requests keep the old host.
    */
   private static String serverUrl = BimConstants.getServerUrl() + "Konverter.ashx";

   /**
    * Held weakly, so if the caller drops the stream it may be collected, and the request then runs
    * without a keystore.
    */
   private Reference<InputStream> keystoreRef = null;
   private SHExecutor executor;

   protected SHError bimError;
   protected Object mData;
   protected Object data2;

   private String[] params;
   private List<NameValuePair> paramList;

   public abstract Object getData();

   /**
    * If the method hasn't been overridden it returns the latest stored error.
    */
   public SHError sendMessageBlocking() {
      return bimError;
   }

   /**
    * Sets the SSL keystore if available and executes the http method
    * @param mSlHttpMethod the http method storing encoded parameters
    * @return the http request or null if an exception occurs
    */
   public SHRequest runTask(SHHttpMethod mSlHttpMethod) {
      // Clears the error left by a previous run on this instance.
      error = null;
      SHRequest req = null;

      InputStream tempBks = null;
      if (keystoreRef != null)
      {
         tempBks = keystoreRef.get();
      }

      executor = new SHExecutor();
      if (tempBks != null) {
         executor.setSSLKeystoreFile(tempBks);
      }
      //Try with the current SSL mode
      try {
         req = executor.execute(mSlHttpMethod, useAltSsl);
         //If that fails, retry with the other mode
      } catch (Exception e) {
         try {
            // The flipped mode stays for later requests when the retry succeeds or fails with a
            // non-SSL exception.
            useAltSsl = !useAltSsl;
            req = executor.execute(mSlHttpMethod, useAltSsl);
         } catch (SSLException ssle) {
            //Switch back to the previous mode
            useAltSsl = !useAltSsl;
            req = null;
         } catch (Exception ex) {
            // Other retry failures are reported and recorded as a communication error, and req
            // stays null.
            AnalyticsTracker.getInstance().reportException(ex);
            setCommunicationError();
         }  

      }
      return req;
   }

   private void setCommunicationError() {
      error = (new SHError(Localizer.getDefaultCommunicationErrorTitle(), Localizer.getDefaultErrorBody()));
   }

   /**
    * Keeps a weak reference to the SSL keystore file
    * @param keystoreFile the keystore stream
    */
   public void setSSLKeystoreFile(InputStream keystoreFile) {
      keystoreRef = new WeakReference<InputStream>(keystoreFile);
   }

   /**
    * Returns the error of a failed server or communication request.
    * @return SHError.
    */
   public SHError getError() {
      // Falls back to a communication error when no error has been stored.
      if (error == null) {
         setCommunicationError();
      }
      return error;
   }

   /**
    * Sets latest error encountered.
    */
   protected void setError(SHError error) {
      this.error = error;
   }

   /**
    * Updates the server URL from the current server setting.
    */
   public static void updateUrl() {
      serverUrl = BimConstants.getServerUrl() + "Konverter.ashx";
   }

   protected String getUrl() {
      return serverUrl;
   }

   /**
    * Transforms inputstream to JSONArray for parsing.
    * @param is - InputStream to parse.
    * @return JSONArray with data.
    */
   public JSONArray getAsJSON(InputStream is) throws IOException, JSONException {
      StringBuilder sb = new StringBuilder() ;
      String in;
      // Decodes with the platform default charset and joins lines without line breaks. The stream
      // is not closed here.
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      while((in = br.readLine()) != null) {
         sb.append(in);
      }
      return new JSONArray(sb.toString()); 
   }

   public JSONObject getJSONObject(InputStream is) throws IOException, JSONException  {
      StringBuilder sb = new StringBuilder() ;
      String in;
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      while((in = br.readLine()) != null) {
         sb.append(in);
      }
      return new JSONObject(sb.toString());
   }

   /**
    * Sets the params used to build the request.
    * @param params the request params
    */
   public void addParams(String... params) {
      // The array is stored, not copied, so later changes by the caller show through.
      synchronized(this) {
         this.params = null;
         this.params = params;
      }
   }

   /**
    * Returns the params set with addParams.
    */
   public String[] getParams() {
      synchronized(this) {
         return params;
      }
   }

   /**
    * Sets a list of name value pairs used to build the request.
    * @param list the name value pairs
    */
   public void addBuilderParams(List<NameValuePair> list) {
      synchronized(this) {
         this.paramList = null;
         this.paramList = list;
      }
   }

   /**
    * Returns the list of name value pairs set with addBuilderParams.
    */
   public List<NameValuePair> getParamList() {
      synchronized(this) {
         return paramList;
      }
   }

   /**
    * Checks for the correctness of response in request
    * @param httpRequest to check
    * @return true if the request has a response stream and no error message
    */
   protected boolean checkResponse(SHRequest httpRequest) {
      // A missing stream fails, with the response code as title and the error message as body.
      if (httpRequest.getResponseStream() == null) {
         setError(new SHError(String.valueOf(httpRequest.getResponseCode()), httpRequest.getErrorMessage()));
         return false;
      }
      // Any error message fails the check even when a stream is present.
      if (httpRequest.getErrorMessage() != null) {
         setError(new SHError(String.valueOf(httpRequest.getResponseCode()), httpRequest.getErrorMessage()));
         return false;
      }
      return true;
   }
}
