package si.dratatia.dictionary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;

import si.dratatia.BigbangActivity;
import si.dratatia.BigbangApplication;
import si.dratatia.R;

/**
 * Displays the content of a dictionary entry.
 *
 */
public class WordActivity extends Activity {

    public static final String EXTRA_DICTIONARY = "dictionary";
    /**
     * Resolves to "dictionary.entry", distinct from EXTRA_DICTIONARY, so both extras fit in one
     * intent.
     */
    public static final String EXTRA_ENTRY = EXTRA_DICTIONARY + ".entry";

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "WordActivity";

    private BigbangApplication mApp;
    private Dictionary.Entry mEntry;

    /**
     * Used to create an intent to start the {@link WordActivity}.
     *
     * @param dictionary The name of the dictionary, i.e. Dictionary#category
     * @param wordKey The name of the word, i.e. Dictionary.Entry#key
     * @param context The context to use to create the intent.
     * @see #EXTRA_DICTIONARY
     * @see #EXTRA_ENTRY
     */
    public static Intent createIntent(String dictionary, String wordKey, Context context) {
        // onCreate looks both names up again in the model. They must name an existing category and
        // a key inside that dictionary.
        Intent intent = new Intent(context, WordActivity.class);
        intent.putExtra(EXTRA_DICTIONARY, dictionary);
        intent.putExtra(EXTRA_ENTRY, wordKey);
        return intent;
    }

    /**
     * The entry resolved in onCreate. It stays null until onCreate has run.
     */
    public Object getEntry() {
        return mEntry;
    }

    /**
     * Unchecked cast. The type inferred at the call site decides the view class, and a mismatch
     * surfaces as ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    private <T> T find(int id) {
        return (T) findViewById(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.bb_dictionary_key);
        Intent intent = getIntent();
        String dictionary = intent.getStringExtra(EXTRA_DICTIONARY);
        String entry = intent.getStringExtra(EXTRA_ENTRY);

        mApp = (BigbangApplication) getApplication();
        DictionaryModel dictModel = mApp.getDictionaryModel();

        // Case-sensitive lookup by category. The first dictionary with that name is used.
        Dictionary dict = dictModel.findDictionary(dictionary);

        // Searches the same first matching dictionary again, this time for the key.
        mEntry = dictModel.findDictionaryEntry(dictionary, entry);

        AQuery aq = new AQuery(this);
        aq.id(R.id.dictionary_entry_title).text(mEntry.key);
        aq.id(R.id.dictionary_entry_description).text(mEntry.description);

        // A result of 0 means no drawable of that name. The image view is then left as the layout
        // defines it.
        int imageId = dictModel.getImageResourceId(mEntry.image, this);
        if (imageId != 0) {
            aq.id(R.id.dictionary_entry_image).image(imageId);
        }

        // Set the action bar title.
        aq.id(R.id.actionbar_big_title).text(dict.category);
    }

    /** Called when the user clicks the "Up" button. */
    public void onUp(View view) {
        // Start a new instance of the main activity (which might be on the top already),
        // clearing all activities from the stack.
        Intent intent = new Intent(WordActivity.this, BigbangActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
