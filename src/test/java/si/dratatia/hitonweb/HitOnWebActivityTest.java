/*
 * Tests the product list of HitOnWebActivity against StandInServer. showProducts waits until the
 * adapter is set, then checks that the progress bar is gone and that three products are listed.
 * tap clicks a row and answers the URL of the ACTION_VIEW intent that the click starts. The second
 * test loads the list once, stops the server, and expects a new activity to show the products kept
 * from that first load.
 */
package si.dratatia.hitonweb;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.dratatia.R;
import si.dratatia.Wait;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class HitOnWebActivityTest
{
    @Before
    public void setUp() throws Exception
    {
        // The product list is fetched from this server, so it must run before any activity is
        // built.
        StandInServer.start();
    }

    @After
    public void tearDown() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void showsTheProductsAndATapOpensTheProductPage()
    {
        HitOnWebActivity activity = showProducts();
        View row = activity.getListAdapter().getView( 0, null, activity.getListView() );
        assertEquals( "LED televizor Samsung UE40", text( row.findViewById( R.id.listview_item_hitonweb_name ) ) );
        // Prices are compared as shown, with a decimal comma and the euro sign.
        assertEquals( "499,99 €", text( row.findViewById( R.id.listview_item_hitonweb_price ) ) );

        assertEquals( "http://www.dratatia.si/televizorji/led-televizor-samsung-ue40", tap( activity, 0 ) );
        // Position 2 checks that each row maps to its own page, not only the first row.
        assertEquals( "http://www.dratatia.si/sesalniki/robotski-sesalnik-irobot-roomba", tap( activity, 2 ) );
    }

    @Test
    public void aSecondStartShowsTheCachedProductsWhileTheServerIsDown()
    {
        // The first load must finish before the server is stopped, which showProducts waits for;
        // otherwise nothing would be kept to show.
        showProducts();
        StandInServer.stop();

        // There is no wait here, so the kept products must already be listed and visible when
        // setup returns.
        HitOnWebActivity activity = Robolectric.buildActivity( HitOnWebActivity.class ).setup().get();
        assertEquals( View.VISIBLE, activity.findViewById( R.id.listLayout ).getVisibility() );
        assertEquals( 3, activity.getListAdapter().getCount() );
    }

    private static HitOnWebActivity showProducts()
    {
        final HitOnWebActivity activity = Robolectric.buildActivity( HitOnWebActivity.class ).setup().get();
        // The adapter stays null until the download finishes, so its presence marks the end of
        // loading.
        Wait.until( () -> activity.getListAdapter() != null );
        assertEquals( View.GONE, activity.findViewById( R.id.progressBar1 ).getVisibility() );
        assertEquals( 3, activity.getListAdapter().getCount() );
        return activity;
    }

    /** Taps a product and answers the page it opens in the browser. */
    private static String tap( HitOnWebActivity activity, int position )
    {
        ListView list = activity.getListView();
        list.performItemClick( activity.getListAdapter().getView( position, null, list ), position, position );
        // The browser start is only recorded, so the intent is read back from the activity's
        // shadow.
        Intent page = shadowOf( activity ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, page.getAction() );
        return page.getDataString();
    }

    private static String text( View view )
    {
        return ( (TextView)view ).getText().toString();
    }
}
