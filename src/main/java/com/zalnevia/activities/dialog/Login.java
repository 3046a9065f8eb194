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

import java.security.MessageDigest;

/**
 * Login dialog. The password is hashed locally, and the username plus hash go to the server on a
 * background task. The returned user is handed to the application and the dialog closes.
 */
public class Login extends Activity {

   // Registration dialog request code
   private static final int REGISTRATION_DIALOG = 100001;

   /**
    * Callbacks for changes in login state. This activity reports through mApp.userLogedIn rather
    * than through this interface.
    */
   public interface Listener {
      /**
       * Method called by the Login activity to notify application of logged in
       * user.
       * 
       * @param userLogedIn
       *           User loged in info.
       */
      public void UserLogedIn(UserLoginInfo userLogedIn);

      /**
       * Method called by the Login activity to notify application of logged out
       * user.
       */
      public void UserLogedOut();
   }

   // UI references.
   EditText mUserName;
   EditText mPassword;

   TextView mLoginButton;
   TextView mRegistrationButton;
   TextView mPasswordButton;
   TextView mErrorTextView;

   /**
    * Overlay shown while LoginTask runs.
    */
   RelativeLayout mProgressView;

   // Application reference.
   ZalneviaApplication mApp = null;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.dialog_login);

      // Initialize.
      ZalneviaApplication application = (ZalneviaApplication) this.getApplication();
      if (application.isTablet(getWindowManager().getDefaultDisplay())) {
         this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
      }
      else {
         this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
      }

      // Set up the user interface.
      mUserName = (EditText) findViewById(R.id.dialog_login_user_name);
      mPassword = (EditText) findViewById(R.id.dialog_login_password);

      mLoginButton = (TextView) findViewById(R.id.dialog_login_login_button);
      mRegistrationButton = (TextView) findViewById(R.id.dialog_login_registration_button);
      mPasswordButton = (TextView) findViewById(R.id.dialog_login_password_button);
      mErrorTextView = (TextView) findViewById(R.id.dialog_login_error_message);

      // Login button
      mLoginButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // Passes the raw field texts. LoginUser does the validation.
            LoginUser(mUserName.getText().toString(), mPassword.getText().toString());
         }
      });

      // Registration button
      mRegistrationButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Intent intent = new Intent(Login.this, Registration.class);
            // The registration outcome arrives in onActivityResult under this request code.
            startActivityForResult(intent, REGISTRATION_DIALOG);
         }
      });

      // Lost password button
      mPasswordButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Intent intent = new Intent(Login.this, LostPassword.class);
            // Started without a request code, so LostPassword reports nothing back here.
            startActivity(intent);
         }
      });

      // Progress
      mProgressView = (RelativeLayout) findViewById(R.id.dialog_login_progress_view);

      // Get application reference.
      mApp = (ZalneviaApplication) getApplicationContext();

   }

   /**
    * Start flurry session.
    */
   @Override
   protected void onStart() {
      super.onStart();

      FlurryAgent.onStartSession(getApplicationContext(), "YOUR_FLURRY_API_KEY");
   }

   /**
    * Stop flurry session.
    */
   @Override
   protected void onStop() {
      super.onStop();

      FlurryAgent.onEndSession(getApplicationContext());
   }

   /**
    * Attempts to login the account specified by login form and close
    * login dialog.
    * @param username Zalnevia username.
    * @param password Password.
    */
   private void LoginUser(String username, String password) {

      // Check username
      if (username == null || username.length() == 0) {
         // Checks run in order: username, password, then hash. The first failure is shown and
         // nothing is sent.
         showLoginError(getResources().getString(R.string.login_no_username));
         return;
      }

      // Check password
      if (password == null || password.length() == 0) {
         showLoginError(getResources().getString(R.string.login_no_password));
         return;
      }

      // Hash user provided password
      String hashedPassword = hashPassword(password);
      // Null means hashing threw an exception (see hashPassword).
      if (hashedPassword == null) {
         showLoginError(getResources().getString(R.string.login_password_hash_error));
         return;
      }

      // Start background task which will communicate with server.
      LoginTask loginTask = new LoginTask(username, hashedPassword);
      // The task constructor has already shown the progress view on the UI thread.
      loginTask.execute(new Void[0]);
   }

   /**
    * Display error during login.
    * @param msg Error message which will be displayed.
    */
   private void showLoginError(String msg) {
      // An empty message is ignored, so any earlier error stays visible.
      if (msg == null || msg.length() == 0) {
         return;
      }
      mErrorTextView.setText(msg);
      mErrorTextView.setVisibility(View.VISIBLE);
   }

   /**
    * Simple and easy password hashing using sha-256.
    * @param password Password String which will be hashed.
    * @return Hashed password in String representation or null if error occurs
    *         during hashing.
    */
   public static String hashPassword(String password) {
      // Any exception, including one from a null password, makes the result null instead of
      // propagating. Callers must check for null.
      String passwordHash = null;

      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         // SHA-256 gives 32 bytes, so the result is always 64 lowercase hex characters.
         byte[] bytes = digest.digest(password.getBytes("UTF-8"));

         passwordHash = getHex(bytes);
      }
      catch (Exception e) {
         // Exception. Password hash in this case is null, so simply do nothing.
      }

      return passwordHash;
   }

   /**
    * Gets String representation of byte array.
    * @param raw Byte array which will be converted to String.
    * @return String containing bytes in hex characters.
    */
   private final static String HEXES = "0123456789abcdef";
   private static String getHex(byte[] raw) {

      if (raw == null) {
         return null;
      }

      // Two characters per byte. 0x3A becomes "3a" (high nibble 3, low nibble 10). The masks also
      // handle negative bytes: -1 becomes "ff".
      final StringBuilder hex = new StringBuilder(2 * raw.length);
      for (final byte b : raw) {
         hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
      }
      return hex.toString();
   }

   /**
    * Receive data from Registration Dialog and set that data to application
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Other request codes and non-OK results are ignored, and the login dialog stays open.
      if (requestCode == REGISTRATION_DIALOG) {
         if (resultCode == Activity.RESULT_OK) {

            UserLoginInfo userLoginInfo = null;

            // These keys must match the extras put in the registration result intent.
            String name = data.getStringExtra("ss_name_token");
            String userName = data.getStringExtra("ss_username_token");
            String email = data.getStringExtra("ss_email_token");
            String sessionToken = data.getStringExtra("ss_session_token");

            userLoginInfo = new UserLoginInfo(name, userName, email, sessionToken);

            // Pass logged in user info to the application.
            mApp.userLogedIn(userLoginInfo);

            // Close dialog
            this.finish();
         }
      }
   }

   /**
    * Inner class that uses the activity's resources, views and mApp. It must be created on the UI
    * thread because the constructor shows mProgressView.
    */
   class LoginTask extends AsyncTask<Void, Void, Void> {

      UserLoginInfo mUserLoginInfo = null;
      String username;
      String password;
      ZalneviaServer.ZalneviaServerException mServerException = null;

      ZalneviaServer mServer;

      public LoginTask(String username, String password) {
         this.username = username;
         this.password = password;

         // Resolution
         int width = getResources().getDisplayMetrics().widthPixels;
         int height = getResources().getDisplayMetrics().heightPixels;
         String resolution = Integer.toString(width) + "x" + Integer.toString(height);

         // Create server instance.
         mServer = new ZalneviaServer(mApp.getUniqueDeviceId(), mApp.getAppVersion(), resolution);

         // Show progress
         mProgressView.setVisibility(View.VISIBLE);
      }

      /**
       * Background thread.
       */
      @Override
      protected Void doInBackground(Void... params) {

         try {
            // Login user
            mUserLoginInfo = mServer.loginUser(this.username, this.password);

         }
         catch (ZalneviaServer.ZalneviaServerException ex) {
            // The exception is kept for onPostExecute, which runs on the UI thread where views may
            // be touched.
            mServerException = ex;
         }

         return null;
      }

      /**
       * Show error message if exception happens, otherwise set logged in user
       * to application and close dialog.
       */
      protected void onPostExecute(Void result) {

         // On failure the progress view is hidden so the user can retry. On success the dialog
         // simply closes.
         if (mServerException != null) {
            // Show error
            showLoginError(mServerException.getErrorMessage());
            mProgressView.setVisibility(View.GONE);
         }
         else {
            // Pass logged in user info to the application.
            mApp.userLogedIn(mUserLoginInfo);

            finish();
         }
      }
   }
}
