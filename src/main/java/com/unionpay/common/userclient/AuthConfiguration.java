package com.unionpay.common.userclient;

/**
 * 用户客户端的配置:安全服务器的地址
 */
public class AuthConfiguration {
	/** 是否已读取配置 */
	public static boolean INIT = false;

	/** 安全服务器用户服务的地址(wsdl_url) */
	public static String wsdlUrl;
}
