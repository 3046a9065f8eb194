/*
 * Shows the AR instructions page with its title; the start button opens QCARPlayerProxyActivity,
 * and onUp goes back to the home screen.
 */
package si.dratatia.ar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.qualcomm.QCARUnityPlayer.QCARPlayerProxyActivity;

import si.dratatia.BigbangActivity;
import si.dratatia.R;

public class ARInstructionsActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bb_ar_instructions);
   
        AQuery aq = new AQuery(this);
        aq.id(R.id.actionbar_big_title).text(R.string.bb_ar_instructions_title);
        
        aq.id(R.id.ar_start).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(ARInstructionsActivity.this, QCARPlayerProxyActivity.class);
				startActivity(intent);
			}
		});
	}
	
	 public void onUp(View view) {
            
		    Intent startIntent = new Intent(this, BigbangActivity.class);
		    // CLEAR_TOP removes the activities above an existing BigbangActivity in the task, so
		    // the back stack does not keep this page under the home screen.
		    startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(startIntent);
    } 
}
