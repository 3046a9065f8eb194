package si.dratatia.bonus.account;

import android.content.Intent;
import android.os.Bundle;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import si.dratatia.R;
import si.dratatia.StaticHelper;
import si.dratatia.bonus.BonusConsts;
import si.dratatia.common.AbstractBonusWebActivity;

/**
 * Activity, which shows a web page about upgrading
 * the account to Bonus. Provides an intermediary
 * layer between  Bonus site and Android app to facilitate
 * handling of semi-native code like login and
 * registration.
 *
 */
public class UpgradeToBonusActivity extends AbstractBonusWebActivity {
	
	public UpgradeToBonusActivity () {
        super(R.string.bonus_upgradetobonus_title);        
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Needs both extras set by LoginActivity. For example, id 42 and token abc give the resource
	 * URL followed by ?customerGuid=42&upgradeToken=abc. The resource URL must therefore carry no
	 * query string of its own.
	 */
	@Override
	protected String getRootUrl() {
		// get parameters out of intent and set into our URL
		Bundle extras = getIntent().getExtras();
		
		String userid = extras.getString(BonusConsts.UPGRADE_TO_BONUS_USER_ID);
		String token = extras.getString(BonusConsts.UPGRADE_TO_BONUS_TOKEN);
		String queryParams = "?customerGuid=" + userid + "&upgradeToken=" + token;
		return this.getUrl(R.string.bonus_upgrade_url) + queryParams;
	}
		
	@Override
	protected void onEventFired(String html) {
		Document doc = Jsoup.parse(html);
		
		// Uses the same completion marker as registration.
		if(doc.select("div").attr("value").equalsIgnoreCase("register-done"))
		{
			// upgrade to bonus was succesfull, we can now read session identifiers from the DOM
			String userid = doc.select("#data-customer").text();
			String sessiontoken = doc.select("#data-sessiontoken").text();
			
			// Saves only a complete pair, the same rule that UserCredentials.hasValue checks on
			// read.
			if(!StaticHelper.isNullOrEmpty(userid) && !StaticHelper.isNullOrEmpty(sessiontoken))
			{
				saveUserCredentials(userid, sessiontoken);
			}
			
			// start at the login activity
			Intent intent = new Intent(UpgradeToBonusActivity.this, LoginActivity.class);
			// clear top, so our login activity is not getting more instances of itself created
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Back to login, where the saved session is checked against the server.
			startActivity(intent);
		}
	}
}
