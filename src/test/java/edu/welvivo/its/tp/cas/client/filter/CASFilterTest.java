/*
 * Exercises CASFilter directly with Spring mock requests, using the live SSO server on 8081 to
 * issue and check tickets. filter() builds a filter with the proxy callback, DefaultContextInit
 * and request wrapping, then adds any name/value init pairs it is given; validatingFilter() also
 * points validation at the server's proxyValidate. Tests that change the shared securityClient
 * settings through ssoProperties() undo the change in finally, because the loaded Properties
 * object outlives a single test. The cases cover the login redirects, the session filled after
 * validation, refusal of bad or proxied tickets, the lifetime of a PGT, excluded URLs and
 * business-system hand-over.
 */
package edu.welvivo.its.tp.cas.client.filter;

import static edu.welvivo.its.tp.SecurityTestSupport.login;
import static edu.welvivo.its.tp.SecurityTestSupport.request;
import static edu.welvivo.its.tp.SecurityTestSupport.ssoProperties;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.peldelia.sso.init.DefaultContextInit;

import edu.welvivo.its.tp.SecurityTestSupport;
import edu.welvivo.its.tp.cas.client.CASReceipt;
import edu.welvivo.its.tp.cas.proxy.ProxyTicketReceptor;

import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class CASFilterTest {
    static final String PREFIX = "edu.welvivo.its.tp.cas.client.filter.";
    static final String CALLBACK = "http://localhost:8080/security/proxyCallback";

    @BeforeClass
    public static void startServers() throws Exception {
        SecurityTestSupport.startServers();
    }

    /**
     * params is read in pairs, a name then its value; an odd count throws
     * ArrayIndexOutOfBoundsException at params[i + 1].
     */
    static CASFilter filter(String... params) throws ServletException {
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter(PREFIX + "proxyCallbackUrl", CALLBACK);
        config.addInitParameter(PREFIX + "contextInit", DefaultContextInit.class.getName());
        config.addInitParameter(PREFIX + "wrapRequest", "true");
        for (int i = 0; i < params.length; i += 2)
            config.addInitParameter(params[i], params[i + 1]);
        CASFilter filter = new CASFilter();
        filter.init(config);
        return filter;
    }

    /**
     * Puts the validateUrl pair ahead of the caller's pairs; for example, one authorizedProxy pair
     * gives an array of four.
     */
    static CASFilter validatingFilter(String... params) throws ServletException {
        String[] all = new String[params.length + 2];
        all[0] = PREFIX + "validateUrl";
        all[1] = "http://localhost:8081/sso/proxyValidate";
        System.arraycopy(params, 0, all, 2, params.length);
        return filter(all);
    }

    /**
     * Gives null when the filter passed the request on to the chain without redirecting, otherwise
     * the URL it redirected to.
     */
    static String redirect(CASFilter filter, MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, new MockFilterChain());
        return response.getRedirectedUrl();
    }

    @Test
    public void redirectsToLoginInItsThreeForms() throws Exception {
        // MockHttpServletRequest defaults to localhost on port 80, so the service URL has no port;
        // the query a=1 is kept and encoded as %3Fa%3D1.
        String service = "http://localhost:8081/sso/login?service=http%3A%2F%2Flocalhost%2Fsecurity%2Fpage%3Fa%3D1";
        assertEquals(service + "&sysIdStr=security&userType=1", redirect(filter(), request("/page?a=1")));
        // loginPage stays inside the encoded service URL and is also copied onto the login URL as
        // a parameter of its own.
        assertEquals(service + "%26loginPage%3Dmobile&sysIdStr=security&userType=1&loginPage=mobile",
            redirect(filter(), request("/page?a=1&loginPage=mobile")));
        // request() decodes the value to mobile&renew=true, and the redirect carries it encoded
        // again, so renew does not become a separate parameter.
        assertTrue(redirect(filter(), request("/page?loginPage=mobile%26renew%3Dtrue")).endsWith("&loginPage=mobile%26renew%3Dtrue"));

        // With isInform set to 1 the filter adds ssoHttpsStr, which is the request's scheme, and
        // informPath to the login URL.
        Properties settings = ssoProperties();
        settings.setProperty("isInform", "1");
        settings.setProperty("informPath", "/inform");
        try {
            assertEquals(service + "&sysIdStr=security&userType=1&ssoHttpsStr=http&informPath=/inform",
                redirect(filter(), request("/page?a=1")));
        } finally {
            // Removed so that later tests see the settings as loaded from the file.
            settings.remove("isInform");
            settings.remove("informPath");
        }
    }

    @Test
    public void validatedTicketFillsTheSession() throws Exception {
        // The ticket is single-use and is tied to this service; the filter sends the same URL
        // without the ticket when it validates.
        String ticket = login("alice", "alice123", "http://localhost/security/page?a=1");
        MockHttpServletRequest request = request("/page?a=1&ticket=" + ticket);
        MockFilterChain chain = new MockFilterChain();
        validatingFilter().doFilter(request, new MockHttpServletResponse(), chain);

        assertEquals("alice", request.getSession().getAttribute(CASFilter.CAS_FILTER_USER));
        // These values come from the record that the SSO server holds for alice, so the assertions
        // depend on stubs/users.properties.
        assertEquals("48020000", request.getSession().getAttribute(CASFilter.CAS_FILTER_INSTITUTE));
        assertEquals("zh_CN", request.getSession().getAttribute("locale"));
        assertEquals("CN=alice,OU=Security,O=UnionPay", request.getSession().getAttribute(CASFilter.CAS_FILTER_DN));
        assertEquals("1", request.getSession().getAttribute(CASFilter.CAS_FILTER_USERTYPE));
        assertEquals("13800000001", request.getSession().getAttribute(CASFilter.CAS_FILTER_MOBILE));
        assertEquals("alice@example.com", request.getSession().getAttribute(CASFilter.CAS_FILTER_EMAIL));
        assertEquals("110101199001010011", request.getSession().getAttribute(CASFilter.CAS_FILTER_IDNUMBER));
        assertEquals("alice", request.getSession().getAttribute("user"));
        // A PGTIOU in the receipt shows that the SSO server reached the proxy callback on 8080,
        // which needs the Jetty app to be running.
        assertTrue(((CASReceipt) request.getSession().getAttribute(CASFilter.CAS_FILTER_RECEIPT)).getPgtIou().startsWith("PGTIOU-"));
        // Because wrapRequest is true, the request handed to the chain reports the CAS user as its
        // remote user.
        assertEquals("alice", ((HttpServletRequest) chain.getRequest()).getRemoteUser());

        // the session now passes without a ticket
        assertNull(redirect(validatingFilter(), copySession(request, request("/other"))));
        // Called with an empty user, DefaultContextInit refuses with this message.
        assertEquals("Illegal user", assertThrows(RuntimeException.class,
            () -> new DefaultContextInit().initContext(request, null, null, "")).getMessage());
    }

    @Test
    public void badTicketIsRefusedWithTheServersCode() throws Exception {
        // The server's counter starts at 1, so ST-0 was never issued; it answers INVALID_TICKET
        // and the filter puts that code in its exception message.
        ServletException refused = assertThrows(ServletException.class,
            () -> redirect(validatingFilter(), request("/page?ticket=ST-0")));
        assertTrue(refused.getMessage(), refused.getMessage().contains("INVALID_TICKET"));

        // without validateUrl the SSO server of securityClient.properties validates, not the ssoUrl parameter's
        String ticket = login("alice", "alice123", "http://localhost/security/page");
        // Nothing listens on port 1, so the successful login shows that the ssoUrl parameter was
        // not used.
        MockHttpServletRequest request = request("/page?ssoUrl=localhost:1&ticket=" + ticket);
        filter().doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
        assertEquals("alice", request.getSession().getAttribute(CASFilter.CAS_FILTER_USER));
    }

    @Test
    public void proxiedTicketNeedsItsProxyInAuthorizedProxy() throws Exception {
        // The session of this request holds a receipt with a PGT issued to the callback on 8080.
        MockHttpServletRequest proxying = SecurityTestSupport.casLogin("alice", "alice123");
        String target = "http://localhost/security/target";

        // A new proxy ticket is fetched for each attempt because the server removes a ticket the
        // first time it is validated.
        ServletException refused = assertThrows(ServletException.class, () -> redirect(validatingFilter(),
            request("/target?ticket=" + ProxyTicketReceptor.getProxyTicket(proxying, target, "a1"))));
        // With no authorizedProxy set, the filter refuses any ticket whose validation reply names
        // a proxy.
        assertEquals("this page does not accept proxied tickets", refused.getMessage());

        refused = assertThrows(ServletException.class, () -> redirect(validatingFilter(PREFIX + "authorizedProxy", "https://elsewhere/cb"),
            request("/target?ticket=" + ProxyTicketReceptor.getProxyTicket(proxying, target, "a2"))));
        // The proxy named in the reply is the callback URL the PGT was issued to, and that URL is
        // not in the list.
        assertEquals("unauthorized top-level proxy: '" + CALLBACK + "'", refused.getMessage());

        MockHttpServletRequest proxied = request("/target?ticket=" + ProxyTicketReceptor.getProxyTicket(proxying, target, "a3"));
        // authorizedProxy is split on spaces; because the second entry matches the callback, the
        // ticket is accepted.
        validatingFilter(PREFIX + "authorizedProxy", "https://elsewhere/cb " + CALLBACK)
            .doFilter(proxied, new MockHttpServletResponse(), new MockFilterChain());
        assertEquals("alice", proxied.getSession().getAttribute(CASFilter.CAS_FILTER_USER));

        // the PGT is forgotten once the session that holds its receipt ends
        MockHttpServletRequest later = request("/target");
        // Another session is given the same receipt, so only the PGT's link to the first session
        // is tested.
        later.getSession().setAttribute(CASFilter.CAS_FILTER_RECEIPT, proxying.getSession().getAttribute(CASFilter.CAS_FILTER_RECEIPT));
        proxying.getSession().invalidate();
        assertNull(ProxyTicketReceptor.getProxyTicket(later, target, "a4"));
    }

    @Test
    public void excludedUrlsAndBusinessSystemsPassWithoutCas() throws Exception {
        // The code is read when the filter is initialised: it is removed right after init(), yet
        // vfyCode=v still passes below.
        ssoProperties().setProperty("LOCAL_BUSS_SYS_CODE", "v");
        CASFilter filter = filter("excludeUrl", "/open, /public/*");
        ssoProperties().remove("LOCAL_BUSS_SYS_CODE");
        assertNull(redirect(filter, request("/open")));
        assertNull(redirect(filter, request("/public/a/b")));
        assertTrue(redirect(filter, request("/open/x")).contains("/sso/login"));

        MockHttpServletRequest handedOver = request("/page?bussSysUsrId=u1&businessSys=erp&vfyCode=v&sysIdStr=security");
        assertNull(redirect(filter, handedOver));
        assertEquals("u1", handedOver.getSession().getAttribute(CASFilter.CAS_FILTER_USER));
        assertEquals("erp", handedOver.getSession().getAttribute(CASFilter.CAS_FILTER_BUSS_SYS));
        // Once it has been handed over, the session keeps the business user for later requests.
        assertNull(redirect(filter, copySession(handedOver, request("/other"))));

        assertTrue(redirect(filter, request("/page?bussSysUsrId=u1&sysIdStr=other")).contains("/sso/login"));
        assertTrue(redirect(filter, request("/page?bussSysUsrId=u1&vfyCode=w&sysIdStr=security")).contains("/sso/login"));
    }

    /**
     * Gives the second request the first one's session object, so attributes set on one are seen
     * through the other.
     */
    static MockHttpServletRequest copySession(MockHttpServletRequest from, MockHttpServletRequest to) {
        to.setSession(from.getSession());
        return to;
    }
}
