package si.dratatia.bonus;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import si.dratatia.Launcher;
import si.dratatia.R;
import si.dratatia.Wait;
import si.dratatia.bonus.account.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signs in to Bonus the way the user does, and plays the part of the WebView for the Bonus web
 * pages (Robolectric's WebView loads nothing and runs no JavaScript).
 */
public final class BonusSignIn
{
    /** Signs in from the Bonus launcher entry (LoginActivity); returns the intent of the screen the login opens. */
    public static Intent signIn( String email, String password )
    {
        // Each sign-in starts from the launcher's "Bonus" entry, as the user does.
        LoginActivity login = Launcher.start( "Bonus" );
        ( (EditText)login.findViewById( R.id.login_email ) ).setText( email );
        ( (EditText)login.findViewById( R.id.login_password ) ).setText( password );
        login.findViewById( R.id.login_button ).performClick();
        // The login opens the next screen only after the server answers. peek leaves the intent
        // for the get below.
        Wait.until( () -> shadowOf( login ).peekNextStartedActivity() != null );
        // The intent is returned, not run: the caller builds the screen, and which one it is
        // depends on the account.
        return shadowOf( login ).getNextStartedActivity();
    }

    /** Signs in and opens a tab of the Bonus screen. */
    public static BonusMainActivity openTab( String email, String password, String tab )
    {
        // The screen is built with the login's own intent, so it gets whatever the login passed
        // on.
        BonusMainActivity main = Robolectric.buildActivity( BonusMainActivity.class, signIn( email, password ) ).setup().get();
        ( (TabHost)main.findViewById( android.R.id.tabhost ) ).setCurrentTabByTag( tab );
        // Idling runs the work posted by the tab switch, so the tab is shown before returning.
        shadowOf( Looper.getMainLooper() ).idle();
        return main;
    }

    /** The help button of a Bonus screen opens the help with the text. */
    public static void assertHelp( Activity activity, int textId )
    {
        // This consumes the next started intent, so any earlier start must already have been read.
        activity.findViewById( R.id.actionbar_help ).performClick();
        Intent help = shadowOf( activity ).getNextStartedActivity();
        assertEquals( BonusHelpActivity.class.getName(), help.getComponent().getClassName() );
        assertEquals( activity.getString( textId ), help.getStringExtra( BonusConsts.HELP_TEXT ) );
    }

    /** The WebView of a Bonus web screen. */
    public static WebView webView( AbstractBonusActivity activity )
    {
        // The WebView is the first child of the placeholder view.
        return (WebView)( (ViewGroup)activity.findViewById( R.id.web_view_placeholder ) ).getChildAt( 0 );
    }

    /** Finishes loading a page in a Bonus web screen: its client is told, its HTML reaches the JavaScript bridge. */
    public static void pageLoaded( AbstractBonusActivity activity, String url, String html ) throws Exception
    {
        WebView webView = webView( activity );
        ShadowWebView shadow = shadowOf( webView );
        // The client is told before the HTML reaches the bridge.
        shadow.getWebViewClient().onPageFinished( webView, url );
        // The bridge is the object the screen registered as "HTMLOUT"; it is null when none was
        // added.
        Object bridge = shadow.getJavascriptInterface( "HTMLOUT" );
        // showHTML is found by reflection, since the bridge's class is not visible here;
        // setAccessible allows the call.
        Method showHtml = bridge.getClass().getMethod( "showHTML", String.class );
        showHtml.setAccessible( true );
        showHtml.invoke( bridge, "<head>" + html + "</head>" );
    }
}
