/*
 * Shares a coupon with a member of the user's group. onCreate shows the coupon and wires the share
 * button, then fillMembers asks the API for the group members and fills the spinner. memberIds
 * holds the member ids in the same order as the spinner's names, so the selected position picks
 * the id to send.
 */
package si.dratatia.bonus.coupons;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import si.dratatia.R;
import si.dratatia.StaticHelper;
import si.dratatia.bonus.AbstractBonusActivity;
import si.dratatia.bonus.BonusConsts;
import si.dratatia.bonus.group.GroupMembersResponse;
import si.dratatia.bonus.group.MobileGroupExtendedMemberModel;

public class ShareCouponMemberActivity extends AbstractBonusActivity {
	
	private ParcelableCouponResponse coupon;
	/**
	 * Parallel to the spinner's names: entry i is the id of the member shown at position i.
	 */
	private ArrayList<String> memberIds = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bonus_share_coupon_member);
		
		final AQuery aq = new AQuery(this);
		
		// *** SET TITLE VIEW ***
		aq.id(R.id.actionbar_big_title).text(R.string.bonus_share_coupon_member_title);
		
		// *** FILL COUPON VIEW ***
		coupon = getIntent().getExtras().getParcelable(BonusConsts.PARCELABLE_COUPON);
		CouponHelper.fillCouponItemView(this, coupon);
		
		aq.id(R.id.share_coupon_member_button).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = aq.id(R.id.share_coupon_member_spinner).getSpinner().getSelectedItemPosition();
				// Until the members arrive, or if the list is empty or the request failed, the
				// spinner has no items and reports INVALID_POSITION, so a toast is shown instead
				// of sharing.
				if (position == Spinner.INVALID_POSITION) {
					Toast.makeText(ShareCouponMemberActivity.this, getString(R.string.bonus_share_coupon_member_empty), Toast.LENGTH_LONG).show();
					return;
				}
				// Safe to index because memberIds and the adapter's names were filled in the same
				// loop.
				CouponHelper.shareCoupon(ShareCouponMemberActivity.this, coupon, "memberId", memberIds.get(position), null);
			}
		});
		
		// *** FILL MEMBERS ***
		fillMembers();
	}
	
	/**
	 * Fills the members spinner with the group members from the API.
	 */
	private void fillMembers() {
		// Show a progress wheel in the intermediate time.
		showProgressDialog();
		
		String url = getUrl(R.string.bonus_api_group_members);
		Map<String, Object> params = StaticHelper.fillUserSessionParams(getUserCredentials());
		
		final AQuery aq = new AQuery(this);
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Hide the progress wheel.
				hideProgressDialog();
				
				if (checkJsonResponse(json)) {
					Gson gson = new Gson();
					GroupMembersResponse model = gson.fromJson(json.toString(), GroupMembersResponse.class);
					
					ArrayList<String> names = new ArrayList<String>();
					// Cleared first so the ids restart in step with the fresh names list.
					memberIds.clear();
					// A response without Members gives an empty spinner, and the button then shows
					// the empty toast.
					if (model.Members != null) {
						for (MobileGroupExtendedMemberModel member : model.Members) {
							memberIds.add(member.MemberId);
							names.add(member.MemberFullName);
						}
					}
					
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(ShareCouponMemberActivity.this, android.R.layout.simple_spinner_item, names);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// The adapter is set only after a response passes checkJsonResponse.
					aq.id(R.id.share_coupon_member_spinner).getSpinner().setAdapter(adapter);
				}
			}
		});
	}
	
	@Override
	public String getHelpText() {
		return getString(R.string.bonus_help_share_coupon_member);
	}
}
