/*
 * Web screen for the discounts section. It gives the base class its title and root address from
 * string resources, and treats a link as internal when its lower-cased form starts with the common
 * root address.
 */
package si.dratatia.discounts;

import android.os.Bundle;

import java.util.Locale;

import si.dratatia.R;
import si.dratatia.common.AbstractWebActivity;

public class DiscountsActivity extends AbstractWebActivity {

    public DiscountsActivity() {
        super(R.string.bb_discounts_title);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getRootUrl() {
        return getString(R.string.bb_discounts_root_url);
    }

    @Override
    protected boolean isInternalUrl(String url) {
        return url.toLowerCase(Locale.getDefault()).startsWith(getCommonRootUrl());
    }
}
