/*
 * Collects name, email, username and password on a registration screen, checks them in a fixed
 * order and shows the first failure in an error label. When every check passes, the password is
 * hashed and passed with the other fields to an AsyncTask. The task calls the server's
 * registerUser off the main thread while a progress overlay is shown. On success the returned user
 * details and session token go back to the caller in a RESULT_OK intent and the screen closes; on
 * a server error the message is shown and the overlay hidden. Analytics sessions open in onStart
 * and close in onStop.
 */
package com.zalnevia.activities.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.UserLoginInfo;
import com.zalnevia.rest.ZalneviaServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Registration extends Activity
{
	private static final String EMAIL_EXP = "^[\\w\\-]([\\.\\w]*[\\w])?@([\\w\\-]+\\.)+[A-Z]{2,}$";
	
	TextView mErrorTextView;
	EditText mName;
	EditText mUsername;
	EditText mEmail;
	EditText mPassword;
	EditText mPasswordConfirmation;
	TextView mRegisterButton;
	RelativeLayout mProgressView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.dialog_registration);
        
        // Tablets rotate with the sensor; other devices ignore the sensor and keep a fixed
        // orientation.
        if (((ZalneviaApplication)getApplication()).isTablet(getWindowManager().getDefaultDisplay()))
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		mErrorTextView = (TextView) findViewById(R.id.registration_dialog_error_message);
		
		mName = (EditText) findViewById(R.id.registration_dialog_name);
		mUsername = (EditText) findViewById(R.id.registration_dialog_username);
		mEmail = (EditText) findViewById(R.id.registration_dialog_mail);
		mPassword = (EditText) findViewById(R.id.registration_dialog_password);
		mPasswordConfirmation = (EditText) findViewById(R.id.registration_dialog_password_confirm);
		
		mRegisterButton = (TextView) findViewById(R.id.registration_dialog_register);
		mRegisterButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				validateAndRegister();
			}
		});
		
		mProgressView = (RelativeLayout) findViewById(R.id.registration_dialog_progress_view);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		FlurryAgent.onStartSession(getApplicationContext(), "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(getApplicationContext());
	}
	
	/**
	 * Checks run in this order: name, email present, email format, username, then passwords. The
	 * first failure shows its message and returns, so only one error is visible at a time.
	 */
	private void validateAndRegister()
	{
		
		String name = mName.getText().toString();
		if (name.trim().length() == 0)
		{
			showError(getResources().getString(R.string.registration_no_name));
			return;
		}
		
		String email = mEmail.getText().toString();
		if (email.trim().length() == 0)
		{
			showError(getResources().getString(R.string.registration_no_email));
			return;
		}
		
		if (!isValidEmailAddress(email))
		{
			showError(getResources().getString(R.string.registration_invalid_mail));
			return;
		}
		
		String username = mUsername.getText().toString();
		if (username.trim().length() == 0)
		{
			showError(getResources().getString(R.string.registration_no_username));
			return;
		}
		
		String password = mPassword.getText().toString();
		String passwordConfirmation = mPasswordConfirmation.getText().toString();
		
		// This reports only the case where both fields are blank. A blank field paired with a
		// non-blank one falls through to the mismatch check below.
		if ((password.trim().length() == 0) && (passwordConfirmation.trim().length() == 0))
		{
			showError(getResources().getString(R.string.registration_no_password));
			return;
		}
		
		if (!password.equals(passwordConfirmation))
		{
			showError(getResources().getString(R.string.registration_passwords_dont_match));
			return;
		}
		
		// Hides any error left over from an earlier attempt before the request starts.
		mErrorTextView.setVisibility(View.GONE);
		
		// Only the hashed password is handed to the task and on to the server.
		RegistrationTask task = new RegistrationTask(name, email, username, Login.hashPassword(password));
		task.execute();
	}
	
	private boolean isValidEmailAddress(String emailAddress) 
	{
		CharSequence inputStr = emailAddress;
		
		Pattern pattern = Pattern.compile(EMAIL_EXP, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		
		return matcher.matches();
	}
	
	private void showError(String msg)
	{
		// A null or empty message leaves the label unchanged, so a server error without text shows
		// nothing new.
		if (msg == null || msg.length() == 0)
			return;
		
		mErrorTextView.setText(msg);
		mErrorTextView.setVisibility(View.VISIBLE);
	}
	
	
	class RegistrationTask extends AsyncTask<Void, Void, Void>
	{
		UserLoginInfo mUserLoginInfo = null;
		ZalneviaServer.ZalneviaServerException mServerException = null;
		ZalneviaServer mServer;
		ZalneviaApplication mApp = null;
		
		String name, email, username, passwordHash;

		
		public RegistrationTask(String name, String email, String username, String passwordHash)
		{
			this.name = name;
			this.email = email;
			this.username = username;
			this.passwordHash = passwordHash;
			
			mApp = (ZalneviaApplication) getApplicationContext();
			
			int width = Registration.this.getResources().getDisplayMetrics().widthPixels;
			int height = Registration.this.getResources().getDisplayMetrics().heightPixels;
			// Sent to the server with the device id and app version, for example "1080x1920" for a
			// display 1080 pixels wide and 1920 high.
			String screenResolution = Integer.toString(width) + "x" + Integer.toString(height);
			
			mServer = new ZalneviaServer(mApp.getUniqueDeviceId(), mApp.getAppVersion(), screenResolution);
			
			// The constructor runs on the UI thread from the click handler, so the overlay appears
			// here before execute() starts the background work.
			mProgressView.setVisibility(View.VISIBLE);
			
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			try 
			{
				mUserLoginInfo = mServer.registerUser(name, username, email, passwordHash);
			} 
			catch (ZalneviaServer.ZalneviaServerException e) 
			{
				// The exception is stored rather than handled here because views may only be
				// touched later in onPostExecute, which runs on the UI thread.
				mServerException = e;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			if (mServerException != null)
			{
				showError(mServerException.getErrorMessage());
				mProgressView.setVisibility(View.GONE);
			}
			else				
			{
				// The caller reads these four extras from the result intent by key.
				Intent intent = new Intent();
				
				intent.putExtra("ss_name_token", mUserLoginInfo.getName());
				intent.putExtra("ss_username_token", mUserLoginInfo.getUsername());
				intent.putExtra("ss_email_token", mUserLoginInfo.getEmail());
				intent.putExtra("ss_session_token", mUserLoginInfo.getSessionToken());
				
				setResult(RESULT_OK, intent);
				finish();
			}
			
		}
	}
}
