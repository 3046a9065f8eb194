/*
 * Checks WizardsActivity, opened through Launcher.start by its title. It checks the page its
 * WebView loads and which links stay in the app. It also checks that zoom controls are on after a
 * page other than the wizards main page finishes loading, and off again after the main page
 * finishes.
 */
package si.dratatia.wizards;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.dratatia.Launcher;
import si.dratatia.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.dratatia.WebLinks.opensInBrowser;

@RunWith( RobolectricTestRunner.class )
public class WizardsActivityTest
{
    @Test
    public void loadsTheWizardsKeepsTheirLinksAndZoomsOnlyOffTheMainPage()
    {
        WizardsActivity activity = Launcher.start( "Čarovniki" );
        assertEquals( "Čarovniki", ( (TextView)activity.findViewById( R.id.actionbar_big_title ) ).getText().toString() );

        // The WebView is the placeholder's first child, so it is found by position rather than by
        // id.
        WebView webView = (WebView)( (ViewGroup)activity.findViewById( R.id.web_view_placeholder ) ).getChildAt( 0 );
        assertEquals( "http://localhost:8780/web/wizards/", shadowOf( webView ).getLastLoadedUrl() );
        assertFalse( opensInBrowser( activity, webView, "http://localhost:8780/web/wizards/" ) );
        // The advisor page stays in the app, while a query page under the same path goes to the
        // browser, so a link is not kept on its path prefix alone.
        assertFalse( opensInBrowser( activity, webView, "http://localhost:8780/web/advisor/" ) );
        assertTrue( opensInBrowser( activity, webView, "http://localhost:8780/web/advisor/generate.php?size=40" ) );
        assertTrue( opensInBrowser( activity, webView, "http://www.dratatia.si/" ) );

        // Robolectric does not load pages, so onPageFinished is called directly; it is the step
        // that switches the zoom controls.
        shadowOf( webView ).getWebViewClient().onPageFinished( webView, "http://localhost:8780/web/advisor/" );
        assertTrue( webView.getSettings().getBuiltInZoomControls() );
        shadowOf( webView ).getWebViewClient().onPageFinished( webView, "http://localhost:8780/web/wizards/" );
        assertFalse( webView.getSettings().getBuiltInZoomControls() );
    }
}
