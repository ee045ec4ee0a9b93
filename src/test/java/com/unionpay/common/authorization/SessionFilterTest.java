/*
 * Exercises SessionFilter, which turns a session's CAS attributes into a UserDetail stored under
 * up.common.userdetail, against test servers started once per class. Cases cover a successful
 * build, a certificate DN that differs, excluded contexts and paths, sessions missing the user or
 * institute, an unknown user, a generator class name that cannot be found, and a generator whose
 * user has no ID. It also checks UserDetail's function, role and role group checks, and the
 * password check of UserDetailGeneratorImpl.
 */
package com.unionpay.common.authorization;

import static edu.welvivo.its.tp.SecurityTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.unionpay.common.authorization.user.UserClientService;
import com.unionpay.common.authorization.user.UserDetail;
import com.unionpay.common.authorization.user.UserDetailGenerator;
import com.unionpay.common.userclient.DefaultUserDetailImpl;
import com.unionpay.common.userclient.UserDetailGeneratorImpl;
import com.unionpay.common.userclient.UserInfo;

import edu.welvivo.its.tp.SecurityTestSupport;

import javax.servlet.ServletException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

public class SessionFilterTest {
    /**
     * The session key the filter stores the UserDetail under; LogoutFilterTest uses the same key.
     */
    static final String USERDETAIL = "up.common.userdetail";

    @BeforeClass
    public static void startServers() throws Exception {
        SecurityTestSupport.startServers();
        // Runs filter() once here so SessionFilter.init executes before any test; the returned
        // filter is discarded.
        filter();
    }

    /**
     * params are name/value pairs: filter("a", "1", "b", "2") adds init parameters a=1 and b=2. An
     * odd count fails on the last name with ArrayIndexOutOfBoundsException.
     */
    static SessionFilter filter(String... params) throws ServletException {
        MockServletContext context = new MockServletContext();
        context.setContextPath("/security");
        MockFilterConfig config = new MockFilterConfig(context);
        for (int i = 0; i < params.length; i += 2)
            config.addInitParameter(params[i], params[i + 1]);
        SessionFilter filter = new SessionFilter();
        filter.init(config);
        return filter;
    }

    /** A request whose session holds what CASFilter set for the user. */
    static MockHttpServletRequest casRequest(String user, String dn) {
        MockHttpServletRequest request = request("/page");
        // These three attributes stand for what CASFilter leaves in the session after login; the
        // institute is always 48020000.
        request.getSession().setAttribute(SessionFilter.CAS_FILTER_USER, user);
        request.getSession().setAttribute(SessionFilter.CAS_FILTER_INSTITUTE, "48020000");
        request.getSession().setAttribute(SessionFilter.CAS_FILTER_DN, dn);
        return request;
    }

    static UserDetail alice() {
        // Builds alice's detail straight from the generator with security.properties, institute
        // 48020000 and subsystem security, without going through the filter.
        return new UserDetailGeneratorImpl().generate("security.properties", "alice", "48020000", "security");
    }

    @Test
    public void buildsTheUserDetailFromTheUserService() throws Exception {
        MockHttpServletRequest request = casRequest("alice", "CN=alice,OU=Security,O=UnionPay");
        MockFilterChain chain = new MockFilterChain();
        filter().doFilter(request, new MockHttpServletResponse(), chain);

        // The mock chain holds a request only when the filter passed it on.
        assertNotNull(chain.getRequest());
        UserDetail userDetail = (UserDetail) request.getSession().getAttribute(USERDETAIL);
        assertEquals("Alice", userDetail.getUserName());
        assertEquals("48020000", userDetail.getInstID());
        assertEquals("security", userDetail.getUserInfo().getSubSysId());
    }

    @Test
    public void certificateThatDiffersRedirectsToTheErrorPage() throws Exception {
        // The test expects this DN to differ from the certificate the user service holds for bob,
        // so the filter redirects and stores no detail.
        MockHttpServletRequest request = casRequest("bob", "CN=bob,OU=Security,O=UnionPay");
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter().doFilter(request, response, chain);

        assertEquals("/security/certError.jsp", response.getRedirectedUrl());
        assertNull(request.getSession().getAttribute(USERDETAIL));
        assertNull(chain.getRequest());
    }

    @Test
    public void excludedRequestsPassAndIncompleteSessionsAreRefused() throws Exception {
        MockFilterChain chain = new MockFilterChain();
        // excludeContext lists context names, and security is among them, so a request with no CAS
        // attributes goes through.
        filter("excludeContext", "portal,security").doFilter(request("/page"), new MockHttpServletResponse(), chain);
        assertNotNull(chain.getRequest());
        chain = new MockFilterChain();
        // /logout passes with the default config even though the session has no CAS attributes.
        filter().doFilter(request("/logout"), new MockHttpServletResponse(), chain);
        assertNotNull(chain.getRequest());

        assertEquals("session中无CAS_FILTER_USER值", assertThrows(IllegalArgumentException.class,
            () -> filter().doFilter(request("/page"), new MockHttpServletResponse(), new MockFilterChain())).getMessage());
        // dn is empty and the institute attribute is then removed, so only the user is set.
        MockHttpServletRequest noInstitute = casRequest("alice", "");
        noInstitute.getSession().removeAttribute(SessionFilter.CAS_FILTER_INSTITUTE);
        assertEquals("session中无CAS_FILTER_INSTITUTE值", assertThrows(IllegalArgumentException.class,
            () -> filter().doFilter(noInstitute, new MockHttpServletResponse(), new MockFilterChain())).getMessage());
        // an application at the root context
        assertEquals("session中无CAS_FILTER_USER值", assertThrows(IllegalArgumentException.class,
            () -> filter().doFilter(new MockHttpServletRequest("GET", "/page"), new MockHttpServletResponse(), new MockFilterChain())).getMessage());

        // A user the user service does not know ends in IllegalStateException rather than a
        // redirect.
        assertThrows(IllegalStateException.class,
            () -> filter().doFilter(casRequest("nobody", ""), new MockHttpServletResponse(), new MockFilterChain()));
        // filter() runs init inside the lambda too, so the IllegalArgumentException for the
        // unknown class may come from init or doFilter.
        assertThrows(IllegalArgumentException.class, () -> filter("UserDetailGeneratorImplClassName", "no.such.Generator")
            .doFilter(casRequest("alice", ""), new MockHttpServletResponse(), new MockFilterChain()));
    }

    /** A user service that answers without a user ID. */
    public static class NoUserIdGenerator implements UserDetailGenerator {
        /**
         * Ignores its inputs and returns a detail whose UserInfo has a null user ID.
         */
        public UserDetail generate(String contextPropFileName, String userId, String institute, String sysIdStr) {
            UserInfo userInfo = new UserInfo();
            userInfo.setUserID(null);
            DefaultUserDetailImpl userDetail = new DefaultUserDetailImpl();
            userDetail.setUserInfo(userInfo);
            return userDetail;
        }
    }

    @Test
    public void userWithoutUserIdGetsAnErrorAndNoPage() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter("UserDetailGeneratorImplClassName", NoUserIdGenerator.class.getName()).doFilter(casRequest("alice", ""), response, chain);
        // The filter answers with status 500 and does not pass the request on.
        assertEquals(500, response.getStatus());
        assertNull(chain.getRequest());
    }

    @Test
    public void userDetailChecksFunctionsRolesAndRoleGroups() {
        UserDetail alice = alice();
        assertTrue(alice.checkFunctionCode("10010001"));
        assertTrue(alice.checkFunctionCode("20020001"));
        // 2002000101 is granted but 2002000199 is not, so a longer code is not allowed just
        // because it starts with 20020001.
        assertTrue(alice.checkFunctionCode("2002000101"));
        assertFalse(alice.checkFunctionCode("2002000199"));
        assertFalse(alice.checkFunctionCode("30030001"));
        assertTrue(alice.checkRole("admin"));
        assertFalse(alice.checkRole("auditor"));
        assertTrue(alice.checkRoleGroup("operators"));
        assertFalse(alice.checkRoleGroup("admins"));
    }

    @Test
    public void authenticateChecksThePasswordAtTheUserService() throws Exception {
        UserClientService service = new UserDetailGeneratorImpl();
        // The context path and alice's UserInfo are passed in; the right password must give true
        // and a wrong one false.
        assertTrue(service.authenticate("/security", alice().getUserInfo(), "alice123"));
        assertFalse(service.authenticate("/security", alice().getUserInfo(), "wrong"));
    }
}
