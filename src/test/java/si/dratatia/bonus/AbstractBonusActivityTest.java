/*
 * Checks how checkJsonResponse of a Bonus screen treats server answers: a missing answer, a valid
 * answer that carries an error message, and an invalid answer with and without logging out.
 */
package si.dratatia.bonus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import si.dratatia.R;
import si.dratatia.bonus.account.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class AbstractBonusActivityTest
{
    @Test
    public void checkJsonResponseToastsAndLogsOutByTheAnswer() throws Exception
    {
        // setup() takes LoginActivity through create, start and resume, so its toasts and started
        // activities can be observed.
        LoginActivity activity = Robolectric.buildActivity( LoginActivity.class ).setup().get();

        // A null answer counts as no connection: false is returned and the no-connection message
        // is toasted.
        assertFalse( activity.checkJsonResponse( null ) );
        assertEquals( activity.getString( R.string.bonus_error_no_connection ), ShadowToast.getTextOfLatestToast() );

        // The result follows IsValid, not Success: this answer returns true, yet its ErrorMessage
        // is still toasted.
        assertTrue( activity.checkJsonResponse( new JSONObject( "{IsValid:true, Success:false, ErrorMessage:'Kupon je že porabljen.'}" ) ) );
        assertEquals( "Kupon je že porabljen.", ShadowToast.getTextOfLatestToast() );

        // a login answer that is not valid keeps the stored credentials
        activity.saveUserCredentials( "u1", "t1" );
        // The second argument false is what stops the logout; the login credentials message is
        // still toasted.
        assertFalse( activity.checkJsonResponse( new JSONObject( "{IsValid:false}" ), false ) );
        assertEquals( activity.getString( R.string.bonus_error_login_credentials ), ShadowToast.getTextOfLatestToast() );
        assertTrue( activity.getUserCredentials().hasValue() );
        assertNull( shadowOf( activity ).getNextStartedActivity() );

        // any other one logs out to the login screen
        assertFalse( activity.checkJsonResponse( new JSONObject( "{IsValid:false}" ) ) );
        // Logging out clears the stored credentials, finishes the screen and opens LoginActivity.
        assertFalse( activity.getUserCredentials().hasValue() );
        assertTrue( activity.isFinishing() );
        assertEquals( LoginActivity.class.getName(), shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );
    }
}
