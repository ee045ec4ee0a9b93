/*
 * Static helpers for the proxy servlet: converting cookies between Cookie objects and header-style
 * strings, and an atomic check-and-claim on per-application login state kept in the session.
 */
package com.peldelia.sso.proxy;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ProxyUtil {
		//将请求中的cookie拼接为字符串
	public static String getCookieString(HttpServletRequest request) {
		// Cookies a=1 and b=2 give "a=1;b=2". No cookies give the empty string, and nothing is
		// escaped.
		Cookie[] cookies = request.getCookies();
		Cookie sCookie = null;
		String cookie = "";
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				sCookie = cookies[i];
				String sname = sCookie.getName();
				String value = sCookie.getValue();
	
				if (i == 0) {
					cookie = sname + "=" + value;
				} else {
					cookie = cookie + ";" + sname + "=" + value;
				}
			}
		}
		return cookie;
	}
	
	public static Cookie stringToCookie(String sCookie) {
		if (sCookie != null) {
			String[] cookies = sCookie.split(";");
			String path = null;
			Cookie cookie = null;
	
			// In "SID=x;Path=/app" the SID=x pair names the cookie and /app becomes its path. A
			// segment without exactly one '=' returns null, and the last pair wins.
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].contains("Path=")) {
					path = cookies[i].split("Path=")[1];
				} else {
					if (cookies[i].contains("=")
							&& cookies[i].split("=").length == 2) {
						cookie = new Cookie(cookies[i].split("=")[0], cookies[i]
								.split("=")[1]);
					} else {
						return null;
					}
	
				}
			}
			if (path != null) {
				cookie.setPath(path);
			}
			return cookie;
		}
	
		return null;
	}

	/**
	 * Static synchronization makes the read and write one step. An absent value is set to doing
	 * and returns null, so the caller logs in; a Proxy: value is set to doing and returned.
	 */
	public static synchronized String getAppState(HttpSession session,
			String key) {

		String state = null;
		String info = (String) session.getAttribute(key);

		if (info != null) {
			if (info.equals("doing")){
				state = "doing";
			}

			else if (info.startsWith("Proxy:")) {
				session.setAttribute(key, "doing");
				state = info;
			} else {
				state = "finished";
			}
		} else {
			session.setAttribute(key, "doing");
		}
		return state;
	}
}
