/*
 * Contract for building a UserDetail from user, institution and system-ID strings.
 */
package com.unionpay.common.authorization.user;

public interface UserDetailGenerator {

	public UserDetail generate(String contextPropFileName, String userId, String institute, String sysIdStr);
}
