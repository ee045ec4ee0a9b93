/*
 * Maps each certificate check level to the string key read from configuration, which
 * CertificateAuthUtil compares against getValue().
 */
package com.unionpay.common.authorization;

/**
 * 证书校验等级枚举
 * 
 * 说明：
 * 1代表默认，不做客户端证书校验操作;
 * 2校验登录证书与user表配置的证书，user表未配置证书时不校验;
 * 3代表强制使用客户端证书，并且登录证书与user表配置的证书一致，否则登录失败;
 */
public enum CertificateLevel {
	
	//1-默认不验证; 2-当仅当user表中配置了证书时的校验; 3-需要证书且证书必须合法
	CLIENT_CERT("1"), NORMAL_CERT("2"), FORCE_CERT("3");
	private String value = "";

	private CertificateLevel(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
