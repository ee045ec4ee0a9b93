/*
 * Shared single instance that reads one key from a properties file via FileProperties, loading the
 * file anew on each call.
 */
package com.unionpay.common.util;

import edu.welvivo.its.tp.cas.util.FileProperties;

/**
 * 读取类路径上的配置文件
 */
public class PropertyUtil {
	private static PropertyUtil instance = new PropertyUtil();

	public static PropertyUtil getInstance() {
		return instance;
	}

	public String getValueByDefaultFileKey(String fileName, String key) throws Exception {
		return new FileProperties().getPropertiesByFileName(fileName).getProperty(key);
	}
}
