/*
 * Shows a one-button information screen with a title and message passed as intent extras, and
 * closes when the confirm control is pressed, returning no result. The static show method is the
 * entry point: it packs both strings under the private keys, so callers need no key names.
 * Rotation is free on tablets and fixed elsewhere, and an analytics session runs from onStart to
 * onStop.
 */
package com.zalnevia.activities.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;

public class Information extends Activity {

   private final static String TITLE_KEY = "title_key";
   private final static String TEXT_KEY = "text_key";

   ZalneviaApplication mApp;


   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.dialog_information);

      // Initialize.
      ZalneviaApplication application = (ZalneviaApplication) this.getApplication();
      if (application.isTablet(getWindowManager().getDefaultDisplay())) {
         this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
      }
      else {
         this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
      }

      // Retrieve data from intent - title and text.
      final String title = getIntent().getStringExtra(TITLE_KEY);
      final String text = getIntent().getStringExtra(TEXT_KEY); 

      // Set title.
      TextView titleTextView = (TextView) findViewById(R.id.info_dialog_title);
      // There is no null check here, so an absent extra sets empty text instead of keeping the
      // layout default.
      titleTextView.setText(title);
      
      // Set text.
      TextView textTextView = (TextView) findViewById(R.id.info_dialog_text);
      textTextView.setText(text); 

      // Confirm button
      TextView confirmButton = (TextView) findViewById(R.id.info_dialog_button_confirm);
      confirmButton.setOnClickListener(new View.OnClickListener() {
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


   /**
    * Starts the activity without expecting a result. The two strings travel as extras and are read
    * back in onCreate.
    */
   public static void show(Context context, String title, String text) {

      Intent intent = new Intent(context, Information.class);

      intent.putExtra(TITLE_KEY, title);
      intent.putExtra(TEXT_KEY, text);

      // Start activity.
      context.startActivity(intent);
   }
}
