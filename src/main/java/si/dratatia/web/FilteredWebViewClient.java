package si.dratatia.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A subclass of WebViewClient that only loads URLs under the given news root URL in the
 * web view; all other URLs are handed to an external activity.
 */
public class FilteredWebViewClient extends WebViewClient {
    /**
     * Fixed at construction; every URL check compares against this same prefix.
     */
    private final String NEWS_ROOT_URL;

    public FilteredWebViewClient(String newsRootUrl) {
        NEWS_ROOT_URL = newsRootUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean internalUrl = false;

        // Case-sensitive prefix test; a null url or a null root throws NullPointerException here.
        if(url.startsWith(NEWS_ROOT_URL)) {
            // We want to open an internal link
            internalUrl = true;
        }

        if(!internalUrl) {
            // If we're about to load an external URL then we DO NOT load the provided URL
            // but simply open the page in the corresponding activity
            Uri uri = Uri.parse(url);

            Context context = view.getContext();
            try {
                // The web view stays on its current page whether or not an app opens the link.
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                // no installed app opens this link: it is left alone
            }
        }

        // Return true if the web view should NOT load the URL itself.
        return !internalUrl;
    }
}
