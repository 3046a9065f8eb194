/*
 * Asks the user to confirm logging out and shows the logged-in user's name, taken from the
 * USER_KEY extra. On confirmation it tells the application object that the user logged out and
 * closes. Cancel just closes. Rotation is free on tablets and fixed elsewhere, and an analytics
 * session spans onStart to onStop.
 */
package com.zalnevia.activities.dialog;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;

public class Logout extends Activity {

   public static final String USER_KEY = "logedin_user";

   ZalneviaApplication mApp;
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.dialog_logout);

      // Initialize.
      ZalneviaApplication application = (ZalneviaApplication) this.getApplication();
      if (application.isTablet(getWindowManager().getDefaultDisplay())) {
         this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
      }
      else {
         this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
      }
      mApp = (ZalneviaApplication) getApplicationContext();
      
      // Retrieve data.
      String loggedinUser = getIntent().getStringExtra(USER_KEY); 
      // Without the extra, the layout text is left as is, token included.
      if (loggedinUser != null) {

         TextView textView = (TextView) findViewById(R.id.logout_dialog_text);
         // Takes the layout's own text as a template, replaces every {0} with the user name and
         // renders the result as HTML, so markup in the template shows as styling. For example,
         // the template "Log out <b>{0}</b>?" with user ann shows ann in bold.
         textView.setText(Html.fromHtml(textView.getText().toString().replace("{0}", loggedinUser)));
      }

      // Logout user
      TextView logoutButton = (TextView) findViewById(R.id.logout_dialog_button_logout);
      logoutButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // User logout
            mApp.userLogedOut();

            finish();
         }
      });

      // Cancle logout
      TextView cancleButton = (TextView) findViewById(R.id.logout_dialog_button_cancle);
      cancleButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            finish();
         }
      });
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
}
