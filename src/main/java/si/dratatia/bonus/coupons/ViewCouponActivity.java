/*
 * Shows one coupon with its number, its server-rendered image and buttons for e-mail, sharing, MMS
 * and delete, each handed to a static handler in CouponListAdapter with the coupon and the flags
 * from the intent. A local broadcast receiver for VIEW_COUPON_POST_DELETE_COUPON_EVENT is
 * registered in onCreate and removed in onDestroy; the delete handler is given that same event
 * name, and when the event arrives the screen finishes.
 */
package si.dratatia.bonus.coupons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.androidquery.AQuery;

import si.dratatia.R;
import si.dratatia.bonus.AbstractBonusActivity;
import si.dratatia.bonus.BonusConsts;
import si.dratatia.bonus.MmsHelper;

public class ViewCouponActivity extends AbstractBonusActivity {
	
	private ParcelableCouponResponse coupon;
	/**
	 * The three flags come from the intent extras; getBoolean yields false when an extra is
	 * missing.
	 */
	private boolean isGroupOwner;
	private boolean groupHasMembers;
	private boolean isShareLimitHit;
	
	// Closes the view when the shown coupon was deleted.
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bonus_view_coupon);
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(BonusConsts.VIEW_COUPON_POST_DELETE_COUPON_EVENT));
		
		AQuery aq = new AQuery(this);
		
		// *** SET TITLE VIEW ***
		aq.id(R.id.actionbar_big_title).text(R.string.bonus_view_coupon_title);
		
		// *** FILL COUPON VIEW ***
		Bundle extras = getIntent().getExtras();
		coupon = extras.getParcelable(BonusConsts.PARCELABLE_COUPON);
		isGroupOwner = extras.getBoolean(BonusConsts.IS_GROUP_OWNER);
		groupHasMembers = extras.getBoolean(BonusConsts.GROUP_HAS_MEMBERS);
		isShareLimitHit = extras.getBoolean(BonusConsts.IS_SHARE_LIMIT_HIT);
		
		// Binds the coupon through the list row code, so this screen's coupon summary matches the
		// list rows.
		CouponItemViewHolder holder = CouponListAdapter.prepareCouponViewHolder(aq);
		CouponListAdapter.prepareCouponItemView(this, holder, coupon, isGroupOwner);
		
		aq.id(R.id.view_coupon_number).text(coupon.Number);
		// Loads the same image URL that the MMS screen downloads for sending.
		aq.id(R.id.view_coupon_imageview).image(MmsHelper.getImageUrl(this, R.string.bonus_api_share_coupon_url, coupon.Number));
		
		// *** SET CLICK EVENTS ***
		aq.id(R.id.coupon_email_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CouponListAdapter.onEmailBtnClick(ViewCouponActivity.this, coupon, isShareLimitHit);
			}
		});
		aq.id(R.id.coupon_share_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CouponListAdapter.onShareBtnClick(ViewCouponActivity.this, coupon, groupHasMembers, isShareLimitHit);
			}
		});
		aq.id(R.id.coupon_mms_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CouponListAdapter.onMmsBtnClick(ViewCouponActivity.this, coupon, isShareLimitHit);
			}
		});
		aq.id(R.id.coupon_delete_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The event name passed here is the one the receiver above listens for.
				CouponListAdapter.onDeleteBtnClick(ViewCouponActivity.this, coupon, BonusConsts.VIEW_COUPON_POST_DELETE_COUPON_EVENT);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so the manager no longer holds this finished
		// activity's receiver.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		
		super.onDestroy();
	}
	
	@Override
	public String getHelpText() {
		// Shared coupons get their own help text.
		if (coupon.IsShared) {
			return getString(R.string.bonus_help_coupon_shared);
		}
		return getString(R.string.bonus_help_coupon);
	}
}
