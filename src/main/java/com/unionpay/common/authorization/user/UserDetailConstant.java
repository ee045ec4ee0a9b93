/*
 * Shared string constants: filter init-parameter names, including the one that names the
 * UserDetailGenerator class, and the key under which user details are kept.
 */
package com.unionpay.common.authorization.user;

public interface UserDetailConstant {

	/**
	 * The web.xml filter-param name for UserDetailGeneratorImplClassName
	 */
	public static final String USERDETAIL_GENERATOR_IMPL_INIT_PARAM = "UserDetailGeneratorImplClassName";
	
	public static final String EXCLUDE_CONTEXT = "excludeContext";
	
	public static final String EXCLUDE_URL = "excludeUrl";
	/**
	 * 用户信息对象的key
	 */
	public static final String USERDETAIL_KEY = "up.common.userdetail";

}
