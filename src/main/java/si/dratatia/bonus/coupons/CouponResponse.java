/*
 * One coupon as Gson reads it from API JSON.
 */
package si.dratatia.bonus.coupons;

public class CouponResponse {
	public String Number;
	public String Value;
	public String CreatedOn;
	public String UsedOn;
	public boolean IsUsed;
	public boolean IsShared;
}
