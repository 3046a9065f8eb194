package com.zalnevia.base;

/**
 * Notification from the server shown on the start screen: a banner image
 * (url) or a message.
 */
public class ZalneviaNotification {

	private int mId;
	private String mUrl;
	private boolean mActive;
	private String mMessage;

	public ZalneviaNotification(int id, String created, String url, boolean active, String message) {
		this.mId = id;
		this.mUrl = url;
		this.mActive = active;
		this.mMessage = message;
	}

	public int getId() {
		return mId;
	}

	public String getUrl() {
		return mUrl;
	}

	public boolean isActive() {
		return mActive;
	}

	public String getMessage() {
		return mMessage;
	}
}
