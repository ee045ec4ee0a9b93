package edu.welvivo.its.tp.cas.client.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * Wraps a request so that getRemoteUser() returns the CAS user of the session.
 */
public class CASFilterRequestWrapper extends HttpServletRequestWrapper {

    public CASFilterRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public String getRemoteUser() {
        // getSession(false) means asking for the user never creates a session. It returns null
        // without a session or before login.
        HttpSession session = getSession(false);
        return session == null ? null : (String) session.getAttribute(CASFilter.CAS_FILTER_USER);
    }
}
