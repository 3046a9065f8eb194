/*
 * Shares a coupon by MMS. prepareSendView wires the contacts and send buttons; on send, the image
 * the server renders for this coupon number is downloaded into "bonus_coupon.png" and handed with
 * the typed number to this screen's callback. The callback passes the number to
 * CouponHelper.shareCoupon together with a Runnable that, when run, opens the messaging app
 * through MmsHelper.sendMms.
 */
package si.dratatia.bonus.coupons;

import android.content.Intent;
import android.os.Bundle;

import com.androidquery.AQuery;

import java.io.File;

import si.dratatia.R;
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
		MmsHelper.prepareSendView(this, R.id.share_coupon_mms_gsm_number, R.id.share_coupon_mms_contacts_btn, R.id.share_coupon_mms_button,
				MmsHelper.getImageUrl(this, R.string.bonus_api_share_coupon_url, coupon.Number), "bonus_coupon.png", new MmsHelper.OnImageDownloaded() {
			@Override
			public void onImageDownloaded(final File image, final String gsmNumber) {
				CouponHelper.shareCoupon(ShareCouponMMSActivity.this, coupon, "gsmNumber", gsmNumber, new Runnable() {
					@Override
					public void run() {
						MmsHelper.sendMms(ShareCouponMMSActivity.this, image, gsmNumber, getString(R.string.bonus_share_coupon_mms_body_text));
					}
				});
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so a number picked from the contacts lands in the GSM field; setPickedNumber
		// ignores other request codes and results other than RESULT_OK.
		MmsHelper.setPickedNumber(this, requestCode, resultCode, data, R.id.share_coupon_mms_gsm_number);
	}
	
	@Override
	public String getHelpText() {
		return getString(R.string.bonus_help_share_coupon_mms);
	}
}
