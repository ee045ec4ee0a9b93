/*
 * Guards HTTP resources behind CAS single sign-on. A request passes straight through when it
 * matches the exclude pattern, when its session already holds a validated token string, or when a
 * business system has handed over a user with the right system id and verify code. Otherwise a
 * request without a "ticket" parameter is redirected to the SSO login page. A request with a
 * ticket is validated against the SSO server, and the colon-separated token string it yields is
 * copied field by field into session attributes before the optional portal login hook and context
 * initializer run. Settings come from filter init parameters and from securityClient.properties
 * via SSOPropertiesUtil, loaded by init before any doFilter call.
 */
package edu.welvivo.its.tp.cas.client.filter;

import edu.welvivo.its.tp.cas.client.CASReceipt;
import edu.welvivo.its.tp.cas.client.IContextInit;
import edu.welvivo.its.tp.cas.client.ProxyTicketValidator;
import edu.welvivo.its.tp.cas.client.Util;
import edu.welvivo.its.tp.cas.util.LoginInterface;
import edu.welvivo.its.tp.cas.util.SSOPropertiesUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * CAS Filter, must be placed before any resource to be protected
 * in the deployment descriptor (web.xml).
 */
public class CASFilter implements Filter {

    /**
     * Session key for the full token string from ticket validation; its presence is what marks a
     * session as logged in, and LogoutFilter checks the same key.
     */
    public static final String CAS_FILTER_TOKENSTRING = 
        "edu.welvivo.its.tp.cas.client.filter.tokenString";
    /**
     * Session key for the CASReceipt built from the proxy-granting ticket IOU after a successful
     * validation.
     */
    public static final String CAS_FILTER_RECEIPT = 
        "edu.welvivo.its.tp.cas.client.filter.receipt";
    /**
     * Session key for the user name, taken from the first token field or from bussSysUsrId on a
     * business-system handover.
     */
    public static final String CAS_FILTER_USER = 
        "CAS_FILTER_USER";
    
    /**
     * Keys for the later token fields; each value string equals its constant's name.
     */
    public static final String CAS_FILTER_MOBILE = 
        "CAS_FILTER_MOBILE";
    public static final String CAS_FILTER_EMAIL = 
        "CAS_FILTER_EMAIL";
    public static final String CAS_FILTER_IDNUMBER = 
        "CAS_FILTER_IDNUMBER";
    
    public static final String CAS_FILTER_DN = 
        "CAS_FILTER_DN";
    
    public static final String CAS_FILTER_INSTITUTE =
    	    "CAS_FILTER_INSTITUTE";
    
    public static final String CAS_FILTER_USERTYPE = 
        "CAS_FILTER_USERTYPE";

    /**
     * Property holding the base SSO server URL, to which "/sso/login" or "/sso/proxyValidate" is
     * appended.
     */
    public static final String defaultSSOUrl = "defaultSSOUrl";
    
    // SESSion properties start
    public static final String CAS_FILTER_BUSS_SYS = 
        "CAS_FILTER_BUSS_SYS";
    
    /**
     * The stored attribute name is "CAS_FILTER_BUSS_SYS_VFY", which differs from the constant's
     * own name.
     */
    public static final String CAS_FILTER_BUSS_SYS_VFY_CODE = 
        "CAS_FILTER_BUSS_SYS_VFY";
    
    /**
     * Verify code a business system must send as "vfyCode"; loaded in init from the
     * LOCAL_BUSS_SYS_CODE property, and while it is null no handover is accepted.
     */
    private String localBusSysCode;
    
    public static final String LOCAL_BUSS_SYS_CODE = "LOCAL_BUSS_SYS_CODE";
    
    /**
     * Names of securityClient.properties entries read per request: the portal login switch and
     * class, the system id and user type sent to the login page, and the inform flag and path.
     */
    public static final String IsPortalLogin = "isPortalLogin";
    public static final String LoginClassName = "loginClassName";
    public static final String SysIdStr = "SysIdStr"; 
    public static final String UserType = "UserType";
    public static final String IsInform = "isInform"; 
    public static final String InformPath = "informPath"; 
    
    // session properties end
    
    private String defaultCasLogin;
    private String casAuthorizedProxy;  // str seq of authorized proxy chains
    private String casServiceUrl;       // used for SSO
    private String casRenew;            // used for if we need to renew the ticket in the request
    private String excludeUrl;			// used to exclude sso url
    /**
     * Explicit validation endpoint; when null or empty, doFilter derives one from the SSO server
     * properties instead.
     */
    private String validateUrl;
    /**
     * Handed to the ProxyTicketValidator so the SSO server can deliver a proxy-granting ticket.
     */
    private String casProxyCallbackUrl;
    /**
     * Optional hook created in init, called after each successful ticket validation.
     */
    private IContextInit contextInit;

    /**
     * When true, every request is wrapped in CASFilterRequestWrapper before any other handling; a
     * missing or non-"true" init value gives false.
     */
    private boolean wrapRequest;

    public void init(FilterConfig config) throws ServletException {
        defaultCasLogin = config.getInitParameter
            ("edu.welvivo.its.tp.cas.client.filter.loginUrl");
        validateUrl = config.getInitParameter
            ("edu.welvivo.its.tp.cas.client.filter.validateUrl");
        casServiceUrl = config.getInitParameter
            ("edu.welvivo.its.tp.cas.client.filter.serviceUrl");
        casAuthorizedProxy = config.getInitParameter
            ("edu.welvivo.its.tp.cas.client.filter.authorizedProxy");
        casRenew = config.getInitParameter
            ("edu.welvivo.its.tp.cas.client.filter.renew");
        wrapRequest = Boolean.valueOf
            (config.getInitParameter
             ("edu.welvivo.its.tp.cas.client.filter.wrapRequest")).booleanValue();
        excludeUrl = config.getInitParameter("excludeUrl");
        casProxyCallbackUrl = config.getInitParameter
            ("edu.welvivo.its.tp.cas.client.filter.proxyCallbackUrl");
        String contextInitClass = config.getInitParameter
            ("edu.welvivo.its.tp.cas.client.filter.contextInit");
        // The named class needs a public no-argument constructor and must implement IContextInit;
        // any failure, including a bad cast, becomes a ServletException and the filter does not
        // start.
        try {
            if (contextInitClass != null)
                contextInit = (IContextInit) Class.forName(contextInitClass).newInstance();
        } catch (Exception e) {
            throw new ServletException(e);
        }
        
        String loginUrl = null;
        // A properties read failure only logs a warning, leaving the loginUrl init parameter in
        // effect.
        try{
        	loginUrl = SSOPropertiesUtil.getInstance().getProperty(defaultSSOUrl);
        	localBusSysCode = SSOPropertiesUtil.getInstance().getProperty(LOCAL_BUSS_SYS_CODE);
        }catch(Exception e){
		System.out.println("WARN !!! can not get securityClient.properties parameter. " + e);
        }
        // A defaultSSOUrl value X makes the default login URL X/sso/login, replacing the init
        // parameter.
        if (loginUrl != null) {
            defaultCasLogin = loginUrl + "/sso/login";
            System.out.println("defaultCasLogin:"+defaultCasLogin);
        }

    }    
    /**
     * Picks the SSO base for this host, falls back to the default login URL, and appends the
     * encoded service and the system parameters; returns null when no login URL is configured.
     */
    public String getCasLoginURL(ServletRequest request) throws ServletException{
    String casLogin = null;
    String definedSSOUrl = null;
    try {
        // The request's server name is used as a property key, so each host name can map to its
        // own SSO server.
        definedSSOUrl = SSOPropertiesUtil.getInstance().getProperty(request.getServerName());

    } catch (Exception e1) {
        e1.printStackTrace();
    }
    if(definedSSOUrl != null) {
        casLogin = definedSSOUrl + "/sso/login";
    }else {
        casLogin = defaultCasLogin;
    }

        if (casLogin == null || casLogin.equalsIgnoreCase(""))
            return null;
    String sysIdStr = null;
    String userType = null;
    try{
        sysIdStr = SSOPropertiesUtil.getInstance().getProperty(SysIdStr);
        userType = SSOPropertiesUtil.getInstance().getProperty(UserType);
    }catch(Exception e){
        System.out.println("WARN !!! can not get securityClient.properties parameter. " + e);
    }
    
    String isInform = null;
    String informPath = null;
    try{
        isInform = SSOPropertiesUtil.getInstance().getProperty(IsInform);
        informPath = SSOPropertiesUtil.getInstance().getProperty(InformPath);
    }catch(Exception e){
        System.out.println("WARN !!! can not get securityClient.properties parameter. " + e);
    }
    
    String ssoHttpsStr = casLogin.substring(0, casLogin.indexOf("://"));
    
    // lets the caller specify a different login page
    String loginPage = request.getParameter("loginPage");
    
    // Inform mode applies only when isInform is "1" in any case and informPath is set; it returns
    // early, so loginPage is not forwarded.
    if (isInform != null && isInform.equalsIgnoreCase("1") && informPath != null){
        casLogin += "?service="
            + getService((HttpServletRequest) request)
            + ((casRenew != null && !casRenew.equals("")) ? 
                "&renew=" + casRenew : "")
            + "&" + "sysIdStr=" + sysIdStr
            + "&" + "userType=" + userType
            + "&" + "ssoHttpsStr=" + ssoHttpsStr
            + "&" + "informPath=" + informPath;

        return casLogin;
    }

    // The service value is already URL-encoded by getService, so it can sit inside this query
    // string.
    casLogin += "?service="
        + getService((HttpServletRequest) request)
        + ((casRenew != null && !casRenew.equals("")) ? 
                "&renew=" + casRenew : "")
        + "&" + "sysIdStr=" + sysIdStr
        + "&" + "userType=" + userType;
          
        // loginPage comes from the request and is URL-encoded before being appended.
        if(loginPage != null && !loginPage.equalsIgnoreCase("")){
            casLogin += "&" + "loginPage=" + URLEncoder.encode(loginPage);
        }
    
    return casLogin;
}
    /**
     * Checks run in a fixed order: exclusion, token session, business-system session,
     * business-system handover, then ticket redirect or validation.
     */
    public void doFilter(ServletRequest request, 
                         ServletResponse response, 
                         FilterChain fc) 
    throws ServletException, IOException {

        // only HTTP is supported
        if (!(request instanceof HttpServletRequest) ||
            !(response instanceof HttpServletResponse)) {
            throw new ServletException
                ("CASFilter protects only HTTP resources");
        }
        
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // Wrapping comes before the exclusion check, so excluded resources also receive the
        // wrapped request.
        if (wrapRequest)
            httpRequest = new CASFilterRequestWrapper(httpRequest);
        
        // Requests that Util.isMatchUrl matches against excludeUrl skip all CAS handling.
        if (Util.isMatchUrl(httpRequest, excludeUrl)) {
        	fc.doFilter(httpRequest, response);
        	return;
        }
        // if the session is there, we're OK
        HttpSession session = httpRequest.getSession();
        if (session != null &&
            session.getAttribute(CAS_FILTER_TOKENSTRING)!= null) {
            // user is already logged in.

            fc.doFilter(httpRequest, response);
            return;
        }
        
        // Business-system sessions hold a user and a business system but no token string, so they
        // are recognised here.
        if (session != null && session
            .getAttribute(CAS_FILTER_USER) != null && session
            .getAttribute(CAS_FILTER_BUSS_SYS) != null){

            fc.doFilter(httpRequest, response);
            return;
        }
        
        // user identity handed over by a business system
        String bussSys = httpRequest.getParameter("businessSys");
        String bussSysVfyCode = httpRequest.getParameter("vfyCode");
        String bussSysUsrId = httpRequest.getParameter("bussSysUsrId");
        String sysIdStrFromURL = httpRequest.getParameter("sysIdStr");

        // A handover is accepted only when the trimmed sysIdStr parameter equals the configured
        // SysIdStr and vfyCode equals localBusSysCode; otherwise handling falls through to the
        // ticket check.
        if (bussSysUsrId != null && !bussSysUsrId.equals("")){

            String sysIdStr=null;
            try{
                sysIdStr = SSOPropertiesUtil.getInstance().getProperty(SysIdStr);
            }catch(Exception e){
                System.out.println("WARN !!! can not get securityClient.properties parameter. " + e);
            }
            
            // the business system proves itself with the verify code LOCAL_BUSS_SYS_CODE of securityClient.properties
            if (sysIdStr != null && sysIdStrFromURL != null && sysIdStr.equals(sysIdStrFromURL.trim())
                && localBusSysCode != null && localBusSysCode.equals(bussSysVfyCode)){
                // No token string is stored, so later requests pass through the business-system
                // check rather than the token check.
                session.setAttribute(CAS_FILTER_USER, bussSysUsrId);
                session.setAttribute(CAS_FILTER_BUSS_SYS, bussSys);
                session.setAttribute(CAS_FILTER_BUSS_SYS_VFY_CODE, bussSysVfyCode);
                fc.doFilter(httpRequest, response);
                return;
            }
        }
        
        String ticket = httpRequest.getParameter("ticket");

        // if there is no ticket parameter, then redirect
        // to CAS server to obtain one.
        String casLogin = null;
        String casValidate = null;
        // A missing or empty ticket sends the browser to the login page and ends handling without
        // calling the chain.
        if (ticket == null || ticket.equals("")) {
            casLogin = getCasLoginURL(httpRequest);
            ((HttpServletResponse) response).sendRedirect(casLogin);
            return;
        } else{ 
            // A non-empty validateUrl takes precedence; otherwise the per-host property, then
            // defaultSSOUrl, supplies the base.
            if (validateUrl != null && 
            (!validateUrl.equalsIgnoreCase(""))) { 
            	casValidate = validateUrl;
            } else {
	            // the SSO server of securityClient.properties, as for the login redirect
	            String ssoUrl = null;
	            try {
	                ssoUrl = SSOPropertiesUtil.getInstance().getProperty(request.getServerName());
	                if (ssoUrl == null)
	                    ssoUrl = SSOPropertiesUtil.getInstance().getProperty(defaultSSOUrl);
	            } catch (Exception e) {
	                // Unlike the login lookup, a properties read failure here aborts the request.
	                throw new ServletException(e);
	            }
	            casValidate = ssoUrl + "/sso/proxyValidate";
            }
        }
        
        // there was a ticket parameter; validate it.    
        String tokenString = getAuthenticatedUser(httpRequest, casValidate);
        if (session != null) {
            String user=null;
            String institute=null;
            String dn=null;
            String locale=null;
            String userType=null;
            
            String mobile=null;
            String email=null;
            String idNumber=null;
            
            // Fields are user:institute:locale:dn:userType:mobile:email:idNumber, and missing ones
            // stay null; "u1:i1" gives user u1 and institute i1. split drops trailing empty
            // strings, so "u1:i1::" also has length 2.
            String[] tokenArray=tokenString.split(":");
            if(tokenArray.length>0) {
                user=tokenArray[0];
            }
            if(tokenArray.length>1) {
                institute=tokenArray[1];
            }
            if(tokenArray.length>2) {
                locale=tokenArray[2];
            }
            if(tokenArray.length>3) {
                dn=tokenArray[3];
            }
            if(tokenArray.length>4) {
                userType=tokenArray[4];
            }
            if ( tokenArray.length>5) {
                mobile = tokenArray[5];
            }
            if ( tokenArray.length>6) {
                email = tokenArray[6];
            }
            if ( tokenArray.length>7) {
                idNumber = tokenArray[7];
            }

            // The "locale" key is a literal rather than a constant.
            session.setAttribute("locale", locale);
            session.setAttribute(CAS_FILTER_TOKENSTRING, tokenString);
            session.setAttribute(CAS_FILTER_USER, user);
            session.setAttribute(CAS_FILTER_DN, dn);
            session.setAttribute(CAS_FILTER_INSTITUTE, institute);
            session.setAttribute(CAS_FILTER_USERTYPE,userType);
            
            session.setAttribute(CAS_FILTER_MOBILE, mobile);
            session.setAttribute(CAS_FILTER_EMAIL, email);
            session.setAttribute(CAS_FILTER_IDNUMBER, idNumber);
            // optional portal login hook, configured in securityClient.properties
            String isPortalLogin = null;
            String loginClassName = null;
            try{
                isPortalLogin = SSOPropertiesUtil.getInstance().getProperty(IsPortalLogin);
                loginClassName = SSOPropertiesUtil.getInstance().getProperty(LoginClassName);
            }catch(Exception e){
                e.printStackTrace();
            }
            // The hook runs only when isPortalLogin is "true" in any case; the configured class
            // must implement LoginInterface, and a new instance is created on each login.
            if (isPortalLogin != null && isPortalLogin.equalsIgnoreCase("true")){
                LoginInterface loginInterface = null;
                try{
                    loginInterface = (LoginInterface)Class.forName(loginClassName).newInstance();
                }catch(Exception e){
                    throw new ServletException("securityClient.properties config [isPortalLogin] properties error!", e);
                }
                loginInterface.login(httpRequest);
            }
            // The initializer receives the same chain, and the chain is still called afterwards.
            if (contextInit != null)
                contextInit.initContext(httpRequest, response, fc, user);
        }
                
        fc.doFilter(httpRequest, response);
    }

    public void destroy() {}

    /**
     * Configures a validator with the endpoint, the ticket, the same encoded service sent at
     * login, the renew flag and the callback URL, then checks the result and any proxy chain
     * before storing the receipt and returning the token string.
     */
    private String getAuthenticatedUser(HttpServletRequest request, String casValidate)
    throws ServletException {
        ProxyTicketValidator pv = null;

        try {
            pv = new ProxyTicketValidator();
            pv.setCasValidateUrl(casValidate);
            pv.setServiceTicket(request.getParameter("ticket"));
            pv.setService(getService(request));
            // Renew is true only for "true" in any case, while the login URL forwards any
            // non-empty casRenew value.
            pv.setRenew(Boolean.valueOf(casRenew).booleanValue());
            pv.setProxyCallbackUrl(casProxyCallbackUrl);
            pv.validate();

            // fail if the ticket did not validate
            if (!pv.isAuthenticationSuccesful()) {
                throw new ServletException
                    ("CAS authentication error: " +
                     pv.getErrorCode() + ": " + pv.getErrorMessage() +".[um_sec]ST casValidate is " + casValidate);
            }

            // An empty proxy list means a direct service ticket, which is accepted as is.
            if (pv.getProxyList().size() != 0) {

                // if we get in here, the validation produced a list
                // of proxies that was nonzero, but there were no
                // authorized proxies specified.  that's bad.
                // multi-hop proxies are not supported yet.
                if (casAuthorizedProxy == null) {
                    throw new ServletException
                        ("this page does not accept proxied tickets");
                }

                // we presently allow only one hop; we have to ensure
                // that exactly the thing we're expecting (contained in
                // casAuthorizedProxy) -- no more, no less -- shows up
                // in the list of validated proxies returned to us
                // from the CAS verify operation.

                boolean authorized = false;
                // Only the first proxy is checked, against casAuthorizedProxy split on whitespace
                // by StringTokenizer's default delimiters.
                String proxy = pv.getProxyList().get(0);

                StringTokenizer casProxies = 
                    new StringTokenizer(casAuthorizedProxy);

                while (casProxies.hasMoreTokens())
                    if (proxy.equals(casProxies.nextToken())) {
                        authorized = true;
                        break;
                    }

                if (!authorized) {
                    throw new ServletException
                        ("unauthorized top-level proxy: '" +
                         pv.getProxyList().get(0) + "'");
                }
            }

            // The receipt goes into the request's session, the same one doFilter fills with the
            // token fields.
            request.getSession().setAttribute(CAS_FILTER_RECEIPT, new CASReceipt(pv.getPgtIou()));
            return pv.getUser();

        } catch (SAXException ex) {
            // SAX failures carry the raw validator response for diagnosis; pv is null only if the
            // validator's constructor threw.
            String xmlResponse = "";
            if(pv != null) {
                xmlResponse = pv.getResponse();
            } 
            throw new ServletException(ex + " " + xmlResponse);
        } catch (ParserConfigurationException ex) {
            throw new ServletException(ex);
        } catch (IOException ex) {
            throw new ServletException(ex);
        }
    }

    /**
     * Builds the service value: a configured serviceUrl wins and is URL-encoded; otherwise
     * Util.getService builds it from the request and a host name that includes the port unless it
     * is 80 or 443.
     */
    private String getService(HttpServletRequest request)
    throws ServletException {
        String casServerName = null;
        int port = request.getServerPort();
        // Port 8080 gives "name:8080"; port 80 or 443 gives just "name".
        if(port != 80 && port != 443) {
            casServerName = request.getServerName() + ":" + request.getServerPort();
        } else {
            casServerName = request.getServerName();
        }

        if (casServerName == null && casServiceUrl == null) {
            throw new ServletException
                ("need one of the following configuration parameters: " +
                 "edu.welvivo.its.tp.cas.client.filter.serviceUrl or " +
                 "edu.welvivo.its.tp.cas.client.filter.serverName");
        }

        if (casServiceUrl != null)
            return URLEncoder.encode(casServiceUrl);

        return Util.getService(request, casServerName);
    }
}
