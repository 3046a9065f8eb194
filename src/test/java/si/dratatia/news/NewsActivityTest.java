/*
 * Checks NewsActivity: its title, the news root that its WebView loads, which links leave for the
 * browser, and a link with a scheme that no installed app handles.
 */
package si.dratatia.news;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.dratatia.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.dratatia.WebLinks.opensInBrowser;

@RunWith( RobolectricTestRunner.class )
public class NewsActivityTest
{
    @Test
    public void loadsTheNewsRootAndOpensLinksOutsideItInTheBrowser()
    {
        NewsActivity activity = Robolectric.buildActivity( NewsActivity.class ).setup().get();
        assertEquals( "Novice", ( (TextView)activity.findViewById( R.id.titleText ) ).getText().toString() );

        // Unlike the other web screens, the WebView here comes from the layout, so it is found by
        // its id.
        WebView webView = (WebView)activity.findViewById( R.id.webView );
        assertEquals( "http://localhost:8780/web/news/", shadowOf( webView ).getLastLoadedUrl() );
        // A page below the news root stays in the WebView.
        assertFalse( opensInBrowser( activity, webView, "http://localhost:8780/web/news/article.html" ) );
        assertTrue( opensInBrowser( activity, webView, "http://www.dratatia.si/" ) );

        // a link that no installed app opens is left alone
        shadowOf( activity.getApplication() ).checkActivities( true );
        // With checkActivities on, starting an intent that no activity matches fails. The call
        // still returns true, so the WebView does not load the link, and no activity is started.
        assertTrue( shadowOf( webView ).getWebViewClient().shouldOverrideUrlLoading( webView, "market://details?id=si.dratatia" ) );
        assertNull( shadowOf( activity ).getNextStartedActivity() );
    }
}
