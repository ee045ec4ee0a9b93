/*
 * UserDetail backed by a UserInfo. Role and role-group checks read its maps on each call, while
 * 8-character function checks use a prefix set built in setUserInfo. A permission counts as
 * granted only when its map value trims to "1".
 */
package com.unionpay.common.userclient;

import com.unionpay.common.authorization.user.UserDetail;
import com.unionpay.common.util.StringUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DefaultUserDetailImpl implements UserDetail {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts non-null, so the checks pass check() before setUserInfo is called; setUserInfo(null)
	 * makes every check throw.
	 */
	private UserInfo userInfo = new UserInfo();
	// 已授权功能码的前8位
	private Set<String> func8lenth = new HashSet<String>();

	/**
	 * An 8-character code, after trimming, is granted if any granted key's first 8 characters
	 * equal it; codes of any other length need an exact key in the function map.
	 */
	public boolean checkFunctionCode(String functionCode) {
		check();
		String func = StringUtil.trim(functionCode);
		if (func.length() == 8) {
			return this.func8lenth.contains(func);
		} else {
			String access = this.userInfo.getFunctionMap().get(func);
			return StringUtil.trim(access).equals("1");
		}

	}

	public boolean checkRole(String role) {
		check();
		String access = this.userInfo.getRoleMap().get(role);
		return StringUtil.trim(access).equals("1");
	}

	public boolean checkRoleGroup(String roleGroup) {
		check();
		String access = this.userInfo.getRoleGroupMap().get(roleGroup);
		return StringUtil.trim(access).equals("1");
	}

	public String getUserId() {
		return this.userInfo.getUserID();
	}

	public String getUserName() {
		return this.userInfo.getUserName();
	}

	public String getInstID() {
		return this.userInfo.getInstID();
	}

	public UserInfo getUserInfo() {
		return this.userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;

		if (userInfo != null && userInfo.getFunctionMap() != null) {
			Iterator<String> ite = userInfo.getFunctionMap().keySet().iterator();
			while (ite.hasNext()) {
				String func = ite.next();
				if (StringUtil.trim(userInfo.getFunctionMap().get(func)).equals("1")) {
					// Example: a granted key "ABCD1234X" adds "ABCD1234", so
					// checkFunctionCode("ABCD1234") returns true.
					if (StringUtil.trim(func).length() > 8) {
						func = func.substring(0, 8);
					}
					this.func8lenth.add(func);
				}
			}
		}
	}

	public String toString() {
		return this.userInfo.toString();
	}

	private void check() {
		if (getUserInfo() == null) {
			throw new IllegalArgumentException("userInfo has NOT been set!");
		}
	}
}
