package se.cytatia.bim.http;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

/**
 * Hostname check for the app's https connections: the host must match the certificate's DNS
 * subject alternative names (or its common name when there are none), a wildcard matching any
 * number of sub-domains, as browsers do.
 */
public class BimHostVerifier extends AbstractVerifier {

	@Override
	public final void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
		verify(host, cns, subjectAlts, false);
	}
}
