/*
 * Settings form fields: parsed from the settings reply and also serialized as the save request
 * body, on top of the inherited credential-check reply fields.
 */
package si.dratatia.bonus.settings;

import si.dratatia.bonus.account.CheckCredentialsResponse;

public class SettingsResponse extends CheckCredentialsResponse {
	public String GsmNumber;
	public String CardNumber;
	public boolean GsmNumberEnabled;
	public boolean CardEnabled;
	public boolean MMSEnabled;
	public boolean MobileCardEnabled;
	public boolean BuyNotificationsEnabled;
	public boolean NewsletterEnabled;
}
