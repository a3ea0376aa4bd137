/*
 * Receives text replies from AsyncHttpClient and turns them into Response objects with a Parser,
 * passing results to an OnResponseListener. The first record of a reply is a status number: 0
 * leads to parseResponseObject, and any other value means the next two records are an error title
 * and detail. Cancellations, network failures, bad replies and parse exceptions all end in
 * reportFailure. reportFailure records a failure event and, unless the mode is SILENT, calls
 * onDataFailure so the UI does not wait forever.
 */
package com.quarozo.Karlstadsbuss.core.http;

import android.content.Context;

import com.loopj.android.http.TextHttpResponseHandler;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBLog;
import com.quarozo.Karlstadsbuss.core.constants.Constants;
import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.util.NetworkUtils;
import se.cytatia.resourceutil.FabricEventConstants;

public class ResponseHandler<T> extends TextHttpResponseHandler {
    /**
     * Mode values: NORMAL reports failures to the listener, SILENT records them but does not
     * notify the listener.
     */
    public static final int NORMAL = 1;
    public static final int SILENT = 2;

    private OnResponseListener<T> listener;
    private Parser<T> parser;

    private int mode;

    public ResponseHandler(OnResponseListener<T> lis, Parser<T> parser) {
        this.listener = lis;
        this.parser = parser;
        // This constructor always uses NORMAL mode.
        mode = NORMAL;
    }

    /**
     * Set the ResponseHandler mode, SILENT is used when fetching cannot be surveilled
     * by the user, the difference
     * between SILENT and NORMAL is that NORMAL will call listener.onDataFailure
     *
     * @param lis
     * @param parser
     * @param mode
     */
    public ResponseHandler(OnResponseListener<T> lis, Parser<T> parser, int mode) {
        this.listener = lis;
        this.parser = parser;
        this.mode = mode;
    }

    /**
     * Making sure we inform user interface if no response is given, can happen it server never responds.
     */
    @Override
    public void onCancel() {
        // Reports a failure so a screen waiting on a cancelled request still gets an answer, then
        // lets the base class finish the cancel.
        if (Constants.DEBUG) {
            KBLog.i("", "ResponseHandler :  Cancel was issued");
        }
        SHError error = new SHError(CoreConstants.getAppContext().getString(R.string.default_communication_error_title),
                CoreConstants.getAppContext().getString(R.string.default_error_body));
        this.reportFailure(error);
        super.onCancel();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Context appContext = CoreConstants.getAppContext();

        if (Constants.DEBUG) {
            throwable.printStackTrace();
            KBLog.i("", "ResponseHandler networkfailure code: " + statusCode + " - " +
                    throwable.getMessage());
        }

        SHError error;
        // Only 503 gets its own message. Every other code, including the 0 that Communicator
        // passes when there is no network, gets the default body.
        if (statusCode == 503) {
            error = new SHError(appContext.getString(R.string.default_communication_error_title),
                    appContext.getString(R.string.invalid_repsonse_server_failure));
        } else {
            error = new SHError(appContext.getString(R.string.default_communication_error_title),
                    appContext.getString(R.string.default_error_body));
        }

        this.reportFailure(error);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        Context appContext = CoreConstants.getAppContext();

        SHError error = null;

        // Any status other than 200 counts as an error here, even inside onSuccess.
        if (responseString == null || statusCode != Constants.OK_FROM_SERVER) {
            error = new SHError(appContext.getString(R.string.default_internal_error_title),
                    appContext.getString(R.string.default_error_body));
            if (Constants.DEBUG) {
                KBLog.i("ResponseHandlerLog",
                        "In ResponseHandler.onSuccess() response was" + responseString +
                                "and statuscode" + statusCode);
            }
        } else {
            Response<T> result = null;
            parser.setRawData(responseString);

            try {
                // isRawDataOk consumes the first record. For example, a reply starting "0" plus
                // the char 30 separator moves on to full parsing.
                if (parser.isRawDataOk()) {
                    result = parser.parseResponseObject();
                } else {
                    // Java evaluates arguments left to right, so the first parseString gives the
                    // title and the second the detail.
                    error = new SHError(parser.parseString(), parser.parseString());
                }
            } catch (Throwable t) {
                if (Constants.DEBUG) {
                    KBLog.i("ResponseHandlerLog", "Possible parse error check stacktrace");
                    t.printStackTrace();
                }

                this.onParseError();
            }

            // Success returns early, so reportFailure is never reached for a parsed result.
            if (result != null) {
                this.listener.onDataSuccess(result);
                return;
            }
            if (error == null) {
                // The body failed to parse or gave no result: the request fails, so no one waits.
                error = new SHError(appContext.getString(R.string.default_internal_error_title),
                        appContext.getString(R.string.default_error_body));
            }
        }

        if (error != null) {
            this.reportFailure(error);
        }

    }

    /**
     * Tracks the failure and reports it to the user interface to make sure it doesn't hang
     *
     * @param error
     */
    private void reportFailure(SHError error) {
        // The singleton keeps only the type of the most recently sent request, which may differ
        // from the one that failed. Before any request it returns a placeholder text.
        String methodType = Communicator.getInstance().getMethodType();
        /* Tracking the failure to Fabric */
        HashMap<String, String> attributes = new HashMap<String, String>();
        attributes.put("Type", "A failure occurred in" + Constants.getPrettyMethodName(methodType));
        attributes.put("Method name", Constants.getPrettyMethodName(methodType));
        attributes.put("Error title", error.getLabel());
        attributes.put("Error message", error.getDetailLabel());
        attributes.put("Phone model", BimConstants.PHONE_MODEL);
        attributes.put("Phone OS version", BimConstants.OS_VERSION);
        attributes.put("Build version", "5.4.0");
        attributes.put("Connectivity status", NetworkUtils.isOnline(CoreConstants.getAppContext()) ?
                "Connected" : "Not connected");
        FabricEventConstants.triggerFabricFailureEvent(methodType, attributes);

        // In SILENT mode the failure is only recorded and the listener never hears of it.
        if (this.mode != SILENT) {
            this.listener.onDataFailure(error);
        }
    }

    /**
     * Called after a parse exception, before the failure is reported. Subclasses such as the one
     * in CacheClient override it to clean up.
     */
    protected void onParseError() {
        //Overriden within constructor whenever needed
    }
}
