/*
 * Drives the web application on port 8080 over real HTTP, as a browser would, with a cookie jar
 * and redirects turned off so that each 302 can be checked before it is followed. The class setup
 * starts the SSO server on 8081 and the two Jetty instances on 8080 and 8082 once, through
 * SecurityTestSupport. Each test logs in at the SSO form, follows the ticket redirect back into
 * the app and then asserts on page text. One test covers the welcome page, function rights,
 * proxying to the second app, the GC monitor, the chart and logout; the other covers a user who is
 * sent to the certificate error page.
 */
package edu.welvivo.its.tp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The walkthrough of the README, through web.xml as jetty:run serves it.
 */
public class WebAppTest {
    static final String APP = "http://localhost:8080/security/";

    @BeforeClass
    public static void startServers() throws Exception {
        SecurityTestSupport.startServers();
    }

    /**
     * JUnit 4 creates a new test instance for each test method, so every test gets a fresh cookie
     * jar and starts without a session; within one test the cookies carry the app session from
     * call to call.
     */
    final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
        .followRedirects(HttpClient.Redirect.NEVER).build();

    HttpResponse<String> get(String url) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The URL that the response redirects to. */
    String redirect(HttpResponse<String> response) {
        // Any status other than 302 fails here, so a page that should have redirected cannot slip
        // through as a 200.
        assertEquals(302, response.statusCode());
        // A relative Location is resolved against the URL that was requested, so callers always
        // get an absolute URL to pass to get().
        return response.uri().resolve(response.headers().firstValue("Location").get()).toString();
    }

    /** Logs in at the stand-in's form, as the redirect from the app asks, and returns the page it leads to. */
    HttpResponse<String> login(String user, String password) throws Exception {
        String login = redirect(get(APP));
        // The app adds sysIdStr=security and userType=1 after the URL-encoded service, which is
        // the app root with its trailing slash.
        assertEquals("http://localhost:8081/sso/login?service=http%3A%2F%2Flocalhost%3A8080%2Fsecurity%2F&sysIdStr=security&userType=1", login);
        assertTrue(get(login).body().contains("<input type=\"password\" name=\"password\">"));
        // Posts the login form directly instead of parsing the page; the service field must be the
        // same encoded root URL, so the ticket is issued for the service the app will later
        // validate.
        HttpResponse<String> loggedIn = browser.send(HttpRequest.newBuilder(URI.create("http://localhost:8081/sso/login"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("username=" + user + "&password=" + password
                + "&service=http%3A%2F%2Flocalhost%3A8080%2Fsecurity%2F")).build(), HttpResponse.BodyHandlers.ofString());
        // The SSO server answers 302 to service?ticket=ST-n; following it makes the app validate
        // the ticket, so the caller gets the app's first response after login (a page, or a
        // further redirect, as for bob).
        return get(redirect(loggedIn));
    }

    @Test
    public void loginWelcomePageRightsMonitorAndLogout() throws Exception {
        String page = login("alice", "alice123").body();
        assertTrue(page, page.contains("CAS user: alice"));
        assertTrue(page, page.contains("user: alice"));
        assertTrue(page, page.contains("user_name=             Alice"));
        assertTrue(get(APP + "?function=10010001").body().contains("function 10010001: allowed"));
        assertTrue(get(APP + "?function=30030001").body().contains("function 30030001: not allowed"));

        // The page returned through the proxy path comes from the app on 8082, so alice's identity
        // has to carry over to that second application.
        assertTrue(get(APP + "proxy?appId=app2&action=http://localhost:8082/security/").body().contains("CAS user: alice"));
        // The pool name only exists when the JVM uses the G1 collector.
        page = get(APP + "gcmonitor?action=clear&gcMon.return.to=/gcmonitor.jsp").body();
        assertTrue(page, page.contains("Successfully performed clear action.") && page.contains("pool: G1 Old Gen"));
        assertEquals("image/png", get(APP + "jstat").headers().firstValue("Content-Type").get());

        String ssoLogout = redirect(get(APP + "logout"));
        assertEquals(APP + "sso_logout", ssoLogout);
        // The first hop goes to the SSO logout URL, and the SSO server then redirects to its
        // service parameter, which is the context URL without a trailing slash.
        String backToApp = redirect(get(redirect(get(ssoLogout))));
        assertEquals("http://localhost:8080/security", backToApp);
        // The session was ended, so the root sends the browser back to the SSO login.
        assertTrue(redirect(get(APP)).startsWith("http://localhost:8081/sso/login?"));
    }

    @Test
    public void userWhoseCertificateDiffersLandsOnTheErrorPage() throws Exception {
        HttpResponse<String> response = login("bob", "bob123");
        // login() returns the response to the ticket URL, and for bob that response is itself a
        // redirect to the error page.
        assertEquals(APP + "certError.jsp", redirect(response));
        assertTrue(get(APP + "certError.jsp").body().contains("The certificate of user bob"));
    }
}
