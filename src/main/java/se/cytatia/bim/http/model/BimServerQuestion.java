/*
 * Sends one form-encoded POST to the shared server URL and hands the response body to a
 * caller-supplied BimParser. The constructor completes the caller's parameter list with app-wide
 * fields. sendMessageBlocking builds the method from that list and runs it through the inherited
 * runTask and checkResponse. It then either returns the parser's error or keeps the parser's data
 * for getData. It blocks the calling thread, and the dispatchers call it from a worker thread.
 */
package se.cytatia.bim.http.model;

import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.SHHttpMethod;
import se.cytatia.bim.http.SHRequest;
import se.cytatia.bim.http.model.parser.BimParser;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;
import se.cytatia.bim.util.PrintUtil;

/**
 * Class to send post requests with parameters
 * The response should give an error if any or data
 */
public class BimServerQuestion extends HttpRequestModel {
   private BimParser mParser;
   private List<NameValuePair> params2;

   public BimServerQuestion(BimParser parser, List<NameValuePair> params, InputStream sslKeystoreFile) {
      mParser = parser;
      params2 = params;
      setSSLKeystoreFile(sslKeystoreFile);

      // The five pairs go into the list object the caller passed in, not a copy, so that list
      // holds them afterwards, and building a second question from the same list appends them
      // again.
      params2.add(new BasicNameValuePair("i", PrefUtil.getApplicationAppidPref(BimConstants.getContext())));
      params2.add(new BasicNameValuePair("z", String.valueOf(BimConstants.PROTOCOL_VERSION)));
      params2.add(new BasicNameValuePair("l", Localizer.getLanguage()));
      params2.add(new BasicNameValuePair("a", "A"));
      params2.add(new BasicNameValuePair("v", BimConstants.BUILD_VERSION));
   }

   @Override
   public Object getData() {
      return mData;
   }

   /**
    * Send request to server and delegate the response to parser
    */
   @Override
   public SHError sendMessageBlocking() {
      final SHHttpMethod httpMethod = createHttpMethod();
      if (httpMethod == null) {
         return new SHError(Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
      }
      if (BimConstants.DEBUG_SERVER_COMMUNICATION) {
         PrintUtil.logNetworkTraffic(httpMethod.getMethod(), httpMethod);
      }
      SHRequest request = runTask(httpMethod);
      if (request != null && checkResponse(request)) {
         final InputStream responseStream = request.getResponseStream();

         // parseData returns an SHError when it rejects the response, or null otherwise; on error
         // the stream is closed and mData keeps its previous value.
         bimError = mParser.parseData(responseStream);
         if (bimError != null) {
            request.closeResponseStream();
            return bimError;
         }

         mData = mParser.getData();
         request.closeResponseStream();
      } else {
         if (BimConstants.DEBUG_SERVER_COMMUNICATION && request != null) {
            Log.e("BimNetwork", request.getErrorMessage());
         }
         // getError returns the status-based error from checkResponse, or else the generic
         // communication error.
         return getError();
      }
      // Null means success, and the parsed result is then read through getData.
      return null;
   }

   /**
    * Builds a POST method with the parameters as a url encoded form body
    * @return the built HttpMethod
    */
   private SHHttpMethod createHttpMethod() {
      StringBuffer mUrlWithParams = new StringBuffer().append(getUrl());
      final SHHttpMethod httpMethod = new SHHttpMethod(mUrlWithParams.toString(), SHHttpMethod.POST);
      try {
         // If the encoding is unsupported, the exception is only reported and the method is
         // returned without a post body.
         httpMethod.setPostBody(new UrlEncodedFormEntity(params2));
      } catch (UnsupportedEncodingException e) {
         AnalyticsTracker.getInstance().reportException(e);
      }
      return httpMethod;
   }
}
