package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;

/**
 * InterfaceAdsap2RequestHandler
 * 
 * <p>Description: Supplied by the consumer of the ADSAP2 service to decide
 * which clients are trusted and to answer their requests.
 * </p>
 */
public interface InterfaceAdsap2RequestHandler {

	/**
	 * getCertificates()
	 * 
	 * <p>Description: This method returns the certificates trusted for a
	 * client connecting from the given address.
	 * </p>
	 * 
	 * @param szRemoteIp The IP address of the client
	 * 
	 * @return Returns the trusted certificates.
	 */
	X509Certificate[] getCertificates(String szRemoteIp);

	/**
	 * processRequest()
	 * 
	 * <p>Description: This method answers one request of a client.
	 * </p>
	 * 
	 * @param abRequest The bytes of the request
	 * 
	 * @return Returns the bytes of the answer.
	 * 
	 * @exception ExceptionRequestFailed Thrown if the request cannot be
	 * carried out; the client is dropped.
	 * @exception ExceptionNotSupported Thrown if the request is not supported;
	 * the client is dropped.
	 */
	byte[] processRequest(byte[] abRequest) throws ExceptionRequestFailed, ExceptionNotSupported;

	/**
	 * serverStopped()
	 * 
	 * <p>Description: This method is called once the server has stopped.
	 * </p>
	 */
	void serverStopped();
} // end interface InterfaceAdsap2RequestHandler
