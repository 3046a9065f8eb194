/*
 * Displays a help page whose HTML text arrives in the HELP_TEXT extra, with clickable links and
 * the shared bonus title bar.
 */
package si.dratatia.bonus;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.androidquery.AQuery;

import si.dratatia.BigbangActivity;
import si.dratatia.R;

public class BonusHelpActivity extends AbstractBonusActivity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.bonus_help );
        
        AQuery aq = new AQuery( this );
        
        // set title
        aq.id( R.id.actionbar_big_title ).text( R.string.bonus_help_title_text );
        
        // get intent extras
        Bundle extras = getIntent().getExtras();
        
        // set help text
        AQuery textViewAQ = aq.id( R.id.help_text );
        
        TextView textView = textViewAQ.getTextView();
        // LinkMovementMethod lets taps on links in the HTML spans open them; without it links
        // render but do not respond.
        textView.setMovementMethod( LinkMovementMethod.getInstance() );
        
        // The launching Intent must carry the HELP_TEXT extra, as showHelp in
        // AbstractBonusActivity supplies; without extras the Bundle read above is null.
        textViewAQ.text( Html.fromHtml( extras.getString( BonusConsts.HELP_TEXT ) ) );
    }
    
    @Override
    public void onUp( View view )
    {
        // start main activity
        Intent startIntent = new Intent( this, BigbangActivity.class );
        startIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        
        startActivity( startIntent );
    }
    
    /**
     * Null help text makes the inherited showHelp do nothing on this screen.
     */
    @Override
    public String getHelpText()
    {
        // not needed
        return null;
    }
    
}
