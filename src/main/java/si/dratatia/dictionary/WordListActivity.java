package si.dratatia.dictionary;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.androidquery.AQuery;

import si.dratatia.BigbangActivity;
import si.dratatia.BigbangApplication;
import si.dratatia.R;
import si.dratatia.common.EasyAdapter;

/**
 * A list of words from a given dictionary. When selected, displays the full dictionary entry.
 */
public class WordListActivity extends ListActivity {

    /**
     * Same key string as WordActivity.EXTRA_DICTIONARY. Both carry a Dictionary.category value.
     */
    public static final String EXTRA_DICTIONARY = "dictionary";

    private BigbangApplication mApp;
    private Dictionary mDictionary;
    private DictionaryModel mDictionaryModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bb_text_list);

        Intent intent = getIntent();
        // Holds the category passed to createIntent, and is matched case-sensitively against the
        // model.
        String dictionaryTitle = intent.getStringExtra(EXTRA_DICTIONARY);

        mApp = (BigbangApplication) getApplication();
        mDictionaryModel = mApp.getDictionaryModel();
        mDictionary = mDictionaryModel.findDictionary(dictionaryTitle);

        // Each row shows only the entry key. Rows follow the order of the entries array as parsed.
        setListAdapter(new EasyAdapter<Dictionary.Entry>(this,
                R.layout.bb_text_list_item,
                mDictionary.entries) {
            @Override
            public CharSequence getItemString(Dictionary.Entry e) {
                return e.key;
            }
        });

        // Set the action bar title.
        new AQuery(this)
                .id(R.id.actionbar_big_title)
                .text(mDictionary.category);
    }

    /** Convenience method to create an intent for this activity. */
    public static Intent createIntent(String dictionary, Context context) {
        Intent intent = new Intent(context, WordListActivity.class);
        intent.putExtra(EXTRA_DICTIONARY, dictionary);
        return intent;
    }

    /** Called when the user clicks the "Up" button. */
    public void onUp(View view) {
        // Start a new instance of the main activity (which might be on the top already),
        // clearing all activities from the stack.
        Intent intent = new Intent(WordListActivity.this, BigbangActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public Object getDictionary() {
        return mDictionary;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Dictionary.Entry entry = (Dictionary.Entry) l.getItemAtPosition(position);
        // Passes category and key rather than the Entry object. WordActivity looks both up again
        // in the model.
        Intent intent = WordActivity.createIntent(mDictionary.category, entry.key, this);
        startActivity(intent);
    }
}
