/*
 * Builds and sends one HTTP GET to a REST server and returns the response body as a string. The
 * constructor seeds the query parameters, addParameter appends more, and setMethod picks the path
 * segment. getFullUrl joins these into the URL, and execute sends it with a screen-size header.
 */
package com.zalnevia.rest;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

public class ZalneviaHttpRequest {

	public static final String PARAM_APPKEY = "appkey";
	public static final String PARAM_VERSION = "v";
	public static final String PARAM_HARDWAREID = "hwid";
	public static final String PARAM_IMEI = "udid";
	public static final String SESSION_PARAMETER_NAME = "ssid";
	public static final String DIMENSIONS_HEADER = "screen";
	public static final String APP_KEY = "YOUR_APP_KEY";
	/**
	 * The base URL is read once, when the class loads, from the zalnevia.server system property,
	 * with the default used if the property is unset.
	 */
	private static final String SERVER_URL = System.getProperty("zalnevia.server", "http://rest-api.example/REST");

	private List<HttpParam> mParams; 
	private AndroidHttpClient mHttpClient;
	private String mImei;
	private String mMedthod;
	private String mDimensions;

	public ZalneviaHttpRequest(String imei, String appVersionCode, String method, String dimensions) {

		// The string passed here is the client's User-Agent value.
		mHttpClient = AndroidHttpClient.newInstance("zalnevia-android");

		mImei = imei;
		mMedthod = method;
		mDimensions = dimensions;

		mParams = new ArrayList<HttpParam>();
		mParams.add(new HttpParam(PARAM_APPKEY, APP_KEY));
		// The same device id is sent under both udid and hwid.
		mParams.add(new HttpParam(PARAM_IMEI, mImei));
		mParams.add(new HttpParam(PARAM_HARDWAREID, mImei));
		mParams.add(new HttpParam(PARAM_VERSION, appVersionCode));
	}

	public void addParameter(String name, String value){
		// A null name or value is silently dropped. Duplicates are kept and appended after the
		// four defaults.
		if(value!=null && name!=null){
			mParams.add(new HttpParam(name, value));
		}
	}

	public void setMethod(String method){
		mMedthod = method;
	}

	private String getFullUrl(){
		StringBuilder fullUrl = new StringBuilder(SERVER_URL);
		// With method "login" this gives the base followed by "/login/", and the query string is
		// then appended to that.
		fullUrl.append("/").append(mMedthod).append("/");

		// the query string carries the app key, device ids and session id, so it is not logged
		Log.e("ZalneviaHttpRequest", fullUrl.toString());

		int idx = 0;
		for(HttpParam currentParam : mParams)
		{

			// The first parameter is prefixed with "?" and every later one with "&".
			fullUrl.append((idx == 0) ? "?" : "&")
			.append(currentParam.getForUrl());

			idx++;
		}

		return fullUrl.toString();
	}

	public String execute() throws URISyntaxException, IOException{

		String fullUrl = getFullUrl();
		URI uri = new URI(fullUrl);
		HttpGet get = new HttpGet(uri);
		get.addHeader(DIMENSIONS_HEADER, mDimensions);
		// BasicResponseHandler returns the body as a string and throws for status codes of 300 or
		// higher.
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String ret;
		try {
			ret = mHttpClient.execute(get, responseHandler);
		} finally {
			// The client is closed even when the call fails, so a later execute on this instance
			// would use a closed client.
			mHttpClient.close();
		}

		return ret;
	}

}
