/*
 * Mutable description of one HTTP request, which SHExecutor.execute copies into an SHRequest: URL,
 * verb, query parameters, name/value headers, cookie headers, a post or put body, and credentials.
 * Every list starts null and is created on the first add call. The set methods store the caller's
 * list itself, so later add calls write into that list. Null fields mean "not set", and execute
 * relies on that to choose between parameters and a body.
 */
package se.cytatia.bim.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.message.BasicNameValuePair;

public class SHHttpMethod {
    /**
     * Verb names matching the ones SHRequest.execute dispatches on, where case is ignored.
     */
    public static String GET = "GET";
    public static String POST = "POST";
    public static String PUT = "PUT";
    public static String DELETE = "DELETE";

    /**
     * A null URL makes SHExecutor.execute throw IllegalArgumentException.
     */
    private String url = null;
    private String method = null;
    /**
     * When non-null, execute sends these and ignores both bodies.
     */
    private List<NameValuePair> params = null;
    private List<NameValuePair> headers = null;
    private List<Header> cookies = null;

    private HttpEntity postBody = null;
    private HttpEntity putBody = null;

    /**
     * Passed to SHRequest.addCredentials on execute; stays null when never set.
     */
    private UsernamePasswordCredentials credentials = null;
    private AuthScope authScope = null;

    public SHHttpMethod(String url, String method) {
        super();
        this.url = url;
        this.method = method;
    }

    /**
     * Replaces any earlier credentials with a new pair built from these strings.
     */
    public void setUsernamePasswordCredentials(String username, String password) {
        this.credentials = new UsernamePasswordCredentials(username, password);
    }

    public UsernamePasswordCredentials getUsernamePasswordCredentials() {
        return credentials;
    }

    public void setAuthScope(String host, int port) {
        this.authScope = new AuthScope(host, port);
    }

    public AuthScope getAuthScope() {
        return authScope;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the method
     */
    public String getMethod() {
        return method;
    }

    /**
     * @param method the method to set
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * @return the params
     */
    public List<NameValuePair> getParams() {
        return params;
    }

    /**
     * @param params the params to set
     */
    public void setParams(List<NameValuePair> params) {
        // Stores the given list itself; passing null puts execute back into body mode.
        this.params = params;
    }

    /**
     * Creates the list lazily, so a method with no parameters keeps getParams returning null.
     * Duplicates are kept: two addParam("a", ...) calls give two a= pairs in the query.
     */
    public void addParam(String key, String value) {
        if (this.params == null) {
            this.params = new ArrayList<NameValuePair>();
        }

        this.params.add(new BasicNameValuePair(key, value));
    }

    /**
     * @return the headers
     */
    public List<NameValuePair> getHeaders() {
        return headers;
    }

    /**
     * @param headers the headers to set
     */
    public void setHeaders(List<NameValuePair> headers) {
        this.headers = headers;
    }

    /**
     * Appends even when the name repeats, so two calls with the same key send the header twice.
     */
    public void addHeaders(String key, String value) {
        if (this.headers == null) {
            this.headers = new ArrayList<NameValuePair>();
        }
        this.headers.add(new BasicNameValuePair(key, value));
    }

    /**
     * @return the cookies
     */
    public List<Header> getCookies() {
        return cookies;
    }

    /**
     * @param cookies the cookies to set
     */
    public void setCookies(List<Header> cookies) {
        this.cookies = cookies;
    }

    /**
     * Takes a ready-made Header, such as one from SHRequest.getCookieHeader; null entries are not
     * filtered out.
     */
    public void addCookies(Header header) {
        if (this.cookies == null) {
            this.cookies = new ArrayList<Header>();
        }
        this.cookies.add(header);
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

    /**
     * Lists url and method, then any bodies, parameters, headers and cookies as name: value pairs,
     * each followed by a comma and space. For example, url u, GET and one param a=1 give
     * "\nhbHttpMethod{u, GET, a: 1, }".
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("\nhbHttpMethod{");
        sb.append(url + ", " + method + ", ");
        if (postBody != null) {
            sb.append(postBody + ", ");
        }
        if (putBody != null) {
            sb.append(putBody + ", ");
        }
        if (params != null) {
            for (NameValuePair param : params) {
                sb.append(param.getName() + ": " + param.getValue() + ", ");
            }
        }
        if (headers != null) {
            for (NameValuePair header : headers) {
                sb.append(header.getName() + ": " + header.getValue() + ", ");
            }
        }
        if (cookies != null) {
            for (Header param : cookies) {
                sb.append(param.getName() + ": " + param.getValue() + ", ");
            }
        }
        sb.append("}");
        return sb.toString();
    }

}
