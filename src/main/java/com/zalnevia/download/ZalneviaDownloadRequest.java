package com.zalnevia.download;

import com.zalnevia.base.Page;
import com.zalnevia.rest.HttpParam;
import com.zalnevia.rest.ZalneviaHttpRequest;

import java.util.ArrayList;
import java.util.List;

public class ZalneviaDownloadRequest {

	private List<HttpParam> mParams;
	private Page mPage;
	private String mImei;
	
	public ZalneviaDownloadRequest(String imei, String AppVersionCode, String sessionToken, Page page) {
		mImei = imei;
		mParams = new ArrayList<HttpParam>();
		mParams.add(new HttpParam(ZalneviaHttpRequest.PARAM_APPKEY, ZalneviaHttpRequest.APP_KEY));
		mParams.add(new HttpParam(ZalneviaHttpRequest.PARAM_IMEI, mImei));
		mParams.add(new HttpParam(ZalneviaHttpRequest.PARAM_VERSION, AppVersionCode));
		if (sessionToken != null)
			mParams.add(new HttpParam(ZalneviaHttpRequest.SESSION_PARAMETER_NAME, sessionToken));
		mPage = page;
	}
	
	public void addParameter(String key, String value) {
		if ((value != null) && (key != null))
			mParams.add(new HttpParam(key, value));
	}
	
	public String getFullUrl() {
		// No page or no URLs yields an empty string instead of a URL.
		if ((mPage == null) || (mPage.getUrls().size() == 0))
			return "";
		
		StringBuilder url = new StringBuilder(mPage.getUrls().get(0));
		if (url.charAt(url.length() - 1) != '/')
			url.append("/");

		int i = 0;
		for (HttpParam p : mParams) {
			url.append(i == 0 ? "?" : "&").append(p.getForUrl());
			++i;
		}
		
		return url.toString();
	}
}
