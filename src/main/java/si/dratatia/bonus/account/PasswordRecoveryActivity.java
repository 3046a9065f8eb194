package si.dratatia.bonus.account;

import android.os.Bundle;

import si.dratatia.R;
import si.dratatia.common.AbstractBonusWebActivity;

/**
 * Activity, which is called, when password is forgotten and
 * it needs to be recovered. User is taken to a webpage.
 */
public class PasswordRecoveryActivity extends AbstractBonusWebActivity {
	
	/**
	 * The title string id goes to the base class. The page itself comes from getRootUrl.
	 */
	public PasswordRecoveryActivity () {
        super(R.string.bonus_passwordrecovery_title);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getRootUrl() {
		// The recovery page address is resolved from a string resource.
		return this.getUrl(R.string.bonus_forgotpassword_url);
	}	
}
