/*
 * Gson target for the coupon list reply: the coupons plus the group flags and limits that control
 * the create and share actions.
 */
package si.dratatia.bonus.coupons;

import si.dratatia.bonus.account.CheckCredentialsResponse;

public class CouponsListResponse extends CheckCredentialsResponse {
	public boolean IsGroupOwner;
	public boolean IsGroupMember;
	public CouponResponse[] Coupons;
	public int DiscountAmount;
	public String CurrencySymbol;
	public int AmountStep;
	public boolean GroupHasMembers;
	public boolean IsShareLimitHit;
}
