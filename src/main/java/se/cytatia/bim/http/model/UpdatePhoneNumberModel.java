/*
 * Sends the phone number update as a form-encoded POST to the shared server URL. Callers first
 * store four strings with addParams. createHttpMethod combines them with fixed app, device and
 * language fields and the operation code. sendMessageBlocking runs the request through the
 * inherited runTask and checkResponse, and a new UpdatePhoneNumberParser reads the body together
 * with the status code. A parser error is returned; otherwise the parsed data is kept for getData
 * and null is returned.
 */
package se.cytatia.bim.http.model;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.SHHttpMethod;
import se.cytatia.bim.http.SHRequest;
import se.cytatia.bim.http.model.parser.UpdatePhoneNumberParser;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;
import se.cytatia.bim.util.PrintUtil;

/**
 * Class to handle the update phone number operation
 */
public class UpdatePhoneNumberModel extends HttpRequestModel {

   @Override
   public Object getData() {
      return mData;
   }

   /**
    * Makes request to update the phone number
    */
   @Override
   public SHError sendMessageBlocking() {
      // There is no null check here because createHttpMethod returns a method in every case.
      final SHHttpMethod httpMethod = createHttpMethod();
      if (BimConstants.DEBUG_SERVER_COMMUNICATION) {
         PrintUtil.logNetworkTraffic(httpMethod.getMethod(), httpMethod);
      }
      SHRequest request = runTask(httpMethod);
      if (request != null && checkResponse(request)) {  
         InputStream inputStream = request.getResponseStream(); 
         //Delegate response to parser
         UpdatePhoneNumberParser parser = new UpdatePhoneNumberParser(inputStream);
         // The parser gets the HTTP status as well as the stream, and its error is stored in the
         // inherited bimError before being returned.
         bimError = parser.parseData(request.getResponseCode());
         if (bimError != null) {
            request.closeResponseStream();
            return bimError;
         }
         mData = parser.getData();
         request.closeResponseStream();
      } else {
         // getError returns the status-based error from checkResponse, or else the generic
         // communication error.
         return getError();
      }
      return null;
   }

   /**
    * Prepares the form parameters to the server with needed data about the application
    * @return the http method used to send the request
    */
   protected SHHttpMethod createHttpMethod() {
      // getParams must hold at least four strings, used as p0 to p3. If it is null or shorter, the
      // resulting exception is caught below and reported, and the method goes out without a post
      // body.
      String[] mParams = getParams();
      StringBuffer sb = new StringBuffer().append(getUrl());
      final SHHttpMethod httpMethod = new SHHttpMethod(sb.toString(), SHHttpMethod.POST);
      try {
         List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
         pairs.add(new BasicNameValuePair("i", PrefUtil.getApplicationAppidPref(BimConstants.getContext())));
         pairs.add(new BasicNameValuePair("m", "sw28"));
         pairs.add(new BasicNameValuePair("z", String.valueOf(BimConstants.PROTOCOL_VERSION)));
         pairs.add(new BasicNameValuePair("l", Localizer.getLanguage()));
         pairs.add(new BasicNameValuePair("a", "A"));
         pairs.add(new BasicNameValuePair("v", BimConstants.BUILD_VERSION));
         pairs.add(new BasicNameValuePair("u", BimConstants.PHONE_MODEL));
         pairs.add(new BasicNameValuePair("o", BimConstants.OS_VERSION));
         pairs.add(new BasicNameValuePair("p0", mParams[0]));
         pairs.add(new BasicNameValuePair("p1", mParams[1]));
         pairs.add(new BasicNameValuePair("p2", mParams[2]));
         pairs.add(new BasicNameValuePair("p3", mParams[3]));
         httpMethod.setPostBody(new UrlEncodedFormEntity(pairs));

      } catch (Exception e) {
         AnalyticsTracker.getInstance().reportException(e);
      }
      return httpMethod;
   }
}
