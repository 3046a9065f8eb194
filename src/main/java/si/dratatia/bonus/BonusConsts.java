/*
 * String keys and settings shared by the bonus screens: coupon and event names, extra keys, the
 * preferences file name and the refresh interval.
 */
package si.dratatia.bonus;

public class BonusConsts
{
    public static final String PARCELABLE_COUPON = "ParcelableCoupon";
    
    public static final String REFRESH_COUPONS_VIEW_EVENT = "RefreshCouponsView";
    
    public static final String REFRESH_DASHBOARD_VIEW_EVENT = "RefreshDashboardView";
    
    public static final String REFRESH_SETTINGS_VIEW_EVENT = "RefreshSettingsView";
    
    public static final String VIEW_COUPON_POST_DELETE_COUPON_EVENT = "VIEW_COUPON_POST_DELETE_COUPON_EVENT";
    
    /**
     * One preferences file holds both the stored credentials and the per-fragment refresh
     * timestamps.
     */
    public static final String PREFS_NAME = "BonusUserCredentials";
    
    public static final String CUSTOMER_FULLNAME = "CustomerFullName";
    public static final String UPGRADE_TO_BONUS_USER_ID = "UpgradeUserId";
    public static final String UPGRADE_TO_BONUS_TOKEN = "UpgradeToken";
    public static final String HELP_TEXT = "HelpText";
    public static final String IS_SHARE_LIMIT_HIT = "IS_SHARE_LIMIT_HIT";
    public static final String CREATE_COUPON_MAX_AMOUNT = "CreateCouponMaxAmount";
    public static final String CREATE_COUPON_AMOUNT_STEP = "CreateCouponAmountStep";
    public static final String CREATE_COUPON_CURRENCY_SYMBOL = "CreateCouponCurrencySymbol";
    public static final String MOBILE_CARD_NUMBER = "MOBILE_CARD_NUMBER";
    public static final String GSM_VALIDATION_GSM_NUMBER = "ValidationGsmNumber";
    public static final String GSM_VALIDATION_ENABLE_GSM = "EnableGsm";
    public static final String GSM_VALIDATION_ENABLE_MMS = "EnableMMS";
    public static final String GROUP_HAS_MEMBERS = "GROUP_HAS_MEMBERS";

    /**
     * Its value differs from AbstractBonusActivity.IS_GROUP_OWNER, so the two keys do not read
     * each other's entries.
     */
    public static final String IS_GROUP_OWNER = "IsGroupOwner";
    
    /**
     * Compared with a strict greater-than in AbstractBonusFragment, so a refresh needs at least 16
     * whole elapsed minutes.
     */
    public static final int REFRESH_INTERVAL_MINS = 15;
}
