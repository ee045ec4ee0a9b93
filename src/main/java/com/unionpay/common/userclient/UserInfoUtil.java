/*
 * Calls the user service at AuthConfiguration.wsdlUrl, the value UserClientConfig.init sets. The
 * profile call fetches properties text, fills a BaseUserInfo's String properties by reflection,
 * and sorts prefixed keys into three maps. The password call posts a form and reads a one-line
 * answer.
 */
package com.unionpay.common.userclient;

import com.unionpay.common.userclient.vo.BaseUserInfo;

import edu.welvivo.its.tp.cas.client.ProxyTicketValidator;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Properties;

/**
 * 安全服务器用户服务的客户端,地址见AuthConfiguration
 */
public class UserInfoUtil {

	/**
	 * 查询登录用户及其权限
	 * 应答为java.util.Properties文本:BaseUserInfo的属性名,以及function.<功能码>、role.<角色>、roleGroup.<角色组>
	 */
	public static BaseUserInfo getLoginUserAndPrivileges(String userId, String institute, String sysIdStr)
			throws Exception {
		Properties props = new Properties();
		// Each query value is URL-encoded as UTF-8, so a userId "a b" is sent as "a+b".
		props.load(new StringReader(ProxyTicketValidator.readUrl(AuthConfiguration.wsdlUrl + "/user?userId="
				+ URLEncoder.encode(userId, "UTF-8") + "&institute=" + URLEncoder.encode(institute, "UTF-8")
				+ "&sysIdStr=" + URLEncoder.encode(sysIdStr, "UTF-8"))));

		BaseUserInfo user = new BaseUserInfo();
		// Only String-typed bean properties whose names appear as keys are set; other types and
		// absent keys keep BaseUserInfo's defaults.
		for (PropertyDescriptor property : Introspector.getBeanInfo(BaseUserInfo.class).getPropertyDescriptors()) {
			String value = props.getProperty(property.getName());
			if (value != null && property.getPropertyType() == String.class) {
				property.getWriteMethod().invoke(user, value);
			}
		}
		// The maps are created here, so callers get empty maps, not null, when no prefixed keys
		// come back.
		user.setFunctionMap(new HashMap<String, String>());
		user.setRoleMap(new HashMap<String, String>());
		user.setRoleGroupMap(new HashMap<String, String>());
		// The prefix is stripped: "function.10010001=x" goes into the function map as 10010001 ->
		// x. Keys with no known prefix are ignored.
		for (String key : props.stringPropertyNames()) {
			String value = props.getProperty(key);
			if (key.startsWith("function.")) {
				user.getFunctionMap().put(key.substring("function.".length()), value);
			} else if (key.startsWith("role.")) {
				user.getRoleMap().put(key.substring("role.".length()), value);
			} else if (key.startsWith("roleGroup.")) {
				user.getRoleGroupMap().put(key.substring("roleGroup.".length()), value);
			}
		}
		return user;
	}

	/**
	 * 用户密码校验
	 * @return 安全服务器应答true时为true
	 */
	public static boolean authenticate(BaseUserInfo baseUserInfo, String password) throws Exception {
		String form = "userId=" + URLEncoder.encode(baseUserInfo.getUserID(), "UTF-8") + "&instID="
				+ URLEncoder.encode(baseUserInfo.getInstID(), "UTF-8") + "&password="
				+ URLEncoder.encode(password, "UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(AuthConfiguration.wsdlUrl + "/authenticate")
				.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		try {
			out.write(form.getBytes("UTF-8"));
		} finally {
			out.close();
		}

		// An HTTP error status makes getInputStream throw, so the method throws rather than
		// returning false.
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		try {
			// Only the exact first line "true" counts; any other line, or an empty body (readLine
			// gives null), yields false.
			return "true".equals(in.readLine());
		} finally {
			in.close();
		}
	}
}
