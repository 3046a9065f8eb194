/*
 * Opens the app's main activity when the user taps a push notification, and ignores every other
 * action the push library broadcasts.
 */
package si.dratatia.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.PushManager;

import si.dratatia.BigbangActivity;

/**
 * Receives the push service's intents; an opened notification opens the app.
 */
public class IntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( Context context, Intent intent )
    {
        if( PushManager.ACTION_NOTIFICATION_OPENED.equals( intent.getAction() ) )
        {
            Intent launch = new Intent( context, BigbangActivity.class );
            // A receiver's context has no task of its own, so Android requires this flag to start
            // an activity from it.
            launch.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            context.startActivity( launch );
        }
    }
}
