/*
 * Shows every dictionary in the application's shared model as a list of rows with title,
 * description and image, and opens the word list of the tapped dictionary. The model is taken from
 * the application object rather than parsed here. A tap passes only the category name, and the
 * next screen looks the dictionary up again through the same model.
 */
package si.dratatia.dictionary;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.androidquery.AQuery;

import si.dratatia.BigbangActivity;
import si.dratatia.BigbangApplication;
import si.dratatia.R;
import si.dratatia.common.EasyAdapter;

public class DictionaryListActivity extends ListActivity {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "DictionaryListActivity";

    private BigbangApplication mApp;
    private DictionaryModel mDictModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.bb_text_list);
        
        mApp = (BigbangApplication) getApplication();
        mDictModel = mApp.getDictionaryModel();

        Dictionary[] dicts = mDictModel.getDictionaries();
        
        setListAdapter(new EasyAdapter<Dictionary>(this,
            R.layout.bb_dictionary_list_item,
            R.id.dictionary_title,
            dicts) {
            @Override
            public void populateItemView(View layout, Dictionary item, int position) {
                AQuery aq = new AQuery(layout);
                aq.id(R.id.dictionary_title).text(item.category);
                aq.id(R.id.dictionary_description).text(item.description);
                // The stored image name is a file name; getImageResourceId strips its extension
                // and looks it up as a drawable of this package, so "atom.png" resolves to the
                // drawable named "atom". Resources.getIdentifier gives 0 when no such drawable
                // exists.
                aq.id(R.id.dictionary_image).image(
                        mDictModel.getImageResourceId(item.image, mApp));
            }
        });
        
        // Set the action bar title.
        new AQuery(this)
            .id(R.id.actionbar_big_title)
            .text(R.string.bb_dictionary_list_title);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Dictionary dict = (Dictionary) l.getItemAtPosition(position);
        // Only the category is sent, and WordListActivity matches it exactly and case-sensitively
        // against the model. Categories therefore act as identifiers, and with duplicates the
        // first dictionary wins.
        Intent intent = WordListActivity.createIntent(dict.category, this);
        startActivity(intent);
    }

    
    /** Called when the user clicks the "Up" button. */
    public void onUp(View view) {
        // Start a new instance of the main activity (which might be on the top already),
        // clearing all activities from the stack.
        Intent intent = new Intent(DictionaryListActivity.this, BigbangActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes every activity above an existing main-screen instance
        // from the back stack instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
