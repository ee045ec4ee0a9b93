/*
 * Security server user record: UserInfo's fields plus a list of agent institutes.
 */
package com.unionpay.common.userclient.vo;

import com.unionpay.common.userclient.UserInfo;

import java.util.List;

/**
 * 安全服务器返回的用户信息及其权限
 */
public class BaseUserInfo extends UserInfo {
	private static final long serialVersionUID = 1L;

	/**
	 * UserInfoUtil's reflective fill skips this List-typed property, so it stays null after
	 * getLoginUserAndPrivileges.
	 */
	private List<String> agentInstituteList;

	public List<String> getAgentInstituteList() {
		return agentInstituteList;
	}

	public void setAgentInstituteList(List<String> agentInstituteList) {
		this.agentInstituteList = agentInstituteList;
	}
}
