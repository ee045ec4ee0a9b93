package edu.welvivo.its.tp.cas.client;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 系统登录后的初始化处理
 */
public interface IContextInit {
	/**
     * 得到翻译后的用户名
     * @param userName 原始用户名
     * @return 翻译后的用户名
     */
	public String getTranslatorUser(String userName);
	
	/**
     * 系统登录后的处理逻辑
     * @param request
     * @param response
     * @param chain
     * @param userName 用户名
     */
	public void initContext(ServletRequest request, ServletResponse response,
            FilterChain chain, String userName);
}
