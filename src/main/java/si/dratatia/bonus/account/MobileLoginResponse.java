/*
 * Adds the login reply's fields to those of a credential-check reply.
 */
package si.dratatia.bonus.account;

public class MobileLoginResponse extends CheckCredentialsResponse {
	public String UserId;
	public String UserSessionToken;
	public boolean IsRegisteredOnBonus;
	public String UpgradeToBonusToken;
}
