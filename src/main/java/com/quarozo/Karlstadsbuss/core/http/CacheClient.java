/*
 * Replays a raw response string taken from SharedPreferences through a ResponseHandler on an
 * AsyncTask thread, so cached data is parsed exactly like a fresh server reply. A successful parse
 * reaches OnCacheFetchedListener, on the UI thread when an Activity is given. A parse error wipes
 * the stored timestamp and raw data. The same class writes raw data, a version number and a
 * timestamp under keys built from cacheKey plus a suffix.
 */
package com.quarozo.Karlstadsbuss.core.http;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.quarozo.Karlstadsbuss.core.constants.Constants;
import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;

import se.cytatia.bim.http.SHError;

public class CacheClient<T> extends AsyncTask<Response<T>, Void, Response<T>> implements OnResponseListener<T> {
    /**
     * Full preference keys are these prefixes with a suffix appended, e.g. "busStopsResponseCache"
     * + "RawData" gives "busStopsResponseCacheRawData".
     */
    public static final String BUSSTOPS_CACHE_KEY = "busStopsResponseCache";
    public static final String TRAFFIC_INFO_CACHE_KEY = "trafficInfoResponseCache";
    public static final String TIMETABLES_CACHE_KEY = "timetablesResponseCache";

    public static final String TIMESTAMP = "Timestamp";
    public static final String RAW = "RawData";
    public static final String VERSION = "Version";

    protected OnCacheFetchedListener<T> mListener;

    private Activity activity;
    private SharedPreferences prefs;
    private ResponseHandler<T> responseHandler;

    private String cachedData;
    private String cacheKey;
    private Response<T> response;

    /**
     * This constructor will set values that matches the values that the call to the server would have set.
     * With the help of the response handler this allows the cached data to be treated as if it where just
     * fetched from the server.
     */
    public CacheClient(Activity activity, String cacheKey, OnCacheFetchedListener<T> listener, Parser<T> parser, String cachedData) {
        this.activity = activity;
        this.prefs = CoreConstants.getPrefs();

        // Hooks onParseError so that cached data which no longer parses is cleared instead of
        // failing again on every launch.
        this.responseHandler = new ResponseHandler<T>(this, parser) {
            @Override
            protected void onParseError() {
                clearCachedData();
            }
        };
        this.cacheKey = cacheKey;
        this.mListener = listener;
        this.cachedData = cachedData;
        this.response = null;
    }

    /**
     * This constructor will only leave the client with the ability to handle timestamps and previous cache data
     */
    public CacheClient(Activity activity, String cacheKey) {
        this.activity = activity;
        this.cacheKey = cacheKey;
        this.prefs = CoreConstants.getPrefs();
    }

    @Override
    protected Response<T> doInBackground(Response<T>... params) {
        // Passes status 200 and no headers so ResponseHandler takes its normal parse path. Because
        // the parsing runs here, it runs off the UI thread. The result travels through
        // onDataSuccess; the null return value is not used.
        this.responseHandler.onSuccess(Constants.OK_FROM_SERVER, null, cachedData);
        return null;
    }

    @Override
    public void onDataFailure(SHError error) {
    }

    @Override
    public void onDataSuccess(final Response<T> parsedResponse) {
        this.response = parsedResponse;
        // Without an activity the listener runs on the AsyncTask worker thread, not the UI thread.
        if(activity == null) {
            if(response != null)
                mListener.onCachedDataFetched(response);
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (response != null)
                        mListener.onCachedDataFetched(response);
                }
            });
        }
    }

    public boolean hasValidCachedData() {
        // Valid only if the stored version is exactly 20, the value sendToCache writes, and raw
        // data has been stored; a missing version reads as -1 and fails.
        boolean isVersionOk = prefs.getInt(cacheKey + VERSION, -1) == 20;
        return isVersionOk && prefs.contains(cacheKey + RAW);
    }

    public void sendToCache(String rawData) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(cacheKey + RAW, rawData);
        editor.putInt(cacheKey + VERSION, 20);
        editor.apply();
    }

    public void saveTimestamp(String timestamp) {
        if(prefs != null) {
            prefs.edit().putString(cacheKey + TIMESTAMP, timestamp).apply();
        }
    }

    public String getSavedTimestamp() {
        // Returns an empty string when no timestamp was saved or the cache was cleared.
        return prefs.getString(cacheKey + TIMESTAMP, "");
    }

    public Response<T> getResponse() {
        return response;
    }

    /**
     * Overwrites the timestamp and raw data but leaves the version untouched.
     */
    private void clearCachedData() {
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(cacheKey + TIMESTAMP, "");
            editor.putString(cacheKey + RAW, "-1");
            editor.apply();
        }
    }
}
