/*
 * Shows a yes/no confirmation screen. Its title and message come from intent extras under TITLE
 * and TEXT, and it reports the choice back as the activity result: RESULT_OK for yes,
 * RESULT_CANCELED for no. A caller only receives that result if it started this activity for a
 * result. Tablets get sensor-driven rotation while other devices keep a fixed orientation, and an
 * analytics session spans onStart to onStop.
 */
package com.zalnevia.activities.dialog;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;

public class Confirmation extends Activity {

   /**
    * Intent extra keys. A missing extra leaves the layout's own text in place rather than clearing
    * it.
    */
   public static final String TITLE = "title_key";
   public static final String TEXT = "text_key";

   public enum Action {
      YES,
      NO,
   }

   ZalneviaApplication mApp;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.dialog_confirmation);

      // Initialize.
      ZalneviaApplication application = (ZalneviaApplication) this.getApplication();
      if (application.isTablet(getWindowManager().getDefaultDisplay())) {
         this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
      }
      else {
         this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
      }
      mApp = (ZalneviaApplication) getApplicationContext();

      // Retrieve and set title.
      final String title = getIntent().getStringExtra(TITLE); 
      if (title != null) {
         TextView titleTextView = (TextView) findViewById(R.id.confirmation_dialog_title);
         titleTextView.setText(title);
      }
      
      // Retrieve and set text.
      final String text = getIntent().getStringExtra(TEXT); 
      if (text != null) {
         TextView messageTextView = (TextView) findViewById(R.id.confirmation_dialog_text);
         messageTextView.setText(text);
      } 

      // Yes button
      Button yesButton = (Button) findViewById(R.id.confirmation_dialog_button_yes);
      yesButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // The result is set before finish so the caller receives it. Leaving with the back key
            // also gives RESULT_CANCELED, the platform default, the same as pressing no.
            setResult(RESULT_OK);
            finish();
         }
      });

      // No button
      Button cancleButton = (Button) findViewById(R.id.confirmation_dialog_button_no);
      cancleButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            setResult(RESULT_CANCELED);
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

      // The session opens here and ends in onStop, so each visible period of this screen is one
      // analytics session.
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
