/*
 * Drives the ProxyRequest servlet with mock requests against test servers started once per class.
 * It checks the answer to a missing appId, a proxied page whose target cookie is kept in the
 * session under Proxy-<appId>, an action outside the application's address, and failed or empty
 * logins. Each call configures two applications: app2 on a local server, and down on an address
 * the tests expect to fail.
 */
package com.peldelia.sso.proxy;

import static edu.welvivo.its.tp.SecurityTestSupport.casLogin;
import static edu.welvivo.its.tp.SecurityTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.welvivo.its.tp.SecurityTestSupport;

import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

public class ProxyRequestTest {

    @BeforeClass
    public static void startServers() throws Exception {
        SecurityTestSupport.startServers();
    }

    /**
     * A new servlet and response are built per call, so only the passed session carries state
     * between calls. The returned value is the response body.
     */
    static String proxy(HttpSession session, String query) throws Exception {
        MockHttpServletRequest request = request("/proxy?" + query);
        request.setSession(session);
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockServletConfig config = new MockServletConfig();
        config.addInitParameter("app2", "http://localhost:8082/security/");
        config.addInitParameter("down", "http://localhost:1/");
        ProxyRequest servlet = new ProxyRequest();
        servlet.init(config);
        servlet.doGet(request, response);
        return response.getContentAsString();
    }

    @Test
    public void withoutAppIdAnswersItsError() throws Exception {
        // The session comes from a plain request, so no CAS login is needed to reach the appId
        // check.
        assertTrue(proxy(request("/proxy").getSession(), "action=x").contains("--appId parameter shouldn't be null."));
    }

    @Test
    public void proxiesToTheTargetAndKeepsItsCookie() throws Exception {
        HttpSession session = casLogin("alice", "alice123").getSession();
        String page = proxy(session, "appId=app2&action=http://localhost:8082/security/");
        assertTrue(page, page.contains("CAS user: alice"));
        // The target's session cookie is stored under "Proxy-" plus the appId.
        String cookie = (String) session.getAttribute("Proxy-app2");
        assertTrue(cookie, cookie.startsWith("JSESSIONID="));

        // the proxy ticket is spent: only the kept cookie lets the second call in
        page = proxy(session, "appId=app2&action=http://localhost:8082/security/?function=10010001");
        assertTrue(page, page.contains("function 10010001: allowed"));
        // The second call must reuse the cookie unchanged, not replace it.
        assertEquals(cookie, session.getAttribute("Proxy-app2"));
    }

    @Test
    public void actionMustBeAnAddressOfTheApplication() throws Exception {
        HttpSession session = casLogin("alice", "alice123").getSession();
        assertTrue(proxy(session, "appId=app2&action=http://localhost:8081/sso/services/user?userId=alice")
            .contains("The action parameter isn't an address of the application app2."));
    }

    @Test(timeout = 20000)
    public void failedOrEmptyLoginsEnd() throws Exception {
        HttpSession session = casLogin("alice", "alice123").getSession();
        // a login that fails lets the next request of the session log in again
        assertEquals("", proxy(session, "appId=down&action=http://localhost:1/"));
        // The same call again must also end with an empty answer; the 20-second timeout fails the
        // test if it hangs.
        assertEquals("", proxy(session, "appId=down&action=http://localhost:1/"));
        // an empty answer is tried again once, with a new proxy ticket
        assertEquals("Proxy request unknown error!",
            proxy(session, "appId=app2&action=http://localhost:8082/security/proxyCallback").trim());
    }
}
