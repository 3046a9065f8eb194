/*
 * Helpers for one coupon's screen. The first copies a coupon's number, value, creation date and
 * shared state into widgets found through AQuery on the activity. The second posts a share request
 * to the bonus API. When the reply reports success, it runs the caller's hook, shows a toast,
 * sends a local refresh broadcast so coupon lists reload, and closes the screen.
 */
package si.dratatia.bonus.coupons;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONObject;

import si.dratatia.R;
import si.dratatia.StaticHelper;
import si.dratatia.bonus.AbstractBonusActivity;
import si.dratatia.bonus.BonusConsts;
import si.dratatia.bonus.account.CheckCredentialsResponse;

public class CouponHelper {
	
	/**
	 * Polni parcelable coupon view
	 */
	public static void fillCouponItemView(Activity context, CouponResponse coupon) {
		final AQuery aq = new AQuery(context).id(R.id.share_coupon_common_main_layout);
		aq.id(R.id.coupon_number_value_text).getTextView().setText(coupon.Number);
		aq.id(R.id.coupon_amount_value_text).getTextView().setText(coupon.Value);
		aq.id(R.id.coupon_createdate_value_text).getTextView().setText(coupon.CreatedOn);
		// Both branches set visibility explicitly, so the shared label matches this coupon
		// whatever state the view was in before.
		if (coupon.IsShared) {
			aq.id(R.id.coupon_shared_text).getTextView().setVisibility(View.VISIBLE);
		}
		else {
			aq.id(R.id.coupon_shared_text).getTextView().setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shares the coupon with the target (email, memberId or gsmNumber); onShared runs before the screen closes.
	 */
	public static void shareCoupon(final AbstractBonusActivity context, CouponResponse coupon, String targetName, String targetValue, final Runnable onShared) {
		// The progress dialog is hidden first thing in the callback, before the reply is checked,
		// so it closes even when the reply is rejected.
		context.showProgressDialog();
		String url = context.getUrl(R.string.bonus_api_share_coupon);
		Map<String, Object> params = StaticHelper.fillUserSessionParams(context.getUserCredentials());
		params.put("couponId", coupon.Number);
		// targetName becomes the request key, so the caller chooses the field the server receives;
		// for example, targetName "email" with targetValue "a@b" sends email=a@b next to couponId
		// and the session parameters.
		params.put(targetName, targetValue);
		AQuery aq = new AQuery(context);
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				context.hideProgressDialog();
				if(!context.checkJsonResponse(json)) {
					return;
				}
				Gson gson = new Gson();
				// Only the Success flag of the generic credentials reply is read; when it is
				// false, nothing is shown and the screen stays open.
				CheckCredentialsResponse response = gson.fromJson(json.toString(), CheckCredentialsResponse.class);
				if(response.Success) {
					if (onShared != null) {
						// The hook runs before the toast, broadcast and finish, while the activity
						// is still open; passing null skips it.
						onShared.run();
					}
					Toast.makeText(context, context.getString(R.string.bonus_share_coupon_common_success_message), Toast.LENGTH_LONG).show();
					Intent intent = new Intent(BonusConsts.REFRESH_COUPONS_VIEW_EVENT);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					context.finish();
				}
			}
		});
	}
	
}
