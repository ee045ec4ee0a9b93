/*
 * Servlet filter that requires a CAS-authenticated session and builds the application's user
 * detail when the session lacks one. Requests whose context is listed in the excludeContext init
 * parameter, or whose URL matches the excludeUrl property, pass straight through. Otherwise it
 * reads the CAS user and institute from the session, loads the subsystem id and certificate
 * settings from <context>.properties, generates a UserDetail, checks the certificate with
 * CertificateAuthUtil and stores the result under the key LogoutFilter removes.
 */
package com.unionpay.common.authorization;

import com.unionpay.common.authorization.user.UserDetail;
import com.unionpay.common.authorization.user.UserDetailGeneratorFactory;
import com.unionpay.common.log.Logger;
import com.unionpay.common.userclient.AuthConfiguration;
import com.unionpay.common.userclient.util.UserClientConfig;
import com.unionpay.common.util.PropertyUtil;
import com.unionpay.common.util.StringUtil;

import edu.welvivo.its.tp.cas.client.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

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
 * 检查客户端用户登录状态
 * 检查当前用户是否拥有访问该模块的权限 并将UserDetail设置到session中
 */
public class SessionFilter implements Filter {
    private static final Logger log = Logger.getLogger(SessionFilter.class);

    /**
     * default Implement class to generate UserDetail object
     */
    public static final String DEFAULT_USERDETAIL_GENERATOR_IMPL_CLASS_NAME =
            "com.unionpay.common.userclient.UserDetailGeneratorImpl";

    public static final String CAS_FILTER_TOKENSTRING = "edu.welvivo.its.tp.cas.client.filter.tokenString";

    public static final String CAS_FILTER_USER = "CAS_FILTER_USER";

    public static final String CAS_FILTER_INSTITUTE = "CAS_FILTER_INSTITUTE";

    /**
     * Session key for the client certificate DN; when it is absent the client certificate is
     * treated as an empty string.
     */
    public static final String CAS_FILTER_DN = "CAS_FILTER_DN";

    /** Implement class name */
    private String UserDetailGeneratorImplClassName = DEFAULT_USERDETAIL_GENERATOR_IMPL_CLASS_NAME;
    /**
     * Excluded context Map
     */
    private Map excludeContextMap = new HashMap();

    /**
     * Place this filter into service.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        // An empty or missing parameter keeps the default generator class.
        String ImplStr = filterConfig.getInitParameter("UserDetailGeneratorImplClassName");
        if (ImplStr != null && !"".equals(ImplStr)) {
            UserDetailGeneratorImplClassName = ImplStr;
            if (log.isDebugEnabled()) {
                log.debug("web.xml中配置的UserDetailGeneratorImplClassName为:" + ImplStr);
            }
        }
        
        String excludeContext = filterConfig.getInitParameter("excludeContext");
        if (excludeContext != null && !"".equals(excludeContext.trim())) {
            // Entries are split on commas without trimming, so "a, b" registers "a" and " b" as
            // separate keys.
            String[] contexts = excludeContext.split(",");
            for (String context : contexts) {
                excludeContextMap.put(context, 1);
            }
        }

        // A context path of "/app" gives "app.properties"; the root context "" gives
        // ".properties".
        String contextFileName =
                SecurityClientConstant.getPropertiesName(filterConfig.getServletContext().getContextPath()
                        .replaceFirst("/", ""));
        // Skips the configuration load when AuthConfiguration.INIT is already true, so repeated
        // filter initialisation does not redo it.
        if (!AuthConfiguration.INIT) {
            UserClientConfig.init(contextFileName);
        }
    }

    /**
     * There is no clean up required.
     */
    public void destroy() {}

    /**
     * Enforce the presence of the user detail info in the session for each
     * request. If it is missing, the user detail is generated from the CAS
     * user in the session, its certificate is checked and it is stored in
     * the session.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) 
            throws IOException, ServletException {
        if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
            throw new ServletException("SessionFilter protects only HTTP resources");
        }
        
        // 如果排除的contextName列表中,直接跳过此过滤器
        if (Util.isExcluedContext((HttpServletRequest) request, excludeContextMap)) {
            filterChain.doFilter(request, response);
            return;
        }
        
        // 根据contextPath获取对应的<contextName>.properties文件的相关配置
        String contextName = ((HttpServletRequest) request).getContextPath().replaceFirst("/", "");

        // 配置文件中配置的需要排除的URL,匹配时直接跳过此过滤器
        String excludeUrl = Util.getProperty(contextName, SecurityClientConstant.excludeUrl);
        if (Util.isMatchUrl((HttpServletRequest) request, excludeUrl)) {
            filterChain.doFilter(request, response);
            return;
        }

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;
        // getSession() creates a session if none exists; such a new session lacks the CAS
        // attributes and fails the checks below.
        HttpSession session = req.getSession();
        Object object = session.getAttribute("up.common.userdetail");
        String PropFileName = SecurityClientConstant.getPropertiesName(contextName);

        //如果session中没有从CAS得到的用户信息，则抛出异常
        if (session.getAttribute(CAS_FILTER_USER) == null) {
            // Missing CAS attributes raise an unchecked exception instead of a redirect, so
            // whatever fills these attributes must run before this filter.
            throw new IllegalArgumentException("session中无CAS_FILTER_USER值");
        }

        if (session.getAttribute(CAS_FILTER_INSTITUTE) == null) {
            throw new IllegalArgumentException("session中无CAS_FILTER_INSTITUTE值");
        }

        String userId = session.getAttribute(CAS_FILTER_USER).toString();
        String institute = session.getAttribute(CAS_FILTER_INSTITUTE).toString();
        // 从配置文件中读取配置的SysIdStr
        String sysIdStr = null;
        // 证书校验参数
        String certLevelKey = null;
        String certErrorPageUrl = null;

        // A failure reading any of the three keys aborts the request with an unchecked exception
        // that wraps the cause.
        try {
            sysIdStr = PropertyUtil.getInstance().getValueByDefaultFileKey(PropFileName, SecurityClientConstant.SysIdStr);
            certLevelKey = PropertyUtil.getInstance().getValueByDefaultFileKey(PropFileName, SecurityClientConstant.CERT_LEVEL);
            certErrorPageUrl = PropertyUtil.getInstance().getValueByDefaultFileKey(PropFileName, SecurityClientConstant.CERT_ERROR_PAGE_URL);
            
        } catch (Exception e1) {
            throw new IllegalArgumentException("SysIdStr is NOT found in " + PropFileName, e1);
        }

        // A blank subsystem id is only logged; processing continues and the blank value is passed
        // to the generator.
        if (StringUtil.isBlank(sysIdStr)) {
            log.error("[子系统ID]未配置！请检查SSO配置文件");
        }
        
        //如果证书校验类型未配置，则不验证
        if(StringUtil.isBlank(certLevelKey)){
        	// A blank level only warns here; CertificateAuthUtil then takes its fallback branch
        	// and lets the login pass.
        	log.warn("未配置证书校验类型，系统默认校验类型为：1");

        }else if(CertificateLevel.FORCE_CERT.getValue().equals(StringUtil.trim(certLevelKey))){
        	// Force mode needs an error page to redirect to on failure, but its absence is only
        	// logged here.
        	if(StringUtil.isBlank(certErrorPageUrl)){
        		log.error("证书校验类型为强制需要证书校验，但是没有配置校验失败后的跳转登录页面！请检查配置文件的key->certErrorPageUrl");
        	}
        }

        //session中不含登录用户信息
        if (object == null) {
            // 根据UserDetail类的接口生成用户信息对象
            UserDetail userDetail =
                    UserDetailGeneratorFactory.getInstance()
                            .getUserDetailGenerator(UserDetailGeneratorImplClassName)
                            .generate(PropFileName, userId, institute, sysIdStr);

            // A blank user id ends the request with status 500 and stores nothing in the session,
            // so the next request tries generation again.
            if (!StringUtil.isBlank(userDetail.getUserInfo().getUserID())) {
            	
            	//取得服务器保存的证书信息
            	String serverCert = userDetail.getUserInfo().getCertificateDN();
            	//取得客户端证书信息
            	String clientCert = "";
            	// For example, with level "3", stored DN "CN=u" and session DN " CN=u ", the
            	// trimmed values match and the login passes.
            	Object dn = session.getAttribute(SessionFilter.CAS_FILTER_DN);
            	if(dn != null){
            		clientCert = dn.toString().trim();
            	}
            	//调用公用类，检验证书
            	boolean authPass = CertificateAuthUtil.authUserCertification(certLevelKey, serverCert, clientCert);
            	
            	// On failure the user detail is not stored, so each later request repeats
            	// generation and the check.
            	if(!authPass){
            		log.warn("用户["+userId+"]证书登录不成功！");
            		// The error page URL is appended to the context path, so it must be a relative
            		// path such as /login.jsp.
            		resp.sendRedirect(req.getContextPath() + certErrorPageUrl);
            		return;
            	}
            	// Stored only after the check passes; LogoutFilter reads and removes this same
            	// key.
            	session.setAttribute("up.common.userdetail", userDetail);
            } else {
                log.error("用户信息未获取到，请检查配置及与sso通信");
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }

        }
        // 继续处理请求
        filterChain.doFilter(request, response);
    }

}
