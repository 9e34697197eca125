package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.net.ssl.SSLSocket;

/**
 * Adsap2Session
 * 
 * <p>Description: The ADSAP2 session of one client: each request and each
 * answer is a 4-byte big-endian length followed by that many bytes.
 * </p>
 */
public class Adsap2Session {

	private SSLSocket m_sslsClient = null;
	private DataInputStream m_disRequests = null;
	private DataOutputStream m_dosAnswers = null;

	public Adsap2Session(SSLSocket sslsClient)
	{
		m_sslsClient = sslsClient;
	} // end constructor

	/**
	 * startSession()
	 * 
	 * <p>Description: This method performs the SSL handshake with the client
	 * and opens the session's streams.
	 * </p>
	 * 
	 * @exception IOException Thrown if the handshake fails.
	 */
	public void startSession() throws IOException
	{
		// The handshake runs first so its failure surfaces here, not on the first read.
		m_sslsClient.startHandshake();
		m_disRequests = new DataInputStream(m_sslsClient.getInputStream());
		// Buffered so the length and body leave together; each answer must be flushed.
		m_dosAnswers = new DataOutputStream(new BufferedOutputStream(m_sslsClient.getOutputStream()));
	} // end startSession()

	/**
	 * processRequest()
	 * 
	 * <p>Description: This method reads one request, hands it to the request
	 * handler and writes the handler's answer back to the client.
	 * </p>
	 * 
	 * @param requestHandler The object that answers the request
	 * 
	 * @exception ExceptionRequestFailed Thrown by the request handler.
	 * @exception ExceptionNotSupported Thrown by the request handler.
	 * @exception IOException Thrown if the stream ends or fails.
	 */
	public void processRequest(InterfaceAdsap2RequestHandler requestHandler) throws ExceptionRequestFailed,
		ExceptionNotSupported, IOException
	{
		// read the request
		byte[] abRequest = new byte[m_disRequests.readInt()];
		// Blocks until all bytes arrive; a stream that ends sooner throws EOFException.
		m_disRequests.readFully(abRequest);

		// answer it
		byte[] abAnswer = requestHandler.processRequest(abRequest);
		// Same framing as the request: 4-byte big-endian length, then the bytes.
		m_dosAnswers.writeInt(abAnswer.length);
		m_dosAnswers.write(abAnswer);
		m_dosAnswers.flush();
	} // end processRequest()
} // end class Adsap2Session
