/*
 * Runs one phone-number update on an AsyncTask: doInBackground builds an UpdatePhoneNumberModel
 * from the given parameters and the sslKeystore stream and sends it blocking, and onPostExecute
 * passes the outcome to the listener.
 */
package se.cytatia.bim.http.model.control;

import android.os.AsyncTask;

import java.io.InputStream;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.UpdatePhoneNumberModel;

public class UpdatePhoneNumberControl extends AsyncTask<Void,Integer,SHError>
{
	private UpdatePhoneNumberModel model;
    private OnHttpModelControlListener listener;
	private String[] params;
	private InputStream sslKeystore;
	
    public UpdatePhoneNumberControl(String[] params, OnHttpModelControlListener listener, InputStream sslKeystore) {
        this.listener = listener;
        this.params = params;
        this.sslKeystore = sslKeystore;
    }
    @Override
    protected SHError doInBackground(Void... arg0) {
    	this.model = new UpdatePhoneNumberModel();
    	this.model.addParams(this.params);
    	this.model.setSSLKeystoreFile(this.sslKeystore);
        return this.model.sendMessageBlocking();
    }

    @Override
    protected void onPostExecute(SHError error) {
        // A non-null SHError goes only to onError; onData receives the model's data, with null as
        // its second argument, only when sending returned no error.
        if (error != null) {
            listener.onError(error);
            return;
        }
        listener.onData(model.getData(), null);
    }
}
