/*
 * Checks hostnames by passing each check to the platform's default verifier.
 */
package edu.welvivo.its.tp.cas.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

@SuppressWarnings("restriction")
public class TrustAnyHostnameVerifier implements HostnameVerifier {

	/**
	 * Captured once when the class loads, so later changes to the default verifier are not seen
	 * here.
	 */
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection
			.getDefaultHostnameVerifier();

	@Override
	public boolean verify(String hostname, SSLSession session) {

		return PLATFORM_VERIFIER.verify(hostname, session);
	}

}
