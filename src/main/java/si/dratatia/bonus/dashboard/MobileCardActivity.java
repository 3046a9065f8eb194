/*
 * Shows the customer's card. The name and card number come as strings in the starting intent's
 * extras, and the card image is loaded from the URL that MmsHelper builds from a string resource.
 * The group flags from the same extras go to setGroupStatus, and getHelpText then picks one of
 * three help texts from the inherited group fields.
 */
package si.dratatia.bonus.dashboard;

import android.os.Bundle;

import com.androidquery.AQuery;

import si.dratatia.R;
import si.dratatia.bonus.AbstractBonusActivity;
import si.dratatia.bonus.BonusConsts;
import si.dratatia.bonus.MmsHelper;

/**
 * Shows the customer's card (name, card image and number) to be shown at the till.
 */
public class MobileCardActivity extends AbstractBonusActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bonus_mobile_card);
		
		AQuery aq = new AQuery(this);
		
		// *** SET TITLE VIEW ***
		aq.id(R.id.actionbar_big_title).text(R.string.bonus_mobile_card_title);
		
		// *** FILL MOBILE CARD VIEW ***
		Bundle extras = getIntent().getExtras();
		// Bundle.getBoolean gives false for a missing key, so an intent without these flags passes
		// false for both.
		setGroupStatus(extras.getBoolean(IS_GROUP_MEMBER), extras.getBoolean(IS_GROUP_OWNER));
		
		aq.id(R.id.mobile_card_customer_name).text(extras.getString(BonusConsts.CUSTOMER_FULLNAME));
		aq.id(R.id.mobile_card_code_number).text(extras.getString(BonusConsts.MOBILE_CARD_NUMBER));
		aq.id(R.id.mobile_card_code_imageview).image(MmsHelper.getImageUrl(this, R.string.bonus_api_mms_card_url, null));
	}
	
	@Override
	public String getHelpText() {
		// Owner is checked before member, so a customer flagged as both gets the owner text.
		if (_isGroupOwner) {
			return getString(R.string.bonus_help_mobile_card_group_owner);
		}
		
		if (_isGroupMember) {
			return getString(R.string.bonus_help_mobile_card_group_member);
		}
		
		return getString(R.string.bonus_help_mobile_card_normal);
	}
}
