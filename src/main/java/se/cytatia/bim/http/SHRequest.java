/*
 * Wraps one Apache client and builds, sends and records a single GET, POST, PUT or DELETE. Callers
 * fill in URL, verb, headers, cookie headers, parameters, body and credentials, then call execute.
 * execute dispatches on the verb, sends the request through the client, and stores the status
 * code, error text, response stream and entity. Each response's Date header is also parsed and
 * handed to TimeKeeper as a clock sync. After the caller reads getResponseStream,
 * closeResponseStream consumes the entity.
 */
package se.cytatia.bim.http;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.impl.cookie.CookieSpecBase;
import org.apache.http.message.BasicNameValuePair;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.timekeeping.TimeKeeper;

/**
 * 
 * This is where the actual HTTP requests are handled. GET, POST, PUT and DELETE.
 * 
 * 
 */
public class SHRequest {

    /**
     * Stays 0 until a response is processed, so 0 means no request was sent or the verb was not
     * recognised.
     */
    private int responseCode = 0;
    /**
     * Content stream of the last response entity; null when the response had no entity.
     */
    private InputStream responseStream;
    private HttpEntity responseEntity = null;
    private List<Cookie> cookies;
    /**
     * Status line text, set only when the status is not 200; it stays null on a 200 response.
     */
    private String errorMessage;

    private DefaultHttpClient httpClient;

    private HttpGet getRequest;
    private HttpPost postRequest;
    private HttpPut putRequest;
    private HttpDelete deleteRequest;

    /**
     * GET and DELETE append these to the URL as a query string; POST and PUT do not read them.
     */
    private List<NameValuePair> params;
    private List<NameValuePair> headers;
    /**
     * Ready-made Header objects, such as cookies, which are added after the name/value headers.
     */
    private List<Header> cookieHeaders;

    private HttpEntity postBody;
    private HttpEntity putBody;
    private UsernamePasswordCredentials credentials;

    private String url;
    private String method;

    /**
     * The three lists start empty, so the add methods never see null.
     */
    public SHRequest(DefaultHttpClient client) {
        this.httpClient = client;
        params = new ArrayList<NameValuePair>();
        headers = new ArrayList<NameValuePair>();
        cookieHeaders = new ArrayList<Header>();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public HttpEntity getPostBody() {
        return postBody;
    }

    public void setPostBody(HttpEntity postBody) {
        this.postBody = postBody;
    }

    public HttpEntity getPutBody() {
        return putBody;
    }

    public void setPutBody(HttpEntity putBody) {
        this.putBody = putBody;
    }

    public void addParam(String key, String value) {
        params.add(new BasicNameValuePair(key, value));

    }

    /**
     * Replaces the list with the caller's own instead of appending to it. A null here makes
     * buildUrlWithParams use the bare URL.
     */
    public void addParams(List<NameValuePair> params) {
        this.params = params;

    }

    public void addHeader(String key, String value) {
        headers.add(new BasicNameValuePair(key, value));

    }

    public void addHeader(Header header) {
        cookieHeaders.add(header);

    }

    public void addCredentials(UsernamePasswordCredentials credentials) {
        this.credentials = credentials;

    }

    /**
     * The verb is matched ignoring case, so "get" and "GET" both build a GET. An unrecognised verb
     * sends nothing and leaves the response fields untouched, and a null verb throws
     * NullPointerException.
     */
    public void execute() throws IOException {
        HttpResponse response = null;

        try {
            if (method.compareToIgnoreCase("GET") == 0) {
                response = buildGetRequest();

            } else if (method.compareToIgnoreCase("POST") == 0) {
                response = buildPostRequest();

            } else if (method.compareToIgnoreCase("PUT") == 0) {
                response = buildPutRequest();

            } else if (method.compareToIgnoreCase("DELETE") == 0) {
                response = buildDeleteRequest();

            }
            if (response != null) {
                processResponse(response);
            }
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Records the status, error text and entity, then looks for Date headers to sync the clock.
     */
    private void processResponse(HttpResponse response) throws IOException {
        responseCode = response.getStatusLine().getStatusCode();
        if (responseCode != 200) {
            errorMessage = response.getStatusLine().toString();
        }

        // The entity is kept alongside its stream so closeResponseStream can later consume what
        // getResponseStream exposed.
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            responseStream = entity.getContent();
        }

        responseEntity = entity;

        // Get Date from response
        Header[] headers;
        headers = response.getAllHeaders();
        for (Header header : headers) {
            // The header name is matched exactly and case-sensitively; each matching header
            // triggers its own sync.
            if (header.getName().equals("Date")) {
                // The pattern matches the RFC 1123 date form. The English locale keeps day and
                // month names parseable whatever the device language is.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", new Locale("en"));
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date;
                try {
                    date = sdf.parse(header.getValue());
                    // Passes the server time in epoch milliseconds together with the monotonic
                    // time since boot at which it was read.
                    TimeKeeper.getInstance(BimConstants.getContext()).onClockSyncSuccess(date.getTime(), SystemClock.elapsedRealtime());
                } catch (Exception e) {
                    // No need to act on this exception. No timekeeping-
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Query parameters go into the URL; name/value headers are added before Header objects.
     */
    private HttpResponse buildGetRequest() throws IOException {
        getRequest = new HttpGet(buildUrlWithParams());
        if (headers != null) {
            for (NameValuePair param : headers) {
                getRequest.addHeader(param.getName(), param.getValue());
            }

        }
        if (cookieHeaders != null) {
            for (int i = 0; i < cookieHeaders.size(); i++) {
                getRequest.addHeader(cookieHeaders.get(i));
            }

        }
        return httpClient.execute(getRequest);
    }

    /**
     * Sends the URL exactly as set; only the post body, when present, carries content.
     */
    private HttpResponse buildPostRequest() throws IOException {
        postRequest = new HttpPost(url);
        if (headers != null) {
            for (NameValuePair param : headers) {
                postRequest.addHeader(param.getName(), param.getValue());
            }

        }
        if (cookieHeaders != null) {
            for (int i = 0; i < cookieHeaders.size(); i++) {
                postRequest.addHeader(cookieHeaders.get(i));
            }

        }
        if (postBody != null) {
            postRequest.setEntity(postBody);
        }
        return httpClient.execute(postRequest);
    }

    /**
     * Mirrors buildPostRequest, using the put body.
     */
    private HttpResponse buildPutRequest() throws IOException {
        putRequest = new HttpPut(url);
        if (headers != null) {
            for (NameValuePair param : headers) {
                putRequest.addHeader(param.getName(), param.getValue());
            }

        }
        if (cookieHeaders != null) {
            for (int i = 0; i < cookieHeaders.size(); i++) {
                putRequest.addHeader(cookieHeaders.get(i));
            }

        }
        if (putBody != null) {
            putRequest.setEntity(putBody);
        }
        return httpClient.execute(putRequest);
    }

    /**
     * Like GET, DELETE carries its parameters in the query string and sends no body.
     */
    private HttpResponse buildDeleteRequest() throws IOException {
        deleteRequest = new HttpDelete(buildUrlWithParams());

        if (headers != null) {
            for (NameValuePair param : headers) {
                deleteRequest.addHeader(param.getName(), param.getValue());
            }

        }
        if (cookieHeaders != null) {
            for (int i = 0; i < cookieHeaders.size(); i++) {
                deleteRequest.addHeader(cookieHeaders.get(i));
            }

        }
        return httpClient.execute(deleteRequest);
    }

    /**
     * Adds "?" before the first parameter unless the URL already contains one, then "&" before
     * each later one. Names and values are appended as given, without URL encoding. For example,
     * "/p" with a=1 and b=2 gives "/p?a=1&b=2", and "/p?x=0" with a=1 gives "/p?x=0&a=1".
     */
    private String buildUrlWithParams() {
        StringBuffer urlWithParamsBuffer = new StringBuffer();
        urlWithParamsBuffer.append(getUrl());
        if (params != null) {
            for (NameValuePair param : params) {
                if (!urlWithParamsBuffer.toString().contains("?")) {
                    urlWithParamsBuffer.append("?" + param.getName() + "=" + param.getValue());

                } else {
                    urlWithParamsBuffer.append("&" + param.getName() + "=" + param.getValue());

                }

            }

        }
        return urlWithParamsBuffer.toString();

    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public InputStream getResponseStream() {
        return responseStream;
    }

    /**
     * Consumes the response content to release the connection.
     */
    public void closeResponseStream() {
        // An IOException while consuming is swallowed, so this can be called from cleanup code
        // without a try block; with no entity it does nothing.
        try {
            if (responseEntity != null) {
                responseEntity.consumeContent();
            }
        } catch (IOException e) {
        }

    }

    public int getResponseCode() {
        return responseCode;
    }

    public List<Cookie> getCookies() {
        return cookies;
    }

    /**
     * Formats a single name=value cookie into a ready-to-send Cookie request header using
     * browser-compatible rules. One cookie formats to one header, hence get(0). The result can be
     * passed to SHHttpMethod.addCookies.
     */
    public static Header getCookieHeader(String name, String value) {
        CookieSpecBase cookieSpecBase = new BrowserCompatSpec();
        List<Cookie> cookies = new ArrayList<Cookie>();
        cookies.add(new BasicClientCookie(name, value));
        return cookieSpecBase.formatCookies(cookies).get(0);
    }
}
