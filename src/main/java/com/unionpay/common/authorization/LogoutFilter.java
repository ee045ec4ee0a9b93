/*
 * Servlet filter that ends a login: if the session holds the user detail stored by SessionFilter,
 * it removes that entry and invalidates the session, then redirects to /sso_logout under the
 * context path.
 */
package com.unionpay.common.authorization;

import com.unionpay.common.authorization.user.UserDetail;
import com.unionpay.common.log.Logger;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 响应客户端注销请求
 * 从session中移除登录用户信息并使session失效，然后跳转到/sso_logout
 */
public class LogoutFilter implements Filter {
    private static final Logger log = Logger.getLogger(LogoutFilter.class);

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        // getSession() creates a session if none exists, so session is never null here.
        HttpSession session = req.getSession();
        
        UserDetail userDetail = (UserDetail) session.getAttribute("up.common.userdetail");
        if (userDetail != null) {
	        session.removeAttribute("up.common.userdetail");
	        session.invalidate();
	        if (log.isDebugEnabled()) {
	            log.debug("用户【" + userDetail.getUserName() + "】已从session中移除");
	        }
        }
        // The redirect is sent whether or not a user was found, and the chain is never continued,
        // so nothing after this filter handles the request.
        res.sendRedirect(req.getContextPath() + "/sso_logout");
    }

    public void init(FilterConfig filterConfig) throws ServletException {
        // do nothing
    }

    public void destroy() {
        // do nothing
    }
}
