/*
 * Walks the dictionary screens in order. DictionaryListActivity lists the dictionaries, and
 * clicking a row starts WordListActivity for that dictionary. Clicking a word there starts
 * WordActivity. Each next activity is built from the intent the previous one queued, and the
 * checks compare titles, texts and the drawable resource that each image was made from.
 */
package si.dratatia.dictionary;

import android.app.Activity;
import android.app.ListActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.dratatia.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class DictionaryListActivityTest
{
    @Test
    public void showsTheDictionariesThenTheWordsOfOneThenAWord()
    {
        DictionaryListActivity dictionaries = Robolectric.buildActivity( DictionaryListActivity.class ).setup().get();
        assertEquals( "Slovarji", text( dictionaries.findViewById( R.id.actionbar_big_title ) ) );
        // Three dictionaries are listed; position 0 is the one opened below.
        assertEquals( 3, dictionaries.getListAdapter().getCount() );
        View dictionary = click( dictionaries, 0 );
        assertEquals( "Televizorji", text( dictionary.findViewById( R.id.dictionary_title ) ) );
        assertEquals( "Pojmi, ki jih srečate pri izbiri televizorja", text( dictionary.findViewById( R.id.dictionary_description ) ) );
        // imageOf compares resource ids rather than pixels, so the check passes only if the image
        // came from exactly that drawable.
        assertEquals( R.drawable.televizorji, imageOf( dictionary.findViewById( R.id.dictionary_image ) ) );

        WordListActivity words = Robolectric.buildActivity( WordListActivity.class, shadowOf( dictionaries ).getNextStartedActivity() ).setup().get();
        // The word list takes its title from the chosen dictionary, so the same title appears on
        // every screen below it.
        assertEquals( "Televizorji", text( words.findViewById( R.id.actionbar_big_title ) ) );
        assertEquals( 3, words.getListAdapter().getCount() );
        // Position 1 is tapped, so the WordActivity started next must show that second word.
        assertEquals( "HDMI", text( click( words, 1 ) ) );

        Activity word = Robolectric.buildActivity( WordActivity.class, shadowOf( words ).getNextStartedActivity() ).setup().get();
        assertEquals( "Televizorji", text( word.findViewById( R.id.actionbar_big_title ) ) );
        assertEquals( "HDMI", text( word.findViewById( R.id.dictionary_entry_title ) ) );
        assertEquals( "Digitalni priključek za sliko in zvok, npr. za predvajalnik Blu-ray ali igralno konzolo.",
                text( word.findViewById( R.id.dictionary_entry_description ) ) );
        assertEquals( R.drawable.televizorji_hdmi, imageOf( word.findViewById( R.id.dictionary_entry_image ) ) );
    }

    /** Taps a row of the list and answers the row. */
    private static View click( ListActivity activity, int position )
    {
        // The row is inflated fresh, with no recycled view, so the caller can read its children
        // after the click.
        View row = activity.getListAdapter().getView( position, null, activity.getListView() );
        // Passing the position as both position and id fires the activity's list item click the
        // same way a real tap would.
        activity.getListView().performItemClick( row, position, position );
        return row;
    }

    private static int imageOf( View view )
    {
        // getCreatedFromResId answers the resource id that the drawable was loaded from, which can
        // be compared with an R.drawable constant.
        return shadowOf( ( (ImageView)view ).getDrawable() ).getCreatedFromResId();
    }

    private static String text( View view )
    {
        return ( (TextView)view ).getText().toString();
    }
}
