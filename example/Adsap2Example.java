import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.protocols.adsap2.Adsap2Server;
import com.valtarex.protocols.adsap2.InterfaceAdsap2RequestHandler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

/**
 * Adsap2Example
 * 
 * <p>Description: Starts an ADSAP2 server whose handler answers each request
 * with its bytes as upper-case text, and stops it when Enter is pressed.
 * Arguments: server keystore (PKCS12), its password, file of the client
 * certificates to trust, port (3871 when left out).
 * </p>
 */
public class Adsap2Example implements InterfaceAdsap2RequestHandler {

	/**
	 * The same certificates are returned for every client address.
	 */
	private final X509Certificate[] m_ax509cTrustedCerts;

	public Adsap2Example(X509Certificate[] ax509cTrustedCerts)
	{
		m_ax509cTrustedCerts = ax509cTrustedCerts;
	} // end constructor

	public X509Certificate[] getCertificates(String szRemoteIp)
	{
		return m_ax509cTrustedCerts;
	} // end getCertificates()

	/**
	 * An empty request is refused; the caller then drops that client.
	 */
	public byte[] processRequest(byte[] abRequest) throws ExceptionNotSupported
	{
		if (abRequest.length == 0)
		{
			throw new ExceptionNotSupported();
		} // end if
		// Answers in UTF-8, e.g. "abc" (3 bytes) gives "ABC" (3 bytes).
		return new String(abRequest, StandardCharsets.UTF_8).toUpperCase().getBytes(StandardCharsets.UTF_8);
	} // end processRequest()

	public void serverStopped()
	{
		System.out.println("ADSAP2 server stopped.");
	} // end serverStopped()

	public static void main(String[] aszArgs) throws Exception
	{
		// server key and certificate chain: the keystore's first key entry
		char[] acPassword = aszArgs[1].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(aszArgs[0]))
		{
			keyStore.load(is, acPassword);
		} // end try
		// Only the first key entry the keystore lists is kept, so the keystore should hold a
		// single key.
		String szAlias = null;
		for (String szEntry : Collections.list(keyStore.aliases()))
		{
			if ((szAlias == null) && keyStore.isKeyEntry(szEntry))
			{
				szAlias = szEntry;
			} // end if
		} // end for
		Certificate[] aChain = keyStore.getCertificateChain(szAlias);

		// client certificates to trust
		X509Certificate[] ax509cTrusted;
		try (InputStream is = new FileInputStream(aszArgs[2]))
		{
			ax509cTrusted = CertificateFactory.getInstance("X.509").generateCertificates(is).toArray(
				new X509Certificate[0]);
		} // end try

		// Arrays.copyOf throws ArrayStoreException if a chain certificate is not X.509.
		Adsap2Server server = new Adsap2Server((PrivateKey) keyStore.getKey(szAlias, acPassword), Arrays.copyOf(
			aChain, aChain.length, X509Certificate[].class), new Adsap2Example(ax509cTrusted));
		// The optional fourth argument overrides the default port.
		int nPort = (aszArgs.length > 3) ? Integer.parseInt(aszArgs[3]) : 3871;
		server.setPort(nPort);
		server.startService();
		System.out.println("ADSAP2 server listening on port " + nPort + "; press Enter to stop.");

		// stop on Enter or at the end of standard input
		System.in.read();
		server.stopService();
	} // end main()
} // end class Adsap2Example
