/*
 * Checks that opening a push notification through PushManager makes the app start BigbangActivity
 * in a new task.
 */
package si.dratatia.pushnotification;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import si.dratatia.BigbangActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class IntentReceiverTest
{
    @Test
    public void anOpenedNotificationStartsTheApp()
    {
        Application app = RuntimeEnvironment.getApplication();
        PushManager.shared().notificationOpened();
        // Idling the main looper runs any work queued by the notification before the started
        // activity is read.
        shadowOf( Looper.getMainLooper() ).idle();

        Intent started = shadowOf( app ).getNextStartedActivity();
        assertEquals( BigbangActivity.class.getName(), started.getComponent().getClassName() );
        // A start from the application context rather than an activity needs
        // FLAG_ACTIVITY_NEW_TASK, so that bit is tested with a mask.
        assertTrue( ( started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK ) != 0 );
    }
}
