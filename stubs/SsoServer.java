/*
 * SsoServer: a plain stand-in, not the real servers, for the two sign-in services that the
 * Security client talks to and that can't be had here:
 *  - the CAS single sign-on server: /sso/login, /sso/proxyValidate (CAS 2.0 XML), /sso/proxy, /sso/logout;
 *  - the security server's user service: /sso/services/user, /sso/services/authenticate.
 * It runs on the JDK alone and listens on the loopback address only; its users are read from a
 * properties file (see stubs/users.properties). Tickets are single-use and live in memory.
 *
 *     java stubs/SsoServer.java [port] [users file]        (defaults 8081 and stubs/users.properties)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class SsoServer {

    /** A ticket: whose it is, the service it was issued for, and the pgtUrl of a proxy ticket. */
    record Ticket(String user, String service, String proxy) {}

    static final Properties users = new Properties();
    /**
     * Service and proxy tickets stay here until validated, with no time limit; a CAS server
     * expires an unused service ticket after a short time.
     */
    static final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    /**
     * Proxy-granting tickets are never removed while the process runs, whereas a CAS server
     * expires them.
     */
    static final Map<String, Ticket> grantingTickets = new ConcurrentHashMap<>();
    static final AtomicLong counter = new AtomicLong();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        try (FileReader reader = new FileReader(args.length > 1 ? args[1] : "stubs/users.properties", StandardCharsets.UTF_8)) {
            users.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sso/", SsoServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("SsoServer (stand-in CAS server and user service) listening on http://localhost:" + port + "/sso/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            boolean post = exchange.getRequestMethod().equals("POST");
            if (post)
                params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = exchange.getRequestURI().getPath();
            switch (path) {
                case "/sso/login" -> login(exchange, params, post);
                case "/sso/proxyValidate" -> proxyValidate(exchange, params);
                case "/sso/proxy" -> proxy(exchange, params);
                case "/sso/logout" -> {
                    if (params.get("service") != null)
                        redirect(exchange, params.get("service"));
                    else
                        send(exchange, 200, "text/html", "<html><body>logged out</body></html>");
                }
                case "/sso/services/user" -> user(exchange, params);
                case "/sso/services/authenticate" -> send(exchange, 200, "text/plain", String.valueOf(
                        params.get("password") != null && params.get("password").equals(users.getProperty(params.get("userId") + ".password"))
                        && params.get("instID") != null && params.get("instID").equals(users.getProperty(params.get("userId") + ".instID"))));
                default -> send(exchange, 404, "text/plain", "not found: " + path);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /**
     * No ticket-granting cookie is set: every GET shows the form and every POST checks the
     * password again, unlike a CAS server, which issues a ticket without the form while its SSO
     * cookie is valid.
     */
    static void login(HttpExchange exchange, Map<String, String> params, boolean post) throws IOException {
        String service = params.getOrDefault("service", "");
        String user = params.get("username");
        String message = "";
        if (post) {
            String password = users.getProperty(user + ".password");
            if (password != null && password.equals(params.get("password"))) {
                if (service.isEmpty()) {
                    send(exchange, 200, "text/html", "<html><body>logged in as " + escape(user) + "</body></html>");
                    return;
                }
                String ticket = "ST-" + counter.incrementAndGet();
                tickets.put(ticket, new Ticket(user, service, null));
                redirect(exchange, service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
                return;
            }
            message = "<p>Wrong user name or password.</p>";
        }
        send(exchange, 200, "text/html", "<html><body><h1>SSO login (stand-in)</h1>" + message
                + "<form method=\"post\" action=\"/sso/login\"><input type=\"hidden\" name=\"service\" value=\"" + escape(service) + "\">"
                + "User <input name=\"username\"> Password <input type=\"password\" name=\"password\">"
                + " <input type=\"submit\" value=\"Login\"></form></body></html>");
    }

    static void proxyValidate(HttpExchange exchange, Map<String, String> params) throws IOException {
        String ticketId = params.getOrDefault("ticket", "");
        Ticket ticket = tickets.remove(ticketId);
        if (ticket == null) {
            casReply(exchange, "<cas:authenticationFailure code=\"INVALID_TICKET\">ticket '" + escape(ticketId) + "' not recognized</cas:authenticationFailure>");
            return;
        }
        if (!withoutQuery(ticket.service()).equals(withoutQuery(params.getOrDefault("service", "")))) {
            casReply(exchange, "<cas:authenticationFailure code=\"INVALID_SERVICE\">ticket '" + escape(ticketId) + "' does not match supplied service</cas:authenticationFailure>");
            return;
        }
        String grantingTicket = "";
        String pgtUrl = params.get("pgtUrl");
        // Any pgtUrl is called back, plain http included; the CAS protocol requires an https
        // callback whose certificate the server checks.
        if (pgtUrl != null) {
            long n = counter.incrementAndGet();
            if (callback(pgtUrl + (pgtUrl.contains("?") ? "&" : "?") + "pgtIou=PGTIOU-" + n + "&pgtId=PGT-" + n)) {
                grantingTickets.put("PGT-" + n, new Ticket(ticket.user(), pgtUrl, null));
                grantingTicket = "<cas:proxyGrantingTicket>PGTIOU-" + n + "</cas:proxyGrantingTicket>";
            }
        }
        casReply(exchange, "<cas:authenticationSuccess><cas:user>" + escape(users.getProperty(ticket.user() + ".token", ticket.user()))
                + "</cas:user>" + grantingTicket
                + (ticket.proxy() == null ? "" : "<cas:proxies><cas:proxy>" + escape(ticket.proxy()) + "</cas:proxy></cas:proxies>")
                + "</cas:authenticationSuccess>");
    }

    static void proxy(HttpExchange exchange, Map<String, String> params) throws IOException {
        Ticket grantingTicket = grantingTickets.get(params.getOrDefault("pgt", ""));
        if (grantingTicket == null || params.get("targetService") == null) {
            casReply(exchange, "<cas:proxyFailure code=\"BAD_PGT\">unrecognized pgt: '" + escape(params.get("pgt")) + "'</cas:proxyFailure>");
            return;
        }
        String ticket = "PT-" + counter.incrementAndGet();
        tickets.put(ticket, new Ticket(grantingTicket.user(), params.get("targetService"), grantingTicket.service()));
        casReply(exchange, "<cas:proxySuccess><cas:proxyTicket>" + ticket + "</cas:proxyTicket></cas:proxySuccess>");
    }

    /** The user's fields as java.util.Properties text; 404 for an unknown user or another institute. */
    static void user(HttpExchange exchange, Map<String, String> params) throws IOException {
        String userId = params.get("userId");
        String instID = users.getProperty(userId + ".instID");
        String institute = params.getOrDefault("institute", "");
        if (instID == null || !(instID.equals(institute) || instID.equals(String.format("%02d", institute.length()) + institute))) {
            send(exchange, 404, "text/plain", "no user " + userId + " in institute " + institute);
            return;
        }
        Properties fields = new Properties();
        for (String key : users.stringPropertyNames()) {
            String field = key.substring(key.indexOf('.') + 1);
            if (key.startsWith(userId + ".") && !field.equals("password") && !field.equals("token"))
                fields.setProperty(field, users.getProperty(key));
        }
        fields.setProperty("userID", userId);
        fields.setProperty("subSysId", params.getOrDefault("sysIdStr", ""));
        StringWriter writer = new StringWriter();
        fields.store(writer, null);
        send(exchange, 200, "text/plain", writer.toString());
    }

    static boolean callback(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            return connection.getResponseCode() == 200;
        } catch (IOException | IllegalArgumentException e) {
            System.out.println("proxy callback failed: " + url + ": " + e);
            return false;
        }
    }

    static String withoutQuery(String url) {
        return url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
    }

    static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static String escape(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void casReply(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/xml", "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + body + "</cas:serviceResponse>");
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
