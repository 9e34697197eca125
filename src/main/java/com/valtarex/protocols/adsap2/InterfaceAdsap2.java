package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

/**
 * InterfaceAdsap2
 * 
 * <p>Description: The ADSAP2 service: configured, then started and stopped
 * by its consumer.
 * </p>
 */
public interface InterfaceAdsap2 {

	/** The TLS 1.2 cipher-suites used by default, for EC and RSA keys. */
	String[] ADSAP2_CIPHERS = new String[] {
		"TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
		"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"
	};

	void setPort(int nPort) throws ExceptionRequestFailed;

	void setCiphers(String[] aszCiphers) throws ExceptionRequestFailed;

	void setInactivityTimeout(long lInactivityTimeout) throws ExceptionRequestFailed;

	void setRequestHandler(InterfaceAdsap2RequestHandler requestHandler) throws ExceptionRequestFailed;

	boolean isServiceActive();

	void startService() throws ExceptionRequestFailed;

	void stopService();
} // end interface InterfaceAdsap2
