/*
 * Lets the user turn bonus value into a coupon of a chosen amount. onCreate builds the amount
 * choices from the intent's maximum and step, and the create button posts the selected amount with
 * the user session parameters. The amounts list and the spinner texts are filled in the same loop,
 * so a spinner position indexes both. On a successful answer it broadcasts refresh events for the
 * coupons and dashboard views and closes.
 */
package si.dratatia.bonus.coupons;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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
import si.dratatia.bonus.account.CheckCredentialsResponse;

public class CreateCouponActivity extends AbstractBonusActivity {
	
	/**
	 * Amounts sent to the API, in the same order as the spinner texts.
	 */
	private ArrayList<Integer> amounts = new ArrayList<Integer>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bonus_create_coupon);
		
		AQuery aq = new AQuery(this);
		
		// *** SET TITLE VIEW ***
		aq.id(R.id.actionbar_big_title).text(R.string.bonus_create_coupon_title);
		
		// *** FILL AMOUNTS: step, 2 * step, ... up to the max amount ***
		Bundle extras = getIntent().getExtras();
		int maxAmount = extras.getInt(BonusConsts.CREATE_COUPON_MAX_AMOUNT);
		int amountStep = extras.getInt(BonusConsts.CREATE_COUPON_AMOUNT_STEP);
		String currencySymbol = extras.getString(BonusConsts.CREATE_COUPON_CURRENCY_SYMBOL);
		
		// without a step only the whole amount can be taken
		if (amountStep <= 0) {
			amountStep = maxAmount;
		}
		
		ArrayList<String> amountTexts = new ArrayList<String>();
		// With max 50 and step 20 the choices are 20 and 40, as 60 exceeds the maximum; with step
		// 0 and max 50 only 50 is offered. If the maximum is zero or less no choice is added, and
		// the amount > 0 test also ends the loop if the sum overflows int.
		for (int amount = amountStep; amount > 0 && amount <= maxAmount; amount += amountStep) {
			amounts.add(amount);
			amountTexts.add(amount + " " + currencySymbol);
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.bonus_create_coupon_spinner, R.id.create_coupon_amount_value, amountTexts);
		// The dropdown uses the same row layout as the closed spinner.
		adapter.setDropDownViewResource(R.layout.bonus_create_coupon_spinner);
		aq.id(R.id.create_coupon_spinner).getSpinner().setAdapter(adapter);
		
		aq.id(R.id.create_coupon_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCreateClick();
			}
		});
	}
	
	/**
	 * Is triggered on the create button click.
	 */
	private void onCreateClick() {
		AQuery aq = new AQuery(this);
		
		int position = aq.id(R.id.create_coupon_spinner).getSpinner().getSelectedItemPosition();
		// An empty spinner reports INVALID_POSITION, so no progress dialog is shown and no request
		// is sent.
		if (position == Spinner.INVALID_POSITION) {
			return;
		}
		
		// Show a progress wheel in the intermediate time.
		showProgressDialog();
		
		String url = getUrl(R.string.bonus_api_create_coupon);
		Map<String, Object> params = StaticHelper.fillUserSessionParams(getUserCredentials());
		// The selected position indexes amounts because both lists were filled together.
		params.put("amount", amounts.get(position));
		
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Hide the progress wheel.
				hideProgressDialog();
				
				// The response is parsed only for its Success flag; when the check fails or
				// Success is false nothing more happens and the screen stays open.
				if (checkJsonResponse(json)) {
					Gson gson = new Gson();
					CheckCredentialsResponse model = gson.fromJson(json.toString(), CheckCredentialsResponse.class);
					
					if (model.Success) {
						Toast.makeText(CreateCouponActivity.this, getString(R.string.bonus_create_coupon_success_message), Toast.LENGTH_LONG).show();
						
						// the new coupon took points: refresh the coupons and the dashboard
						LocalBroadcastManager.getInstance(CreateCouponActivity.this).sendBroadcast(new Intent(BonusConsts.REFRESH_COUPONS_VIEW_EVENT));
						LocalBroadcastManager.getInstance(CreateCouponActivity.this).sendBroadcast(new Intent(BonusConsts.REFRESH_DASHBOARD_VIEW_EVENT));
						
						// Closes only after both refresh broadcasts are sent.
						finish();
					}
				}
			}
		});
	}
	
	@Override
	public String getHelpText() {
		return getString(R.string.bonus_help_create_coupon);
	}
}
