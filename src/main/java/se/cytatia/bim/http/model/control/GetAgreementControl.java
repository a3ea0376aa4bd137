/*
 * Fetches the agreement text on an AsyncTask. doInBackground runs a GetAgreementModel GET against
 * the given url with the keystore set, and onPostExecute reports either the error or the fetched
 * data on the main thread.
 */
package se.cytatia.bim.http.model.control;

import android.os.AsyncTask;

import java.io.InputStream;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.GetAgreementModel;

public class GetAgreementControl extends AsyncTask<Void, Integer, SHError> {

   private GetAgreementModel model;
   private OnHttpModelControlListener listener;
   private InputStream keystoreStream;
   private String url;

   public GetAgreementControl(String url, OnHttpModelControlListener listener, InputStream keystoreStream) {
      super();
      this.listener = listener;
      this.keystoreStream = keystoreStream;
      this.url = url;
   }

   @Override
   protected SHError doInBackground(Void... params) {
      model = new GetAgreementModel();
      model.setSSLKeystoreFile(keystoreStream);
      return model.updateDataSynch(url);
   }

   @Override
   protected void onPostExecute(SHError result) {
      // The listener is used without a null check, so one must be supplied.
      if (result != null) {
         listener.onError(result);
      } else {
         listener.onData(model.getData(), null);
      }
   }
}
