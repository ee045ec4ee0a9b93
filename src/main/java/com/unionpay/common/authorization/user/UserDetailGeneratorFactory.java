/*
 * Eager singleton that turns a class name into a new UserDetailGenerator, loaded through the
 * current thread's context class loader.
 */
package com.unionpay.common.authorization.user;

public class UserDetailGeneratorFactory {
	
	// Singleton pattern
	private UserDetailGeneratorFactory() {
	}

	private static UserDetailGeneratorFactory instance = new UserDetailGeneratorFactory();

	public static UserDetailGeneratorFactory getInstance() {
		return instance;
	}

	public UserDetailGenerator getUserDetailGenerator(String UserDetailGeneratorImplClassName){

		if(UserDetailGeneratorImplClassName==null){
			throw new IllegalArgumentException("UserDetailGeneratorImplClassName can NOT be null!");
		}
		
		// Each call builds a fresh instance and needs a public no-argument constructor. A missing
		// class, a failed construction or a class that is not a UserDetailGenerator all end in
		// IllegalArgumentException.
		try {
			return (UserDetailGenerator) Thread.currentThread().getContextClassLoader()
					.loadClass(UserDetailGeneratorImplClassName).newInstance();

		} catch (Exception e) {
			throw new IllegalArgumentException(
					"SessionFilter has NOT been set [web.xml | SessionFilter | init-param | UserDetailGeneratorImplClassName]",
					e);
		}

	}
}
