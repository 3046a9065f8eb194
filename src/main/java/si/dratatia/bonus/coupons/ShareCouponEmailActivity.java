/*
 * Shows the coupon passed in the PARCELABLE_COUPON extra and shares it to an e-mail address the
 * user types. The coupon is kept in a field so the button handler can pass it to
 * CouponHelper.shareCoupon.
 */
package si.dratatia.bonus.coupons;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;

import si.dratatia.R;
import si.dratatia.StaticHelper;
import si.dratatia.bonus.AbstractBonusActivity;
import si.dratatia.bonus.BonusConsts;

public class ShareCouponEmailActivity extends AbstractBonusActivity {
	
	private ParcelableCouponResponse coupon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bonus_share_coupon_email);
		
		final AQuery aq = new AQuery(this);
		
		// *** SET TITLE VIEW ***
		aq.id(R.id.actionbar_big_title).text(R.string.bonus_share_coupon_email_title);
		
		// *** FILL COUPON VIEW ***
		coupon = getIntent().getExtras().getParcelable(BonusConsts.PARCELABLE_COUPON);
		CouponHelper.fillCouponItemView(this, coupon);
		
		aq.id(R.id.share_coupon_email_button).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = StaticHelper.getEditTextValue(aq.id(R.id.share_coupon_email));
				// A null or empty address stops with a toast before anything is shared.
				if (StaticHelper.isNullOrEmpty(email)) {
					Toast.makeText(ShareCouponEmailActivity.this, getString(R.string.bonus_share_coupon_email_empty), Toast.LENGTH_LONG).show();
					return;
				}
				// Passes the "email" label and the address, and null where the MMS screen passes a
				// follow-up Runnable.
				CouponHelper.shareCoupon(ShareCouponEmailActivity.this, coupon, "email", email, null);
			}
		});
	}
	
	@Override
	public String getHelpText() {
		return getString(R.string.bonus_help_share_coupon_email);
	}
}
