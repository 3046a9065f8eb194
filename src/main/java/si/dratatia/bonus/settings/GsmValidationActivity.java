/*
 * Screen that confirms a phone number with a PIN. It is started with intent extras that carry the
 * number and two enable flags, and it displays the number. The button posts the entered PIN
 * together with those extras, serialized to JSON under "gsmvalidation", alongside the user's
 * session parameters. When the reply's Success flag is set, the screen shows a toast, broadcasts
 * the settings-refresh event locally so SettingsFragment reloads, and closes.
 */
package si.dratatia.bonus.settings;

import android.content.Intent;
import android.os.Bundle;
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

public class GsmValidationActivity extends AbstractBonusActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bonus_gsm_validation);

		AQuery aq = new AQuery(this);
		
		// *** SET TITLE VIEW ***
		aq.id(R.id.actionbar_big_title).text(R.string.bonus_gsm_validation_title);
		
		// *** FILL GSM VALIDATION VIEW ***
		Bundle extras = getIntent().getExtras();
		// Without extras there is no number to confirm, so the activity closes before the button
		// is wired.
		if (extras == null) {
			finish();
			return;
		}
		
		aq.id(R.id.gsm_validation_gsm_number_value).text(extras.getString(BonusConsts.GSM_VALIDATION_GSM_NUMBER));

		aq.id(R.id.gsm_validation_button).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Show a progress wheel in the intermediate time.
				showProgressDialog();

				// Extras are read again from the intent at click time; a missing boolean comes
				// back false from Bundle.getBoolean.
				Bundle extras = getIntent().getExtras();
				
				GsmValidationResponse model = new GsmValidationResponse();
				model.Pin = StaticHelper.getEditTextValue(aq.id(R.id.gsm_validation_pin_value));
				model.GsmValidationNumber = extras.getString(BonusConsts.GSM_VALIDATION_GSM_NUMBER);
				model.EnableGsm = extras.getBoolean(BonusConsts.GSM_VALIDATION_ENABLE_GSM);
				model.EnableMMSCard = extras.getBoolean(BonusConsts.GSM_VALIDATION_ENABLE_MMS);
				
				String url = getUrl(R.string.bonus_api_gsm_validation);
				Map<String, Object> params = StaticHelper.fillUserSessionParams(getUserCredentials());
				
				Gson gson = new Gson();
				String modelJson = gson.toJson(model);
				// The whole model is sent as one JSON string in a single form field, not as
				// separate parameters.
				params.put("gsmvalidation", modelJson);

				aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						// Hide the progress wheel.
						hideProgressDialog();
						
						if (checkJsonResponse(json)) {
							Gson gson = new Gson();
							CheckCredentialsResponse model = gson.fromJson(json.toString(), CheckCredentialsResponse.class);
	
							// If Success is false the screen stays open, so the PIN can be entered
							// again.
							if (model.Success) {
								Toast.makeText(GsmValidationActivity.this, getString(R.string.bonus_gsm_validation_success_message), Toast.LENGTH_LONG).show();
								
								Intent intent = new Intent(BonusConsts.REFRESH_SETTINGS_VIEW_EVENT);
								LocalBroadcastManager.getInstance(GsmValidationActivity.this).sendBroadcast(intent);
								
								finish();
							}
						}
					}
				});
			}
		});
	}

	@Override
	public String getHelpText() {
		return getString(R.string.bonus_help_gsm_validation);
	}
}
