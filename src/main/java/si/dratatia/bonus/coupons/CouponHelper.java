package si.dratatia.bonus.coupons;

import android.app.Activity;
import android.view.View;

import com.androidquery.AQuery;

import si.dratatia.R;

public class CouponHelper {
	
	/**
	 * Polni parcelable coupon view
	 */
	public static void fillCouponItemView(Activity context, CouponResponse coupon) {
		final AQuery aq = new AQuery(context).id(R.id.share_coupon_common_main_layout);
		aq.id(R.id.coupon_number_value_text).getTextView().setText(coupon.Number);
		aq.id(R.id.coupon_amount_value_text).getTextView().setText(coupon.Value);
		aq.id(R.id.coupon_createdate_value_text).getTextView().setText(coupon.CreatedOn);
		if (coupon.IsShared) {
			aq.id(R.id.coupon_shared_text).getTextView().setVisibility(View.VISIBLE);
		}
		else {
			aq.id(R.id.coupon_shared_text).getTextView().setVisibility(View.GONE);
		}
	}
	
}
