/*
 * Tests the Bonus main screen against the local server started before each test: an account signs
 * in through BonusSignIn, a tab is opened, and the test waits for that tab's data to arrive. It
 * covers the group table and its administration link, keeping the current tab when the screen is
 * recreated, the state of a user without a group, saving settings followed by GSM number
 * validation with the PIN the server sent, the refresh menu and logout.
 */
package si.dratatia.bonus;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import si.dratatia.R;
import si.dratatia.Wait;
import si.dratatia.bonus.account.LoginActivity;
import si.dratatia.bonus.settings.GsmValidationActivity;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.dratatia.bonus.BonusSignIn.assertHelp;
import static si.dratatia.bonus.BonusSignIn.openTab;
import static si.dratatia.bonus.BonusSignIn.signIn;

@RunWith( RobolectricTestRunner.class )
public class BonusMainActivityTest
{
    @Before
    public void setUp() throws Exception
    {
        // Each test needs the server running, since signing in and every tab load go to it.
        StandInServer.start();
    }

    @Test
    public void theGroupTabListsTheMembersOwnerFirst()
    {
        BonusMainActivity main = openTab( "bor@bigbang.si", "bor123", BonusTabsFragment.TAB_GROUPS );
        TableLayout table = (TableLayout)main.findViewById( R.id.group_table );
        // The table fills only after the server answers, so its rows are checked once any exist.
        Wait.until( () -> table.getChildCount() > 0 );
        // Three rows are expected, the owner's first and the members after it in order.
        assertEquals( 3, table.getChildCount() );
        assertRow( table, 0, "Lastnik skupine:", "Ana Novak" );
        assertRow( table, 1, "Član 1:", "Bor Novak" );
        assertRow( table, 2, "Član 2:", "Cene Novak" );
        assertEquals( View.GONE, main.findViewById( R.id.group_not_member_text ).getVisibility() );

        main.findViewById( R.id.group_administration_button ).performClick();
        Intent browser = shadowOf( main ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, browser.getAction() );
        // Only the prefix is compared: it holds the signed-in user's id, while the session token
        // that follows it comes from the sign-in.
        assertTrue( browser.getDataString().startsWith( "http://localhost:8780/bonus/group?userId=a1f0c2d4-0002-4b6e-9c1a-000000000002&userSessionToken=" ) );

        assertHelp( main, R.string.bonus_help_group_member );
    }

    @Test
    public void aBonusScreenMadeAgainStaysOnItsTab()
    {
        // The controller is kept so that the same activity can be recreated after switching to the
        // settings tab.
        ActivityController<BonusMainActivity> controller = Robolectric.buildActivity( BonusMainActivity.class, signIn( "cene@bigbang.si", "cene123" ) ).setup();
        ( (TabHost)controller.get().findViewById( android.R.id.tabhost ) ).setCurrentTabByTag( BonusTabsFragment.TAB_SETTINGS );
        // Idling the main looper runs the work the tab switch posted before the activity is
        // recreated.
        shadowOf( Looper.getMainLooper() ).idle();
        // recreate() destroys the activity and builds a new one from its saved state; the settings
        // help text proves the settings tab came back.
        controller.recreate();
        assertHelp( controller.get(), R.string.bonus_help_settings );
    }

    @Test
    public void theGroupTabOfAUserWithoutAGroupSaysSo()
    {
        BonusMainActivity main = openTab( "dana@bigbang.si", "dana123", BonusTabsFragment.TAB_GROUPS );
        Wait.until( () -> main.findViewById( R.id.group_not_member_text ).getVisibility() == View.VISIBLE );
        assertEquals( View.GONE, main.findViewById( R.id.group_table ).getVisibility() );
    }

    @Test
    public void theSettingsTabSavesAndANewGsmNumberIsValidatedWithItsPin() throws Exception
    {
        BonusMainActivity main = openTab( "cene@bigbang.si", "cene123", BonusTabsFragment.TAB_SETTINGS );
        EditText gsmNumber = (EditText)main.findViewById( R.id.settings_gsm_number_value );
        CheckBox newsletter = (CheckBox)main.findViewById( R.id.settings_checkbox_newsletter );
        // The GSM field stays empty until the settings arrive from the server.
        Wait.until( () -> gsmNumber.getText().length() > 0 );
        assertEquals( "041555666", gsmNumber.getText().toString() );
        assertFalse( newsletter.isChecked() );

        assertHelp( main, R.string.bonus_help_settings );

        gsmNumber.setText( "041999000" );
        newsletter.setChecked( true );
        main.findViewById( R.id.settings_save_button ).performClick();
        // peekNextStartedActivity leaves the intent in place, so the wait can poll it;
        // getNextStartedActivity then takes it.
        Wait.until( () -> shadowOf( main ).peekNextStartedActivity() != null );
        Intent validation = shadowOf( main ).getNextStartedActivity();
        assertEquals( GsmValidationActivity.class.getName(), validation.getComponent().getClassName() );
        // After saving, the field shows the old number again while the newsletter choice stays
        // checked; the new number goes to validation instead.
        assertEquals( "041555666", gsmNumber.getText().toString() );
        assertTrue( newsletter.isChecked() );

        GsmValidationActivity validate = Robolectric.buildActivity( GsmValidationActivity.class, validation ).setup().get();
        assertEquals( "041999000", ( (TextView)validate.findViewById( R.id.gsm_validation_gsm_number_value ) ).getText().toString() );
        assertHelp( validate, R.string.bonus_help_gsm_validation );
        // The PIN is taken from the SMS the server holds for the new number, as its last four
        // characters.
        String sms = Jsoup.connect( StandInServer.URL + "bonus/sms?gsmNumber=041999000" ).execute().body();
        ( (EditText)validate.findViewById( R.id.gsm_validation_pin_value ) ).setText( sms.substring( sms.length() - 4 ) );
        validate.findViewById( R.id.gsm_validation_button ).performClick();
        // A correct PIN finishes the validation screen with the success toast.
        Wait.until( () -> validate.isFinishing() );
        assertEquals( validate.getString( R.string.bonus_gsm_validation_success_message ), ShadowToast.getTextOfLatestToast() );

        // the settings tab is told and loads the validated number
        Wait.until( () -> gsmNumber.getText().toString().equals( "041999000" ) );
        assertTrue( newsletter.isChecked() );
    }

    @Test
    public void theRefreshMenuReloadsTheTab()
    {
        BonusMainActivity main = openTab( "dana@bigbang.si", "dana123", BonusTabsFragment.TAB_SETTINGS );
        EditText gsmNumber = (EditText)main.findViewById( R.id.settings_gsm_number_value );
        Wait.until( () -> gsmNumber.getText().length() > 0 );
        // Emptying the field makes the reload visible: the refresh menu item must fill it again
        // from the server.
        gsmNumber.setText( "" );

        shadowOf( main ).clickMenuItem( R.id.bonus_refresh_menuitem );
        Wait.until( () -> gsmNumber.getText().length() > 0 );
        assertEquals( "031777888", gsmNumber.getText().toString() );
    }

    @Test
    public void logoutReturnsToTheLogin()
    {
        BonusMainActivity main = openTab( "dana@bigbang.si", "dana123", BonusTabsFragment.TAB_SETTINGS );
        // Logout needs no wait: the screen finishes, LoginActivity is started and the stored
        // credentials are cleared.
        main.findViewById( R.id.settings_logout ).performClick();
        assertTrue( main.isFinishing() );
        assertEquals( LoginActivity.class.getName(), shadowOf( main ).getNextStartedActivity().getComponent().getClassName() );
        assertFalse( main.getUserCredentials().hasValue() );
    }

    /**
     * Compares the description text and the name text of the table row at the given index.
     */
    private static void assertRow( TableLayout table, int index, String description, String name )
    {
        TableRow row = (TableRow)table.getChildAt( index );
        assertEquals( description, ( (TextView)row.findViewById( R.id.bonus_group_row_member_description ) ).getText().toString() );
        assertEquals( name, ( (TextView)row.findViewById( R.id.bonus_group_row_member_name ) ).getText().toString() );
    }
}
