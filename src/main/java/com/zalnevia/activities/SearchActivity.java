/*
 * Lets the user filter the application's publications by title. Every publication in every loaded
 * category becomes a ThumbItem showing its latest issue, and the grid is filtered again after each
 * edit of the search box. The grid gets two columns on screens with a diagonal of at least 7
 * inches and one column otherwise.
 */
package com.zalnevia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.Page;
import com.zalnevia.base.Publication;
import com.zalnevia.base.PublicationsContent;
import com.zalnevia.base.SubCategory;
import com.zalnevia.grid.ThumbGrid;
import com.zalnevia.grid.ThumbItem;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends Activity {
    private EditText mSearchBox;
    private PublicationsContent mContent;
    private ThumbGrid mThumbGrid;

    private RelativeLayout mActionBar;
    private ImageButton mHomeButton;
    private TextView mActionbarTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        mSearchBox = (EditText) findViewById(R.id.search_layout_search);
        mContent = ((ZalneviaApplication) getApplication()).getContent();
        mThumbGrid = (ThumbGrid) findViewById(R.id.search_layout_issues_grid);

        mActionBar = (RelativeLayout) findViewById(R.id.search_layout_actionbar);
        mHomeButton = (ImageButton) mActionBar.findViewById(R.id.actionbar_home);
        mHomeButton.setImageResource(R.drawable.ac_back);
        mHomeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mActionbarTitleView = (TextView) mActionBar.findViewById(R.id.actionbar_big_title);
        mActionbarTitleView.setText(R.string.actionbar_title_search);

        setIssues();
        if(isTablet())
            mThumbGrid.setNumColumns(2);
        else
            mThumbGrid.setNumColumns(1);

        mSearchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters on every change, including when the text becomes empty.
                mThumbGrid.filterByTitle(s.toString());
            }
        });
    }
    // treats screens with a diagonal of at least 7 inches as tablets
    private boolean isTablet(){
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        int screen_width, screen_height;
        // Display.getSize exists from API 13 (HONEYCOMB_MR2). Older systems fall back to getWidth
        // and getHeight.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point screenSize = new Point();
            display.getSize(screenSize);
            screen_width = screenSize.x;
            screen_height = screenSize.y;
        }else {
            screen_width = display.getWidth();
            screen_height = display.getHeight();
        }

        display.getMetrics(metrics);
        // Pixels divided by dots per inch give inches on each axis. For example, 1280 x 800 px at
        // 160 dpi is 8 x 5 inches, and sqrt(64 + 25) is about 9.4.
        double x = Math.pow(screen_width/metrics.xdpi, 2);
        double y = Math.pow(screen_height/metrics.ydpi, 2);
        double screenInches = Math.sqrt(x + y);


        // The cast truncates, so a 6.9-inch diagonal counts as a phone.
        if((int)screenInches >= 7)
            return true;
        else
            return false;
    }
    @Override
    protected void onStart(){
        super.onStart();
        FlurryAgent.onStartSession(getApplicationContext(), "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop(){
        super.onStop();
        FlurryAgent.onEndSession(getApplicationContext());
    }

    private void setIssues() {
        List<ThumbItem> list = new ArrayList<>();
        for (PublicationsContent.TCategory category : mContent.categories) {
            for (Publication pub : category.publications) {
                // A publication without a latest issue gets an empty date string and a null date.
                ThumbItem item = new ThumbItem(pub.getName(), pub.getTitle(), pub.getLastIssue() != null ? pub.getLastIssue().getDate().toString() : "", "", 0.0,
                        pub.getLastIssue() != null ? pub.getLastIssue().getDate() : null);
                for(SubCategory sc : pub.getSubcategories()) {
                    item.addCategory(sc.getId());
                }
                // A thumbnail URL is set only when the latest issue has at least one. The first
                // URL is sized for a 110 x 155 dp tile converted to pixels.
                if(pub.getLastIssue() != null &&
                        pub.getLastIssue().getThumbnail() != null &&
                        pub.getLastIssue().getThumbnail().getUrls().size() > 0) {
                    int width = (int) convertDpToPixel(110, this.getApplicationContext());
                    int height = (int) convertDpToPixel(155, this.getApplicationContext());
                    item.setThumbnailUrl(Page.applyFixForThumbnail(pub.getLastIssue().getThumbnail().getUrls().get(0), width, height));
                }
                list.add(item);
            }
        }
        mThumbGrid.setIssues(list);
    }
    /**
     * Scales by densityDpi over the 160 dpi baseline. At 320 dpi, 110 dp becomes 220 px and 155 dp
     * becomes 310 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
}
