package com.zalnevia.base;

/**
 * The logged in user: full name, login name, e-mail and the session token
 * the server gave at login or registration.
 */
public class UserLoginInfo {

	private String mName;
	private String mUsername;
	private String mEmail;
	private String mSessionToken;

	public UserLoginInfo(String name, String username, String email, String sessionToken) {
		this.mName = name;
		this.mUsername = username;
		this.mEmail = email;
		this.mSessionToken = sessionToken;
	}

	public String getName() {
		return mName;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getSessionToken() {
		return mSessionToken;
	}
}
