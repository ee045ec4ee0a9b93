/*
 * Ends the CAS session and redirects the browser to the SSO server's logout page, with a service
 * URL to return to. The SSO base is looked up in the application's own properties by server name
 * and then by defaultSSOUrl through Util.getProperty, then in securityClient.properties by server
 * name. Otherwise the logout URL fixed in init is used. Every HTTP request reaching this filter is
 * redirected and never passed down the chain.
 */
package edu.welvivo.its.tp.cas.client.filter;

import edu.welvivo.its.tp.cas.client.Util;
import edu.welvivo.its.tp.cas.util.SSOPropertiesUtil;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Logout filter: invalidates the CAS session and redirects
 * to the SSO server's logout page.
 */
public class LogoutFilter implements Filter {

    /**
     * Same key CASFilter uses to mark a session as logged in.
     */
    public static final String CAS_FILTER_TOKENSTRING =
        "edu.welvivo.its.tp.cas.client.filter.tokenString";
    
    public static final String defaultSSOUrl = "defaultSSOUrl";
    
    /**
     * Fallback logout URL: the logoutUrl init parameter, replaced in init by the defaultSSOUrl
     * value plus "/sso/logout" when that property is readable.
     */
    private String defaultCasLogout;
  
    public void init(FilterConfig config) throws ServletException {
    	defaultCasLogout = config.getInitParameter
        ("edu.welvivo.its.tp.cas.client.filter.logoutUrl");
    	
    	String logoutUrl = null;
    	try{
    		logoutUrl = SSOPropertiesUtil.getInstance().getProperty(defaultSSOUrl);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	 if (logoutUrl != null) {
    		 defaultCasLogout = logoutUrl + "/sso/logout";
    	 }
    }

    public void doFilter(ServletRequest request,
                         ServletResponse response,
                         FilterChain fc)
    throws ServletException, IOException {

        // only HTTP is supported
        if (request instanceof HttpServletRequest &&
        response instanceof HttpServletResponse) {
            HttpSession session = ((HttpServletRequest) request).getSession();
            
            String casLogout = null;
            HttpServletRequest httpRequest = (HttpServletRequest) request ;
            // <contextName>.properties wins over securityClient.properties
            String contextName = httpRequest.getContextPath().replaceFirst("/", "");
            String definedSSOUrl = Util.getProperty(contextName, request.getServerName());
            if (definedSSOUrl == null)
                definedSSOUrl = Util.getProperty(contextName, defaultSSOUrl);
         try {
            if (definedSSOUrl == null)
                definedSSOUrl = SSOPropertiesUtil.getInstance().getProperty(request.getServerName());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if(definedSSOUrl != null) {
            casLogout = definedSSOUrl + "/sso/logout";
            System.out.println("Find sso url with server \" " +  request.getServerName() +  " \" in securityClient.properties . Use defined SSO url : " + casLogout);
        }else {
            casLogout = defaultCasLogout;
        }
        
            // Only sessions holding a CAS token string are invalidated; any other session is left
            // as it is.
            if (session != null &&
                session.getAttribute(CAS_FILTER_TOKENSTRING)!= null) {
                session.invalidate();
            }
            // getService returns an already encoded value, so it is appended directly as the
            // service parameter.
            String targetUrl = casLogout + "?service=" + getService(httpRequest) ;
            ((HttpServletResponse) response).sendRedirect(targetUrl);
            return ;
        } else {
            throw new ServletException
                ("CASFilter protects only HTTP resources");
        }
    }

    public void destroy() {}

    /**
     * A non-empty "backto" parameter wins, with "&" turned into "%26" so it stays one query value;
     * otherwise the scheme, host and context path are joined and URL-encoded.
     */
    private String getService(HttpServletRequest request)
    throws ServletException {
        String casWelcomeUrl = null;
        String backto = request.getParameter("backto");
        if (backto != null && (!backto.equalsIgnoreCase("")))
            casWelcomeUrl = backto.replace("&", "%26");
        
        String casServerName = null;
        int port = request.getServerPort();
        if(port != 80 && port != 443) {
            casServerName = request.getServerName() + ":" + request.getServerPort();
        } else {
            casServerName = request.getServerName();
        }

        if (casServerName == null && casWelcomeUrl == null) {
            throw new ServletException
                ("need one of the following configuration parameters: " +
                 "edu.welvivo.its.tp.cas.client.filter.welcomeUrl or " +
                 "edu.welvivo.its.tp.cas.client.filter.serverName");
        }

        if (casWelcomeUrl == null) {
            StringBuffer sb = new StringBuffer();
            
            try {
				// isSecure "true" or "false" forces the scheme; any other or missing value, or a
				// read failure, falls back to request.isSecure().
				String isSecure = SSOPropertiesUtil.getInstance().getProperty("isSecure");
				if (isSecure != null && isSecure.equalsIgnoreCase("true")) {
		           sb.append("https://");
				} else if (isSecure != null && isSecure.equalsIgnoreCase("false")) {
		           sb.append("http://");
				} else {
		           if (request.isSecure())
		               sb.append("https://");
		           else
		               sb.append("http://");
				}
			} catch (Exception e) {
				e.printStackTrace();
				sb.append(request.isSecure() ? "https://" : "http://");
			}

            sb.append(casServerName);
            sb.append(request.getContextPath());
            casWelcomeUrl = URLEncoder.encode(sb.toString());
        }

        return casWelcomeUrl;
    }
}
