package si.dratatia.bonus;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import si.dratatia.R;
import si.dratatia.Wait;
import si.dratatia.bonus.account.LoginActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Signs in to Bonus the way the user does, and plays the part of the WebView for the Bonus web
 * pages (Robolectric's WebView loads nothing and runs no JavaScript).
 */
public final class BonusSignIn
{
    /** Signs in from LoginActivity; returns the intent of the screen the login opens. */
    public static Intent signIn( String email, String password )
    {
        LoginActivity login = Robolectric.buildActivity( LoginActivity.class ).setup().get();
        ( (EditText)login.findViewById( R.id.login_email ) ).setText( email );
        ( (EditText)login.findViewById( R.id.login_password ) ).setText( password );
        login.findViewById( R.id.login_button ).performClick();
        Wait.until( () -> shadowOf( login ).peekNextStartedActivity() != null );
        return shadowOf( login ).getNextStartedActivity();
    }

    /** The WebView of a Bonus web screen. */
    public static WebView webView( AbstractBonusActivity activity )
    {
        return (WebView)( (ViewGroup)activity.findViewById( R.id.web_view_placeholder ) ).getChildAt( 0 );
    }

    /** Finishes loading a page in a Bonus web screen: its client is told, its HTML reaches the JavaScript bridge. */
    public static void pageLoaded( AbstractBonusActivity activity, String url, String html ) throws Exception
    {
        WebView webView = webView( activity );
        ShadowWebView shadow = shadowOf( webView );
        shadow.getWebViewClient().onPageFinished( webView, url );
        Object bridge = shadow.getJavascriptInterface( "HTMLOUT" );
        Method showHtml = bridge.getClass().getMethod( "showHTML", String.class );
        showHtml.setAccessible( true );
        showHtml.invoke( bridge, "<head>" + html + "</head>" );
    }
}
