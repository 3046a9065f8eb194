package si.dratatia.bonus.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import si.dratatia.R;
import si.dratatia.StaticHelper;
import si.dratatia.bonus.AbstractBonusActivity;
import si.dratatia.bonus.BonusConsts;
import si.dratatia.bonus.BonusMainActivity;

/**
 * Activity, which is responsible for logging the user in.
 */
public class LoginActivity extends AbstractBonusActivity {

	/**
	 * Ends with checkCredentials, so a stored session skips the login form.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// always call base class
		super.onCreate(savedInstanceState);
		
		// set content view here, general tasks are taken care by base class		
		setContentView(R.layout.bonus_login);
	
		AQuery aq = new AQuery(this);
		
		aq.id(R.id.actionbar_big_title).text(R.string.bonus_login_title);
		// Binds by method name, so onLoginClick must stay public and keep its name.
		aq.id(R.id.login_button).clicked(this, "onLoginClick");
		aq.id(R.id.login_link_register).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);		
			}
		});
		aq.id(R.id.login_link_forgotpassword).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, PasswordRecoveryActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		// if user is already logged in, skip right to the next activity		
		checkCredentials();
	}
	
	/**
	 * Sends the entered email and password. The progress dialog is hidden in the callback whatever
	 * the outcome.
	 */
	public void onLoginClick() {
		showProgressDialog();
		
		AQuery aq = new AQuery(this);
		String email = StaticHelper.getEditTextValue(aq.id(R.id.login_email));
		String password = StaticHelper.getEditTextValue(aq.id(R.id.login_password));

		final String url = this.getUrl(R.string.bonus_api_login);		

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", email);
		params.put("password", password);
		
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				hideProgressDialog();
				// The body is parsed only when the response check passes; otherwise nothing
				// further happens here.
				if(checkJsonResponse(json, false))
				{
					// parse json
					Gson gson = new Gson();
					MobileLoginResponse loginResponse = gson.fromJson(json.toString(), MobileLoginResponse.class);
					if(loginResponse.IsValid)
					{
						// if user is not registered on Bonus, we prompt the upgrade to bonus screen
						// where he or she can accept that they want to use Bonus and thus
						// upgrade their account to a Bonus one						
						if(loginResponse.IsRegisteredOnBonus)
						{
							// logged on
							saveUserCredentials(loginResponse.UserId, loginResponse.UserSessionToken);
							// Finishing first keeps the login screen off the back stack behind the
							// main activity.
							finish();
							
							Intent intent = new Intent(LoginActivity.this, BonusMainActivity.class);
							// clear the activities above the started one
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);	
						}
						else
						{
							// start the upgrade to bonus procedure
							Intent intent = new Intent(LoginActivity.this, UpgradeToBonusActivity.class);
							// clear the activities above the started one
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// UpgradeToBonusActivity builds its page URL from these two extras. In
							// this branch the login activity is not finished.
							intent.putExtra(BonusConsts.UPGRADE_TO_BONUS_USER_ID, loginResponse.UserId);
							intent.putExtra(BonusConsts.UPGRADE_TO_BONUS_TOKEN, loginResponse.UpgradeToBonusToken);
							startActivity(intent);							
						}
						
					}
					else
					{
						// login failed, wrong credentials
						Toast.makeText(LoginActivity.this, getString(R.string.bonus_error_login_credentials), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}
	
	/**
	 * Does nothing when no complete credential pair is stored. Otherwise the server validates the
	 * session, and an invalid one is cleared through logout.
	 */
	private void checkCredentials()
	{
		// fetch credentials, if not present, stay on login screen
		UserCredentials credentials = getUserCredentials();
		if(credentials.hasValue())
		{
			showProgressDialog();
			
			// since we have credentials, we have to check them
			final String url = this.getUrl(R.string.bonus_api_checkcredentials);
			Map<String, Object> params = StaticHelper.fillUserSessionParams(credentials);
			AQuery aq = new AQuery(this);
			aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					hideProgressDialog();
					if(checkJsonResponse(json))
					{
						// parse json
						Gson gson = new Gson();
						CheckCredentialsResponse response = gson.fromJson(json.toString(), CheckCredentialsResponse.class);
						if(response.IsValid)
						{
							// go to next activity
							finish();
							
							Intent intent = new Intent(LoginActivity.this, BonusMainActivity.class);
							startActivity(intent);	
						}
						else
						{
							// login failed, wrong credentials, invalid session token, we accomplish this by calling a logout
							Toast.makeText(LoginActivity.this, getString(R.string.bonus_error_login_credentials), Toast.LENGTH_LONG).show();
							logout();
						}
					}
				}
			});
		}
	}
	
	@Override
	public String getHelpText() {
		return getString(R.string.bonus_help_login);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.layout.bonus_general_options_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh only re-runs the stored-session check. With no credentials it has no effect.
		if (item.getItemId() == R.id.bonus_refresh_menuitem) {
			checkCredentials();
		}
		// Returns the base result so the base class still handles its own menu items.
		return super.onOptionsItemSelected(item);
	};
}
