/*
 * Loads the user service address into AuthConfiguration.wsdlUrl from the WSDL_URL key of the named
 * file. INIT becomes true only after a non-null value was read.
 */
package com.unionpay.common.userclient.util;

import com.unionpay.common.authorization.SecurityClientConstant;
import com.unionpay.common.userclient.AuthConfiguration;
import com.unionpay.common.util.PropertyUtil;

public class UserClientConfig {

	/**
	 * 从配置文件中读取安全服务器的地址
	 */
	public static synchronized void init(String contextFileName) {
		try {
			AuthConfiguration.wsdlUrl = PropertyUtil.getInstance().getValueByDefaultFileKey(contextFileName,
					SecurityClientConstant.WSDL_URL);
		} catch (Exception e) {
			throw new IllegalArgumentException(SecurityClientConstant.WSDL_URL + " is NOT found in " + contextFileName, e);
		}
		// A value read as null is refused as well, with the same message, and INIT stays false.
		if (AuthConfiguration.wsdlUrl == null) {
			throw new IllegalArgumentException(SecurityClientConstant.WSDL_URL + " is NOT found in " + contextFileName);
		}
		AuthConfiguration.INIT = true;
	}
}
