/*
 * Tests StoresListActivity against StandInServer: the store list, the texts of the first row, and
 * the intent each row button starts, including the departments dialog and its own buttons.
 * showStores builds the activity, waits until the adapter is set and checks the row count. The
 * second test turns the server off and on. With no server and no earlier load it expects an empty
 * list; once the stores have loaded, it expects them to stay listed while the server is down.
 */
package si.dratatia.stores;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import si.dratatia.R;
import si.dratatia.Wait;
import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class StoresListActivityTest
{
    @Before
    public void setUp() throws Exception
    {
        StandInServer.start();
    }

    @After
    public void tearDown() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void listsTheStoresAndEachButtonStartsItsIntent()
    {
        StoresListActivity activity = showStores( 2 );
        assertEquals( "Trgovine", text( activity.findViewById( R.id.actionbar_big_title ) ) );

        View row = activity.getListAdapter().getView( 0, null, activity.getListView() );
        assertEquals( "Bigbang Ljubljana BTC", text( row.findViewById( R.id.store_unit_title ) ) );
        assertEquals( "Šmartinska 152, 1000 Ljubljana", text( row.findViewById( R.id.store_unit_address ) ) );
        // Opening times and contacts are joined one per line, days beside hours and types beside
        // numbers in the same order, so line n of one view belongs to line n of the other.
        assertEquals( "pon–sob\nned", text( row.findViewById( R.id.store_unit_opening_times_days ) ) );
        assertEquals( "9.00–20.00\nzaprto", text( row.findViewById( R.id.store_unit_opening_times_hours ) ) );
        assertEquals( "Telefon\nFaks", text( row.findViewById( R.id.store_unit_contact_types ) ) );
        assertEquals( "01 530 00 00\n01 530 00 01", text( row.findViewById( R.id.store_unit_contact_numbers ) ) );

        row.findViewById( R.id.store_unit_button_call ).performClick();
        Intent call = shadowOf( activity ).getNextStartedActivity();
        assertEquals( Intent.ACTION_DIAL, call.getAction() );
        // The shown number 01 530 00 00 is dialled with its spaces dropped and its leading 0
        // replaced by +386, with the plus encoded as %2B.
        assertEquals( "tel:%2B38615300000", call.getDataString() );

        row.findViewById( R.id.store_unit_button_email ).performClick();
        // The email intent is wrapped in a chooser, so the send intent is read from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf( activity ).getNextStartedActivity();
        assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() );
        Intent email = chooser.getParcelableExtra( Intent.EXTRA_INTENT );
        assertEquals( Intent.ACTION_SEND, email.getAction() );
        assertArrayEquals( new String[] { "btc@dratatia.si" }, email.getStringArrayExtra( Intent.EXTRA_EMAIL ) );

        row.findViewById( R.id.store_unit_button_map ).performClick();
        Intent map = shadowOf( activity ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, map.getAction() );
        // The geo URI gives the coordinates both as the location and as the query, with the store
        // title in parentheses as the label and its spaces percent-encoded.
        assertEquals( "geo:46.066,14.546?q=46.066,14.546(Bigbang%20Ljubljana%20BTC)", map.getDataString() );

        row.findViewById( R.id.store_unit_button_departments ).performClick();
        // The departments button opens an AlertDialog that holds a list, so the adapter is taken
        // from the latest dialog Robolectric recorded.
        ListAdapter departments = ( (AlertDialog)ShadowDialog.getLatestDialog() ).getListView().getAdapter();
        assertEquals( 2, departments.getCount() );
        // The new ListView serves only as a parent for inflating the row.
        View department = departments.getView( 1, null, new ListView( activity ) );
        assertEquals( "Servis", text( department.findViewById( R.id.store_department_title ) ) );
        assertEquals( "01 530 00 20", text( department.findViewById( R.id.store_department_contact_numbers ) ) );
        department.findViewById( R.id.store_department_button_call ).performClick();
        // The department number is converted for dialling the same way as the store's.
        assertEquals( "tel:%2B38615300020", shadowOf( activity ).getNextStartedActivity().getDataString() );
        department.findViewById( R.id.store_department_button_message ).performClick();
        // The message button also wraps an email intent in a chooser, here addressed to the
        // department.
        Intent message = shadowOf( activity ).getNextStartedActivity().getParcelableExtra( Intent.EXTRA_INTENT );
        assertArrayEquals( new String[] { "btc.servis@dratatia.si" }, message.getStringArrayExtra( Intent.EXTRA_EMAIL ) );
    }

    @Test
    public void serverDownShowsTheCachedStoresElseAnEmptyList() throws Exception
    {
        StandInServer.stop();
        // With the server down and no earlier load, the adapter is still set but has no rows, so
        // the wait ends and the count is 0.
        showStores( 0 );

        StandInServer.start();
        // This first successful load is what keeps the stores for the check after the server is
        // stopped again.
        showStores( 2 );

        StandInServer.stop();
        // The server is down again, yet the two stores from the previous load are listed.
        showStores( 2 );
    }

    private static StoresListActivity showStores( final int count )
    {
        final StoresListActivity activity = Robolectric.buildActivity( StoresListActivity.class ).setup().get();
        // The adapter is set once loading ends, whether or not the server answered.
        Wait.until( () -> activity.getListAdapter() != null );
        assertEquals( count, activity.getListAdapter().getCount() );
        return activity;
    }

    private static String text( View view )
    {
        return ( (TextView)view ).getText().toString();
    }
}
