/*
 * Tests the callbacks of StoresReader. Before each test, a stored list with one store is written
 * to the bb_web_data preferences. read then collects every model that the reader delivers, until
 * one with the server's two stores arrives. Without skipCache the stored model comes first and the
 * fresh one after it; with skipCache only the fresh model arrives.
 */
package si.dratatia.stores;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import si.dratatia.Wait;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class StoresReaderTest
{
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        StandInServer.start();
        // commit writes synchronously, unlike apply, so the stored list is in place before the
        // reader starts.
        app.getSharedPreferences( "bb_web_data", Context.MODE_PRIVATE ).edit()
            .putString( "bb_stores_json", "[{\"title\":\"Cached\",\"openingTimes\":[],\"contacts\":[],\"departments\":[]}]" )
            .commit();
    }

    @Test
    public void answersTheCachedModelFirstUnlessSkipCacheThenTheFreshOne()
    {
        List<StoresModel> answers = read( false );
        // Two answers arrive: the stored one-store model first, then the fresh one.
        assertEquals( 2, answers.size() );
        assertEquals( "Cached", answers.get( 0 ).getStores()[0].title );

        // With skipCache the stored list is passed over, so the fresh model is the only answer.
        assertEquals( 1, read( true ).size() );
    }

    /** Reads until the fresh model (the stand-in's two stores) arrives, the last answer. */
    private List<StoresModel> read( boolean skipCache )
    {
        final List<StoresModel> answers = new ArrayList<>();
        StoresReader.from( new StoresReader.OnStoresModelReceivedEvent()
        {
            @Override
            public void onStoresModelReceived( StoresModel model )
            {
                answers.add( model );
            }
        }, app, skipCache );
        // The stored list has one store and the server's has two, so waiting for a last answer
        // with two stores lets the stored answer arrive first without ending the wait.
        Wait.until( () -> !answers.isEmpty() && answers.get( answers.size() - 1 ).getStores().length == 2 );
        return answers;
    }
}
