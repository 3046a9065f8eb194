package si.dratatia;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tapped link in a web screen: the screen's WebViewClient decides, as the web view asks it.
 */
public final class WebLinks
{
    /**
     * True when the link was handed to the browser (ACTION_VIEW on the link), false when it
     * stays in the web view.
     */
    public static boolean opensInBrowser( Activity activity, WebView webView, String url )
    {
        // The client is called directly, as a real web view would call it on a tap, because
        // Robolectric's WebView navigates nowhere.
        boolean handed = shadowOf( webView ).getWebViewClient().shouldOverrideUrlLoading( webView, url );
        // This consumes the next started intent. A start left unread from earlier would be taken
        // here, so callers must drain it first.
        Intent browser = shadowOf( activity ).getNextStartedActivity();
        // When nothing was started, the client must have returned false and left the link to the
        // web view.
        if( browser == null )
        {
            assertFalse( handed );
            return false;
        }
        assertTrue( handed );
        assertEquals( Intent.ACTION_VIEW, browser.getAction() );
        assertEquals( url, browser.getDataString() );
        return true;
    }
}
