/*
 * Forwards debug, warn and error messages to a log4j logger named after the given class; each
 * getLogger call builds a new wrapper.
 */
package com.unionpay.common.log;

/**
 * 日志类,交给log4j输出
 */
public class Logger {
	private org.apache.log4j.Logger logger;

	private Logger(Class<?> clazz) {
		logger = org.apache.log4j.Logger.getLogger(clazz);
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz);
	}

	public void debug(Object message) {
		logger.debug(message);
	}

	public void warn(Object message) {
		logger.warn(message);
	}

	public void warn(Object message, Throwable t) {
		logger.warn(message, t);
	}

	public void error(Object message) {
		logger.error(message);
	}

	/**
	 * Lets callers skip building debug messages when log4j's level is above debug.
	 */
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}
}
