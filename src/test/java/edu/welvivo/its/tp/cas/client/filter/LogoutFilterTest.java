/*
 * Runs LogoutFilter on mock requests and checks the redirect it sends to the SSO server's logout
 * URL. The tests check how the service URL is built from scheme, host, port and context path, or
 * taken from a backto parameter; that the session is invalidated; and which SSO address wins when
 * settings for the server name exist in more than one place. Settings changed through
 * ssoProperties() are removed in finally.
 */
package edu.welvivo.its.tp.cas.client.filter;

import static edu.welvivo.its.tp.SecurityTestSupport.request;
import static edu.welvivo.its.tp.SecurityTestSupport.ssoProperties;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class LogoutFilterTest {

    static String logout(MockHttpServletRequest request) throws Exception {
        LogoutFilter filter = new LogoutFilter();
        filter.init(new MockFilterConfig());
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, new MockFilterChain());
        return response.getRedirectedUrl();
    }

    /**
     * A request under another context path, /other, with the server name chosen by the caller.
     */
    static MockHttpServletRequest other(String serverName) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/other/sso_logout");
        request.setContextPath("/other");
        request.setServerName(serverName);
        return request;
    }

    @Test
    public void invalidatesCasSessionAndRedirectsToSsoLogout() throws Exception {
        MockHttpServletRequest request = request("/sso_logout");
        MockHttpSession session = new MockHttpSession();
        session.setAttribute(LogoutFilter.CAS_FILTER_TOKENSTRING, "alice:48020000");
        request.setSession(session);
        // Port 80 is left out of the service URL, and the context path /security is appended with
        // no trailing slash.
        assertEquals("http://localhost:8081/sso/logout?service=http%3A%2F%2Flocalhost%2Fsecurity", logout(request));
        assertTrue(session.isInvalid());

        request = request("/sso_logout");
        request.addParameter("backto", "http://portal/home?a=1&b=2");
        // backto is used as given, except that its & is encoded as %26 so it stays inside the
        // service parameter.
        assertEquals("http://localhost:8081/sso/logout?service=http://portal/home?a=1%26b=2", logout(request));

        // an application at the root context
        assertEquals("http://localhost:8081/sso/logout?service=http%3A%2F%2Flocalhost", logout(new MockHttpServletRequest("GET", "/sso_logout")));
    }

    @Test
    public void isSecureSettingChoosesTheScheme() throws Exception {
        MockHttpServletRequest request = request("/sso_logout");
        request.setSecure(true);
        request.setServerPort(8443);
        // A secure request on 8443 gives https and keeps the non-default port.
        assertTrue(logout(request).endsWith("?service=https%3A%2F%2Flocalhost%3A8443%2Fsecurity"));
        Properties settings = ssoProperties();
        settings.setProperty("isSecure", "false");
        try {
            // isSecure=false makes the scheme http although the request is secure, and the port is
            // still kept.
            assertTrue(logout(request).endsWith("?service=http%3A%2F%2Flocalhost%3A8443%2Fsecurity"));
        } finally {
            settings.remove("isSecure");
        }
    }

    @Test
    public void contextPropertiesWinOverSecurityClientProperties() throws Exception {
        Properties settings = ssoProperties();
        // The key is a server name, and its value becomes the SSO base URL for requests made to
        // that host.
        settings.setProperty("localhost", "http://sso.client");
        try {
            assertTrue(logout(request("/sso_logout")).startsWith("http://sso.client/sso/logout?"));
            assertTrue(logout(other("localhost")).startsWith("http://sso.other:9000/sso/logout?"));
            // Another server name under /other picks another SSO address.
            assertTrue(logout(other("portal.example")).startsWith("http://sso.portal:9100/sso/logout?"));
        } finally {
            settings.remove("localhost");
        }
    }
}
