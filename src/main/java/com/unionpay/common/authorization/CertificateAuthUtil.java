/*
 * Decides whether a login passes the certificate check by comparing the DN stored for the user on
 * the server with the DN the client presented. The rule is picked by a level key that matches a
 * CertificateLevel value, and a missing or unknown key falls back to no check, with a warning.
 */
package com.unionpay.common.authorization;

import com.unionpay.common.log.Logger;
import com.unionpay.common.util.StringUtil;

/**
 * 校验证书工具类
 */
public class CertificateAuthUtil {
	
	private static final Logger log = Logger.getLogger(CertificateAuthUtil.class);

	/**
	 * 用户登录证书校验
	 * @param certLevelKey 证书校验类型
	 * @param serverCert 服务器保存的证书DN序列号
	 * @param clientCert 客户端获取的证书DN序列号
	 * @return 是否通过校验
	 */
	public static boolean authUserCertification(String certLevelKey, String serverCert, String clientCert){
		boolean authPass = true;
		//根据证书配置类型，确定证书校验方式
		if(CertificateLevel.CLIENT_CERT.getValue().equals(certLevelKey)){
			//不用验证
			authPass = true;
			
		}else if(CertificateLevel.NORMAL_CERT.getValue().equals(certLevelKey)){
			//当用户配置了证书DN序列号时，该证书DN必须同登录产生证书DN一致，否则登录失败!
			if(StringUtil.isBlank(serverCert)){
				authPass = true;
				
			}else{
				if(!StringUtil.trim(serverCert).equals(clientCert)){//不一致，则登录不成功
					authPass = false;
					
				}else{//一致，则登录成功
					authPass = true;
				}
			}
		}else if(CertificateLevel.FORCE_CERT.getValue().equals(certLevelKey)){
			//强制证书校验,需要证书校验且证书必须合法！
			if(!StringUtil.isBlank(serverCert)){
				if(StringUtil.isBlank(clientCert)){//客户端无证书，则登录不成功
					authPass = false;
				}else{
					// Both sides are trimmed in force mode, while a blank stored DN (the else
					// branch below) rejects the login even when the client sent a DN.
					authPass = (StringUtil.trim(serverCert).equals(StringUtil.trim(clientCert)));
				}
			}else{
				authPass = false;
			}
		}else{
			authPass = true;
			log.warn("未配置证书校验类型或配置了错误的校验类型，请参考配置文件并查找此属性：certLevel."
					+ "默认使用此校验类型->"+CertificateLevel.CLIENT_CERT.getValue());
		}
		
		return authPass;
	}
}
