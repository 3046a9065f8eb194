package si.dratatia.bonus.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.File;

import si.dratatia.R;
import si.dratatia.StaticHelper;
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
		
		setGroupStatus(getIntent().getBooleanExtra(IS_GROUP_MEMBER, false), getIntent().getBooleanExtra(IS_GROUP_OWNER, false));
		
		// *** SET CLICK EVENTS ***
		aq.id(R.id.share_mms_contacts_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MmsHelper.pickContact(ShareMMSActivity.this);
			}
		});
		
		aq.id(R.id.share_mms_button).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSendClick();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == MmsHelper.PICK_CONTACT_REQUEST && resultCode == RESULT_OK) {
			new AQuery(this).id(R.id.share_mms_gsm_number).text(MmsHelper.getPickedNumber(this, data));
		}
	}
	
	/**
	 * Downloads the card image and opens the MMS with it.
	 */
	private void onSendClick() {
		// Show a progress wheel in the intermediate time.
		showProgressDialog();
		
		AQuery aq = new AQuery(this);
		final String gsmNumber = StaticHelper.getEditTextValue(aq.id(R.id.share_mms_gsm_number));
		
		String url = MmsHelper.getImageUrl(this, R.string.bonus_api_mms_card_url, null);
		aq.download(url, MmsHelper.getImageFile(this, "bonus_card.png"), new AjaxCallback<File>() {
			@Override
			public void callback(String url, File file, AjaxStatus status) {
				// Hide the progress wheel.
				hideProgressDialog();
				
				if (file == null) {
					Toast.makeText(ShareMMSActivity.this, getString(R.string.bonus_error_no_connection), Toast.LENGTH_LONG).show();
					return;
				}
				
				MmsHelper.sendMms(ShareMMSActivity.this, file, gsmNumber, getString(R.string.bonus_share_mms_body_text));
				finish();
			}
		});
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
