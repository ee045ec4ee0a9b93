package edu.welvivo.its.tp;

import edu.welvivo.its.tp.cas.client.filter.CASFilter;
import edu.welvivo.its.tp.cas.util.SSOPropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Starts, once per test run, the stand-in SSO server as the README does (port 8081) and this
 * web application from src/main/webapp at /security on 8080 (the proxy callback of web.xml)
 * and on 8082 (a second application to proxy to).
 */
public class SecurityTestSupport {
    private static boolean started;

    /**
     * started is set last, so a start that throws leaves it false and the next call tries again.
     * synchronized keeps test classes from starting the servers twice.
     */
    public static synchronized void startServers() throws Exception {
        if (started)
            return;
        // A single .java source file is run directly in a new JVM, which needs Java 11 or later.
        // The log goes to target, so that directory must exist.
        Process sso = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SsoServer.java")
            .redirectErrorStream(true).redirectOutput(new File("target/sso-server.log")).start();
        // The process is destroyed at JVM exit so port 8081 is free for the next run.
        Runtime.getRuntime().addShutdownHook(new Thread(sso::destroy));
        // Polls every 100 ms and gives up after 300 tries (about 30 s), or at once if the process
        // has exited.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("localhost", 8081)) {
                // A successful connect is the only sign needed; the socket closes immediately.
                break;
            } catch (IOException e) {
                if (i == 300 || !sso.isAlive())
                    throw new IllegalStateException("the stand-in SSO server did not start, see target/sso-server.log", e);
                Thread.sleep(100);
            }
        }
        // These Jetty servers are never stopped here; they live until the JVM exits.
        for (int port : new int[] {8080, 8082}) {
            Server server = new Server(port);
            server.setHandler(new WebAppContext("src/main/webapp", "/security"));
            server.start();
        }
        started = true;
    }

    /** Logs in at the stand-in SSO server and returns the service ticket it hands to the service. */
    public static String login(String user, String password, String service) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create("http://localhost:8081/sso/login").toURL().openConnection();
        // Redirects are not followed, so the Location header with the ticket stays readable.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.getOutputStream().write(("username=" + user + "&password=" + password
            + "&service=" + URLEncoder.encode(service, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        String location = connection.getHeaderField("Location");
        // Takes everything after ticket=, so ticket must be the last parameter. A missing Location
        // throws NullPointerException.
        return location.substring(location.indexOf("ticket=") + "ticket=".length());
    }

    /**
     * A request whose session CASFilter filled after validating a ticket of the user,
     * with a proxy-granting ticket for the proxy callback of the app on 8080.
     */
    public static MockHttpServletRequest casLogin(String user, String password) throws Exception {
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("edu.welvivo.its.tp.cas.client.filter.validateUrl", "http://localhost:8081/sso/proxyValidate");
        config.addInitParameter("edu.welvivo.its.tp.cas.client.filter.proxyCallbackUrl", "http://localhost:8080/security/proxyCallback");
        CASFilter filter = new CASFilter();
        filter.init(config);
        // The service must equal the one CASFilter builds from this request: host localhost, port
        // 80, so no port appears.
        MockHttpServletRequest request = request("/page?ticket=" + login(user, password, "http://localhost/security/page"));
        filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
        return request;
    }

    /** A GET request to /security + pathAndQuery, with its query string and parameters. */
    public static MockHttpServletRequest request(String pathAndQuery) {
        // Splits on the first ? only. Every pair needs an =, or nameValue[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = pathAndQuery.split("\\?", 2);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/security" + parts[0]);
        request.setContextPath("/security");
        if (parts.length > 1) {
            request.setQueryString(parts[1]);
            for (String pair : parts[1].split("&")) {
                String[] nameValue = pair.split("=", 2);
                // Values are URL-decoded but names are not; the query string keeps its encoding.
                request.addParameter(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return request;
    }

    /** The settings of securityClient.properties, as the client has loaded them. */
    public static Properties ssoProperties() throws Exception {
        // Reads the private ssoProp of the singleton by reflection, so changes hit the live
        // settings. Callers must remove what they add.
        Field field = SSOPropertiesUtil.class.getDeclaredField("ssoProp");
        field.setAccessible(true);
        return (Properties) field.get(SSOPropertiesUtil.getInstance());
    }
}
