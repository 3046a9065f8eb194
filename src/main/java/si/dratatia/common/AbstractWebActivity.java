/*
 * Shows subclass-chosen pages in one WebView inside the bb_web layout, with the page title in the
 * action bar and a progress indicator while loading. Each navigation is checked with the
 * subclass's isInternalUrl: internal links load in place, others go to another app through
 * ACTION_VIEW. The WebView survives configuration changes by being moved into the new layout's
 * placeholder. The back key walks the page history before leaving. Subclasses hook page completion
 * by overriding onPageFinished.
 */
package si.dratatia.common;

import android.app.Activity;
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

import java.util.Locale;

import si.dratatia.BigbangActivity;
import si.dratatia.R;

public abstract class AbstractWebActivity extends Activity
{
	/**
	 * FilteredWebViewClient asks this for each navigation; returning false sends the URL out of
	 * the app instead of loading it here.
	 */
	protected abstract boolean isInternalUrl(String url);
	
	private TextView mTitleText;
	private View mActionBarProgress;
	private int mTitleResId;

	private WebView mWebView = null;
	private ViewGroup mWebViewPlaceholder;

	public AbstractWebActivity(int defaultTitleResId)
	{
		mTitleResId = defaultTitleResId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bb_web);

		initUI();
	}

	// Based on a given view sends user to BigbangActivity, in case reference back is lost.
	// Intent used in this methods cleans backstack.
	public void onUp(View v)
	{
		Intent intent = new Intent(this, BigbangActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/*
	 * UI
	 */
	protected void initUI()
	{
		mWebViewPlaceholder = (ViewGroup)findViewById(R.id.web_view_placeholder);

		AQuery aq = new AQuery(this);
		mTitleText = aq.id(R.id.actionbar_big_title).getTextView();
		mActionBarProgress = aq.id(R.id.actionbar_progress).getView();

		// The WebView is built and loaded only once; a configuration change reuses it, so the page
		// is not reloaded.
		if (mWebView == null)
		{
			mWebView = new WebView(this);
			mWebView.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
			mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			mWebView.setScrollbarFadingEnabled(true);
			mWebView.getSettings().setLoadsImagesAutomatically(true);
			mWebView.getSettings().setJavaScriptEnabled(true); 
			// The default encoding applies to pages that declare no charset of their own.
			mWebView.getSettings().setDefaultTextEncodingName("utf-8");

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
		mTitleText.setText(mTitleResId);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean processed = false;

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
	
	protected void onPageFinished(WebView view, String url)
	{
		// overriding class can do something here.
		
	}

	/*
	 * Config
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (mWebView != null)
		{
			// The WebView must leave its old parent before initUI adds it to the newly inflated
			// placeholder.
			mWebViewPlaceholder.removeView(mWebView);
		}
		super.onConfigurationChanged(newConfig);

		setContentView(R.layout.bb_web);
		initUI();
	}

	/*
	 * Instance state
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Only the WebView's history goes into the bundle; this class saves no other state.
		mWebView.saveState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		mWebView.restoreState(savedInstanceState);
	}

	/*
	 * WebView initialized on activity creation.
	 */
	protected WebView getWebView()
	{
		return mWebView;
	}
	
	protected String getCommonRootUrl()
	{
		// The result is lower-cased with the device's default locale, so a mixed-case URL compared
		// to it character by character would not match.
		return getString(R.string.bb_common_root_url).toLowerCase(Locale.getDefault());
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
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean processed = false;

			// For example, a link that isInternalUrl rejects is opened externally and true is
			// returned, so the WebView never loads it, even if no app accepts it.
			if(!isInternalUrl(url))
			{
				Uri anchorUri = Uri.parse(url);
				Intent webIntent = new Intent(Intent.ACTION_VIEW, anchorUri);

				Context context = view.getContext();
				try {
					context.startActivity(webIntent);
				} catch (ActivityNotFoundException e) {
					// no installed app opens this link: it is left alone
				}
				processed = true;
			}

			return processed;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			mActionBarProgress.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			mActionBarProgress.setVisibility(View.GONE);
			// The subclass hook runs only after the progress indicator is hidden; onPageStarted
			// has no matching hook.
			AbstractWebActivity.this.onPageFinished(view,url);
		}
	}
}
