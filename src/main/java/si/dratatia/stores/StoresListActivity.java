/*
 * Asks the application for the stores model, passing itself as the callback, and fills the list
 * only when onStoresModelReceived delivers it. Each row shows a store's opening times and contacts
 * as pairs of parallel text columns built line by line with appendLine, and binds four buttons to
 * that row's store. The departments button lists the store's departments in a dialog in the same
 * way. The call, e-mail and map buttons hand off to other apps through intents.
 */
package si.dratatia.stores;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;

import si.dratatia.BigbangActivity;
import si.dratatia.BigbangApplication;
import si.dratatia.R;
import si.dratatia.common.EasyAdapter;

/**
 * List of the stores with their opening times and contacts. A store can be called, e-mailed
 * and shown on a map, and its departments can be listed.
 */
public class StoresListActivity extends ListActivity implements StoresReader.OnStoresModelReceivedEvent
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        setContentView( R.layout.bb_text_list );
        
        // Set the action bar title.
        new AQuery( this ).id( R.id.actionbar_big_title ).text( R.string.bb_stores_list_title );
        
        ((BigbangApplication)getApplication()).getStoresModel( this );
    }
    
    @Override
    public void onStoresModelReceived( StoresModel model )
    {
        // getStores returns the model's own array, which must not be modified, so the adapter only
        // reads it.
        setListAdapter( new EasyAdapter<Store>( this, R.layout.bb_store_unit, model.getStores() )
        {
            @Override
            public void populateItemView( View layout, final Store item, int position )
            {
                AQuery aq = new AQuery( layout );
                aq.id( R.id.store_unit_title ).text( item.title );
                aq.id( R.id.store_unit_address ).text( item.address );
                
                StringBuilder days = new StringBuilder();
                StringBuilder hours = new StringBuilder();
                // Days and hours go into separate columns, one line per opening time, so line i of
                // each column belongs to the same entry: two entries give days Mon-Fri, newline,
                // Sat beside hours 8-20, newline, 8-13.
                for( Store.OpeningTime time : item.openingTimes )
                {
                    appendLine( days, time.days );
                    appendLine( hours, time.hours );
                }
                aq.id( R.id.store_unit_opening_times_days ).text( days );
                aq.id( R.id.store_unit_opening_times_hours ).text( hours );
                
                populateContacts( aq, R.id.store_unit_contact_types, R.id.store_unit_contact_numbers, item.contacts );
                
                // Each populate call sets these listeners again on the final item, so a reused row
                // view acts on the store it currently shows.
                aq.id( R.id.store_unit_button_call ).clicked( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        dial( item.phone );
                    }
                } );
                aq.id( R.id.store_unit_button_email ).clicked( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        sendEmail( item.email );
                    }
                } );
                aq.id( R.id.store_unit_button_map ).clicked( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        showOnMap( item );
                    }
                } );
                aq.id( R.id.store_unit_button_departments ).clicked( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        showDepartments( item );
                    }
                } );
            }
        } );
    }
    
    private void showDepartments( Store store )
    {
        // Built on each click from the tapped store's departments only.
        EasyAdapter<Store.Department> adapter = new EasyAdapter<Store.Department>( this, R.layout.bb_department_list_item, store.departments )
        {
            @Override
            public void populateItemView( View layout, final Store.Department item, int position )
            {
                AQuery aq = new AQuery( layout );
                aq.id( R.id.store_department_title ).text( item.title );
                aq.id( R.id.store_department_subtitle ).text( item.subtitle );
                
                populateContacts( aq, R.id.store_department_contact_types, R.id.store_department_contact_numbers, item.contacts );
                
                aq.id( R.id.store_department_button_call ).clicked( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        dial( item.phone );
                    }
                } );
                aq.id( R.id.store_department_button_message ).clicked( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        sendEmail( item.email );
                    }
                } );
            }
        };
        
        // No item click listener is given; actions come from each row's own call and message
        // buttons.
        new AlertDialog.Builder( this )
            .setTitle( R.string.bb_store_unit_departments_title )
            .setAdapter( adapter, null )
            .show();
    }
    
    /**
     * Shared by store rows and department rows: the types go into one text view and the matching
     * numbers into the other, line for line, so the two columns stay aligned.
     */
    private static void populateContacts( AQuery aq, int typesId, int numbersId, Store.Contact[] contacts )
    {
        StringBuilder types = new StringBuilder();
        StringBuilder numbers = new StringBuilder();
        for( Store.Contact contact : contacts )
        {
            appendLine( types, contact.type );
            appendLine( numbers, contact.number );
        }
        aq.id( typesId ).text( types );
        aq.id( numbersId ).text( numbers );
    }
    
    /**
     * Puts a newline before each line except the first: appending a and then b gives a, newline,
     * b. StringBuilder writes a null line as the text null.
     */
    private static void appendLine( StringBuilder text, String line )
    {
        if( text.length() > 0 )
        {
            text.append( '\n' );
        }
        text.append( line );
    }
    
    private void dial( String number )
    {
        // ACTION_DIAL only opens the dialer with the number filled in, so the user still places
        // the call. Uri.fromParts escapes the number as the tel URI's scheme-specific part.
        startActivity( new Intent( Intent.ACTION_DIAL, Uri.fromParts( "tel", number, null ) ) );
    }
    
    private void sendEmail( String address )
    {
        Intent intent = new Intent( Intent.ACTION_SEND );
        // message/rfc822 aims the chooser at apps that handle e-mail messages. EXTRA_EMAIL takes
        // an array of recipients, here just this one address.
        intent.setType( "message/rfc822" );
        intent.putExtra( Intent.EXTRA_EMAIL, new String[] { address } );
        startActivity( Intent.createChooser( intent, getString( R.string.bb_send_email_chooser ) ) );
    }
    
    private void showOnMap( Store store )
    {
        String position = store.latitude + "," + store.longitude;
        // The q parameter adds a labelled pin at the same position. For latitude 46.05, longitude
        // 14.5 and title Main store, this gives geo:46.05,14.5?q=46.05,14.5(Main%20store).
        Uri uri = Uri.parse( "geo:" + position + "?q=" + position + "(" + Uri.encode( store.title ) + ")" );
        startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
    }
    
    /** Called when the user clicks the "Up" button. */
    public void onUp( View view )
    {
        // Start a new instance of the main activity (which might be on the top already),
        // clearing all activities from the stack.
        Intent intent = new Intent( StoresListActivity.this, BigbangActivity.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity( intent );
    }
}
