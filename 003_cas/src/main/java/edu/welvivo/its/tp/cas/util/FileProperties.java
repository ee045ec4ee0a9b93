package edu.welvivo.its.tp.cas.util;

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

	public String readValue(String filePath, String key) {
		Properties props = new Properties();
		try {
			URL url = null;
			if (url == null) {
				url = Thread.currentThread().getContextClassLoader()
						.getResource(filePath);
			}
			if (url == null) {
				url = this.getClass().getClassLoader().getResource(filePath);
			}
			if (url == null) {
				url = ClassLoader.getSystemResource(filePath);
			}
			props.load(url.openStream());
			String value = props.getProperty(key);
			return value;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Properties getPropertiesByFileName(String fileName) throws Exception {
		Properties props = new Properties();
		try {
			URL url = null;
			url = Thread.currentThread().getContextClassLoader()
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
			props.load(url.openStream());
			return props;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
}
