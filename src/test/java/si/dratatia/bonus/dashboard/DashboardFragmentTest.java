/*
 * Robolectric tests for the bonus dashboard tab. Each test signs in and opens the tab through
 * BonusSignIn.openTab, then waits until the customer name has been filled in from StandInServer.
 * After that it checks the dashboard fields, or clicks the card buttons and checks the activities
 * they start. Robolectric only records a started activity, so each one is rebuilt from the intent
 * the dashboard queued, read back with shadowOf(main).getNextStartedActivity().
 */
package si.dratatia.bonus.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.dratatia.R;
import si.dratatia.Wait;
import si.dratatia.bonus.BonusMainActivity;
import si.dratatia.bonus.BonusTabsFragment;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.dratatia.bonus.BonusSignIn.assertHelp;
import static si.dratatia.bonus.BonusSignIn.openTab;

@RunWith( RobolectricTestRunner.class )
public class DashboardFragmentTest
{
    @Before
    public void setUp() throws Exception
    {
        // StandInServer must be running before any tab is opened, because the dashboard fetches
        // the signed-in user's data from it.
        StandInServer.start();
    }

    @Test
    public void theDashboardShowsTheBalanceOfTheSignedInUser()
    {
        BonusMainActivity main = openTab( "dana@bigbang.si", "dana123", BonusTabsFragment.TAB_DASHBOARD );
        // The name view stays empty until the account data arrives, so a non-empty name marks the
        // point where every other field can be read.
        Wait.until( () -> text( main, R.id.dashboard_customername ).length() > 0 );
        assertEquals( "Dana Kos", text( main, R.id.dashboard_customername ) );
        // Points and discount are compared as the exact text shown, so the discount must carry its
        // space and euro sign.
        assertEquals( "2370", text( main, R.id.dashboard_balance_points ) );
        assertEquals( "23 €", text( main, R.id.dashboard_balance_discount ) );
        // A user who is not in a group gets the fixed string resource in this view, not a figure.
        assertEquals( main.getString( R.string.bonus_dashboard_groupbalance_not_group_member ), text( main, R.id.dashboard_groupbalance ) );
        assertHelp( main, R.string.bonus_help_dashboard_normal );
    }

    @Test
    public void theCardButtonsOpenTheMobileCardAndTheMmsCard()
    {
        BonusMainActivity main = openTab( "dana@bigbang.si", "dana123", BonusTabsFragment.TAB_DASHBOARD );
        Wait.until( () -> text( main, R.id.dashboard_customername ).length() > 0 );

        main.findViewById( R.id.dashboard_mobilecard_button ).performClick();
        // The click only queues the intent; building MobileCardActivity from it runs the lifecycle
        // so that its views exist and are filled.
        MobileCardActivity card = Robolectric.buildActivity( MobileCardActivity.class, shadowOf( main ).getNextStartedActivity() ).setup().get();
        assertEquals( "Dana Kos", text( card, R.id.mobile_card_customer_name ) );
        assertEquals( "2990000000046", text( card, R.id.mobile_card_code_number ) );
        // The barcode image is set after the text views, so the test waits for a drawable before
        // it checks the help text.
        Wait.until( () -> ( (ImageView)card.findViewById( R.id.mobile_card_code_imageview ) ).getDrawable() != null );
        assertHelp( card, R.string.bonus_help_mobile_card_normal );

        // The same dashboard activity is reused; getNextStartedActivity now returns the intent
        // queued by this second click, the MMS one.
        main.findViewById( R.id.dashboard_mms_button ).performClick();
        ShareMMSActivity mms = Robolectric.buildActivity( ShareMMSActivity.class, shadowOf( main ).getNextStartedActivity() ).setup().get();
        assertHelp( mms, R.string.bonus_help_mms_normal );
        ( (EditText)mms.findViewById( R.id.share_mms_gsm_number ) ).setText( "031777888" );
        mms.findViewById( R.id.share_mms_button ).performClick();
        // ShareMMSActivity finishes itself once it has sent the message intent, so finishing marks
        // that the intent is queued.
        Wait.until( () -> mms.isFinishing() );
        Intent message = shadowOf( mms ).getNextStartedActivity();
        assertEquals( Intent.ACTION_SEND, message.getAction() );
        assertEquals( "031777888", message.getStringExtra( "address" ) );
        // Only the file name at the end of the attached stream URI is checked, since the rest of
        // its path is not fixed by the test.
        assertTrue( message.getParcelableExtra( Intent.EXTRA_STREAM ).toString().endsWith( "bonus_card.png" ) );
    }

    private static String text( Activity activity, int id )
    {
        // A missing id gives null and then a NullPointerException; a view that is not a TextView
        // gives a ClassCastException.
        return ( (TextView)activity.findViewById( id ) ).getText().toString();
    }
}
