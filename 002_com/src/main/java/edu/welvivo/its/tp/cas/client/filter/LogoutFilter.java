package edu.welvivo.its.tp.cas.client.filter;

import edu.welvivo.its.tp.cas.client.Util;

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
 * Logout a CAS authenticated user.
 * 
 */
public class LogoutFilter implements Filter {

    /**
     * The name of the (HttpSession) attribute whose presence marks a
     * CAS authenticated session.
     */
    public static final String CAS_FILTER_TOKENSTRING 
        = "edu.welvivo.its.tp.cas.client.filter.tokenString";

    public static final String defaultSSOUrl = "defaultSSOUrl";
    
    private String defaultCasLogout;
    private String casWelcomeUrl;

    /**
     * Reads the default CAS logout URL from the filter configuration.
     * @param filterConfig Describes this filter's configuration
     */
    public void init (FilterConfig filterConfig) 
        throws ServletException {
        defaultCasLogout 
            = filterConfig.getInitParameter ("edu.welvivo.its.tp.cas.client.filter.logoutUrl");
    }

    /**
     * Invalidates the session if it holds authentication information and
     * redirects the user to the CAS logout URL, passing this application's
     * base URL as the service.
     */
    public void doFilter (ServletRequest request,
			  ServletResponse response,
			  FilterChain fc)
        throws ServletException,
	       IOException {

        // we rely on HTTP facilities
        if (! (request instanceof HttpServletRequest)
            || ! (response instanceof HttpServletResponse))
            throw new ServletException ("CASFilter protects only HTTP resources");
        
        // normal (user) case: log out
        HttpSession session = ((HttpServletRequest)request).getSession ();
        String casLogout = null;
        
        String contextName 
        = ((HttpServletRequest)request).getContextPath().substring(1);
        String logoutUrl = null;
        try {
            logoutUrl = Util.getProperty(contextName, defaultSSOUrl);
        } catch (Exception se) {
            se.printStackTrace();
        }
        if(logoutUrl!=null){
            defaultCasLogout = logoutUrl+"/sso/logout";
        }
        String definedSSOUrl = null; 
        try {
            definedSSOUrl = Util.getProperty(contextName, request.getServerName());
        } catch (Exception factory) {
            factory.printStackTrace();
        }

        if(definedSSOUrl!=null){
            casLogout = definedSSOUrl + "/sso/logout";
            System.out.println("Find sso url with server \" " + request.getServerName() + " \" in "+contextName+".properties . Use defined SSO url : " + casLogout);
        }else{
            casLogout = defaultCasLogout; 
        }
        if (session != null
        	&& session.getAttribute (CAS_FILTER_TOKENSTRING) != null) {
                session.invalidate();
	}
        String targetUrl = casLogout + "?service=" 
                                    +  getService((HttpServletRequest)request);
        ((HttpServletResponse)response).sendRedirect (targetUrl);
    }
    
    public void destroy() {}

    // Builds the URL-encoded base URL of this application, omitting the default ports.
    private String getService(HttpServletRequest request)throws ServletException{
        String casServerName = null;
        casWelcomeUrl = null;
        
        int port = request.getServerPort();
        if((port!=80) && (port!=443))
            casServerName = request.getServerName() + ":" + request.getServerPort();
        else
            casServerName = request.getServerName();
        
        if(casServerName==null && casWelcomeUrl==null) {
             throw new ServletException("need one of the following configuration parameters: edu.welvivo.its.tp.cas.client.filter.welcomeUrl or edu.welvivo.its.tp.cas.client.filter.serverName");
        }
        if(casWelcomeUrl==null) {
                StringBuffer sb = new StringBuffer();
                    
                if(request.isSecure())
                    sb.append("https://");
                else
                    sb.append("http://");

                sb.append (casServerName);
                sb.append (request.getContextPath());
                    
                casWelcomeUrl = URLEncoder.encode(sb.toString());
        }
        return casWelcomeUrl;
        
    }
}
