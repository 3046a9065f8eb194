/*
 * Lets the user view and edit bonus account settings: phone and card numbers plus six opt-in
 * checkboxes. When the view is built, it wires logout and save, ties the card checkbox to whether
 * a card number is present, and loads the current values from the settings API. Save gathers the
 * form into a SettingsResponse, posts it as JSON under "settings", broadcasts a dashboard refresh,
 * and sends the reply through the same handler that loading uses. A reply that asks for phone
 * validation starts GsmValidationActivity. A local receiver, registered in onCreate and removed in
 * onDestroy, reloads the settings once that activity reports success.
 */
package si.dratatia.bonus.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONObject;

import si.dratatia.R;
import si.dratatia.StaticHelper;
import si.dratatia.bonus.AbstractBonusFragment;
import si.dratatia.bonus.BonusConsts;
import si.dratatia.bonus.account.UserCredentials;

public class SettingsFragment extends AbstractBonusFragment {
	private View mView;

	// Refreshes the view when a "RefreshSettingsView" broadcast arrives.
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshView();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registering in onCreate rather than onCreateView gives one registration for the
		// fragment's lifetime, which the unregister in onDestroy matches.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(BonusConsts.REFRESH_SETTINGS_VIEW_EVENT));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.bonus_settings, container, false);

		// *** PREPARE SETTINGS VIEW ***
		prepareSettingsView();

		return mView;
	}

	@Override
	public void onDestroy() {
		// Unregistering keeps the receiver from outliving the fragment and reloading a view that
		// is gone.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

		super.onDestroy();
	}

	/**
	 * Sets the click events throughout the settings fragment.
	 */
	private void prepareSettingsView() {
		AQuery aq = new AQuery(mView);

		// *** SET CLICK EVENTS ***
		aq.id(R.id.settings_logout).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getBonusActivity().logoutAndDisplayLogin();
			}
		});

		aq.id(R.id.settings_save_button).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSaveClick();
			}
		});
		
		// Disable card option if the card number is empty.
		CheckBox cardCheckBox = aq.id(R.id.settings_checkbox_card).getCheckBox();
		EditText cardNumber = aq.id(R.id.settings_cardnumber_value).getEditText();
		
		// This check runs before the API reply fills the field, so with an empty field the card
		// checkbox starts disabled and unchecked. Setting the number later fires the watcher
		// below, which enables the checkbox again.
		if (StaticHelper.isNullOrEmpty(cardNumber.getText().toString())) {
			cardCheckBox.setEnabled(false);
			cardCheckBox.setChecked(false);
		}
		
		cardNumber.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty text enables the checkbox; clearing the field also unchecks it, so
				// the card option cannot stay selected with no number.
				if (s.length() > 0)
					cardCheckBox.setEnabled(true);
				else {
					cardCheckBox.setEnabled(false);
					cardCheckBox.setChecked(false);
				}
			}
		});

		// *** FILL SETTINGS VIEW ***
		fillSettingsView();
	}

	/**
	 * Fills the settings fragment with data from the API.
	 */
	private void fillSettingsView() {
		
		// Show a progress wheel in the intermediate time.
		showProgressDialog();
		
		UserCredentials credentials = getUserCredentials();
		// With no credentials the load is skipped.
		if (!credentials.hasValue()) {
			return;
		}
		String url = getUrl(R.string.bonus_api_settings);
		Map<String, Object> params = StaticHelper.fillUserSessionParams(credentials);

		AQuery aq = new AQuery(mView);

		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Hide the progress wheel.
				hideProgressDialog();
				fillSettingsFromResponse(json);
			}
		});
	}

	private void fillSettingsFromResponse(JSONObject json) {
		// Loading path: passing false means no save toast is shown.
		fillSettingsFromResponse(json, false);
	}
	
	private void fillSettingsFromResponse(JSONObject json, boolean onSaveClick){
		if (checkJsonResponse(json)) {
			AQuery aq = new AQuery(mView);

			Gson gson = new Gson();
			// Replies to both load and save are parsed as SettingsSaveResponse; if the validation
			// fields are absent they stay false and null, so a plain settings reply never opens
			// validation.
			SettingsSaveResponse model = gson.fromJson(json.toString(), SettingsSaveResponse.class);

			aq.id(R.id.settings_gsm_number_value).text(model.GsmNumber);
			// Text is set before the checkboxes, so the card watcher's enable or uncheck runs
			// first and CardEnabled is applied after it.
			aq.id(R.id.settings_cardnumber_value).text(model.CardNumber);

			aq.id(R.id.settings_checkbox_gsm).getCheckBox().setChecked(model.GsmNumberEnabled);
			aq.id(R.id.settings_checkbox_card).getCheckBox().setChecked(model.CardEnabled);
			aq.id(R.id.settings_checkbox_mms).getCheckBox().setChecked(model.MMSEnabled);
			aq.id(R.id.settings_checkbox_mobile_card).getCheckBox().setChecked(model.MobileCardEnabled);
			aq.id(R.id.settings_checkbox_buy_notifications).getCheckBox().setChecked(model.BuyNotificationsEnabled);
			aq.id(R.id.settings_checkbox_newsletter).getCheckBox().setChecked(model.NewsletterEnabled);
			
			// *** SHOW VALIDATION IF REQUIRED ***
			if (model.GsmValidationRequired && model.GsmValidation != null) {
				Intent gsmValidationIntent = new Intent(getActivity(), GsmValidationActivity.class);
				// If a GsmValidationActivity is already in the task, CLEAR_TOP brings that
				// instance forward and closes the activities above it instead of stacking another
				// one.
				gsmValidationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				gsmValidationIntent.putExtra(BonusConsts.GSM_VALIDATION_GSM_NUMBER, model.GsmValidation.GsmValidationNumber);
				gsmValidationIntent.putExtra(BonusConsts.GSM_VALIDATION_ENABLE_GSM, model.GsmValidation.EnableGsm);
				gsmValidationIntent.putExtra(BonusConsts.GSM_VALIDATION_ENABLE_MMS, model.GsmValidation.EnableMMSCard);
				startActivity(gsmValidationIntent);
			
				// Else if user just saved the settings, show just a toast.
			} else if (onSaveClick) {
				Toast.makeText(getActivity(), getString(R.string.bonus_settings_save_successful), Toast.LENGTH_LONG).show();
			}

			// Save the current date as the last successful refresh date.
			saveLastRefreshDate();
		}
	}

	/**
	 * Is triggered on the save button click.
	 */
	private void onSaveClick() {
		// Show a progress wheel in the intermediate time.
		showProgressDialog();
		
		AQuery aq = new AQuery(mView);

		SettingsResponse model = new SettingsResponse();

		model.GsmNumber = StaticHelper.getEditTextValue(aq.id(R.id.settings_gsm_number_value));
		model.CardNumber = StaticHelper.getEditTextValue(aq.id(R.id.settings_cardnumber_value));
		model.GsmNumberEnabled = aq.id(R.id.settings_checkbox_gsm).getCheckBox().isChecked();
		// The card flag comes from the checkbox, which the watcher keeps unchecked while the card
		// number is empty.
		model.CardEnabled = aq.id(R.id.settings_checkbox_card).getCheckBox().isChecked();
		model.MMSEnabled = aq.id(R.id.settings_checkbox_mms).getCheckBox().isChecked();
		model.MobileCardEnabled = aq.id(R.id.settings_checkbox_mobile_card).getCheckBox().isChecked();
		model.BuyNotificationsEnabled = aq.id(R.id.settings_checkbox_buy_notifications).getCheckBox().isChecked();
		model.NewsletterEnabled = aq.id(R.id.settings_checkbox_newsletter).getCheckBox().isChecked();
		
		String url = getUrl(R.string.bonus_api_save_settings);
		Map<String, Object> params = StaticHelper.fillUserSessionParams(getUserCredentials());

		Gson gson = new Gson();
		String modelJson = gson.toJson(model);
		params.put("settings", modelJson);

		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Hide the progress wheel.
				hideProgressDialog();
				
				// *** SEND NOTIFICATION TO DASHBOARD VIEW ***
				Intent intent = new Intent(BonusConsts.REFRESH_DASHBOARD_VIEW_EVENT);
				// The dashboard refresh is broadcast for every reply, before checkJsonResponse
				// decides whether the save went through.
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
				
				// Passing true makes a successful save show the toast, unless validation is
				// started instead.
				fillSettingsFromResponse(json, true);
			}
		});
	}

	@Override
	public String getHelpText() {
		return getString(R.string.bonus_help_settings);
	}

	@Override
	public void onRefreshView() {
		fillSettingsView();
	}
}
