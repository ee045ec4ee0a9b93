/*
 * Builds the validate URL from the CAS address, service, ticket, renew flag and optional callback
 * URL, fetches the reply with readUrl, and parses it with SAX into fields the getters expose.
 * Setters must run first; casValidateUrl, service and serviceTicket are used with no null check.
 * Success is flagged at the start tag, while user, pgtIou, proxy entries and the failure message
 * come from element text read at the end tag. proxyList is only appended to, so a second validate
 * on one instance adds to the first list.
 */
package edu.welvivo.its.tp.cas.client;

import edu.welvivo.its.tp.cas.util.TrustAnyHostnameVerifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Validates a service or proxy ticket against the CAS server's
 * proxyValidate URL and reads its CAS 2.0 XML reply.
 */
public class ProxyTicketValidator {

    private String casValidateUrl;
    private String serviceTicket;
    private String service;
    private boolean renew;
    private String proxyCallbackUrl;

    private String response;
    private boolean authenticationSuccesful;
    private String user;
    private String pgtIou;
    private List<String> proxyList = new ArrayList<String>();
    private String errorCode;
    private String errorMessage;

    public void setCasValidateUrl(String casValidateUrl) {
        this.casValidateUrl = casValidateUrl;
    }

    public void setServiceTicket(String serviceTicket) {
        this.serviceTicket = serviceTicket;
    }

    /** @param service the service URL, already URL-encoded */
    public void setService(String service) {
        this.service = service;
    }

    public void setRenew(boolean renew) {
        this.renew = renew;
    }

    public void setProxyCallbackUrl(String proxyCallbackUrl) {
        this.proxyCallbackUrl = proxyCallbackUrl;
    }

    /**
     * Sends the ticket to the CAS server and reads its reply.
     */
    public void validate() throws IOException, SAXException, ParserConfigurationException {
        String url = casValidateUrl + (casValidateUrl.indexOf('?') < 0 ? "?" : "&")
            + "service=" + service
            + "&ticket=" + URLEncoder.encode(serviceTicket, "UTF-8")
            + (renew ? "&renew=true" : "")
            + (proxyCallbackUrl != null ? "&pgtUrl=" + URLEncoder.encode(proxyCallbackUrl, "UTF-8") : "");
        response = readUrl(url);

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes localName the name without its "cas:" prefix, which is what
        // the handler compares.
        factory.setNamespaceAware(true);
        // Any reply with a DOCTYPE is rejected, so it cannot declare entities. A parser that does
        // not recognise this Xerces feature makes setFeature throw.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.newSAXParser().parse(new InputSource(new StringReader(response)), new DefaultHandler() {
            private StringBuffer text = new StringBuffer();

            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                // Clearing at every start tag means only text after the last start tag reaches
                // endElement. A parent such as authenticationFailure therefore gets its own text
                // only when it has no child elements.
                text.setLength(0);
                if (localName.equals("authenticationSuccess"))
                    authenticationSuccesful = true;
                else if (localName.equals("authenticationFailure"))
                    errorCode = attributes.getValue("code");
            }

            // The parser may deliver one element's text in several pieces, so they are appended.
            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }

            public void endElement(String uri, String localName, String qName) {
                String value = text.toString().trim();
                if (localName.equals("user"))
                    user = value;
                else if (localName.equals("proxyGrantingTicket"))
                    pgtIou = value;
                else if (localName.equals("proxy"))
                    proxyList.add(value);
                else if (localName.equals("authenticationFailure"))
                    errorMessage = value;
            }
        });
    }

    /**
     * Reads the body of a GET request to the URL; an HTTPS connection
     * checks the host name with TrustAnyHostnameVerifier.
     */
    public static String readUrl(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection)
            ((HttpsURLConnection) connection).setHostnameVerifier(new TrustAnyHostnameVerifier());
        // An HTTP error status makes getInputStream throw, so no error page body is returned.
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;)
                out.write(buffer, 0, n);
            // The body is decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public boolean isAuthenticationSuccesful() {
        return authenticationSuccesful;
    }

    public String getUser() {
        return user;
    }

    public String getPgtIou() {
        return pgtIou;
    }

    public List<String> getProxyList() {
        return proxyList;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getResponse() {
        return response;
    }
}
