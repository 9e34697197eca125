/*
 * Tests the ADSAP2 server end to end over TLS on the loopback address, with keys and certificates
 * loaded from PKCS12 test resources. Each test starts a server on a free port and connects TLSv1.2
 * clients built by SSLHelper. Clients send 4-byte length-prefixed requests that the shared handler
 * answers. The handler trusts only the "client" chain, answers "ok:" plus the request, throws for
 * "fail" and "unsupported", and releases a latch when the server stops. After each test, stop()
 * stops whatever m_Server holds and clears the protocol property.
 */
package com.valtarex.protocols.adsap2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Adsap2ServerTest
 * 
 * <p>Description: Tests Adsap2Server over real TLS on 127.0.0.1.
 * The keystores under src/test/resources were made once with, for NAME in
 * server, client and other (the client that is not trusted):
 * keytool -genkeypair -alias NAME -keyalg RSA -keysize 2048 -validity 36500
 * -dname CN=adsap2-NAME -keystore NAME.p12 -storetype PKCS12 -storepass changeit
 * and server-ec.p12 the same way, with -keyalg EC -groupname secp256r1.
 * </p>
 */
class Adsap2ServerTest {

	/**
	 * Store password of every test keystore, used both to open the stores and, in key(), to read
	 * their private keys.
	 */
	private static final char[] PASSWORD = "changeit".toCharArray();

	/**
	 * Released by the handler's serverStopped; stopServiceDropsClientsAndNotifiesHandler expects
	 * it at zero as soon as stopService returns.
	 */
	private final CountDownLatch m_cdlStopped = new CountDownLatch(1);
	private Adsap2Server m_Server = null;
	/**
	 * Set by start() and used by connect(); it stays 0 until a server is started.
	 */
	private int m_nPort = 0;

	// trusts "client"; refuses "fail" and "unsupported", else answers "ok:" + request
	private final InterfaceAdsap2RequestHandler m_RequestHandler = new InterfaceAdsap2RequestHandler()
	{
		// The same chain is returned for every address, so only clients presenting the "client"
		// key get through the handshake.
		public X509Certificate[] getCertificates(String szRemoteIp)
		{
			return chain("client");
		}

		public byte[] processRequest(byte[] abRequest) throws ExceptionRequestFailed, ExceptionNotSupported
		{
			// Decodes as UTF-8 to match how send() encodes.
			String szRequest = new String(abRequest, StandardCharsets.UTF_8);
			if (szRequest.equals("fail"))
			{
				throw new ExceptionRequestFailed();
			}
			if (szRequest.equals("unsupported"))
			{
				throw new ExceptionNotSupported();
			}
			return ("ok:" + szRequest).getBytes(StandardCharsets.UTF_8);
		}

		public void serverStopped()
		{
			m_cdlStopped.countDown();
		}
	};

	/**
	 * Failures are wrapped in IllegalStateException so chain() can be called from getCertificates,
	 * which declares no checked exceptions.
	 */
	private static KeyStore load(String szName)
	{
		try (InputStream is = Adsap2ServerTest.class.getResourceAsStream("/" + szName + ".p12"))
		{
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(is, PASSWORD);
			return keyStore;
		}
		catch (Exception exception)
		{
			throw new IllegalStateException(exception);
		}
	}

	private static PrivateKey key(String szName) throws Exception
	{
		// The alias equals the file name, because each keystore was made with -alias NAME.
		return (PrivateKey) load(szName).getKey(szName, PASSWORD);
	}

	private static X509Certificate[] chain(String szName)
	{
		try
		{
			java.security.cert.Certificate[] aChain = load(szName).getCertificateChain(szName);
			// The typed copy turns Certificate[] into X509Certificate[]; an entry of another type
			// throws ArrayStoreException, which is caught below.
			return Arrays.copyOf(aChain, aChain.length, X509Certificate[].class);
		}
		catch (Exception exception)
		{
			throw new IllegalStateException(exception);
		}
	}

	private void start(Adsap2Server server, long lInactivityTimeout) throws Exception
	{
		// Binding port 0 lets the system pick a free port; the socket is closed so the server can
		// bind that port.
		try (ServerSocket ssFree = new ServerSocket(0))
		{
			m_nPort = ssFree.getLocalPort();
		}
		// Assigned before startService so stop() still stops the server if configuration or start
		// throws.
		m_Server = server;
		m_Server.setPort(m_nPort);
		m_Server.setInactivityTimeout(lInactivityTimeout);
		m_Server.startService();
	}

	private void start() throws Exception
	{
		// The long timeout keeps clients connected for tests that must not see an idle drop.
		start(new Adsap2Server(key("server"), chain("server"), m_RequestHandler), 60000);
	}

	@AfterEach
	void stop()
	{
		// Undoes the property set by tls12ClientIsServedUnderEachProtocolPolicy so it cannot leak
		// into later tests.
		System.clearProperty("ENABLESSLV3");
		if (m_Server != null)
		{
			m_Server.stopService();
		}
	}

	/** A TLSv1.2 client presenting the key of szName, trusting the server's certificate. */
	private SSLSocket connect(String szName) throws Exception
	{
		return connect(szName, "server", InterfaceAdsap2.ADSAP2_CIPHERS);
	}

	/** A TLSv1.2 client presenting the key of szName, trusting the certificate of szServer. */
	private SSLSocket connect(String szName, String szServer, String... aszCiphers) throws Exception
	{
		// The client trusts only the chain of szServer, so the handshake fails unless the server
		// presents that chain.
		SSLSocket sslsClient = (SSLSocket) SSLHelper.getSSLSocketFactory(List.of(key(szName)),
			List.<X509Certificate[]>of(chain(szName)), chain(szServer)).createSocket("127.0.0.1", m_nPort);
		sslsClient.setEnabledProtocols(new String[] { "TLSv1.2" });
		// Picking an RSA or ECDSA suite decides which of the server's key pairs fits the
		// handshake.
		sslsClient.setEnabledCipherSuites(aszCiphers);
		sslsClient.setSoTimeout(10000);
		// Handshaking here makes trust failures surface from connect itself.
		sslsClient.startHandshake();
		return sslsClient;
	}

	private static void send(SSLSocket sslsClient, String szRequest) throws IOException
	{
		byte[] abRequest = szRequest.getBytes(StandardCharsets.UTF_8);
		// Frames the request as Adsap2Session reads it: "one" goes out as the int 3, then 3 bytes.
		// A new unbuffered stream on each call keeps no state between calls.
		DataOutputStream dosRequest = new DataOutputStream(sslsClient.getOutputStream());
		dosRequest.writeInt(abRequest.length);
		dosRequest.write(abRequest);
		dosRequest.flush();
	}

	private static String receive(SSLSocket sslsClient) throws IOException
	{
		// DataInputStream does not read ahead, so wrapping the socket again on each call loses no
		// bytes.
		DataInputStream disAnswer = new DataInputStream(sslsClient.getInputStream());
		byte[] abAnswer = new byte[disAnswer.readInt()];
		disAnswer.readFully(abAnswer);
		return new String(abAnswer, StandardCharsets.UTF_8);
	}

	private static String exchange(SSLSocket sslsClient, String szRequest) throws IOException
	{
		send(sslsClient, szRequest);
		return receive(sslsClient);
	}

	/** The server closed the connection before the client's read timed out. */
	private static void assertDropped(SSLSocket sslsClient)
	{
		IOException ioException = assertThrows(IOException.class, () -> receive(sslsClient));
		// Any IOException other than a read timeout counts as a drop, for example an EOFException
		// from readInt once the server closes.
		assertFalse(ioException instanceof SocketTimeoutException, "server kept the connection open");
	}

	@Test
	void keyListsServeOnlyWhenOfTheSameSizeAndEachPairIsPresented() throws Exception
	{
		ArrayList<PrivateKey> alKeys = new ArrayList<>(List.of(key("server"), key("server-ec")));
		ArrayList<X509Certificate[]> alChains = new ArrayList<>(List.<X509Certificate[]>of(chain("server")));
		// Two keys with one chain must be refused by the constructor.
		assertThrows(ExceptionRequestFailed.class, () -> new Adsap2Server(alKeys, alChains, m_RequestHandler));

		alChains.add(chain("server-ec"));
		start(new Adsap2Server(alKeys, alChains, m_RequestHandler), 60000);
		// The RSA suite, with trust limited to "server", proves the RSA pair was presented; the
		// next exchange checks the EC pair the same way.
		assertEquals("ok:rsa", exchange(connect("client", "server", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"), "rsa"));
		assertEquals("ok:ec", exchange(connect("client", "server-ec", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256"),
			"ec"));
	}

	@Test
	void configurationAndSecondStartAreRefusedWhileActive() throws Exception
	{
		start();
		assertTrue(m_Server.isServiceActive());
		// Every setter and a second start must fail while the service is active.
		assertThrows(ExceptionRequestFailed.class, () -> m_Server.setPort(m_nPort + 1));
		assertThrows(ExceptionRequestFailed.class, () -> m_Server.setCiphers(InterfaceAdsap2.ADSAP2_CIPHERS));
		assertThrows(ExceptionRequestFailed.class, () -> m_Server.setInactivityTimeout(1000));
		assertThrows(ExceptionRequestFailed.class, () -> m_Server.setRequestHandler(m_RequestHandler));
		assertThrows(ExceptionRequestFailed.class, () -> m_Server.startService());
	}

	@Test
	void startIsRefusedWhileThePortIsInUse() throws Exception
	{
		try (ServerSocket ssBusy = new ServerSocket(0))
		{
			m_Server = new Adsap2Server(key("server"), chain("server"), m_RequestHandler);
			m_Server.setPort(ssBusy.getLocalPort());
			// Start must fail on a bound port and leave the service inactive; m_Server is set
			// first so stop() still runs on it.
			assertThrows(ExceptionRequestFailed.class, () -> m_Server.startService());
			assertFalse(m_Server.isServiceActive());
		}
	}

	@Test
	void trustedClientIsServedManyRequestsAndUntrustedClientIsRefused() throws Exception
	{
		start();
		SSLSocket sslsClient = connect("client");
		assertEquals("ok:one", exchange(sslsClient, "one"));
		assertEquals("ok:two", exchange(sslsClient, "two"));

		// "other" is not in the trusted chain, so the handshake or the exchange throws.
		assertThrows(IOException.class, () -> exchange(connect("other"), "three"));
	}

	@Test
	void refusedRequestDropsOnlyThatClient() throws Exception
	{
		start();
		SSLSocket sslsServed = connect("client");
		// Each refused request must drop only its own connection, while sslsServed keeps getting
		// answers.
		for (String szRefused : new String[] { "fail", "unsupported" })
		{
			SSLSocket sslsRefused = connect("client");
			send(sslsRefused, szRefused);
			assertDropped(sslsRefused);
			assertEquals("ok:" + szRefused + "-next", exchange(sslsServed, szRefused + "-next"));
		}
	}

	@Test
	void tls12ClientIsServedUnderEachProtocolPolicy() throws Exception
	{
		start();
		for (String szPolicy : new String[] { "1", "2", "3", "" })
		{
			// The server must serve a TLSv1.2 client whatever value this property holds, including
			// the empty one.
			System.setProperty("ENABLESSLV3", szPolicy);
			assertEquals("ok:" + szPolicy, exchange(connect("client"), szPolicy));
		}
	}

	@Test
	void idleClientIsDropped() throws Exception
	{
		start(new Adsap2Server(key("server"), chain("server"), m_RequestHandler), 300);
		SSLSocket sslsClient = connect("client");
		assertEquals("ok:busy", exchange(sslsClient, "busy"));
		// After one answered request, the idle connection must be closed by the server within the
		// short timeout.
		assertDropped(sslsClient);
	}

	@Test
	void stopServiceDropsClientsAndNotifiesHandler() throws Exception
	{
		start();
		SSLSocket sslsClient = connect("client");
		assertEquals("ok:before", exchange(sslsClient, "before"));

		m_Server.stopService();
		assertFalse(m_Server.isServiceActive());
		// The handler must have been told before stopService returned.
		assertEquals(0, m_cdlStopped.getCount());
		assertDropped(sslsClient);
	}
}
