/*
 * Checks that LogoutFilter redirects to /security/sso_logout both when the session holds a user
 * detail and when it does not, and invalidates the session only in the first case.
 */
package com.unionpay.common.authorization;

import static edu.welvivo.its.tp.SecurityTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unionpay.common.userclient.DefaultUserDetailImpl;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class LogoutFilterTest {

    @Test
    public void removesTheUserDetailAndSendsToSsoLogout() throws Exception {
        MockHttpServletRequest request = request("/logout");
        MockHttpSession session = (MockHttpSession) request.getSession();
        // The detail is stored under the key the filter looks for, which decides whether the
        // session is invalidated.
        session.setAttribute("up.common.userdetail", new DefaultUserDetailImpl());
        MockHttpServletResponse response = new MockHttpServletResponse();
        new LogoutFilter().doFilter(request, response, new MockFilterChain());
        assertEquals("/security/sso_logout", response.getRedirectedUrl());
        assertTrue(session.isInvalid());

        // A fresh session without the user detail: same redirect, but the session must stay valid.
        request = request("/logout");
        session = (MockHttpSession) request.getSession();
        response = new MockHttpServletResponse();
        new LogoutFilter().doFilter(request, response, new MockFilterChain());
        assertEquals("/security/sso_logout", response.getRedirectedUrl());
        assertFalse(session.isInvalid());
    }
}
