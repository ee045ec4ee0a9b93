package com.unionpay.common.authorization.user;

import com.unionpay.common.userclient.UserInfo;

/**
 * Checks a user's password. Both user detail generators implement this interface.
 */
public interface UserClientService {
	/**
	 * 用户较验
	 * @param contextPath
	 * @param userInfo 
	 * @param paswd
	 * @return true 用户密码正确，否则不对
	 * @throws Exception
	 */
	public boolean authenticate(String contextPath, UserInfo userInfo, String paswd) throws Exception;

}
