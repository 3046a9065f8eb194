/*
 * Shows the signed-in user's coupons. It fetches the list with the session parameters when the
 * view is created, when a refresh is requested, and when a REFRESH_COUPONS_VIEW_EVENT broadcast
 * arrives. The reply then fills a CouponListAdapter or shows a no-coupons text. The same reply
 * decides whether the create button appears and what it allows, passes the group flags to the
 * activity and records the refresh time.
 */
package si.dratatia.bonus.coupons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

import si.dratatia.R;
import si.dratatia.StaticHelper;
import si.dratatia.bonus.AbstractBonusActivity;
import si.dratatia.bonus.AbstractBonusFragment;
import si.dratatia.bonus.BonusConsts;
import si.dratatia.bonus.account.UserCredentials;

public class CouponsListFragment extends AbstractBonusFragment {

	private View mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver stays registered from onCreate to onDestroy, so share and delete broadcasts
		// from other screens reach refreshView while the fragment exists.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(BonusConsts.REFRESH_COUPONS_VIEW_EVENT));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// mView must be assigned before fillCouponsView, because the AQuery used for the request
		// and its results is built on it.
		mView = inflater.inflate(R.layout.bonus_coupons, container, false);

		fillCouponsView();

		return mView;
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshView();
		}
	};

	private void fillCouponsView() {
		showProgressDialog();
		UserCredentials credentials = getUserCredentials();
		// Without stored credentials, no request is sent.
		if (!credentials.hasValue()) {
			return;
		}
		final String url = getUrl(R.string.bonus_api_coupons);
		Map<String, Object> params = StaticHelper.fillUserSessionParams(credentials);
		final AQuery aq = new AQuery(mView);
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				hideProgressDialog();
				if(!checkJsonResponse(json)) {
					return;
				}
				Gson gson = new Gson();
				final CouponsListResponse response = gson.fromJson(json.toString(), CouponsListResponse.class);
				
				// The create button is shown to group owners and to users in no group, so plain
				// group members do not get it.
				if (response.IsGroupOwner || !response.IsGroupMember) {
					AQuery createButton = aq.id(R.id.coupon_create_btn);
					createButton.getButton().setVisibility(View.VISIBLE);
					createButton.clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The amount is checked at click time against the reply captured by
							// the listener. With DiscountAmount 0, only a toast appears; otherwise
							// the create screen gets the maximum, the currency symbol and the
							// step.
							if (response.DiscountAmount > 0) {
								Intent intent = new Intent(getActivity(), CreateCouponActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra(BonusConsts.CREATE_COUPON_MAX_AMOUNT, response.DiscountAmount);
								intent.putExtra(BonusConsts.CREATE_COUPON_CURRENCY_SYMBOL, response.CurrencySymbol);
								intent.putExtra(BonusConsts.CREATE_COUPON_AMOUNT_STEP, response.AmountStep);
								startActivity(intent);
							} else {
								Toast.makeText(getActivity(), getString(R.string.bonus_create_coupon_no_points), Toast.LENGTH_LONG).show();
							}
						}
					});
				}
				
				TextView noCouponsText = aq.id(R.id.coupon_no_coupons_text).getTextView();
				// A null or empty Coupons array clears the adapter, so an earlier list does not
				// stay on screen, and shows the no-coupons text.
				if (response.Coupons != null && response.Coupons.length > 0) {
					// Arrays.asList wraps the reply's array in a fixed-size list backed by it.
					CouponListAdapter couponListAdapter = new CouponListAdapter(getBonusActivity(), Arrays.asList(response.Coupons), response.IsGroupOwner, response.GroupHasMembers, response.IsShareLimitHit);
					ListView listView = aq.id(R.id.coupons_list).getListView();
					listView.setAdapter(couponListAdapter);
					noCouponsText.setVisibility(View.GONE);
				} else {
					aq.id(R.id.coupons_list).getListView().setAdapter(null);
					noCouponsText.setVisibility(View.VISIBLE);
				}
				
				// The activity receives the latest group flags from each reply.
				getBonusActivity().setGroupStatus(response.IsGroupMember, response.IsGroupOwner);

				saveLastRefreshDate();
			}
		});
	}
	@Override
	public String getHelpText() {
		AbstractBonusActivity activity = getBonusActivity();
		// Owner is checked before member, so a user flagged as both gets the owner text, and a
		// user flagged as neither gets the normal text.
		if (activity._isGroupOwner)
			return getString(R.string.bonus_help_coupons_group_owner);
		else if(activity._isGroupMember)
			return getString(R.string.bonus_help_coupons_group_member);
		else
			return getString(R.string.bonus_help_coupons_normal);
	}

	@Override
	public void onRefreshView() {
		// A refresh reruns the whole fetch and builds a new adapter from the new reply.
		fillCouponsView();
	}

}
