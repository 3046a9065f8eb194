/*
 * Checks that InfoPortalActivity loads the info portal page into a WebView in its placeholder, and
 * that WebLinks.opensInBrowser keeps only that page's links in the app.
 */
package si.dratatia.infoportal;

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
public class InfoPortalActivityTest
{
    @Test
    public void loadsTheInfoPortalAndOpensLinksOutsideItInTheBrowser()
    {
        InfoPortalActivity activity = Robolectric.buildActivity( InfoPortalActivity.class ).setup().get();
        assertEquals( "Info portal", ( (TextView)activity.findViewById( R.id.actionbar_big_title ) ).getText().toString() );

        WebView webView = (WebView)( (ViewGroup)activity.findViewById( R.id.web_view_placeholder ) ).getChildAt( 0 );
        assertEquals( "http://localhost:8780/web/infoportal/", shadowOf( webView ).getLastLoadedUrl() );
        // The news page uses the same host and port but lies outside the infoportal path, so it
        // goes to the browser; the host alone does not keep a link in the app.
        assertFalse( opensInBrowser( activity, webView, "http://localhost:8780/web/infoportal/" ) );
        assertTrue( opensInBrowser( activity, webView, "http://localhost:8780/web/news/" ) );
    }
}
