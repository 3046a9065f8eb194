/*
 * Checks that DiscountsActivity places its WebView in the placeholder and loads the discounts page
 * from the local server. It also checks that WebLinks.opensInBrowser keeps links on the same host
 * inside the app and sends other hosts to the browser.
 */
package si.dratatia.discounts;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.dratatia.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.dratatia.WebLinks.opensInBrowser;

@RunWith( RobolectricTestRunner.class )
public class DiscountsActivityTest
{
    @Test
    public void loadsTheDiscountsAndKeepsLinksUnderTheCommonRoot()
    {
        DiscountsActivity activity = Robolectric.buildActivity( DiscountsActivity.class ).setup().get();
        assertEquals( "Popusti", ( (TextView)activity.findViewById( R.id.actionbar_big_title ) ).getText().toString() );

        // The WebView is added at runtime as the placeholder's first child, so it is found by
        // position rather than by id.
        WebView webView = (WebView)( (ViewGroup)activity.findViewById( R.id.web_view_placeholder ) ).getChildAt( 0 );
        assertEquals( "http://localhost:8780/web/discounts/", shadowOf( webView ).getLastLoadedUrl() );
        // An upper-case host still counts as the local one, so the host is matched without regard
        // to case, and a path outside discounts on that host stays in the app.
        assertFalse( opensInBrowser( activity, webView, "http://LOCALHOST:8780/web/news/" ) );
        assertTrue( opensInBrowser( activity, webView, "http://www.dratatia.si/" ) );
    }
}
