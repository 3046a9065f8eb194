/*
 * Checks that the AR instructions screen, opened from its launcher entry, shows the entry's title
 * in the action bar and that its start button launches the QCAR player proxy activity.
 */
package si.dratatia.ar;

import android.widget.TextView;

import com.qualcomm.QCARUnityPlayer.QCARPlayerProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.dratatia.Launcher;
import si.dratatia.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class ARInstructionsActivityTest
{
    @Test
    public void startButtonStartsTheARPlayer()
    {
        ARInstructionsActivity activity = Launcher.start( "Navodila AR" );
        assertEquals( "Navodila AR", ( (TextView)activity.findViewById( R.id.actionbar_big_title ) ).getText().toString() );

        activity.findViewById( R.id.ar_start ).performClick();
        // Robolectric only records the started intent, so the class name of its component shows
        // which screen the button launched.
        assertEquals( QCARPlayerProxyActivity.class.getName(), shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );
    }
}
