/*
 * Sends a gift of one issue to an email address. The issue id comes from the launching intent.
 * Each click on the send button starts a background task with that id and the typed address. The
 * task builds a server client from the device id, app version and screen size, attaches the
 * logged-in user's session token when there is one, and calls sendGift off the main thread. When
 * it finishes, it shows a toast with the server's error message or a fixed success text, then
 * closes the activity either way.
 */
package com.zalnevia.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.rest.ZalneviaServer;

import java.util.regex.Pattern;

public class SendGift extends Activity {
	/**
	 * Intent extra key for the issue id. onCreate reads it with getStringExtra, so if the caller
	 * omits it, mIssueId is null and null is sent as the issue id.
	 */
	public static final String ISSUE_ID_EXTRA = "issue_id_extra";
	
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
		      "^[_a-zA-Z0-9-]+(\\.[_a-zA-Z0-9-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.(([0-9]{1,3})|([a-zA-Z]{2,3})|(aero|coop|info|museum|name))$");
	
	private String mIssueId;
	private EditText mMailEditBox;
	private Button mSendButton;
	private ZalneviaApplication mApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIssueId = getIntent().getStringExtra(SendGift.ISSUE_ID_EXTRA);
		setContentView(R.layout.send_gift_layout);
		
		final ZalneviaApplication app = (ZalneviaApplication) getApplication();
		// Tablets follow the sensor orientation, while phones are held to the NOSENSOR
		// orientation.
		if (app.isTablet(getWindowManager().getDefaultDisplay()))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		mSendButton = (Button) findViewById(R.id.send_gift_layout_send);
		// The listener uses mMailEditBox and, through the task constructor, mApp. Both are
		// assigned further down, which works only because a click cannot arrive before onCreate
		// returns.
		mSendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The address is read when the button is clicked, so whatever text is in the box
				// at that moment is sent.
				String email = mMailEditBox.getText().toString();
				
				// A fresh task is built per click because an AsyncTask instance can be executed
				// only once. The parameter order (issue id, then email) must match the indexes
				// read in doInBackground.
				SendGiftTask task = new SendGiftTask();
				task.execute(mIssueId, email);
			}
		});
		
		mMailEditBox = (EditText) findViewById(R.id.send_gift_layout_email);
		mApp = (ZalneviaApplication) getApplication();
	} 
	
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session is opened in onStart and closed in onStop, so it covers the time
		// the activity is visible.
		FlurryAgent.onStartSession(this.getApplicationContext(), "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this.getApplicationContext());
	}
	
	/**
	 * One-shot task: server work runs in doInBackground and user feedback in onPostExecute. A
	 * caught server exception is stored in a field and handed from one to the other.
	 */
	private class SendGiftTask extends AsyncTask<String, Void, Void> {
		private ZalneviaServer.ZalneviaServerException mServerException;
		private ZalneviaServer mServer;
		private String mSessionToken;

		public SendGiftTask() {
			// The constructor runs on the UI thread inside onClick. It formats the screen size as
			// width, "x", height; for example 720 and 1280 give "720x1280".
			int width = getResources().getDisplayMetrics().widthPixels;
			int height = getResources().getDisplayMetrics().heightPixels;
			String dimensions = new StringBuilder(Integer.toString(width))
					.append("x").append(Integer.toString(height)).toString();
			mServer = new ZalneviaServer(mApp.getUniqueDeviceId(),
					mApp.getAppVersion(), dimensions);
			// With no logged-in user the token stays null, and null is passed to sendGift.
			if (mApp.getLoggedInUserInfo() != null) {
				mSessionToken = mApp.getLoggedInUserInfo().getSessionToken();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			String issueId = params[0]; // this is the issue ID
			String email = params[1]; // recepient
			try {
				mServer.sendGift(email, issueId, mSessionToken);
			} catch (ZalneviaServer.ZalneviaServerException e) {
				// Only ZalneviaServerException is caught here. Saving it lets onPostExecute, on
				// the UI thread, decide which message to show.
				mServerException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Each of the three handled error codes shows the server's own message. Any other code
			// leaves the message as the empty string.
			if (mServerException != null) {
				String message = "";
				if (mServerException.getErrorCode() == ZalneviaServer.ZalneviaServerException.ERROR_CODE_REQUEST_TO_SERVER_FAILED ||
						mServerException.getErrorCode() == ZalneviaServer.ZalneviaServerException.ERROR_CODE_INVALID_JSON_FORMAT) {
					message = mServerException.getErrorMessage();
				} else if (mServerException.getErrorCode() == ZalneviaServer.ZalneviaServerException.ERROR_CODE_ALL_GIFTS_SENT) {
					message = mServerException.getErrorMessage();
				} else if (mServerException.getErrorCode() == ZalneviaServer.ZalneviaServerException.ERROR_CODE_CANNOT_SEND_GIFT_TO_YOURSELF) {
					message = mServerException.getErrorMessage();
				}
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), "Darilo poslano!", Toast.LENGTH_LONG).show();
			}
			// The activity closes after both success and failure, so the user never returns to
			// this screen from the task.
			finish();
		}
	}

}
