/*
 * Builds an Apache HttpClient whose https connections trust the certificates in a BKS keystore
 * read from a stream the caller supplies, with a 55-second connect timeout. The constructor only
 * stores the stream and sets the timeout. The keystore is read when the base client first asks for
 * its connection manager, which registers plain http on port 80 and the keystore-backed factory on
 * 443. Any keystore or factory failure surfaces as an AssertionError, which SHExecutor.execute
 * catches.
 */
package se.cytatia.bim.http;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DefaultHttpClientSSL extends DefaultHttpClient
{

    InputStream keyStoreStream;

    public DefaultHttpClientSSL(InputStream keyInput)
    {
        this.keyStoreStream = keyInput;
        HttpParams params = this.getParams();

        // The timeout is in milliseconds, so 55000 gives up on connecting after 55 seconds.
        HttpConnectionParams.setConnectionTimeout(params, 55000);
        this.setParams(params);

    }

    @Override
    protected ClientConnectionManager createClientConnectionManager()
    {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", createSslSocketFactory(), 443));
        return new ThreadSafeClientConnManager(getParams(), registry);
    }

    private SSLSocketFactory createSslSocketFactory()
    {
        try
        {
            final KeyStore keyStore = KeyStore.getInstance("BKS");

            try
            {
                // The stream is closed even when loading fails, so each instance can read its
                // stream only once.
                keyStore.load(keyStoreStream, "mysecret".toCharArray());
            } finally
            {
                keyStoreStream.close();
            }

            final SSLSocketFactory sf = new SSLSocketFactory(keyStore);
            sf.setHostnameVerifier(new BimHostVerifier());
            return sf;
        } catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }
}
