/*
 * Serializable holder for one user's profile and permissions: identity and institution IDs, login
 * time, nsLicense start and end values, contact fields, and three String-to-String maps for
 * functions, roles and role groups. Each field has a plain getter and setter with no checks, and
 * toString prints a multi-line summary. The generators fill it from a BaseUserInfo and read it
 * back when authenticating; DefaultUserDetailImpl checks permissions against its maps.
 */
package com.unionpay.common.userclient;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String subSysId;
	// user id
	private String userID = "测试用户ID";
	/**
	 * userName and instID, like userID, start with fixed non-null text, so a new instance reports
	 * those values until the setters replace them; every other field starts null.
	 */
	private String userName = "测试用户";
	private String instID = "测试机构";
	private String loginTime;
	private String password;
	private String nsLicenseStartTime;
	private String nsLicenseEndTime;
	// 操作权限
	private HashMap<String, String> functionMap;
	// 角色
	private HashMap<String, String> roleMap;
	// 角色组
	private HashMap<String, String> roleGroupMap;
	private String agentInstID;
	private String userIP;

	private String certificateDN;
	private String empNum;
	private String cttTel;
	private String emailBox;
	private String status;
	private String description;
	private String sn;

	private String remoteLoginFlag;

	/**
	 * Builds the summary line by line through the getters. password, functionMap, roleMap and
	 * remoteLoginFlag are left out, and null fields print as "null".
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\n").append("===========================================================")
				.append("\n");
		buffer.append("syb_sys_id=            " + getSubSysId()).append("\n");
		buffer.append("user_id=               " + getUserID()).append("\n");
		buffer.append("user_name=             " + getUserName()).append("\n");
		buffer.append("institute_id=          " + getInstID()).append("\n");
		buffer.append("login_time=            " + getLoginTime()).append("\n");

		buffer.append("agent_inst_id=         " + getAgentInstID()).append("\n");
		buffer.append("user_ip=               " + getUserIP()).append("\n");
		buffer.append("nsLicenseStartTime=    " + getNsLicenseStartTime()).append("\n");
		buffer.append("nsLicenseEndTime=      " + getNsLicenseEndTime()).append("\n");
		buffer.append("certificateDN=         " + getCertificateDN()).append("\n");
		buffer.append("empNum=                " + getEmpNum()).append("\n");
		buffer.append("cttTel=                " + getCttTel()).append("\n");
		buffer.append("emailBox=              " + getEmailBox()).append("\n");
		buffer.append("status=                " + getStatus()).append("\n");
		buffer.append("sn=                    " + getSn()).append("\n");
		buffer.append("description=           " + getDescription()).append("\n");

		// The role-group section is written only when the map is non-null, and its entries follow
		// HashMap iteration order, so they are not sorted.
		HashMap<String, String> roleGroupMap = this.getRoleGroupMap();
		if (roleGroupMap != null) {
			buffer.append("userPrivileges:        ").append("\n");
			Iterator<String> iterator = roleGroupMap.keySet().iterator();
			buffer.append("\trolegroup:             ").append("\n");
			while (iterator.hasNext()) {
				String key = iterator.next();
				buffer.append("\t\t" + key + "=" + roleGroupMap.get(key)).append("\n");
			}
		}
		buffer.append("===========================================================")
				.append("\n");
		return buffer.toString();
	}

	/**
	 * The accessors below store and return values as given, with no trimming, validation or
	 * copying.
	 */
	public String getSubSysId() {
		return subSysId;
	}

	public void setSubSysId(String subSysId) {
		this.subSysId = subSysId;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getInstID() {
		return instID;
	}

	/**
	 * The generators' generate trims and cuts institution IDs longer than 8 characters before
	 * calling this, so the value here can differ from the source record.
	 */
	public void setInstID(String instID) {
		this.instID = instID;
	}

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}

	/**
	 * The generators' authenticate reads this value and places it in the BaseUserInfo it sends for
	 * checking.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNsLicenseStartTime() {
		return nsLicenseStartTime;
	}

	public void setNsLicenseStartTime(String nsLicenseStartTime) {
		this.nsLicenseStartTime = nsLicenseStartTime;
	}

	public String getNsLicenseEndTime() {
		return nsLicenseEndTime;
	}

	public void setNsLicenseEndTime(String nsLicenseEndTime) {
		this.nsLicenseEndTime = nsLicenseEndTime;
	}

	public HashMap<String, String> getFunctionMap() {
		return functionMap;
	}

	/**
	 * The HashMap itself is kept. DefaultUserDetailImpl builds its 8-character prefix set from it
	 * once, in setUserInfo, so later edits to this map change exact-code checks but not
	 * 8-character ones.
	 */
	public void setFunctionMap(HashMap<String, String> functionMap) {
		this.functionMap = functionMap;
	}

	public HashMap<String, String> getRoleMap() {
		return roleMap;
	}

	public void setRoleMap(HashMap<String, String> roleMap) {
		this.roleMap = roleMap;
	}

	public HashMap<String, String> getRoleGroupMap() {
		return roleGroupMap;
	}

	/**
	 * Entries map a role-group key to a flag string; DefaultUserDetailImpl treats a value that
	 * trims to "1" as granted.
	 */
	public void setRoleGroupMap(HashMap<String, String> roleGroupMap) {
		this.roleGroupMap = roleGroupMap;
	}

	public String getAgentInstID() {
		return agentInstID;
	}

	public void setAgentInstID(String agentInstID) {
		this.agentInstID = agentInstID;
	}

	public String getUserIP() {
		return userIP;
	}

	public void setUserIP(String userIP) {
		this.userIP = userIP;
	}

	public String getCertificateDN() {
		return certificateDN;
	}

	public void setCertificateDN(String certificateDN) {
		this.certificateDN = certificateDN;
	}

	public String getEmpNum() {
		return empNum;
	}

	public void setEmpNum(String empNum) {
		this.empNum = empNum;
	}

	public String getCttTel() {
		return cttTel;
	}

	public void setCttTel(String cttTel) {
		this.cttTel = cttTel;
	}

	public String getEmailBox() {
		return emailBox;
	}

	public void setEmailBox(String emailBox) {
		this.emailBox = emailBox;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getRemoteLoginFlag() {
		return remoteLoginFlag;
	}

	public void setRemoteLoginFlag(String remoteLoginFlag) {
		this.remoteLoginFlag = remoteLoginFlag;
	}

}
