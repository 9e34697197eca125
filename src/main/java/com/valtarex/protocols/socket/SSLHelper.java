package com.valtarex.protocols.socket;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSLHelper
 * 
 * <p>Description: Builds the SSL socket factories of the ADSAP2 protocol.
 * </p>
 */
public final class SSLHelper {

	/**
	 * Protects entries only within the in-memory keystores built here; it must match between
	 * setKeyEntry and kmFactory.init.
	 */
	private static final char[] KEY_PASSWORD = "adsap2".toCharArray();

	private SSLHelper()
	{
	} // end constructor

	/**
	 * getSSLSocketFactory()
	 * 
	 * <p>Description: This method is used to get a socket factory whose sockets
	 * present, of the given keys and certificate chains, the pair that fits
	 * the handshake, and trust only the given certificates.
	 * </p>
	 * 
	 * @param alPrivateKeys The private keys to present
	 * @param alCertChains The certificate chain of each private key
	 * @param ax509cTrustedCerts The certificates to trust, or null for none
	 * 
	 * @return Returns the socket factory.
	 * 
	 * @exception IOException Thrown if a key, a chain or the trusted
	 * certificates cannot be used.
	 */
	public static SSLSocketFactory getSSLSocketFactory(List<PrivateKey> alPrivateKeys,
		List<X509Certificate[]> alCertChains, X509Certificate[] ax509cTrustedCerts) throws IOException
	{
		try
		{
			// key manager presenting the keys and their chains
			KeyStore ksKeys = KeyStore.getInstance("PKCS12");
			// Loading with null creates an empty keystore; entries cannot be added before this.
			ksKeys.load(null, null);
			// Keys and chains are paired by index, so both lists must be the same length.
			for (int i = 0; i < alPrivateKeys.size(); i++)
			{
				// An index-based alias keeps each pair a separate entry; the key manager picks the
				// entry whose key fits the negotiated cipher suite.
				ksKeys.setKeyEntry("key" + i, alPrivateKeys.get(i), KEY_PASSWORD, alCertChains.get(i));
			} // end for
			KeyManagerFactory kmFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmFactory.init(ksKeys, KEY_PASSWORD);

			// trust manager trusting the given certificates only
			KeyStore ksTrusted = KeyStore.getInstance("PKCS12");
			ksTrusted.load(null, null);
			// A null array adds no entries, leaving nothing to trust.
			for (int i = 0; (ax509cTrustedCerts != null) && (i < ax509cTrustedCerts.length); i++)
			{
				ksTrusted.setCertificateEntry("trusted" + i, ax509cTrustedCerts[i]);
			} // end for
			TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());
			tmFactory.init(ksTrusted);

			SSLContext sslContext = SSLContext.getInstance("TLS");
			// A null random source lets the context use its default.
			sslContext.init(kmFactory.getKeyManagers(), tmFactory.getTrustManagers(), null);
			return sslContext.getSocketFactory();
		} // end try
		catch (GeneralSecurityException gsException)
		{
			// Wrapped so callers handle a single exception type.
			throw new IOException("Unable to build SSL socket factory", gsException);
		} // end catch
	} // end getSSLSocketFactory()
} // end class SSLHelper
