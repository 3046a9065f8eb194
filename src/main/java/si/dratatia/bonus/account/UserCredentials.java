package si.dratatia.bonus.account;

/**
 * Simple class, which holds all user's credentials.
 */
public class UserCredentials {
	// definition of special shared preference keys for user credentials
	public static final String UserIdKey = "USER_ID";
	/**
	 * Storage keys. Renaming either one makes previously saved values unreachable.
	 */
	public static final String UserSessionTokenKey = "USER_SESSION_TOKEN";
	
	public String UserId;
	public String UserSessionToken;
	
	/**
	 * True only when both values are non-null and non-empty. A partial pair counts as logged out.
	 */
	public boolean hasValue() {
		return UserId != null && UserId.length() != 0 && UserSessionToken != null && UserSessionToken.length() != 0;
	}
}
