/*
 * Adds the customer's name, points, discount with currency symbol, group roles, and mobile card
 * and MMS switches to the inherited credential-check fields.
 */
package si.dratatia.bonus.dashboard;

import si.dratatia.bonus.account.CheckCredentialsResponse;

public class DashboardResponse extends CheckCredentialsResponse {
	public String CustomerFullName;
	public int Points;
	public int DiscountAmount;
	public String CurrencySymbol;
	public boolean IsGroupMember;
	public boolean IsGroupOwner;
	public boolean MobileCardEnabled;
	public String MobileCardNumber;
	public boolean MMSEnabled;
}
