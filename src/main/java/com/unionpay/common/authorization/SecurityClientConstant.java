/*
 * Holds the property keys that the security client reads from a per-application configuration
 * file, plus the rule for naming that file.
 */
package com.unionpay.common.authorization;

public class SecurityClientConstant {
    
    public static final String defaultSSOUrl = "defaultSSOUrl";
    
    /**
     * Key for the subsystem id passed to the user detail generator; SessionFilter logs an error
     * when its value is blank.
     */
    public static final String SysIdStr = "SysIdStr";
    
    public static final String REMOTE_NEWSECURITYEJB_URL = "Remote_NewSecurityEJB_Url";
    
    /** Url of CAS server's WebService */
    public static final String WSDL_URL = "wsdl_url";
    
    public static final String excludeUrl = "excludeUrl";
    
    public static final String IsPortalLogin = "isPortalLogin";
    
    public static final String LoginClassName = "loginClassName";
    
    public static final String UserType = "UserType";
    
    public static final String IsInform = "isInform";
    
    public static final String InformPath = "informPath";
    
    /**
     * 证书校验
     * 说明：
     * 1代表默认，不做客户端证书校验操作;
     * 2校验登录证书与user表配置的证书，user表未配置证书时不校验;
     * 3代表强制使用客户端证书，并且登录证书与user表配置的证书一致，否则登录失败;
     */
    public static final String CERT_LEVEL = "certLevel";
    
    /**证书校验失败后，跳转的页面URL,相对地址，如：/login.jsp */
    public static final String CERT_ERROR_PAGE_URL = "certErrorPageUrl";

    /** Magpie服务端地址 */
    public static final String MAGPIE_URL = "magpie_url";

    /** SSO服务类型 */
    public static final String SSO_SERVER_TYPE = "sso_server_type";

    /**
     * 得到默认配置文件名称
     */
    public static String getPropertiesName(String contextName) {
        // For example a context name of "shop" yields "shop.properties"; SessionFilter passes the
        // context path with its first slash removed, so "/shop" maps to the same file.
        return contextName + ".properties";
    }
}
