package si.dratatia.wizards;

import android.os.Bundle;
import android.webkit.WebView;

import si.dratatia.R;
import si.dratatia.common.AbstractWebActivity;

/**
 * Web activity showing the wizards pages.
 */
public class WizardsActivity extends AbstractWebActivity {

    public WizardsActivity() {
        // Pass the title resource
        super(R.string.bb_wizards_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page is laid out at its own viewport width and then zoomed out to fit the screen.
        getWebView().getSettings().setUseWideViewPort(true);
        getWebView().getSettings().setLoadWithOverviewMode(true);
    }

    @Override
    protected String getRootUrl() {
        // Get the root URL from resources
        return getString(R.string.bb_wizards_root_url);
    }

    private String getSecondaryUrl() {
        return getString(R.string.bb_wizards_secondary_root_url);
    }

    /**
     * The root test wins: generate.php under the root stays internal. Under the secondary root it
     * is external wherever it appears, including the query string.
     */
    @Override
    protected boolean isInternalUrl(String url) {
        // URLs under the root URL, or under the secondary URL except generate.php,
        // are treated as internal
        return url.startsWith(getRootUrl()) ||
                (url.startsWith(getSecondaryUrl()) && !url.contains("generate.php"));
    }

    @Override
    protected void onPageFinished(WebView view, String url) {
        // Set zooming support depending on which page we're on now
        boolean supportZoom;
        // Exact match only, so the root with a trailing slash or a query string gets zoom.
        if(url.equals(getRootUrl())) {
            // The wizards main page -- zooming not supported
            supportZoom = false;
        }
        else {
            // Some other page -- support zooming
            supportZoom = true;
        }
        // Both are reset on every finished page, so leaving the main page turns zoom back on.
        getWebView().getSettings().setBuiltInZoomControls(supportZoom);
        getWebView().getSettings().setSupportZoom(supportZoom);
    }
}
