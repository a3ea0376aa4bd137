package se.cytatia.bim.http.model;

import java.io.InputStream;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.SHHttpMethod;
import se.cytatia.bim.http.SHRequest;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.IoUtils;
import se.cytatia.bim.util.PrintUtil;

/**
 * Model used to get the current license-agreement data from server
 */
public class GetAgreementModel extends HttpRequestModel {

   @Override
   public Object getData() {
      return mData;
   }
   


   /**
    * Blocks until the request finishes. Returns null on success, with mData holding the response
    * body as a String.
    */
   public SHError updateDataSynch(String url) {
      final SHHttpMethod httpMethod = createHttpMethod(url);
      if (httpMethod == null) {
         return new SHError(Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
      }
      if (BimConstants.DEBUG_SERVER_COMMUNICATION) {
         PrintUtil.logNetworkTraffic(httpMethod.getMethod(), httpMethod);
      }
      SHRequest request = runTask(httpMethod);
      if (request != null && checkResponse(request)) {
         InputStream in = request.getResponseStream();

         if (in != null) {
               mData = IoUtils.convertStreamToString(in);
            }
         // The stream is closed only on the success path.
         request.closeResponseStream();
         return null;
      }
      // A bad status yields the status-based error from checkResponse, any other failure the
      // generic communication error.
      return getError();
   }

 

   /**
    * Creates a GET method for the given url
    * @param url the url to fetch
    * @return the newly created SHHttpMethod
    */
   protected SHHttpMethod createHttpMethod(String url) {
      return new SHHttpMethod(url, SHHttpMethod.GET);
   }
}
