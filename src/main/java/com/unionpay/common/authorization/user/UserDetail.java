/*
 * Read-only view of a user: yes/no checks by function code, role and role group, plus ID, name,
 * institution and the backing UserInfo.
 */
package com.unionpay.common.authorization.user;

import com.unionpay.common.userclient.UserInfo;

import java.io.Serializable;

public interface UserDetail extends Serializable{

	public boolean checkFunctionCode(String functionCode);

	public boolean checkRole(String role);

	public boolean checkRoleGroup(String roleGroup);
	
	public String getUserId();
	
	public String getUserName();

	public String getInstID();
	
	public UserInfo getUserInfo();
	

}
