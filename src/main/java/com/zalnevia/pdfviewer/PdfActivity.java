/*
 * Shows a downloaded issue page by page. onCreate takes the issue id from the intent, loads the
 * issue and its pages and thumbs from the database through the OrmLite helper, derives the page
 * password with PDFSecurity and hands both to the PDFSurface; the activity finishes at once if the
 * issue is missing, not downloaded or the query fails. The surface reports taps and page changes
 * back through its Listener, and showPage keeps the page indicator, the direction arrows and the
 * gallery in step with the current page and subpage, which are kept so the views can be rebuilt in
 * onRestart.
 */
package com.zalnevia.pdfviewer;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalnevia.R;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPage;
import com.zalnevia.database.entities.DThumb;
import com.zalnevia.helpers.AnimationHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PdfActivity extends Activity implements PDFSurface.Listener {
    /**
     * Intent extra that carries the issue's external id.
     */
    private static final String EXTERNAL_ID_KEY = "external_id";

    /**
     * Obtained lazily by getHelper and released in onDestroy only if it was obtained.
     */
    private DatabaseHelper mDatabaseHelper = null;
    private IssueContent mContent;
    private String mPassword;
    private String mTitle;
    /**
     * Current page file and subpage within it, updated by showPage and used by onRestart to return
     * to the same place.
     */
    private int mCurrentPage = 0;
    private int mCurrentPageIdx = 0;
    private boolean mControlsVisible;

    private PDFSurface mPDFSurface;
    private View mHeader;
    private Gallery mGallery;
    private TextView mIndicatorText;
    private View mDirectionLeft;
    private View mDirectionRight;
    private View mDirectionTop;
    private View mDirectionBottom;

    /** The pages of a downloaded issue: each page file holds one or more PDF pages (subpages), one thumb each. */
    public static class IssueContent {
        /**
         * Page files of the issue in the order getPages returns them; gallery positions and page
         * numbers index this list.
         */
        public List<DPage> pages;
        /**
         * One thumb list per page, at the same index as in pages; its size is the page's subpage
         * count.
         */
        private List<List<DThumb>> mPageThumbs;

        public IssueContent(DatabaseHelper helper, DIssue issue) throws SQLException {
            pages = helper.getPages(issue);
            mPageThumbs = new ArrayList<List<DThumb>>();
            for (DPage page : pages) {
                List<DThumb> thumbs = helper.getPageThumbs(page);
                Collections.sort(thumbs, new Comparator<DThumb>() {
                    @Override
                    public int compare(DThumb lhs, DThumb rhs) {
                        // Sorts by page number ascending, e.g. thumbs numbered 3, 1, 2 become 1,
                        // 2, 3, so a list index matches the subpage order.
                        return lhs.getPageNumber() - rhs.getPageNumber();
                    }
                });
                mPageThumbs.add(thumbs);
            }
        }

        public int thumbsCount(int page) {
            // page must be a valid index into pages, else the list lookup throws.
            return mPageThumbs.get(page).size();
        }

        public String getPageUrl(int page) {
            return pages.get(page).getLocalUrl();
        }

        public String getPageThumbUrl(int page, int idx) {
            return mPageThumbs.get(page).get(idx).getUrl();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String issueId = getIntent().getStringExtra(EXTERNAL_ID_KEY);
        DIssue issue;
        try {
            issue = getHelper().getIssue(issueId);
            // Nothing is shown for a missing or not yet downloaded issue; the activity finishes
            // before any view is built.
            if (issue == null || !issue.isDownloaded()) {
                Log.e(getClass().getName(), "Issue is not downloaded: " + issueId);
                finish();
                return;
            }
            // only the id of the publication comes with the issue
            getHelper().getPublicationDao().refresh(issue.getPublication());
            mContent = new IssueContent(getHelper(), issue);
        } catch (SQLException e) {
            Log.e(getClass().getName(), "Error while loading issue from db: " + e.getLocalizedMessage());
            finish();
            return;
        }
        // Uses the publication's external id, which is loaded only after the refresh above.
        mPassword = PDFSecurity.getPassword(issue.getPublication().getExternalId(), issue.getExternalId(), issue.getChallenge());
        mTitle = issue.getTitle();

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        initViews();
        // Starts on the first page file at its first subpage.
        showPage(0, 0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // the surface and its threads are gone once the activity has been stopped
        initViews();
        // The surface is moved to the saved position before the indicator is updated, so both show
        // the same page.
        mPDFSurface.selectPage(mCurrentPage, mCurrentPageIdx);
        showPage(mCurrentPage, mCurrentPageIdx);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDatabaseHelper != null) {
            // Gives back the helper obtained in getHelper, so OpenHelperManager can close the
            // database once no user holds it.
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }

    private void initViews() {
        // setContentView replaces every view, so all references and listeners below are set again
        // on each call, and the controls start visible.
        setContentView(R.layout.pdfsurface);
        mControlsVisible = true;

        mHeader = findViewById(R.id.pdfSurface_header);
        ((TextView) findViewById(R.id.pdfSurface_header_text)).setText(mTitle);
        findViewById(R.id.pdfSurface_header_btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.pdfSurface_header_btnHide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControls(false);
            }
        });

        mIndicatorText = (TextView) findViewById(R.id.pdfSurface_indicator_text);
        mDirectionLeft = findViewById(R.id.pdfSurface_indicator_direction_left);
        mDirectionRight = findViewById(R.id.pdfSurface_indicator_direction_right);
        mDirectionTop = findViewById(R.id.pdfSurface_indicator_direction_top);
        mDirectionBottom = findViewById(R.id.pdfSurface_indicator_direction_bottom);

        mGallery = (Gallery) findViewById(R.id.pdfSurface_gallery);
        mGallery.setAdapter(new PagesAdapter());
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A gallery tap jumps to the tapped page file at its first subpage.
                mPDFSurface.selectPage(position, 0);
                showPage(position, 0);
            }
        });

        mPDFSurface = (PDFSurface) findViewById(R.id.pdfSurface);
        mPDFSurface.setListener(this);
        // Passes the same content and password on every rebuild.
        mPDFSurface.setContent(mContent, mPassword);
    }

    @Override
    public void singleTap() {
        showControls(!mControlsVisible);
    }

    @Override
    public void pageChanged(int pageNumber, int idx) {
        showPage(pageNumber, idx);
    }

    /**
     * Updates the indicator and arrows for a page and subpage. E.g. page 0 of 10 with 3 subpages
     * at idx 0 shows 1 / 10, hides left and top, and shows right and bottom.
     */
    private void showPage(int pageNumber, int idx) {
        mCurrentPage = pageNumber;
        mCurrentPageIdx = idx;

        int pageCount = mContent.pages.size();
        mIndicatorText.setText((pageNumber + 1) + " / " + pageCount);
        mDirectionLeft.setVisibility(pageNumber > 0 ? View.VISIBLE : View.INVISIBLE);
        mDirectionRight.setVisibility(pageNumber < pageCount - 1 ? View.VISIBLE : View.INVISIBLE);
        mDirectionTop.setVisibility(idx > 0 ? View.VISIBLE : View.INVISIBLE);
        mDirectionBottom.setVisibility(idx < mContent.thumbsCount(pageNumber) - 1 ? View.VISIBLE : View.INVISIBLE);
        mGallery.setSelection(pageNumber);
    }

    private void showControls(boolean show) {
        mControlsVisible = show;
        // GONE rather than INVISIBLE, so the header and gallery also give up their layout space
        // while hidden.
        int visibility = show ? View.VISIBLE : View.GONE;
        mHeader.startAnimation(show ? AnimationHelper.fadeInAnimation() : AnimationHelper.fadeOutAnimation());
        mHeader.setVisibility(visibility);
        mGallery.startAnimation(show ? AnimationHelper.fadeInAnimation() : AnimationHelper.fadeOutAnimation());
        mGallery.setVisibility(visibility);
    }

    /**
     * One gallery item per page file, numbered from 1 and showing the page's thumbnail.
     */
    private class PagesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mContent.pages.size();
        }

        @Override
        public Object getItem(int position) {
            return mContent.pages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.pdfsurface_gallery_item, parent, false);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.pdfsurface_gallery_item_image);
            ImageLoader.getInstance().displayImage("file://" + mContent.pages.get(position).getThumbnailUrl(), image);
            ((TextView) convertView.findViewById(R.id.pdfsurface_gallery_item_text)).setText(Integer.toString(position + 1));
            return convertView;
        }
    }

    private DatabaseHelper getHelper() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return mDatabaseHelper;
    }
}
