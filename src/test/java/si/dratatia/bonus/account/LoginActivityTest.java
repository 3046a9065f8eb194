/*
 * Tests the Bonus login flow against the local server: a wrong password, a right one after which
 * the next launch skips the login, upgrading an account to Bonus, registering, the help texts and
 * the refresh menu. Web screens are driven by fetching their page with Jsoup, submitting its form
 * there and handing the resulting page to the screen through BonusSignIn.pageLoaded. Each
 * successful flow ends in assertOpensBonusWithStoredCredentials, which proves the credentials were
 * stored by launching the login again.
 */
package si.dratatia.bonus.account;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.FormElement;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import si.dratatia.Launcher;
import si.dratatia.R;
import si.dratatia.Wait;
import si.dratatia.bonus.BonusHelpActivity;
import si.dratatia.bonus.BonusMainActivity;
import si.dratatia.common.AbstractBonusWebActivity;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.dratatia.bonus.BonusSignIn.pageLoaded;
import static si.dratatia.bonus.BonusSignIn.signIn;
import static si.dratatia.bonus.BonusSignIn.webView;

@RunWith( RobolectricTestRunner.class )
public class LoginActivityTest
{
    @Before
    public void setUp() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void aWrongPasswordShowsTheCredentialsMessage()
    {
        LoginActivity login = Launcher.start( "Bonus" );
        ( (TextView)login.findViewById( R.id.login_email ) ).setText( "ana@bigbang.si" );
        ( (TextView)login.findViewById( R.id.login_password ) ).setText( "ana124" );
        // The click sends the credentials to the server, whose answer arrives asynchronously.
        login.findViewById( R.id.login_button ).performClick();

        // Any toast means the answer has come; its text must then be the credentials message.
        Wait.until( () -> ShadowToast.getTextOfLatestToast() != null );
        assertEquals( login.getString( R.string.bonus_error_login_credentials ), ShadowToast.getTextOfLatestToast() );
        assertNull( shadowOf( login ).getNextStartedActivity() );
        // Nothing is stored after a failed login, so UserId stays null.
        assertNull( login.getUserCredentials().UserId );
    }

    @Test
    public void aRightPasswordOpensBonusAndTheNextStartSkipsTheLogin()
    {
        // signIn returns the intent the login started; with the right password it targets
        // BonusMainActivity.
        assertEquals( BonusMainActivity.class.getName(), signIn( "ana@bigbang.si", "ana123" ).getComponent().getClassName() );
        assertOpensBonusWithStoredCredentials();
    }

    @Test
    public void anAccountNotOnBonusIsUpgradedOnItsPage() throws Exception
    {
        Intent upgrade = signIn( "eva@bigbang.si", "eva123" );
        UpgradeToBonusActivity activity = Robolectric.buildActivity( UpgradeToBonusActivity.class, upgrade ).setup().get();
        // The upgrade page URL carries the account's customer guid and the UpgradeToken extra of
        // the intent the login started.
        String url = shadowOf( webView( activity ) ).getLastLoadedUrl();
        assertEquals( "http://localhost:8780/bonus/upgrade?customerGuid=a1f0c2d4-0005-4b6e-9c1a-000000000005&upgradeToken="
                + upgrade.getStringExtra( "UpgradeToken" ), url );

        // Submitting the untouched form upgrades the account; submit also checks that the screen
        // then returns to the login.
        submit( activity, Jsoup.connect( url ).get() );
        assertOpensBonusWithStoredCredentials();
    }

    @Test
    public void theRegisterPageRegistersAndSignsIn() throws Exception
    {
        LoginActivity login = Launcher.start( "Bonus" );
        login.findViewById( R.id.login_link_register ).performClick();
        // RegisterActivity is built from the intent of the register link, and its WebView has
        // recorded the register page URL.
        RegisterActivity activity = Robolectric.buildActivity( RegisterActivity.class, shadowOf( login ).getNextStartedActivity() ).setup().get();
        String url = shadowOf( webView( activity ) ).getLastLoadedUrl();
        assertEquals( "http://localhost:8780/bonus/register", url );

        // a PDF link with no app to open it is left alone
        shadowOf( activity.getApplication() ).checkActivities( true );
        // With checkActivities on, Robolectric refuses intents that no activity resolves; true
        // means the WebView does not load the PDF link itself. Turning it off afterwards restores
        // normal recording of started activities.
        assertTrue( shadowOf( webView( activity ) ).getWebViewClient().shouldOverrideUrlLoading( webView( activity ), "http://localhost:8780/bonus/pogoji.pdf" ) );
        shadowOf( activity.getApplication() ).checkActivities( false );

        // The register form is filled with a new account's name, address and password before it is
        // posted.
        Document form = Jsoup.connect( url ).get();
        form.select( "input[name=fullName]" ).val( "Nina Nova" );
        form.select( "input[name=email]" ).val( "nina@bigbang.si" );
        form.select( "input[name=password]" ).val( "nina123" );
        submit( activity, form );
        assertOpensBonusWithStoredCredentials();
    }

    @Test
    public void helpShowsTheTextOfEachScreen() throws Exception
    {
        LoginActivity login = Launcher.start( "Bonus" );
        login.findViewById( R.id.actionbar_help ).performClick();
        assertHelp( login, "Prijava v Bonus\nVpišite e-poštni naslov" );

        // a web screen's help is the one of its page
        login.findViewById( R.id.login_link_forgotpassword ).performClick();
        PasswordRecoveryActivity recovery = Robolectric.buildActivity( PasswordRecoveryActivity.class, shadowOf( login ).getNextStartedActivity() ).setup().get();
        String url = shadowOf( webView( recovery ) ).getLastLoadedUrl();
        // A web screen takes its help text from the page, so the page must reach it before the
        // help button is pressed.
        pageLoaded( recovery, url, Jsoup.connect( url ).get().html() );
        recovery.findViewById( R.id.actionbar_help ).performClick();
        assertHelp( recovery, "Vpišite e-poštni naslov, s katerim se prijavljate." );
    }

    @Test
    public void theRefreshMenuChecksTheStoredCredentials()
    {
        LoginActivity login = Launcher.start( "Bonus" );
        // signIn launches its own login screen and stores the credentials there; the first login
        // started nothing.
        signIn( "dana@bigbang.si", "dana123" );
        assertNull( shadowOf( login ).getNextStartedActivity() );

        // The refresh menu makes the first login check the credentials that are now stored, so it
        // finishes and opens Bonus.
        shadowOf( login ).clickMenuItem( R.id.bonus_refresh_menuitem );
        Wait.until( () -> login.isFinishing() );
        assertEquals( BonusMainActivity.class.getName(), shadowOf( login ).getNextStartedActivity().getComponent().getClassName() );
    }

    /** The user sends the form of the page; the page that comes back is loaded in the screen. */
    private static void submit( AbstractBonusWebActivity activity, Document page ) throws Exception
    {
        // The page's first form is submitted with the current values of its fields; post() sends
        // it and returns the answer page.
        FormElement form = (FormElement)page.select( "form" ).first();
        Document done = form.submit().post();
        // Jsoup follows redirects, so location() is the URL of the page that actually came back.
        pageLoaded( activity, done.location(), done.html() );
        // The answer page is expected to send the screen back to LoginActivity.
        Intent next = shadowOf( activity ).getNextStartedActivity();
        assertEquals( LoginActivity.class.getName(), next.getComponent().getClassName() );
    }

    /** The next start of the login checks the stored credentials and opens Bonus. */
    private static void assertOpensBonusWithStoredCredentials()
    {
        // The credentials must be present at once, before the check with the server finishes the
        // screen.
        LoginActivity login = Launcher.start( "Bonus" );
        assertTrue( login.getUserCredentials().hasValue() );
        Wait.until( () -> login.isFinishing() );
        assertEquals( BonusMainActivity.class.getName(), shadowOf( login ).getNextStartedActivity().getComponent().getClassName() );
    }

    /** The help button opened the help screen, which shows the text that starts so. */
    private static void assertHelp( Activity activity, String start )
    {
        Intent intent = shadowOf( activity ).getNextStartedActivity();
        BonusHelpActivity help = Robolectric.buildActivity( BonusHelpActivity.class, intent ).setup().get();
        String text = ( (TextView)help.findViewById( R.id.help_text ) ).getText().toString();
        // The text serves as the failure message; startsWith is used because the help text goes on
        // past the given start.
        assertTrue( text, text.startsWith( start ) );
    }
}
