/*
 * Collects one input for a password reset request, sends it to the server on a background task and
 * reports the outcome. A non-empty input starts PasswordRequestTask, which shows the progress
 * overlay and calls resetPassword with the session token of any logged-in user. Back on the main
 * thread, it either shows the server's error message and hides the overlay, or shows the returned
 * message as a toast and finishes. Empty input is caught locally with an error text and no request
 * is sent. Rotation is free on tablets and fixed elsewhere, and analytics sessions span onStart to
 * onStop.
 */
package com.zalnevia.activities.dialog;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.rest.ZalneviaServer;

public class LostPassword extends Activity {

   // Ui references
   EditText mInput;
   TextView mSendButton;
   TextView mErrorText;
   RelativeLayout mProgressView;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.dialog_lost_password);

      // Initialize.
      ZalneviaApplication application = (ZalneviaApplication) this.getApplication();
      if (application.isTablet(getWindowManager().getDefaultDisplay())) {
         this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
      }
      else {
         this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
      }

      // UI references
      mInput = (EditText) findViewById(R.id.lost_password_input);
      mSendButton = (TextView) findViewById(R.id.lost_password_send_button);
      mErrorText = (TextView) findViewById(R.id.lost_password_error_message);
      mProgressView = (RelativeLayout) findViewById(R.id.lost_password_progress_view);

      // Send button
      mSendButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            validateAndSend();
         }
      });
   }
   
   private void validateAndSend() {
      
      String input = mInput.getText().toString();
      
      // Only emptiness is checked, so whitespace-only input goes to the server as is.
      if (input.length() == 0) {
         showError(getResources().getString(R.string.lost_password_no_input));
         return;
      }
      
      // A new task is created on each press, since an AsyncTask instance can be executed only
      // once.
      PasswordRequestTask passwordReqTask = new PasswordRequestTask(input);
      passwordReqTask.execute(new Void[0]);
   }
   
   /**
    * Null or empty messages are ignored, so a server error without text leaves any earlier message
    * showing.
    */
   private void showError(String msg) {
      if (msg == null || msg.length() == 0) {
         return;
      }
      mErrorText.setText(msg);
      mErrorText.setVisibility(View.VISIBLE);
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
    * Async task to reset password and display results.
    */
   private class PasswordRequestTask extends AsyncTask<Void, Void, Void> {

      String input;
      String mMessage = null;
      ZalneviaApplication mApp = null;
      ZalneviaServer.ZalneviaServerException mServerException = null;
      
      ZalneviaServer mServer;
      
      /**
       * Runs on the main thread when constructed, so it can read resources and show the progress
       * overlay. The resolution string is width x height in pixels, for example 1080x1920.
       */
      public PasswordRequestTask(String input) {
         this.input = input;
         this.mApp = (ZalneviaApplication)getApplicationContext();
         
         int width = getResources().getDisplayMetrics().widthPixels;
         int height = getResources().getDisplayMetrics().heightPixels;
         String resolution = Integer.toString(width) + "x" + Integer.toString(height);
         
         // Create server instance
         mServer = new ZalneviaServer(mApp.getUniqueDeviceId(), mApp.getAppVersion(), resolution);
         
         mProgressView.setVisibility(View.VISIBLE);
      }
      
      /**
       * Background thread.
       */
      @Override
      protected Void doInBackground(Void... params) {

         String sessionToken = null;
         
         try {
            
            // The token stays null when no user is logged in, and null is then passed to
            // resetPassword.
            if (mApp.getLoggedInUserInfo() != null) {
               sessionToken = mApp.getLoggedInUserInfo().getSessionToken();
            }
            
            // Call reset password method.
            mMessage = mServer.resetPassword(input, sessionToken);
         }
         catch (ZalneviaServer.ZalneviaServerException ex) {
            mServerException = ex;
         }
         
         return null;
      }
      
      /**
       * Show error if exception happened, otherwise Toast message will be 
       * displayed. Finish activity when password reset is successful.
       */
      @Override
      protected void onPostExecute(Void result) {
         
         // On error the screen stays open for another try. On success it closes.
         if (mServerException != null) {
            // Show error message.
            showError(mServerException.getErrorMessage());
            mProgressView.setVisibility(View.GONE);
         }
         else {
            // Show success message.
            mProgressView.setVisibility(View.GONE);
            Toast.makeText(LostPassword.this, mMessage, Toast.LENGTH_SHORT).show();
            finish();
         }
      }
   }
}
