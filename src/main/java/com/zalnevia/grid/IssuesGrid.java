/*
 * A list view that shows issue rows in one of two modes. The first mode uses IssuesGridAdapter: an
 * optional subscription row, one row per issue, and an optional pull-to-refresh footer; in its
 * place it can show a single message row. The second mode uses ManageIssuesGridAdapter with
 * manage-issue rows. User actions go out through the Listener given to setListener, and row views
 * get that same listener. A touch on the footer marks where a drag starts. onTouchEvent compares
 * the upward drag with a quarter of the measured height, and on release it calls
 * moreIssuesRequested; refreshComplete unlocks the next pull.
 */
package com.zalnevia.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.ProductKey;
import com.zalnevia.base.SubscriptionInfo;

import java.util.ArrayList;
import java.util.List;

public class IssuesGrid extends ListView {
    /**
     * The grid itself calls only issueSelected, moreIssuesRequested and issueSubscriptionRequest;
     * the other callbacks reach the row views through setIssuesGridListener.
     */
    public interface Listener {
        public abstract void issueSubscriptionRequest(ArrayList<ProductKey> products);
        public abstract void issueSelected(IssueItem issue);
        public abstract void moreIssuesRequested();
        public abstract void cancelIssueDownload(IssueItem issue);
        public abstract void issueDownloaded(IssueItem issue);
        public abstract void startIssueDownload(String issueId);
        public abstract void datasetChanged(String issueId);
        public abstract void removeIssue(String issueId);
        public abstract long calculateIssueSize(String issueId);
        public abstract void sendGift(String issueId);
        public abstract void requestPurchase(String productKey);
    }

    ZalneviaApplication mApp;
    Listener mListener;

    IssuesGridAdapter mAdapter;
    ManageIssuesGridAdapter mManageIssuesAdapter;

    LayoutInflater mInflater;
    ArrayList<ProductKey> mProductKeys;
    List<IssueItem> mIssues;

    /**
     * The three flags form the pull state. A touch on the footer sets touched, a drag past mDeltaY
     * sets ready, and in-progress runs from a triggered release until refreshComplete; while it is
     * set, footer touches and drag tracking are skipped.
     */
    boolean mRefreshViewTouched = false;
    boolean mReadyToRefresh = false;
    boolean mRefreshingInProgress = false;

    /**
     * The drag threshold in pixels. mLastY holds the raw screen Y where the drag on the footer
     * began.
     */
    int mDeltaY;
    double mLastY;
    Toast toast;
    IssuesGridRefreshView mRefreshView;

    public IssuesGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        mApp = (ZalneviaApplication)context.getApplicationContext();
    }

    @Override
    protected void onFinishInflate() {
        mInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        toast = Toast.makeText(getContext(), "text", Toast.LENGTH_SHORT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // This is recomputed on every measure pass. For example, a height spec of 1600 px makes a
        // pull need more than 400 px of upward travel.
        mDeltaY = MeasureSpec.getSize(heightMeasureSpec) / 4;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /*
     * Creates the pull-to-refresh footer; a touch on it starts tracking the drag
     * that onTouchEvent evaluates.
     */
    protected IssuesGridRefreshView createRefreshButton() {
        // The view is inflated with this list as parent for layout params but is not attached; it
        // is added later as an adapter row.
        IssuesGridRefreshView refreshView = (IssuesGridRefreshView) mInflater.inflate(R.layout.issues_grid_refresh_view, this, false);

        refreshView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is recorded here; moves and release are judged in onTouchEvent.
                // Returning false leaves the event unconsumed, so the list's own touch handling
                // still runs.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!mRefreshViewTouched && !mRefreshingInProgress) {
                        mRefreshViewTouched = true;
                        mReadyToRefresh = false;

                        // Raw screen coordinates are used, so the distance stays measured against
                        // the screen while the footer scrolls with the list.
                        mLastY = event.getRawY();
                    }
                }

                return false;
            }
        });


        return refreshView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (!mRefreshingInProgress) {
            if(ev.getAction() == MotionEvent.ACTION_MOVE) {
                // The start Y minus the current Y is positive when the finger moves up. For
                // example, a start at 1200 and a current 750 give 450, which beats a threshold of
                // 400 and arms the refresh. prepareForRefresh runs only once per entry into
                // RELEASE.
                if (mRefreshViewTouched && (int)(mLastY - ev.getRawY()) > mDeltaY) {
                    if (mRefreshView.getState() != IssuesGridRefreshView.State.RELEASE)
                        mRefreshView.prepareForRefresh();

                    mReadyToRefresh = true;
                }
                else {
                    mReadyToRefresh = false;

                    // Dropping back below the threshold disarms the pull and returns the footer to
                    // IDLE. A distance exactly equal to mDeltaY neither arms nor resets.
                    if (mRefreshViewTouched && (int)(mLastY - ev.getRawY()) < mDeltaY && mRefreshView.getState() != IssuesGridRefreshView.State.IDLE) {
                        mRefreshView.reset();
                    }
                }
            }

            // Cancel counts like a release, so an armed pull still fires on cancel. Both flags are
            // then cleared, so the next pull needs a fresh ACTION_DOWN on the footer.
            if((ev.getAction() == MotionEvent.ACTION_UP ) || (ev.getAction() == MotionEvent.ACTION_CANCEL)){
                if (mRefreshViewTouched && mReadyToRefresh) {
                    mRefreshingInProgress = true;
                    mRefreshView.triggerRefresh();

                    mListener.moreIssuesRequested();
                }

                mRefreshViewTouched = false;
                mReadyToRefresh = false;
            }
        }

        // The event always reaches the list, so scrolling goes on during a pull.
        return super.onTouchEvent(ev);
    }

    /**
     * The caller must call this once the work started by moreIssuesRequested ends; until then,
     * further pulls are ignored.
     */
    public void refreshComplete() {
        mRefreshView.reset();
        mRefreshingInProgress = false;
        mReadyToRefresh = false;
        mRefreshViewTouched = false;
    }

    /**
     * Rows are ordered as the subscription row (if there is at least one product key), then the
     * issues in list order, then the footer when showUpdateView is set. productKeys must be
     * non-null. With update true, the existing adapter is reused, so an earlier setIssues or
     * setIssuesMessage must have created it.
     */
    public void setIssues(List<IssueItem> issues, ArrayList<ProductKey> productKeys, boolean showUpdateView, boolean update) {
        mProductKeys = productKeys;
        mIssues = issues;
        List<AdapterItemBase> content = new ArrayList<AdapterItemBase>();

        if (mProductKeys.size() > 0) {
            content.add(new AdapterSubscriptionItem());
        }

        for (IssueItem item : issues) {
            content.add(new AdapterIssueItem(item));
        }

        // A new footer is made on every call, even when it is not shown, and the touch code then
        // refers to it.
        mRefreshView = createRefreshButton();

        if (showUpdateView)
            content.add(new RefreshGridAdapterItem(mRefreshView));

        if (update) {
            mAdapter.updateContent(content);
            mAdapter.notifyDataSetChanged();
        }
        else {
            mAdapter = new IssuesGridAdapter(content);

            setAdapter(mAdapter);
        }
    }

    /**
     * This creates a footer that the manage adapter never shows as a row, so mRefreshView still
     * refers to a view.
     */
    public void setManageIssues(List<ManageIssueItem> issues) {
        mRefreshView = createRefreshButton();

        mManageIssuesAdapter = new ManageIssuesGridAdapter(issues);
        setAdapter(mManageIssuesAdapter);
    }

    /**
     * This replaces the adapter with one message row and no footer, so no pull can begin until
     * setIssues runs again.
     */
    public void setIssuesMessage(String message) {
        List<AdapterItemBase> content = new ArrayList<AdapterItemBase>();
        content.add(new AdapterMessageItem(message));

        mAdapter = new IssuesGridAdapter(content);
        setAdapter(mAdapter);
    }

    /**
     * This clears the rows but keeps the current adapter, so an earlier setIssues or
     * setIssuesMessage is required.
     */
    public void emptyGrid() {
        List<AdapterItemBase> content = new ArrayList<AdapterItemBase>();
        mAdapter.updateContent(content);
        mAdapter.notifyDataSetChanged();
    }

    public void emptyManageIssuesGrid() {
        List<ManageIssueItem> content = new ArrayList<ManageIssueItem>();
        mManageIssuesAdapter.updateContent(content);
        mManageIssuesAdapter.notifyDataSetChanged();
    }

    /**
     * The footer row returns the same view on every bind and ignores convertView.
     */
    class RefreshGridAdapterItem extends AdapterItemBase {

        RelativeLayout mRl;

        public RefreshGridAdapterItem(RelativeLayout rl) {
            mRl = rl;
        }

        @Override
        public View getView(ViewGroup parent, View convertView) {
            return mRl;
        }
    }

    private class IssuesGridAdapter extends BaseAdapter {
        List<AdapterItemBase> mAdapterItems;

        public IssuesGridAdapter(List<AdapterItemBase> items) {
            mAdapterItems = items;
        }

        public void updateContent(List<AdapterItemBase> items) {
            mAdapterItems = items;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, and getItem returns null for out-of-range positions.
            return mAdapterItems != null ? mAdapterItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (mAdapterItems != null && mAdapterItems.size() > position) ? mAdapterItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Binding is delegated to the row object. Issue rows then get an image click listener
            // that reports that row's issue; each bind replaces the listener on a recycled view.
            View view = mAdapterItems.get(position).getView(parent, convertView);
            final AdapterItemBase object = mAdapterItems.get(position);

            if (object instanceof AdapterIssueItem) {
                ImageView imageView = (ImageView) view.findViewById(R.id.issues_grid_item_image);

                if (imageView != null) {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mListener.issueSelected(((AdapterIssueItem) object).getIssueItem());
                        }
                    });
                }
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // The four types match the indexes from getItemViewType. This keeps recycled views
            // within the same row class, so the casts in each row's getView succeed.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            return (mAdapterItems.get(position) instanceof AdapterSubscriptionItem) ? 0 :
                ((mAdapterItems.get(position) instanceof AdapterMessageItem) ? 1 :
                    ((mAdapterItems.get(position) instanceof AdapterIssueItem) ? 2 :
                        ((mAdapterItems.get(position) instanceof RefreshGridAdapterItem) ? 3 : -1
                        )
                    )
                );
        }

        @Override
        public boolean isEnabled(int position) {
            // No row is clickable or selectable as a list item; interaction goes through the child
            // views' own listeners.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }

    private class ManageIssuesGridAdapter extends BaseAdapter {
        private List<ManageIssueItem> mIssues;
        private LayoutInflater mInflater;

        public ManageIssuesGridAdapter(List<ManageIssueItem> issues) {
            mIssues = issues;
            mInflater = (LayoutInflater) IssuesGrid.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void updateContent(List<ManageIssueItem> items) {
            mIssues = items;
        }

        @Override
        public int getCount() {
            return mIssues.size();
        }

        @Override
        public Object getItem(int i) {
            return mIssues.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ManageIssuesGridItem item;

            // addViews runs only on a fresh inflate, so a recycled view is just rebound with new
            // data.
            if (convertView != null) {
                item = (ManageIssuesGridItem)convertView;
            }
            else {
                item = (ManageIssuesGridItem)mInflater.inflate(R.layout.manage_issues_grid_item, parent, false);
                item.addViews();
            }

            item.setItemData(mIssues.get(position));
            item.setIssuesGridListener(IssuesGrid.this.mListener);

            // The row view is registered for download progress under the issue id it now shows,
            // once per bind.
            mApp.downloadProgressDispatcher.registerItem(mIssues.get(position).getIssueId(), item);

            return item;
        }
    }

    abstract class AdapterItemBase {
        public abstract View getView(ViewGroup parent, View convertView);
    }

    class AdapterIssueItem extends AdapterItemBase {
        IssueItem mIssueItem;
        public AdapterIssueItem(IssueItem item) {
            mIssueItem = item;
        }

        public IssueItem getIssueItem() {
            return mIssueItem;
        }

        @Override
        public View getView(ViewGroup parent, View convertView) {
            IssuesGridItem item;

            if (convertView != null) {
                item = (IssuesGridItem)convertView;
            }
            else {
                item = (IssuesGridItem)mInflater.inflate(R.layout.issues_grid_item, parent, false);
                item.addViews();
            }
            item.setItemData(mIssueItem);
            item.setIssuesGridListener(mListener);
            // The issue id is stored as the view's tag.
            item.setTag(mIssueItem.getIssueId());

            mApp.downloadProgressDispatcher.registerItem(mIssueItem.getIssueId(), item);

            return item;
        }
    }

    class AdapterMessageItem extends AdapterItemBase {
        String mText;

        public AdapterMessageItem(String text) {
            mText = text;
        }

        @Override
        public View getView(ViewGroup parent, View convertView) {
            TextView item;

            if (convertView != null) {
                item = (TextView)convertView;
            }
            else {
                item = (TextView)mInflater.inflate(R.layout.issues_grid_message_item, parent, false);
            }
            item.setText(mText);

            return item;
        }
    }

    /**
     * The filtered keys and the button listener are built only when the view is inflated. A
     * recycled view keeps the keys from its first bind.
     */
    class AdapterSubscriptionItem extends AdapterItemBase {
        private ArrayList<ProductKey> mKeys;

        public AdapterSubscriptionItem() {

        }

        @Override
        public View getView(ViewGroup parent, View convertView) {
            IssuesGridSubscriptionItem item;

            if (convertView != null) {
                item = (IssuesGridSubscriptionItem)convertView;
            }
            else {
                item = (IssuesGridSubscriptionItem)mInflater.inflate(R.layout.issues_grid_subscription_item, parent, false);

                mKeys = new ArrayList<>();

                // Only keys whose last identifier segment is not purely numeric are subscriptions
                for (int i = 0; i < mProductKeys.size(); ++i) {
                    String parts[] = mProductKeys.get(i).getProductIdentifier().split("\\.");

                    // For example, an identifier ending in ".42" has a numeric last segment and is
                    // skipped, while one ending in ".monthly" is kept.
                    if (!parts[parts.length-1].matches("^[0-9]*$")) {
                        mKeys.add(mProductKeys.get(i));
                        item.AddSubscription(new SubscriptionInfo(mProductKeys.get(i).getProductIdentifier(), mProductKeys.get(i).getProductDescription(), null, 33.33, null));
                    }
                }

                // The button sends only the filtered subscription keys, not all product keys.
                item.findViewById(R.id.issues_grid_subscription_item_button).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.issueSubscriptionRequest(mKeys);
                    }
                });
            }

            return item;
        }
    }
}
