package edu.welvivo.its.tp.cas.proxy;

import edu.welvivo.its.tp.cas.client.CASReceipt;
import edu.welvivo.its.tp.cas.client.ProxyTicketValidator;
import edu.welvivo.its.tp.cas.client.filter.CASFilter;
import edu.welvivo.its.tp.cas.util.SSOPropertiesUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet at the proxy callback URL: the CAS server hands it the
 * proxy-granting ticket (pgtId) of each pgtIou it issues.
 */
public class ProxyTicketReceptor extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * The map is static because the CAS server delivers the PGT in its own request, apart from the
     * user's session. Entries stay until removeProxyGrantingTicket is called.
     */
    private static final Map<String, String> pgtMap = new ConcurrentHashMap<String, String>();

    /**
     * A request that lacks either parameter is ignored. Nothing is written to the response.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        String pgtIou = request.getParameter("pgtIou");
        String pgtId = request.getParameter("pgtId");
        if (pgtIou != null && pgtId != null)
            pgtMap.put(pgtIou, pgtId);
    }

    /** Forgets the PGT of the pgtIou, once the receipt that holds it has left its session. */
    public static void removeProxyGrantingTicket(String pgtIou) {
        pgtMap.remove(pgtIou);
    }

    /**
     * Returns a proxy ticket for targetUrl: the one kept in the session for
     * the application appId, else a new one from the CAS server.
     * @return the ticket, or null without receipt or PGT, or when the server refuses
     */
    public static String getProxyTicket(HttpServletRequest request, String targetUrl, String appId)
    throws IOException {
        HttpSession session = request.getSession();
        CASReceipt receipt = (CASReceipt) session.getAttribute(CASFilter.CAS_FILTER_RECEIPT);
        if (receipt == null || receipt.getPgtIou() == null)
            return null;
        // The ticket is cached per pgtIou and appId, not per targetUrl. Later calls for the same
        // appId return the cached ticket without asking the server.
        String key = receipt.getPgtIou() + "-" + appId;
        String ticket = (String) session.getAttribute(key);
        if (ticket != null)
            return ticket;
        String pgt = pgtMap.get(receipt.getPgtIou());
        if (pgt == null)
            return null;

        String ssoUrl;
        try {
            // Only defaultSSOUrl is used here, not the server-name key the filters check first.
            ssoUrl = SSOPropertiesUtil.getInstance().getProperty(CASFilter.defaultSSOUrl);
        } catch (Exception e) {
            throw new IOException(e);
        }
        String reply = ProxyTicketValidator.readUrl(ssoUrl + "/sso/proxy?pgt=" + URLEncoder.encode(pgt, "UTF-8")
            + "&targetService=" + URLEncoder.encode(targetUrl, "UTF-8"));
        // The reply is scanned as text for the "cas:" prefixed tag, so a reply that uses another
        // prefix or fails yields null.
        int start = reply.indexOf("<cas:proxyTicket>");
        int end = reply.indexOf("</cas:proxyTicket>");
        if (start < 0 || end < 0)
            return null;
        ticket = reply.substring(start + "<cas:proxyTicket>".length(), end).trim();
        session.setAttribute(key, ticket);
        return ticket;
    }
}
