/*
 * Checks that each button on BigbangActivity's main screen carries its label and starts its
 * screen. click reads the label from the button's main_button_text child, clicks the button, and
 * returns the intent Robolectric recorded. assertStarts compares only the target class. The
 * catalogue intent also gets its three extras checked.
 */
package si.dratatia;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zalnevia.activities.IssuesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.dratatia.dictionary.DictionaryListActivity;
import si.dratatia.discounts.DiscountsActivity;
import si.dratatia.hitonweb.HitOnWebActivity;
import si.dratatia.infoportal.InfoPortalActivity;
import si.dratatia.news.NewsActivity;
import si.dratatia.stores.StoresListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class BigbangActivityTest
{
    @Test
    public void eachMainMenuButtonStartsItsScreen()
    {
        Activity activity = Robolectric.buildActivity( BigbangActivity.class ).setup().get();

        Intent catalog = click( activity, R.id.main_catalog, "Katalog" );
        assertEquals( IssuesActivity.class.getName(), catalog.getComponent().getClassName() );
        // The publication id comes from the string resource, so the test follows the resource's
        // value.
        assertEquals( activity.getString( R.string.bb_catalog_publication_id ), catalog.getStringExtra( "publication_identifier" ) );
        assertEquals( "Katalog", catalog.getStringExtra( "publication_title" ) );
        // The default of true means a missing extra also fails this check.
        assertFalse( catalog.getBooleanExtra( "manage_subscriptions", true ) );

        assertStarts( activity, R.id.main_stores, "Trgovine", StoresListActivity.class );
        assertStarts( activity, R.id.main_news, "Novice", NewsActivity.class );
        assertStarts( activity, R.id.main_dictionaries, "Slovarji", DictionaryListActivity.class );
        assertStarts( activity, R.id.main_discounts, "Popusti", DiscountsActivity.class );
        assertStarts( activity, R.id.main_info_portal, "Info portal", InfoPortalActivity.class );
        assertStarts( activity, R.id.main_hit_on_net, "Hit na spletu", HitOnWebActivity.class );
    }

    private static void assertStarts( Activity activity, int buttonId, String label, Class<?> screen )
    {
        // Only the target class is compared; any extras on these intents go unchecked.
        assertEquals( screen.getName(), click( activity, buttonId, label ).getComponent().getClassName() );
    }

    private static Intent click( Activity activity, int buttonId, String label )
    {
        // The text view is looked up inside the button, so each button is a container with its own
        // main_button_text.
        assertEquals( label, ( (TextView)activity.findViewById( buttonId ).findViewById( R.id.main_button_text ) ).getText().toString() );
        activity.findViewById( buttonId ).performClick();
        // getNextStartedActivity removes the intent it returns, so each click gets the intent it
        // caused, or null.
        return shadowOf( activity ).getNextStartedActivity();
    }
}
