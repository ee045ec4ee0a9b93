/*
 * Loads properties files from the classpath, trying the thread context loader, this class's loader
 * and the system loader in turn; one method reads a single key, the other returns all properties
 * and checks the appCfg folder first.
 */
package edu.welvivo.its.tp.cas.util;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * 
 * 读取特定文件中的信息
 * Properties prop = new FileProperties().getPropertiesByFileName("test.properties");
 * prop.getProperty("test.testCase");
 * 
 */
public class FileProperties {

	private static final String FILE_FOLDER = "appCfg/";

	/**
	 * If no loader finds the path, url stays null and openStream throws; that error and any load
	 * error are printed and give a null result, as does a missing key.
	 */
	public String readValue(String filePath, String key) {
		Properties props = new Properties();
		try {
			URL url = Thread.currentThread().getContextClassLoader()
					.getResource(filePath);
			if (url == null) {
				url = this.getClass().getClassLoader().getResource(filePath);
			}
			if (url == null) {
				url = ClassLoader.getSystemResource(filePath);
			}
			InputStream in = url.openStream();
			try {
				props.load(in);
			} finally {
				in.close();
			}
			return props.getProperty(key);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * For "a.properties" it tries appCfg/a.properties, then a.properties through each loader;
	 * failures are printed and rethrown.
	 */
	public Properties getPropertiesByFileName(String fileName) throws Exception {
		Properties props = new Properties();
		try {
			URL url = Thread.currentThread().getContextClassLoader()
					.getResource(FILE_FOLDER + fileName);
			if (url == null) {
				url = Thread.currentThread().getContextClassLoader()
						.getResource(fileName);
			}
			if (url == null) {
				url = this.getClass().getClassLoader().getResource(fileName);
			}
			if (url == null) {
				url = ClassLoader.getSystemResource(fileName);
			}
			InputStream in = url.openStream();
			try {
				props.load(in);
			} finally {
				in.close();
			}
			return props;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
}
