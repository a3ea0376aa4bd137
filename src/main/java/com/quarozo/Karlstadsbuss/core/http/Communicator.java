package com.quarozo.Karlstadsbuss.core.http;

import android.content.Context;
import android.net.ConnectivityManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.quarozo.Karlstadsbuss.core.KBLog;
import com.quarozo.Karlstadsbuss.core.constants.Constants;

import java.util.Iterator;

import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.PrefUtil;

/**
 * Communicator
 * <p/>
 * The code for the actual communication with the server.
 * Does not perform the actual communication, rather uses LoopJ for that.
 */
public class Communicator {
    private static Communicator instance;
    private AsyncHttpClient client;
    private Context context;
    private MethodType methodType;

    final String contentType = "text/xml; charset=utf-8";

    public Communicator() {
        this.client = new AsyncHttpClient();
    }

    /**
     * Returns an instance of a communicator,
     * if TestCommunicator has been activated using setIsActive() this will return that
     *
     * @return An instance of regular communicator, or TestCommunicator if it has been activated
     */
    public static Communicator getInstance() {
        if (Communicator.instance == null) {
            Communicator.instance = new Communicator();
            if (TestCommunicator.isActive()) {
                Communicator.instance = new TestCommunicator();
            }
        }

        return Communicator.instance;
    }

    public String getMethodType() {
        if (this.methodType != null) {
            return this.methodType.getValue();
        }

        return "Could not find a methodType";
    }


    /**
     * Send an asynchronous request to the server
     *
     * @param ctx     The context
     * @param params  The CommuncatorParams containing the type of request, parameters for the request, and a MethodType
     * @param handler the ResponseHandler object that will take care of the result
     * @return true if the request was sent
     */
    public boolean sendServerQuestion(Context ctx, CommunicatorParams params, ResponseHandler<?> handler) {
        if (ctx != null) {
            this.context = ctx;
        }
        else {
            return false;
        }

        // If no connectivity => no request
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() == null) {
            Exception e = new Exception("No internet connection");
            handler.onFailure(0, null, "", e);
            return false;
        }

        this.methodType = params.getType();

        this.client.setTimeout(55000);

        this.client.post(ctx, Constants.SERVER_URL, this.buildRequestParams(params), handler);

        return true;
    }

    public void cancelAllRequests() {
        try {
            this.client.cancelAllRequests(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private RequestParams buildRequestParams(CommunicatorParams params) {
        RequestParams requestParams = new RequestParams();
        requestParams.add("", PrefUtil.getApplicationAppidPref(context));
        requestParams.add("", this.methodType.getValue());
        requestParams.add("", String.valueOf(20));
        requestParams.add("", Localizer.getLanguage());
        requestParams.add("", "");
        requestParams.add("", "5.4.0");

        if (params != null && params.getParams() != null) {
            Iterator<String> iterator = params.getParams().keySet().iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                requestParams.add(key, params.getParams().get(key));
            }
        }
        else
            requestParams.add("", "0");


        requestParams.setContentEncoding("UTF-8");

        KBLog.i("getParams", requestParams.toString());

        return requestParams;
    }
}
