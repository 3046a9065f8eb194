package si.dratatia.bonus.coupons;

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
import si.dratatia.bonus.BonusConsts;
import si.dratatia.bonus.MmsHelper;

public class ShareCouponMMSActivity extends AbstractBonusActivity {
	
	private ParcelableCouponResponse coupon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bonus_share_coupon_mms);
		
		AQuery aq = new AQuery(this);
		
		// *** SET TITLE VIEW ***
		aq.id(R.id.actionbar_big_title).text(R.string.bonus_share_coupon_mms_title);
		
		// *** FILL COUPON VIEW ***
		coupon = getIntent().getExtras().getParcelable(BonusConsts.PARCELABLE_COUPON);
		CouponHelper.fillCouponItemView(this, coupon);
		
		// *** SET CLICK EVENTS ***
		aq.id(R.id.share_coupon_mms_contacts_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MmsHelper.pickContact(ShareCouponMMSActivity.this);
			}
		});
		
		aq.id(R.id.share_coupon_mms_button).clicked(new View.OnClickListener() {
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
			new AQuery(this).id(R.id.share_coupon_mms_gsm_number).text(MmsHelper.getPickedNumber(this, data));
		}
	}
	
	/**
	 * Downloads the coupon image, shares the coupon and opens the MMS with the image.
	 */
	private void onSendClick() {
		// Show a progress wheel in the intermediate time.
		showProgressDialog();
		
		AQuery aq = new AQuery(this);
		final String gsmNumber = StaticHelper.getEditTextValue(aq.id(R.id.share_coupon_mms_gsm_number));
		
		String url = MmsHelper.getImageUrl(this, R.string.bonus_api_share_coupon_url, coupon.Number);
		aq.download(url, MmsHelper.getImageFile(this, "bonus_coupon.png"), new AjaxCallback<File>() {
			@Override
			public void callback(String url, final File file, AjaxStatus status) {
				// Hide the progress wheel.
				hideProgressDialog();
				
				if (file == null) {
					Toast.makeText(ShareCouponMMSActivity.this, getString(R.string.bonus_error_no_connection), Toast.LENGTH_LONG).show();
					return;
				}
				
				CouponHelper.shareCoupon(ShareCouponMMSActivity.this, coupon, "gsmNumber", gsmNumber, new Runnable() {
					@Override
					public void run() {
						MmsHelper.sendMms(ShareCouponMMSActivity.this, file, gsmNumber, getString(R.string.bonus_share_coupon_mms_body_text));
					}
				});
			}
		});
	}
	
	@Override
	public String getHelpText() {
		return getString(R.string.bonus_help_share_coupon_mms);
	}
}
