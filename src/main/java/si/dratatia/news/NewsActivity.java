package si.dratatia.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.androidquery.AQuery;

import si.dratatia.BigbangActivity;
import si.dratatia.R;
import si.dratatia.web.FilteredWebViewClient;

/**
 * The news pages in a web view; links outside the news root URL open in the browser.
 */
public class NewsActivity extends Activity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        setContentView( R.layout.bb_news );
        
        AQuery aq = new AQuery( this );
        aq.id( R.id.titleText ).text( R.string.bb_news_title );
        
        String newsRootUrl = getString( R.string.bb_news_root_url );
        WebView webView = aq.id( R.id.webView ).getWebView();
        webView.setWebViewClient( new FilteredWebViewClient( newsRootUrl ) );
        webView.loadUrl( newsRootUrl );
    }
    
    /** Called when the user clicks the "Up" button. */
    public void onUp( View view )
    {
        Intent intent = new Intent( NewsActivity.this, BigbangActivity.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity( intent );
    }
}
