package com.zalnevia.rest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A query string parameter of a request to the server.
 */
public class HttpParam {

	private static final String ENCODING = "UTF-8";

	private String mName;
	private String mValue;

	public HttpParam(String name, String value) {
		mName = name;
		mValue = value;
	}

	/**
	 * @return name=value, both percent-encoded (UTF-8), ready for the query string
	 */
	public String getForUrl() {
		return encode(mName) + "=" + encode(mValue);
	}

	private static String encode(String text) {
		try {
			// URLEncoder writes a space as '+' (a '+' itself becomes %2B)
			return URLEncoder.encode(text, ENCODING).replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e);
		}
	}
}
