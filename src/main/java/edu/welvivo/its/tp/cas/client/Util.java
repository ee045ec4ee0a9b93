package edu.welvivo.its.tp.cas.client;

import edu.welvivo.its.tp.cas.util.FileProperties;

import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers shared by the CAS filters.
 */
public class Util {

    /**
     * Reads a key of the context's own &lt;contextName&gt;.properties.
     * @return the value, or null when the file or the key is absent
     */
    public static String getProperty(String contextName, String key) {
        return new FileProperties().readValue(contextName + ".properties", key);
    }

    /**
     * Whether the request path (the URI without the context path) is one of
     * the comma-separated entries of excludeUrl; an entry ending in "*"
     * matches every path that starts with it.
     */
    public static boolean isMatchUrl(HttpServletRequest request, String excludeUrl) {
        if (excludeUrl == null || excludeUrl.trim().equals(""))
            return false;
        // For example, URI "/app/a/b.do" with context path "/app" gives "/a/b.do", so excludeUrl
        // entries are written without the context and start with "/".
        String path = request.getRequestURI().substring(request.getContextPath().length());
        for (String url : excludeUrl.split(",")) {
            url = url.trim();
            if (url.endsWith("*") ? path.startsWith(url.substring(0, url.length() - 1)) : path.equals(url))
                return true;
        }
        return false;
    }

    /**
     * Whether the context name (the context path without its "/") is a key of the map.
     */
    public static boolean isExcluedContext(HttpServletRequest request, Map excludeContextMap) {
        return excludeContextMap.containsKey(request.getContextPath().replaceFirst("/", ""));
    }

    /**
     * Builds the URL-encoded service URL of the request, without its ticket parameter.
     */
    public static String getService(HttpServletRequest request, String casServerName) {
        StringBuffer sb = new StringBuffer(request.isSecure() ? "https://" : "http://");
        sb.append(casServerName).append(request.getRequestURI());
        if (request.getQueryString() != null) {
            String query = "";
            for (String param : request.getQueryString().split("&")) {
                // Every "ticket=" parameter is dropped so the service matches the one the ticket
                // was issued for. A parameter such as "myticket=" is kept.
                if (!param.startsWith("ticket="))
                    query += (query.equals("") ? "?" : "&") + param;
            }
            sb.append(query);
        }
        // The one-argument URLEncoder.encode uses the platform default charset.
        return URLEncoder.encode(sb.toString());
    }
}
