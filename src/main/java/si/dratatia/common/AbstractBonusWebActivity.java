/*
 * Hosts one WebView that subclasses point at a start page through getRootUrl, inside the bonus
 * layout with a title bar and progress indicator. After each page load, injected JavaScript posts
 * the page's HTML back through the HTMLOUT bridge. There, Jsoup pulls out a help text, served by
 * getHelpText, and an optional event block, passed to onEventFired. The WebView object is kept
 * across configuration changes and only moved into the newly inflated placeholder, so the page is
 * not reloaded. Links ending in "pdf" go to another app instead of loading here.
 */
package si.dratatia.common;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.androidquery.AQuery;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import si.dratatia.R;
import si.dratatia.bonus.AbstractBonusActivity;

public abstract class AbstractBonusWebActivity extends AbstractBonusActivity
{
    static final String HELP_MESSAGE_KEY = "HelpMessage";

    private TextView mTitleText;
    private View mActionBarProgress;
    private int mTitleResId;
    private WebView mWebView = null;
    private ViewGroup mWebViewPlaceholder;
    /**
     * Holds the last finished page's div#helpMessage markup; it is null when that page has none or
     * no page has finished yet.
     */
    private String _helpMessage;

    public AbstractBonusWebActivity(int defaultTitleResId)
    {
        mTitleResId = defaultTitleResId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bonus_web);

        if(savedInstanceState != null)
            _helpMessage = savedInstanceState.getString(HELP_MESSAGE_KEY);

        initUI();
    }

    @Override
    public String getHelpText()
    {
        return _helpMessage;
    }

    /*
     * UI
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void initUI()
    {
        mWebViewPlaceholder = (ViewGroup)findViewById(R.id.web_view_placeholder);

        AQuery aq = new AQuery(this);
        mTitleText = aq.id(R.id.actionbar_big_title).getTextView();
        mActionBarProgress = aq.id(R.id.actionbar_progress).getView();

        // Only the first call builds and loads the WebView; calls after a configuration change
        // reuse it, keeping its page and history.
        if (mWebView == null)
        {
            mWebView = new WebView(this);
            mWebView.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            mWebView.setScrollbarFadingEnabled(true);
            mWebView.getSettings().setLoadsImagesAutomatically(true);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setUseWideViewPort(true);

            // Exposes showHTML to page scripts as window.HTMLOUT, the name the script injected
            // after each load calls.
            mWebView.addJavascriptInterface(new HtmlGetterJavaScriptInterface(), "HTMLOUT");
            mWebView.setWebViewClient(new FilteredWebViewClient());
            mWebView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public void onReceivedTitle(WebView view, String title)
                {
                    mTitleText.setText(title);
                }
            });

            mWebView.loadUrl(getRootUrl());
        }

        mWebViewPlaceholder.addView(mWebView);
        // Sets the default title, which onReceivedTitle replaces when a page reports its own;
        // after a configuration change the default shows again until another title arrives.
        mTitleText.setText(mTitleResId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean processed = false;

        // Back first steps through the page history; only when there is none does the inherited
        // handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (mWebView.canGoBack())
            {
                mWebView.goBack();
                processed = true;
            }
            else
            {
                processed = super.onKeyDown(keyCode, event);
            }
        }
        else
        {
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }

	/*
	 * Events
	 */

	protected void onEventFired(String innerHtml)
	{
		//Override to actually do something on event!
	}
	
	protected void onPageFinished(WebView view, String webUrl)
	{
		// when the page finishes loading, hand its HTML to the JavaScript interface to pick out the div#event element.
		getWebView().loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
	}

	
	class HtmlGetterJavaScriptInterface
	{
		public void showHTML(String html)
		{
		    // this happens on html page load, and gives us the help message of this page.
			Document doc = Jsoup.parse(html);
			Element helpElement = doc.select("div#helpMessage").first();
			// This is overwritten on every page, so a page without div#helpMessage clears the text
			// a previous page set; html() keeps inner markup, not plain text.
			_helpMessage = (helpElement != null) ? helpElement.html() : null;
					
			// fire the event, if one is stored on this page.
			Element eventElement = doc.select("div#event").first();
			if (eventElement != null)
			{
				// outerHtml includes the tag itself: a page with <div id="event">x</div> passes
				// that whole element, not just "x".
				onEventFired(eventElement.outerHtml());
			}
			
		}
	}
	
    /*
     * Config
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (mWebView != null)
        {
            // A view still attached to a parent cannot be added to another, so the kept WebView
            // leaves the old placeholder before initUI adds it to the new one.
            mWebViewPlaceholder.removeView(mWebView);
        }
        super.onConfigurationChanged(newConfig);

        setContentView(R.layout.bonus_web);
        initUI();
    }

    /*
     * Instance state
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString(HELP_MESSAGE_KEY, _helpMessage);

        mWebView.saveState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        _helpMessage = savedInstanceState.getString(HELP_MESSAGE_KEY);

        mWebView.restoreState(savedInstanceState);
    }

    /*
     * WebView initialized on activity creation.
     */
    protected WebView getWebView()
    {
        return mWebView;
    }

    /*
     * Implement.
     */
    protected abstract String getRootUrl();

    /*
     * WebViewClient implementation
     */
    protected class FilteredWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            mActionBarProgress.setVisibility(View.VISIBLE);
            // Progress shows in two places, the title bar and the inherited dialog, and
            // onPageFinished hides both.
            showProgressDialog();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            mActionBarProgress.setVisibility(View.GONE);
            hideProgressDialog();
			AbstractBonusWebActivity.this.onPageFinished(view,url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean processed = false;
            
            // The check is case-sensitive and looks only at the URL's end, so "a.pdf" leaves the
            // WebView while "a.PDF" or "a.pdf?x=1" loads inside it.
            if (url.endsWith("pdf"))
            {
            	Uri anchorUri = Uri.parse(url);
                Intent webIntent = new Intent(Intent.ACTION_VIEW, anchorUri);
                Context context = view.getContext();
                try {
                    context.startActivity(webIntent);
                } catch (ActivityNotFoundException e) {
                    // no installed app opens this link: it is left alone
                }
                // Returning true stops the WebView loading the link, even when no app could open
                // it; false lets every other URL load in place.
                processed = true;
            }
            return processed;
        }
    }
}
