/*
 * Post-login hook that checks the SSO user name and stores it unchanged in the HTTP session under
 * the key "user".
 */
package com.peldelia.sso.init;

import edu.welvivo.its.tp.cas.client.IContextInit;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DefaultContextInit implements IContextInit {
	
	public String getTranslatorUser(String userName) {
		// A null or empty name throws a RuntimeException. In initContext the session is already
		// created by then, but the attribute is not set.
		if(userName!=null&&!userName.equals(""))
			return userName;
		else
			throw new RuntimeException("Illegal user");
	}

	public void initContext(ServletRequest request, ServletResponse response, FilterChain filterChain,String user){
		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		HttpSession httpsession = httpServletRequest.getSession();
		
		//获取当前sso登录的用户名
		httpsession.setAttribute("user", getTranslatorUser(user)); //将用户名放到session-key名为user中
	}
}
