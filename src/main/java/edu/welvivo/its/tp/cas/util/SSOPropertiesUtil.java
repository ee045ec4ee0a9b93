/*
 * Lazily loads securityClient.properties through FileProperties and serves its values from one
 * shared instance.
 */
package edu.welvivo.its.tp.cas.util;

import java.util.Properties;

public class SSOPropertiesUtil {
	public static final String SSO_PROPERTIES_FILE = "securityClient.properties";

	private Properties ssoProp = null;
	private SSOPropertiesUtil() throws Exception {
		ssoProp = new FileProperties().getPropertiesByFileName(SSO_PROPERTIES_FILE);
	}

	private static SSOPropertiesUtil _INSTANCE = null;
	/**
	 * If loading throws, the exception reaches the caller and _INSTANCE stays null, so the next
	 * call retries the load.
	 */
	public static SSOPropertiesUtil getInstance() throws Exception {
		if (_INSTANCE == null) {
			_INSTANCE = new SSOPropertiesUtil();
		}
		return _INSTANCE;
	}
	
	public String getProperty(String propertyName){
		return(ssoProp.getProperty(propertyName));
	}
}
