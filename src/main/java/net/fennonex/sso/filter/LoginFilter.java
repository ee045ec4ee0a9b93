/*
 * Implements the CAS client's context hook: usernames pass through untranslated, and each login's
 * username is stored in the HTTP session under a fixed key.
 */
package net.fennonex.sso.filter;

import edu.welvivo.its.tp.cas.client.IContextInit;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class LoginFilter implements IContextInit {
	
	public static String CONST_CAS_USERNAME = "const_cas_username";

	@Override
	public String getTranslatorUser(String userName) {
		return userName;
	}

	/**
	 * The request must be an HttpServletRequest; getSession() creates a session when none exists
	 * yet.
	 */
	@Override
	public void initContext(ServletRequest req, ServletResponse resp,
			FilterChain chain, String uName) {
		((HttpServletRequest)req).getSession().setAttribute(CONST_CAS_USERNAME, uName);
	}

}
