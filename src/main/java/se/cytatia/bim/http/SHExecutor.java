/*
 * Turns an SHHttpMethod description into an executed SHRequest. execute picks a client: the
 * host-verifying TLS client when combine is set, or otherwise the one from getClient. It then
 * copies hook headers, the method's headers, cookie headers, URL, verb, and either query
 * parameters or a body into a fresh SHRequest, attaches credentials and runs it. Subclasses
 * customise the request through addCommonHeaders and log, which do nothing here. A keystore stream
 * given to setSSLKeystoreFile makes getClient build a DefaultHttpClientSSL; without one a stock
 * DefaultHttpClient is used.
 */
package se.cytatia.bim.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.util.AnalyticsTracker;

/**
 * 
 * Runs http GET, POST, PUT or DELETE requests described by an SHHttpMethod and returns the executed request.
 * 
 * 
 */
public class SHExecutor {

    // Shared header constants
    protected static final String HEADER_X_MANUFACTURER = "X-MANUFACTURER";
    protected static final String HEADER_X_DEVICE_MODEL = "X-DEVICE-MODEL";
    protected static final String HEADER_X_LC = "X-LC";
    protected static final String HEADER_X_CMCC = "X-CMCC";
    protected static final String HEADER_X_CMNC = "X-CMNC";
    protected static final String HEADER_X_SDK_VER = "X_SDK_VER";
    protected static final String HEADER_X_MCC = "X-MCC";
    protected static final String HEADER_X_MNC = "X-MNC";
    protected static final String HEADER_USER_AGENT = "User-Agent";

    protected static final String TAG = SHExecutor.class.getSimpleName();

    /**
     * Debug logging of caught assertion failures needs both constant flags to be true.
     */
    private static final boolean debugEnabled = BimConstants.ALLOW_DEBUG
            && BimConstants.DEBUG_EVERYTHING;
    /**
     * Holds the method of the most recent execute call and is overwritten on every call, so one
     * executor shares it across all its calls.
     */
    private SHHttpMethod httpMethod;

    protected static final String HEADER_CACHE_CONTROL_VALUE = "no-transform";
    protected static final String HEADER_CACHE_CONTROL = "Cache-Control";

    /**
     * Null until setSSLKeystoreFile is called; DefaultHttpClientSSL closes it after loading the
     * keystore from it.
     */
    private InputStream keyStoreStream = null;

    public SHRequest execute(SHHttpMethod hbmethod, boolean combine) throws IOException {
        this.httpMethod = hbmethod;
        if (this.httpMethod.getUrl() == null) {
            throw new IllegalArgumentException("The URL in hbHttpMethod is null!");
        }

        SHRequest sHttpRequest;

        // combine selects the client built by getNewHttpClientV2; otherwise getClient decides by
        // whether a keystore stream was set.
        if (combine) {
            sHttpRequest = new SHRequest(getDefaultHttpClentWithHostVerification());
        } else {
            sHttpRequest = new SHRequest(getClient());
        }
        // Hook headers go in first, then the method's own headers, then cookie headers, which
        // SHRequest keeps in a separate list.
        addCommonHeaders(sHttpRequest);
        // Add headers
        addHeadersFromMethod(sHttpRequest, this.httpMethod);
        // Add cookies
        addCookiesFromMethod(sHttpRequest, this.httpMethod);
        log("requestUrl:" + this.httpMethod.getUrl());
        // Set url
        sHttpRequest.setUrl(this.httpMethod.getUrl());
        sHttpRequest.setMethod(this.httpMethod.getMethod());
        log("method: " + this.httpMethod.getMethod());
        List<NameValuePair> params = this.httpMethod.getParams();

        // Parameters take precedence, so when a parameter list is present neither body is copied;
        // between the bodies, a post body wins over a put body.
        if (params != null) {
            log("params" + params);
            sHttpRequest.addParams(params);
        } else {
            if (this.httpMethod.getPostBody() != null) {
                sHttpRequest.setPostBody(this.httpMethod.getPostBody());
            } else if (this.httpMethod.getPutBody() != null) {
                sHttpRequest.setPutBody(this.httpMethod.getPutBody());
            }
        }

        sHttpRequest.addCredentials(this.httpMethod.getUsernamePasswordCredentials());

        // IOExceptions and runtime exceptions from the request propagate to the caller. An
        // AssertionError, which DefaultHttpClientSSL raises when its keystore cannot be loaded, is
        // reported to analytics and turns into a null return, so callers must check for null.
        try {
            sHttpRequest.execute();
        } catch (Exception e) {
            throw e;
        } catch (AssertionError e) {
            if (debugEnabled) {
                Log.w(TAG, "Problem executing request: " + e);
                e.printStackTrace();
            }
            Exception ex = new Exception(e);
            AnalyticsTracker.getInstance().reportException(ex);
            return null;
        }

        return sHttpRequest;
    }

    /**
     * Runs before the method's headers are copied, so headers a subclass adds here come first in
     * the request.
     */
    protected void addCommonHeaders(SHRequest sHttpRequest) {
        // Hook for subclasses; adds nothing by default
    }

    protected void log(String string) {
        // Hook for subclasses; logs nothing by default
    }

    /**
     * Copies each name/value header pair in list order; a null header list adds nothing.
     */
    protected void addHeadersFromMethod(SHRequest sHttpRequest, SHHttpMethod hbHttpMethod) {
        if (hbHttpMethod.getHeaders() != null) {
            for (int i = 0; i < hbHttpMethod.getHeaders().size(); i++) {
                NameValuePair nVP = hbHttpMethod.getHeaders().get(i);
                sHttpRequest.addHeader(nVP.getName(), nVP.getValue());
            }
        }
    }

    /**
     * Cookie entries are already Header objects, so they go through SHRequest's Header overload
     * rather than the name/value one.
     */
    protected void addCookiesFromMethod(SHRequest sHttpRequest, SHHttpMethod hbHttpMethod) {

        if (hbHttpMethod.getCookies() != null) {
            List<Header> cookies = hbHttpMethod.getCookies();
            for (int i = 0; i < cookies.size(); i++) {
                sHttpRequest.addHeader(cookies.get(i));
            }
        }

    }

    /**
     * A new client is built on every call; when a keystore stream is set it is the
     * keystore-trusting DefaultHttpClientSSL.
     */
    protected DefaultHttpClient getClient() {
        if (keyStoreStream != null) {
            return new DefaultHttpClientSSL(keyStoreStream);
        }

        return new DefaultHttpClient();
    }

    public DefaultHttpClient getDefaultHttpClentWithHostVerification() {
        return getNewHttpClientV2();
    }

    /**
     * Builds an HTTP/1.1, UTF-8 client whose https sockets come from MySSLSocketFactory, with
     * BimHostVerifier as the hostname verifier. The trust store handed to the factory is empty,
     * because the TLS context inside MySSLSocketFactory uses the platform's default trust
     * managers. Any failure is reported to analytics and a plain DefaultHttpClient is returned
     * instead, so callers still get a client.
     */
    public DefaultHttpClient getNewHttpClientV2() {
        try {

            KeyStore trustStore;

            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());

            // Loading with a null stream and a null password creates an empty store rather than
            // reading one.
            trustStore.load(null, null);
            MySSLSocketFactory sslSocketFactory = new MySSLSocketFactory(trustStore);
            sslSocketFactory.setHostnameVerifier(new BimHostVerifier());

            HttpParams params = new BasicHttpParams();

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();

            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            registry.register(new Scheme("https", sslSocketFactory, 443));

            // The thread-safe manager lets several requests share this client's connections.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);

        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
            return new DefaultHttpClient();
        }

    }

    /**
     * Same construction as getNewHttpClientV2, differing only in the hostname verifier, which here
     * is the library's browser-compatible one.
     */
    public HttpClient getNewHttpClient() {
        try {

            KeyStore trustStore;

            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());

            trustStore.load(null, null);
            MySSLSocketFactory sslSocketFactory = new MySSLSocketFactory(trustStore);
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();

            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            registry.register(new Scheme("https", sslSocketFactory, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);

        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
            return new DefaultHttpClient();
        }

    }

    /**
     * As an inner class, each instance needs an enclosing SHExecutor. The superclass receives the
     * given trust store, but sockets are created from a separate TLS context built on the default
     * trust managers.
     */
    public class MySSLSocketFactory extends SSLSocketFactory {

        /**
         * Created at construction time; getInstance can throw NoSuchAlgorithmException, which is
         * why the constructor declares it.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
                KeyManagementException, KeyStoreException, UnrecoverableKeyException {

            super(truststore);

            // Uses the platform's default trust managers
            sslContext.init(null, null, null);

        }

        /**
         * Layers TLS over an existing socket, then runs the configured hostname verifier against
         * the peer. A mismatch throws, and the socket is not returned.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException {

            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket,
                    host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;

        }

        /**
         * Returns an unconnected socket from this class's own TLS context instead of the
         * superclass's factory.
         */
        @Override
        public Socket createSocket() throws IOException {

            return sslContext.getSocketFactory().createSocket();

        }

    }

    /**
     * Must be called before execute for getClient to use the stream; the first client built from
     * it closes it.
     */
    public void setSSLKeystoreFile(InputStream keyStoreStream) {
        this.keyStoreStream = keyStoreStream;
    }
}
