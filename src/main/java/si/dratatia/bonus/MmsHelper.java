package si.dratatia.bonus;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.File;

import si.dratatia.R;
import si.dratatia.StaticHelper;
import si.dratatia.bonus.account.UserCredentials;

/**
 * Images of the card and of the coupons, which the server renders, and sending them by MMS.
 */
public class MmsHelper {
	
	private static final int PICK_CONTACT_REQUEST = 1;
	
	/**
	 * Returns the absolute url of an image, which the server renders for the user (and the coupon, if given).
	 */
	public static String getImageUrl(AbstractBonusActivity context, int resource_id, String couponId) {
		UserCredentials credentials = context.getUserCredentials();
		Uri.Builder builder = Uri.parse(context.getUrl(resource_id)).buildUpon();
		builder.appendQueryParameter("userId", credentials.UserId);
		builder.appendQueryParameter("userSessionToken", credentials.UserSessionToken);
		if (couponId != null) {
			builder.appendQueryParameter("couponId", couponId);
		}
		return builder.build().toString();
	}
	
	/**
	 * Returns the file, into which an image for the MMS is downloaded.
	 */
	private static File getImageFile(Activity context, String name) {
		return new File(context.getExternalCacheDir(), name);
	}
	
	/**
	 * Called with the downloaded image and the GSM number it is sent to.
	 */
	public interface OnImageDownloaded {
		void onImageDownloaded(File image, String gsmNumber);
	}
	
	/**
	 * Sets the click events of an MMS screen: the contacts button picks the GSM number (see setPickedNumber),
	 * the send button downloads the image into the file and hands it on with the GSM number.
	 */
	public static void prepareSendView(final AbstractBonusActivity context, final int gsmNumberId, int contactsButtonId, int sendButtonId, final String imageUrl, final String fileName, final OnImageDownloaded onImageDownloaded) {
		AQuery aq = new AQuery(context);
		aq.id(contactsButtonId).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickContact(context);
			}
		});
		aq.id(sendButtonId).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Show a progress wheel in the intermediate time.
				context.showProgressDialog();
				
				AQuery aq = new AQuery(context);
				final String gsmNumber = StaticHelper.getEditTextValue(aq.id(gsmNumberId));
				aq.download(imageUrl, getImageFile(context, fileName), new AjaxCallback<File>() {
					@Override
					public void callback(String url, File file, AjaxStatus status) {
						// Hide the progress wheel.
						context.hideProgressDialog();
						
						if (file == null) {
							Toast.makeText(context, context.getString(R.string.bonus_error_no_connection), Toast.LENGTH_LONG).show();
						} else {
							onImageDownloaded.onImageDownloaded(file, gsmNumber);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Puts the number picked from the contacts into the GSM number field.
	 */
	public static void setPickedNumber(Activity context, int requestCode, int resultCode, Intent data, int gsmNumberId) {
		if (requestCode == PICK_CONTACT_REQUEST && resultCode == Activity.RESULT_OK) {
			new AQuery(context).id(gsmNumberId).text(getPickedNumber(context, data));
		}
	}
	
	/**
	 * Lets the user pick a phone number from the contacts; the result comes to onActivityResult.
	 */
	private static void pickContact(Activity context) {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		context.startActivityForResult(intent, PICK_CONTACT_REQUEST);
	}
	
	/**
	 * Reads the phone number of a picked contact.
	 */
	private static String getPickedNumber(Activity context, Intent data) {
		String number = null;
		Cursor cursor = context.getContentResolver().query(data.getData(), new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				number = cursor.getString(0);
			}
			cursor.close();
		}
		return number;
	}
	
	/**
	 * Opens the messaging application with an MMS holding the image.
	 */
	public static void sendMms(Activity context, File image, String gsmNumber, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra("address", gsmNumber);
		intent.putExtra("sms_body", body);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
		intent.setType("image/png");
		context.startActivity(intent);
	}
	
}
