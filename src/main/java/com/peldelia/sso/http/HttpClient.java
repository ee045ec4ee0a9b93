/*
 * Sends one request to the target application with a ticket appended to requestURL, without
 * following redirects, and keeps the reply body, the Location header and the reply's cookies for
 * the getters. Setters must run before proxySend, and requestURL must be non-null. Each proxySend
 * replaces all three results, so getters show only the last call.
 */
package com.peldelia.sso.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Sends a proxied request with a proxy ticket to the target application.
 */
public class HttpClient {
	private String method = "GET";
	private String requestURL;
	private String cookie;

	private String location;
	private String fetchedCookie;
	private ByteArrayOutputStream outputStream;

	public void setMethod(String method) {
		this.method = method;
	}

	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	/**
	 * 以ticket和param(已编码,可以"&"开头)为查询参数发送请求,不跟随重定向
	 */
	public void proxySend(String ticket, String param, String charSet) throws IOException {
		String url = requestURL + (requestURL.indexOf('?') < 0 ? "?" : "&") + "ticket=" + ticket;
		if (param != null && !param.equals("")) {
			url += param.startsWith("&") ? param : "&" + param;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept-Charset", charSet);
		if (cookie != null && !cookie.equals("")) {
			connection.setRequestProperty("Cookie", cookie);
		}

		// getResponseCode sends the request. Error replies are read from the error stream so their
		// body is kept too, and that stream can be null.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		outputStream = new ByteArrayOutputStream();
		if (in != null) {
			try {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					outputStream.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
		}
		location = connection.getHeaderField("Location");

		fetchedCookie = null;
		// Only the name=value part of each Set-Cookie is kept, joined as a Cookie header:
		// "JSESSIONID=abc; Path=/" and "k=v; HttpOnly" give "JSESSIONID=abc; k=v".
		List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
		if (setCookies != null) {
			for (String setCookie : setCookies) {
				String pair = setCookie.split(";")[0];
				fetchedCookie = fetchedCookie == null ? pair : fetchedCookie + "; " + pair;
			}
		}
	}

	public String getLocation() {
		return location;
	}

	/**
	 * @return 响应设置的cookie,拼接为Cookie头的字符串;没有则为null
	 */
	public String fetchCookie() {
		return fetchedCookie;
	}

	public ByteArrayOutputStream getOutputStream() {
		return outputStream;
	}
}
