/*
 * Turns a UserInfoUtil lookup into a DefaultUserDetailImpl and checks a password through
 * UserInfoUtil. generate reads a BaseUserInfo, copies every field into a fresh UserInfo and cuts
 * institution IDs longer than 8 characters. authenticate builds a BaseUserInfo from part of a
 * UserInfo, adjusting 8-character institution IDs, and delegates the password check. No fields are
 * shared between calls.
 */
package com.unionpay.common.userclient;

import com.unionpay.common.authorization.user.UserClientService;
import com.unionpay.common.authorization.user.UserDetail;
import com.unionpay.common.authorization.user.UserDetailGenerator;
import com.unionpay.common.log.Logger;
import com.unionpay.common.userclient.vo.BaseUserInfo;
import com.unionpay.common.util.StringUtil;

import java.util.HashMap;

public class UserDetailGeneratorImpl implements UserDetailGenerator,UserClientService {

	private static final Logger log = Logger
	.getLogger(UserDetailGeneratorImpl.class);

	/**
	 * 查询登录用户及其权限，生成用户明细
	 */
	public UserDetail generate(String contextPropFileName, String userId, String institute,
			String sysIdStr) {
		UserInfo result = new UserInfo();
		BaseUserInfo baseUserInfoObj = null;
		try {
			// A failure here or in the copying below, including a null BaseUserInfo, is logged and
			// turned into IllegalStateException; callers get either a full detail or an exception.
			baseUserInfoObj = UserInfoUtil.getLoginUserAndPrivileges(userId, institute,
					sysIdStr);

			// This object BaseUserInfo is returned from the
			// UserInfoUtil.getLoginUserAndPrivileges
			// method.
			String subSysId = baseUserInfoObj.getSubSysId();
			String userID = baseUserInfoObj.getUserID();
			String userName = baseUserInfoObj.getUserName();
			String instID = baseUserInfoObj.getInstID();
			String loginTime = baseUserInfoObj.getLoginTime();
			String password = baseUserInfoObj.getPassword();
			String nsLicenseStartTime = baseUserInfoObj.getNsLicenseStartTime();
			String nsLicenseEndTime = baseUserInfoObj.getNsLicenseEndTime();
			String agentInstID = baseUserInfoObj.getAgentInstID();
			String userIP = baseUserInfoObj.getUserIP();
			String certificateDN = baseUserInfoObj.getCertificateDN();
			String empNum = baseUserInfoObj.getEmpNum();
			String cttTel = baseUserInfoObj.getCttTel();
			String emailBox = baseUserInfoObj.getEmailBox();
			String status = baseUserInfoObj.getStatus();
			String description = baseUserInfoObj.getDescription();
			String sn = baseUserInfoObj.getSn();
			String remoteLoginFlag = baseUserInfoObj.getRemoteLoginFlag();

			HashMap<String, String> functionMap = baseUserInfoObj.getFunctionMap();

			HashMap<String, String> roleMap = baseUserInfoObj.getRoleMap();

			HashMap<String, String> roleGroupMap = baseUserInfoObj.getRoleGroupMap();

			// 将从认证服务转换的参数信息，赋给拷贝方法的参数
			result.setSubSysId(subSysId);
			result.setUserID(userID);
			result.setUserName(userName);
			result.setInstID(instID);
			// 超过8位的机构号去掉前2位
			if ((result.getInstID() != null) && (result.getInstID().trim().length() > 8)) {
				// The cut applies to the trimmed ID: " AB12345678 " trims to 10 characters and
				// becomes "12345678"; shorter IDs keep any surrounding spaces.
				result.setInstID(result.getInstID().trim().substring(2));
			}
			result.setLoginTime(loginTime);
			result.setPassword(password);
			result.setNsLicenseStartTime(nsLicenseStartTime);
			result.setNsLicenseEndTime(nsLicenseEndTime);
			// The three maps are set as references taken from the BaseUserInfo getters; this
			// method makes no copies.
			result.setFunctionMap(functionMap);
			result.setRoleMap(roleMap);
			result.setRoleGroupMap(roleGroupMap);

			result.setAgentInstID(agentInstID);
			result.setUserIP(userIP);
			result.setCertificateDN(certificateDN);
			result.setEmpNum(empNum);
			result.setCttTel(cttTel);
			result.setEmailBox(emailBox);
			result.setStatus(status);
			result.setDescription(description);
			result.setSn(sn);
			result.setRemoteLoginFlag(remoteLoginFlag);

		} catch (Exception e) {
			log.warn("init query user error!", e);
			throw new IllegalStateException("init query user error!", e);
		}

		DefaultUserDetailImpl userimp = new DefaultUserDetailImpl();
		if (result != null) {
			// The detail's 8-character function prefix set is built inside setUserInfo from the
			// function map set above.
			userimp.setUserInfo(result);
		}
		return userimp;

	}

	/**
	 * A null userInfo gives IllegalArgumentException; anything UserInfoUtil throws is passed on as
	 * is.
	 */
	public boolean authenticate(String contextPath, UserInfo userInfo, String paswd) throws Exception{
		if(userInfo==null){
			throw new IllegalArgumentException("userInfo can't be null");
		}
		BaseUserInfo baseUserInfo = new BaseUserInfo();
	
		String instID = userInfo.getInstID();
		// The lenPrefix call runs only when the trimmed ID has exactly 8 characters; other lengths
		// and null pass through untouched.
		if(instID!=null&&instID.trim().length()==8){
			instID = StringUtil.lenPrefix(instID,2);
		}
		
		baseUserInfo.setUserID(userInfo.getUserID());
		baseUserInfo.setUserName(userInfo.getUserName());
		baseUserInfo.setPassword(userInfo.getPassword());
		baseUserInfo.setInstID(instID);
		
		baseUserInfo.setSubSysId(userInfo.getSubSysId());
		
		baseUserInfo.setAgentInstID(userInfo.getAgentInstID());
		// The agent institute list is forced to null; role maps, login time, user IP and the
		// remaining profile fields are not copied.
		baseUserInfo.setAgentInstituteList(null);
		baseUserInfo.setCertificateDN(userInfo.getCertificateDN());
		baseUserInfo.setCttTel(userInfo.getCttTel());
		baseUserInfo.setFunctionMap(userInfo.getFunctionMap());

		baseUserInfo.setNsLicenseStartTime(userInfo.getNsLicenseStartTime());
		baseUserInfo.setNsLicenseEndTime(userInfo.getNsLicenseEndTime());
		
		// Both the stored password from userInfo and the separate paswd reach
		// UserInfoUtil.authenticate, whose boolean is returned directly.
		return UserInfoUtil.authenticate(baseUserInfo, paswd);
	}
}
