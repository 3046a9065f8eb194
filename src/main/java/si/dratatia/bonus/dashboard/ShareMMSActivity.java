/*
 * Lets the customer send the card image by MMS. MmsHelper wires up the GSM number field, the
 * contacts button and the send button. Once the card image is downloaded as bonus_card.png, the
 * callback sends it with the body text and closes the screen. A number picked from contacts comes
 * back through onActivityResult, and MmsHelper writes it into the number field.
 */
package si.dratatia.bonus.dashboard;

import android.content.Intent;
import android.os.Bundle;

import com.androidquery.AQuery;

import java.io.File;

import si.dratatia.R;
import si.dratatia.bonus.AbstractBonusActivity;
import si.dratatia.bonus.MmsHelper;

/**
 * Sends the customer's card image by MMS to a GSM number.
 */
public class ShareMMSActivity extends AbstractBonusActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bonus_share_mms);
		
		AQuery aq = new AQuery(this);
		
		// *** SET TITLE VIEW ***
		aq.id(R.id.actionbar_big_title).text(R.string.bonus_share_mms_title);
		
		// getBooleanExtra defaults both flags to false when the intent lacks them.
		setGroupStatus(getIntent().getBooleanExtra(IS_GROUP_MEMBER, false), getIntent().getBooleanExtra(IS_GROUP_OWNER, false));
		
		// *** SET CLICK EVENTS ***
		MmsHelper.prepareSendView(this, R.id.share_mms_gsm_number, R.id.share_mms_contacts_btn, R.id.share_mms_button,
				MmsHelper.getImageUrl(this, R.string.bonus_api_mms_card_url, null), "bonus_card.png", new MmsHelper.OnImageDownloaded() {
			@Override
			public void onImageDownloaded(File image, String gsmNumber) {
				MmsHelper.sendMms(ShareMMSActivity.this, image, gsmNumber, getString(R.string.bonus_share_mms_body_text));
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed on with its request code, and MmsHelper decides whether it is a
		// contact pick for the number field.
		MmsHelper.setPickedNumber(this, requestCode, resultCode, data, R.id.share_mms_gsm_number);
	}
	
	@Override
	public String getHelpText() {
		if (_isGroupOwner) {
			return getString(R.string.bonus_help_mms_group_owner);
		}
		
		if (_isGroupMember) {
			return getString(R.string.bonus_help_mms_group_member);
		}
		
		return getString(R.string.bonus_help_mms_normal);
	}
}
