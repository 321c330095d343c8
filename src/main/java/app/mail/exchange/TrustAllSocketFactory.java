/*
 * SSL socket factory for the Apache HTTP client that builds TLS sockets from its own SSLContext,
 * whose trust managers come from the keystore passed to the constructor. It runs the inherited
 * hostname verifier on layered sockets. The constructor must finish initialising sslContext before
 * either createSocket override is used.
 */
package app.mail.exchange;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * a SSL socket factory that checks certificates against the given trust store
 */
class TrustAllSocketFactory extends SSLSocketFactory {
	/**
	 * getInstance can throw NoSuchAlgorithmException from a field initializer, which is why the
	 * constructor must declare it.
	 */
	private final SSLContext sslContext = SSLContext.getInstance("TLS");

	public TrustAllSocketFactory(KeyStore truststore) throws KeyManagementException,
			KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		super(truststore);
		// set up the TrustManagers for the given trust store (platform default when null)
		TrustManagerFactory trustManagerFactory =
				TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(truststore);
		// Null key managers means no client certificate is offered; a null SecureRandom leaves the
		// choice to the provider.
		sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
				.createSocket(socket, host, port, autoClose);
		// verify throws an IOException on a host mismatch, so the socket is then not returned; the
		// name checked is the host argument.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		// No host is known for an unconnected socket, so no hostname check happens here.
		return sslContext.getSocketFactory().createSocket();
	}
}
