/*
 * Shows the signed-in user's group. Each time the view is built or refreshed, it posts the user's
 * session parameters to the groups API, and a valid JSON reply is parsed with Gson into a
 * GroupResponse. A member sees a table in which the owner row gets its own label and the other
 * members are numbered from 1; a non-member sees a notice instead. The membership result is passed
 * to the hosting bonus activity through setGroupStatus, and getHelpText later reads it to choose
 * owner or member help. The administration button opens a management page in the browser with the
 * user id and session token in the query string.
 */
package si.dratatia.bonus.group;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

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
import si.dratatia.bonus.AbstractBonusFragment;
import si.dratatia.bonus.account.UserCredentials;

public class GroupFragment extends AbstractBonusFragment {
	private View mView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.bonus_group, container, false);
		
		// *** FILL GROUP VIEW ***
		fillGroupView();
		
		return mView;
	}
	
	/**
	 * Fills the group view with fetched data contained in a response from the API.
	 */
	private void fillGroupView() {
		
		// Show a progress wheel in the intermediate time.
		showProgressDialog();
		
		UserCredentials credentials = getUserCredentials();
		// Without stored credentials no request is sent and the view is left unfilled.
		if (!credentials.hasValue()) {
			return;
		}
		String url = getUrl(R.string.bonus_api_groups);
		Map<String, Object> params = StaticHelper.fillUserSessionParams(credentials);

		// This AQuery is bound to the inflated view and is reused inside the callback to reach its
		// children.
		AQuery aq = new AQuery(mView);
		
		// Set the click handler of the administration button.
		aq.id(R.id.group_administration_button).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Credentials are read again at click time rather than captured, so the link
				// carries whatever session is current when the button is tapped.
				UserCredentials credentials = getUserCredentials();
				String url = getUrl(R.string.bonus_manage_group_url);
				url += "?userId=" + credentials.UserId + "&userSessionToken=" + credentials.UserSessionToken;
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			}
		});
		
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@SuppressLint("DefaultLocale")
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Hide the progress wheel.
				hideProgressDialog();
				
				// Parsing is gated by checkJsonResponse; on a rejected reply nothing is shown,
				// group status is not updated and the refresh date is not saved.
				if (checkJsonResponse(json)) {
					Gson gson = new Gson();
					GroupResponse model = gson.fromJson(json.toString(), GroupResponse.class);
					// The administration button appears only after a successful reply, for members
					// and non-members alike.
					aq.id(R.id.group_administration_button).getButton().setVisibility(View.VISIBLE);
					
					// Check if user is a group member.
					if (model.IsGroupMember) {
						aq.id(R.id.group_table).getView().setVisibility(View.VISIBLE);
						ArrayList<String> names = new ArrayList<String>();
						for (MobileGroupMemberModel member : model.Members) {
							names.add(member.MemberFullName);
						}
						
						TableLayout table = (TableLayout) aq.id(R.id.group_table).getView();
						// Rows from an earlier fill are removed first, so a refresh does not list
						// members twice.
						table.removeAllViews();
						
						// Create the layouts.
						LayoutInflater inflater = getActivity().getLayoutInflater();
						// This counter numbers non-owner rows only: for members [owner, A, B] the
						// labels are the owner text, then the member text followed by " 1:", then
						// by " 2:".
						int i = 1;
						for (MobileGroupMemberModel member : model.Members) {
							String text;
							View row;
							if (member.IsGroupOwner) {
								// Both row layouts are filled through the same two view ids, so
								// each layout must contain them.
								row = inflater.inflate(R.layout.bonus_group_owner_row, null);
								text = getString(R.string.bonus_group_row_owner_text);
							} else {
								text = String.format("%s %d:", getString(R.string.bonus_group_row_member_text), i);
								row = inflater.inflate(R.layout.bonus_group_row, null);
								i++;
							}
							
							AQuery rowQ = new AQuery(row);
							rowQ.id(R.id.bonus_group_row_member_description).text(text);
							rowQ.id(R.id.bonus_group_row_member_name).text(member.MemberFullName);
							table.addView(row);
						}
					} else {
						aq.id(R.id.group_not_member_text).getTextView().setVisibility(View.VISIBLE);
					}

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
		
		// Owner help wins over member help; null comes back when the activity records neither
		// status.
		if (activity._isGroupOwner) {
			return getString(R.string.bonus_help_group_owner);
		}
		
		if (activity._isGroupMember) {
			return getString(R.string.bonus_help_group_member);
		}
		
		return null;
	}

	@Override
	public void onRefreshView() {
		fillGroupView();
	}
}
