/*
 * Builds the home screen: onCreate fills seven buttons in the bb_main layout, each with an icon, a
 * title and a launch Intent stored as the button's tag. All buttons share one click handler,
 * onClick, which reads the tag back and starts that Intent. Six buttons name a screen class
 * directly, while the catalog button carries a prepared Intent with publication extras.
 */
package si.dratatia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.zalnevia.activities.IssuesActivity;

import si.dratatia.dictionary.DictionaryListActivity;
import si.dratatia.discounts.DiscountsActivity;
import si.dratatia.hitonweb.HitOnWebActivity;
import si.dratatia.infoportal.InfoPortalActivity;
import si.dratatia.news.NewsActivity;
import si.dratatia.stores.StoresListActivity;

public class BigbangActivity extends Activity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.bb_main );
        
        // The catalog entry is the only one built from a ready Intent, because it needs extras;
        // the others go through the Class overload.
        populateButton( R.id.main_catalog, R.drawable.bb_main_icon_catalog, R.string.bb_main_catalog, getCatalogIssuesIntent() );
        populateButton( R.id.main_stores, R.drawable.bb_main_icon_stores, R.string.bb_main_stores, StoresListActivity.class );
        populateButton( R.id.main_news, R.drawable.bb_main_icon_news, R.string.bb_main_news, NewsActivity.class );
        populateButton( R.id.main_dictionaries, R.drawable.bb_main_icon_dictionary, R.string.bb_main_dictionary, DictionaryListActivity.class );
        populateButton( R.id.main_discounts, R.drawable.bb_main_icon_discounts, R.string.bb_main_discounts, DiscountsActivity.class );
        populateButton( R.id.main_info_portal, R.drawable.bb_main_icon_info_portal, R.string.bb_main_info_portal, InfoPortalActivity.class );
        populateButton( R.id.main_hit_on_net, R.drawable.bb_main_icon_hit_on_web, R.string.bb_main_hit_on_net, HitOnWebActivity.class );
    }
    
    /**
     * Wraps the class in an explicit Intent and defers to the Intent overload, so both paths store
     * the same kind of tag.
     */
    private void populateButton( int buttonId, int drawableId, int titleId, Class<? extends Activity> launchActivityClass )
    {
        Intent intent = new Intent( this, launchActivityClass );
        populateButton( buttonId, drawableId, titleId, intent );
    }
    
    private void populateButton( int buttonId, int drawableId, int titleId, Intent launchIntent )
    {
        View button = findViewById( buttonId );
        // AQuery is rooted at the button view, so the id() lookups below search only inside this
        // button; each button layout needs its own main_button_image and main_button_text
        // children.
        AQuery aq = new AQuery( button );
        
        aq.tag( launchIntent );
        // AQuery calls the named method on this activity by reflection, so onClick must stay
        // public and keep its (View) signature.
        aq.clicked( this, "onClick" );
        
        aq.id( R.id.main_button_image ).image( drawableId );
        aq.id( R.id.main_button_text ).text( titleId );
    }
    
    private Intent getCatalogIssuesIntent()
    {
        Intent intent = new Intent( this, IssuesActivity.class );
        intent.putExtra( "publication_identifier", getString( R.string.bb_catalog_publication_id ) );
        intent.putExtra( "publication_title", getString( R.string.bb_main_catalog ) );
        intent.putExtra( "manage_subscriptions", false );
        return intent;
    }
    
    public void onClick( View v )
    {
        // The tag holds the Intent set in populateButton; a view without a tag yields null and the
        // click is ignored.
        Intent intent = (Intent)v.getTag();
        if( intent != null )
        {
            startActivity( intent );
        }
    }
    
}
