/*
 * Shows the user's bonus balance and the entry buttons to the mobile card and MMS screens, filled
 * from the dashboard API. fillDashboardView runs when the view is created, when onRefreshView is
 * called and when a REFRESH_DASHBOARD_VIEW_EVENT local broadcast arrives; the receiver is
 * registered from onCreate to onDestroy. Each successful response rebinds the texts and both
 * button listeners, passes the group flags to the activity and saves the refresh date.
 */
package si.dratatia.bonus.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import si.dratatia.bonus.AbstractBonusFragment;
import si.dratatia.bonus.BonusConsts;
import si.dratatia.bonus.account.UserCredentials;

public class DashboardFragment extends AbstractBonusFragment {
	/**
	 * Root of the inflated layout, set in onCreateView; the AQuery in fillDashboardView finds
	 * every dashboard view under it.
	 */
	private View mView;

	// Refreshes the view when a "RefreshDashboardView" broadcast arrives.
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshView();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(BonusConsts.REFRESH_DASHBOARD_VIEW_EVENT));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.bonus_dashboard, container, false);

		// *** FILL DASHBOARD VIEW ***
		fillDashboardView();

		return mView;
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

		super.onDestroy();
	}

	/**
	 * Fills the dashboard with data from the API.
	 */
	private void fillDashboardView() {
		UserCredentials credentials = getUserCredentials();
		// Without stored credentials it returns before showing the progress dialog, so the layout
		// keeps its default content.
		if (!credentials.hasValue()) {
			return;
		}

		// Show a progress wheel in the intermediate time.
		showProgressDialog();

		String url = getUrl(R.string.bonus_api_dashboard);
		Map<String, Object> params = StaticHelper.fillUserSessionParams(credentials);

		// Bound to mView so the ids resolve inside this fragment's layout.
		final AQuery aq = new AQuery(mView);

		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Hide the progress wheel.
				hideProgressDialog();

				if (checkJsonResponse(json)) {
					Gson gson = new Gson();
					// Final so the click listeners capture this response; each refresh installs
					// new listeners with the newer model.
					final DashboardResponse model = gson.fromJson(json.toString(), DashboardResponse.class);

					aq.id(R.id.dashboard_customername).text(model.CustomerFullName);
					aq.id(R.id.dashboard_balance_points).text(String.valueOf(model.Points));
					// E.g. DiscountAmount 12.5 and CurrencySymbol "€" show as "12.5 €".
					aq.id(R.id.dashboard_balance_discount).text(model.DiscountAmount + " " + model.CurrencySymbol);

					// The balance is the group's, when the user is a group member.
					if (model.IsGroupMember) {
						aq.id(R.id.dashboard_groupbalance).text(R.string.bonus_dashboard_groupbalance_group_member);
					} else {
						aq.id(R.id.dashboard_groupbalance).text(R.string.bonus_dashboard_groupbalance_not_group_member);
					}

					aq.id(R.id.dashboard_mobilecard_button).clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The flag is read from the captured response at click time; when
							// disabled only a toast is shown.
							if (model.MobileCardEnabled) {
								Intent intent = new Intent(getActivity(), MobileCardActivity.class);
								// CLEAR_TOP brings an existing instance of the screen forward and
								// closes the activities above it instead of stacking a new one.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra(BonusConsts.CUSTOMER_FULLNAME, model.CustomerFullName);
								intent.putExtra(BonusConsts.MOBILE_CARD_NUMBER, model.MobileCardNumber);
								// The group flags travel under the AbstractBonusActivity keys.
								intent.putExtra(AbstractBonusActivity.IS_GROUP_MEMBER, model.IsGroupMember);
								intent.putExtra(AbstractBonusActivity.IS_GROUP_OWNER, model.IsGroupOwner);
								startActivity(intent);
							} else {
								Toast.makeText(getActivity(), getString(R.string.bonus_dashboard_mobile_card_disabled_text), Toast.LENGTH_LONG).show();
							}
						}
					});

					aq.id(R.id.dashboard_mms_button).clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (model.MMSEnabled) {
								Intent intent = new Intent(getActivity(), ShareMMSActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra(AbstractBonusActivity.IS_GROUP_MEMBER, model.IsGroupMember);
								intent.putExtra(AbstractBonusActivity.IS_GROUP_OWNER, model.IsGroupOwner);
								startActivity(intent);
							} else {
								Toast.makeText(getActivity(), getString(R.string.bonus_dashboard_mms_disabled_text), Toast.LENGTH_LONG).show();
							}
						}
					});

					// Track group membership.
					getBonusActivity().setGroupStatus(model.IsGroupMember, model.IsGroupOwner);

					// Save the current date as the last successful refresh date.
					saveLastRefreshDate();
				}
			}
		});
	}

	@Override
	public String getHelpText() {
		AbstractBonusActivity activity = getBonusActivity();

		// The owner check comes first, so a user flagged as both owner and member gets the owner
		// text.
		if (activity._isGroupOwner) {
			return getString(R.string.bonus_help_dashboard_group_owner);
		}

		if (activity._isGroupMember) {
			return getString(R.string.bonus_help_dashboard_group_member);
		}

		return getString(R.string.bonus_help_dashboard_normal);
	}

	@Override
	public void onRefreshView() {
		// A refresh repeats the whole fill, including the credentials check, the progress dialog
		// and a new request.
		fillDashboardView();
	}
}
