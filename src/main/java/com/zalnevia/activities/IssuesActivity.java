/*
 * Shows the issues of one publication in an IssuesMobileFragment grid, in one of two modes chosen
 * from the launching intent: online issues fetched from ZalneviaServer, or issues stored in the
 * local database for management. AsyncTasks do the server or ORMLite work on a worker thread and
 * then fill the fragment's IssuesGrid on the main thread. Paging, date selection, deletion and
 * dataset changes each cancel a running load of the same kind and start a new one. A map of
 * downloaded, non-deleted issues is rebuilt on every start so that online items can be flagged as
 * already downloaded. An issue download first fetches the full issue details, then hands them to
 * the DownloadManager service, starting the service when no instance exists.
 */
package com.zalnevia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.dialog.Login;
import com.zalnevia.base.Issue;
import com.zalnevia.base.ProductKey;
import com.zalnevia.base.Publication;
import com.zalnevia.base.TDate;
import com.zalnevia.billing.BillingService;
import com.zalnevia.billing.Consts;
import com.zalnevia.billing.PurchaseObserver;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPage;
import com.zalnevia.database.entities.DPublication;
import com.zalnevia.download.Download;
import com.zalnevia.download.DownloadManager;
import com.zalnevia.fragments.AbstractIssuesFragment;
import com.zalnevia.fragments.IssuesMobileFragment;
import com.zalnevia.grid.IssueItem;
import com.zalnevia.grid.IssuesGrid;
import com.zalnevia.grid.IssuesGridItem;
import com.zalnevia.grid.ManageIssueItem;
import com.zalnevia.issues.DeleteIssuesTask;
import com.zalnevia.rest.ZalneviaServer;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IssuesActivity extends FragmentActivity implements DeleteIssuesTask.OnDeleteCompletedListener{
    /**
     * Page size for server requests. It is the count for the first load and for date jumps, and
     * each moreIssuesRequested adds it to the last successful count.
     */
    private static final int ISSUES_LOAD_LIMIT = 10;
    private static final String TAG = "com.zalnevia.fragments.AbstractIssuesFragment";
    public static final String PUBLICATION_ID_KEY = "publication_identifier";
    public static final String TITLE_KEY = "publication_title";
    public static final String MANAGE_SUBSCRIPTIONS = "manage_subscriptions";

    private AbstractIssuesFragment mFragment;
    private String mPublicationId;
    /**
     * Number of issues requested by the last successful server load. It stays zero until the first
     * load finishes, and moreIssuesRequested builds on it.
     */
    private int mIssuesCount = 0;
    /**
     * Written by the IssuesLoaderTask constructor rather than stored in the task, so it holds the
     * count of the most recently constructed task; that task's background and post-execute steps
     * read it back.
     */
    private int mCount;
    private String mTitle;
    private List<DIssue> mDownloadedIssues;
    private DPublication mDPublication;
    private HashMap<String, DIssue> mDownloadedIssuesMap; // issueId -> DIssue
    /**
     * Stays null when no user is logged in at creation, and is passed as it stands to every server
     * request.
     */
    String mSessionToken;
    private ZalneviaApplication mApplication;
    /**
     * True when the activity is launched with MANAGE_SUBSCRIPTIONS, which switches the initial
     * load from the server to the local database.
     */
    private boolean mManageIssues;

    private DatabaseHelper mDatabaseHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.issues_fragment_container);

        Intent intent = this.getIntent();
        mPublicationId = intent.getStringExtra(PUBLICATION_ID_KEY);
        mTitle = intent.getStringExtra(TITLE_KEY);
        mManageIssues = intent.getBooleanExtra(MANAGE_SUBSCRIPTIONS, false);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();

        mFragment = new IssuesMobileFragment();
        ft.add(R.id.issues_fragment_container, mFragment);
        ft.commit();

        ZalneviaApplication app  = (ZalneviaApplication) getApplicationContext();
        if(app.getLoggedInUserInfo() != null)
            mSessionToken = app.getLoggedInUserInfo().getSessionToken();
        mZalneviaServer = new ZalneviaServer(app.getUniqueDeviceId(), app.getAppVersion(), app.getDimensions());

        // Online mode asks for the ISSUES_LOAD_LIMIT newest issues up to today. Manage mode lists
        // the stored issues with none excluded.
        if(!mManageIssues) {
            mIssuesLoaderTask = new IssuesLoaderTask(mPublicationId, new TDate(), ISSUES_LOAD_LIMIT, false);
            mIssuesLoaderTask.execute();
        }else {
            mLoadIssuesFromDbTask = new LoadIssuesFromDBTask(mPublicationId, null);
            mLoadIssuesFromDbTask.execute();
        }

        mApplication = (ZalneviaApplication) this.getApplicationContext();
        mApplication.downloadProgressDispatcher.registerActivity(this);
    }

    @Override
    protected void onStart(){
        super.onStart();
        reloadDownloadedIssues();
        FlurryAgent.onStartSession(getApplicationContext(), "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop(){
        super.onStop();
        FlurryAgent.onEndSession(getApplicationContext());
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Release the Helper when the activity is destroyed
        if (mDatabaseHelper != null) {
            // OpenHelperManager counts helper users, so this single release matches the single
            // acquisition in getHelper. Nulling the field keeps a later call from releasing a
            // second time.
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }

    ZalneviaServer mZalneviaServer;
    private LoadIssuesFromDBTask mLoadIssuesFromDbTask;
    private IssuesLoaderTask mIssuesLoaderTask;

    /**
     * Runs on every onStart, so the downloaded flags on online items reflect downloads and
     * deletions made while the activity was stopped.
     */
    public void reloadDownloadedIssues(){
        try {
            mDPublication = getHelper().getPublication(mPublicationId);
            mDownloadedIssues = getHelper().getIssues(mDPublication, false);
            mDownloadedIssuesMap = new HashMap<String, DIssue>();
            if(mDownloadedIssues != null && mDownloadedIssues.size() > 0) {
                for(DIssue i : mDownloadedIssues) {
                    // Only issues that finished downloading and are not marked deleted are added.
                    // They are keyed by external id because server Issue ids are looked up against
                    // these keys.
                    if(i.isDownloaded() && !i.isDeleted())
                        mDownloadedIssuesMap.put(i.getExternalId(), i);
                }
                Log.d(getClass().getName(), "Restored downloaded issues");
            }
        }catch(SQLException e)	{
            Log.e(getClass().getName(), "Error while fetching from db: " + e.getLocalizedMessage());
        }
    }

    // load more issues for given publication
    public void moreIssuesRequested() {
        // if the last task is still loading issues, cancel it and issue new request
        if(mIssuesLoaderTask.getStatus() == AsyncTask.Status.RUNNING)
            mIssuesLoaderTask.cancel(true);
        // Paging always restarts from today with a larger count instead of an offset. After a
        // first successful load of 10, this asks for 20, which covers the issues already shown
        // plus ten more.
        mIssuesLoaderTask = new IssuesLoaderTask(mPublicationId, new TDate(), mIssuesCount + ISSUES_LOAD_LIMIT, false);
        mIssuesLoaderTask.execute();
    }

    /**
     * Users who are not logged in are sent to the Login activity. Otherwise a transaction is
     * prepared that removes any existing fragment tagged subscription_dialog.
     */
    public void issueSubscriptionRequest(ArrayList<ProductKey> keys) {
        // first check whether user is logged in or not, if no, open login activity
        ZalneviaApplication app = (ZalneviaApplication) getApplication();
        if(app.getLoggedInUserInfo() == null) {
            Intent intent = new Intent(getApplicationContext(), Login.class);
            startActivity(intent);
        }else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("subscription_dialog");
            if (prev != null)
                ft.remove(prev);
            ft.addToBackStack(null);
        }
    }

    public void dateSelected(TDate date) {
        // if the last task is still loading issues, cancel it and issue new request
        if(mIssuesLoaderTask.getStatus() == AsyncTask.Status.RUNNING)
            mIssuesLoaderTask.cancel(true);
        // A chosen date restarts the listing at ten issues ending at that date. The request is
        // marked as older issues, which turns an empty result into a dated message.
        mIssuesLoaderTask = new IssuesLoaderTask(mPublicationId, date, ISSUES_LOAD_LIMIT, true);
        mIssuesLoaderTask.execute();
    }

    public void requestPurchase(String itemId) {
    }

    private Publication mPublication;

    /**
     * Fetches one Publication holding up to count issues that end at endDate, storing it in the
     * activity's mPublication. A server error finishes the activity and shows the error text.
     */
    private class IssuesLoaderTask extends AsyncTask<Void, Void, Void> {
        String mPublicationId;
        TDate mEndDate;
        ZalneviaServer.ZalneviaServerException mServerException = null;
        boolean mOlderIssues;
        public IssuesLoaderTask(String publicationId, TDate endDate, int count, boolean olderIssues) {
            mPublicationId = publicationId;
            mEndDate = endDate;
            mCount = count;
            mOlderIssues = olderIssues;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mPublication = mZalneviaServer.getIssues(mPublicationId, mEndDate, mCount, mSessionToken);
            } catch (ZalneviaServer.ZalneviaServerException e) {
                mServerException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(mServerException == null)
            {
                // The count is recorded only on success. A failed request, or a cancelled one
                // whose onPostExecute never runs, leaves paging where it was.
                mIssuesCount = mCount;
                List<IssueItem> items = new ArrayList<IssueItem>();
                for(Issue i : mPublication.getIssues())
                {
                    Log.e("IssuesActivity", "Issue id: " + i.getId());
                    // An item is flagged as downloaded when its id is a key in the map built by
                    // reloadDownloadedIssues.
                    items.add(new IssueItem(i, mPublicationId, mDownloadedIssuesMap.containsKey(i.getId())));
                }
                IssuesGrid grid = mFragment.getIssuesGrid();
                // Only a date-driven request that returns nothing gets the message, with {0}
                // replaced by the end date. Every other result, empty or not, goes to setIssues.
                if(items.size() == 0 && mOlderIssues) {
                    grid.setIssuesMessage(getResources().getString(R.string.online_issue_no_issues_older_then)
                            .replace("{0}", mEndDate.toOutString()));
                }else {
                    // The third argument is true when the server returned at least as many issues
                    // as were asked for, e.g. 10 of 10. The fourth is true only when more than
                    // ISSUES_LOAD_LIMIT were requested, e.g. 20 after one moreIssuesRequested.
                    grid.setIssues(items, mPublication.getLastIssue().getSubscriptionKeys(), items.size() >= mCount, mCount <= ISSUES_LOAD_LIMIT ? false : true);
                }
                // An empty result also shows the fragment's empty text, whichever branch ran
                // above.
                if(items.size() == 0) {
                    mFragment.showEmptyText();
                }
                mFragment.getProgressView().setVisibility(View.GONE);
                grid.refreshComplete();
            }else {
                finish();
                // The toast uses the application context, so it still shows after the finish call
                // above.
                Toast.makeText(getApplicationContext(), mServerException.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Reads the publication's stored issues on a worker thread, then on the main thread turns them
     * into ManageIssueItems with their stored size. canceledIssue, when not null, names one
     * external id to leave out.
     */
    private class LoadIssuesFromDBTask extends AsyncTask<Void, Void, ArrayList<DIssue>> {
        private String mPublicationId;
        private SQLException mSQLException;
        /**
         * Shadows the activity's mDPublication, so this task never changes the activity's copy.
         */
        private DPublication mDPublication;
        private String mCanceledIssue;

        public LoadIssuesFromDBTask(String publicaionId, String canceledIssue){
            mPublicationId = publicaionId;
            mCanceledIssue = canceledIssue;
        }

        @Override
        protected ArrayList<DIssue> doInBackground(Void... voids) {
            ArrayList<DIssue> issues = null;
            try {
                mDPublication = getHelper().getPublication(mPublicationId);
                issues = (ArrayList<DIssue>) getHelper().getIssues(mDPublication, false);
            }catch(SQLException e){
                mSQLException = e;
            }
            return issues;
        }

        @Override
        protected void onPostExecute(ArrayList<DIssue> dIssues) {
            super.onPostExecute(dIssues);
            if(mSQLException != null)
                Toast.makeText(getApplicationContext(), mSQLException.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            else {
                try {
                    if(dIssues != null) {
                        List<ManageIssueItem> items = new ArrayList<ManageIssueItem>();
                        for(DIssue i : dIssues) {
                            // The excluded issue is matched case-insensitively on its external id.
                            if(mCanceledIssue != null && mCanceledIssue.equalsIgnoreCase(i.getExternalId())) {
                                continue;
                            }
                            // The size is the sum of the sizes of the issue's stored pages; pages
                            // of 200 and 300 give 500. These page queries run on the main thread.
                            long issueSize = 0;
                            List<DPage> pages = getHelper().getPages(i);
                            for(DPage p : pages){
                                issueSize += p.getSize();
                            }
                            items.add(new ManageIssueItem(i, issueSize));
                        }

                        // With nothing left to manage, the activity closes with RESULT_OK. The
                        // same happens below when the query returned null.
                        if(items.size() == 0) {
                            IssuesActivity.this.setResult(Activity.RESULT_OK);
                            IssuesActivity.this.finish();
                            return;
                        }

                        IssuesGrid grid = mFragment.getIssuesGrid();
                        grid.setManageIssues(items);
                        mFragment.getProgressView().setVisibility(View.GONE);
                        grid.refreshComplete();
                    }else {
                        IssuesActivity.this.setResult(Activity.RESULT_OK);
                        IssuesActivity.this.finish();
                    }
                }catch(SQLException e) {
                    Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }
    }
    public String getPublicationTitle(){
        return mTitle;
    }

    private LoadIssueTask mLoadTask = null;
    public void issueDownloaded(IssueItem issue){

    }

    /**
     * Cancels the DownloadManager job for this id whenever the service exists. It also cancels any
     * issue-details request still pending and returns the grid item to its normal state.
     */
    public void cancelIssueDownload(String issueId) {
        DownloadManager manager = DownloadManager.getInstance();
        if(manager != null) {
            manager.cancelDownload(issueId);
        }
        if(mLoadTask != null) {
            mLoadTask.cancel(true);
        }
        // Grid items are found by a view tag equal to the issue id.
        IssuesGridItem item = (IssuesGridItem) mFragment.getIssuesGrid().findViewWithTag(issueId);
        item.setNormalState();
    }

    public void startIssueDownload(String issueId) {
        // Each call replaces mLoadTask, so cancelIssueDownload can only cancel the latest details
        // request.
        mLoadTask = new LoadIssueTask(mPublicationId, issueId);
        mLoadTask.execute();
    }

    // cancels the download only if it is the one currently running
    private void cancelDownload(String issueId) {
        DownloadManager manager = DownloadManager.getInstance();
        if(manager != null) {
            if(manager.getCurrentDownload() != null && manager.getCurrentDownload().getIssueId().equalsIgnoreCase(issueId)) {
                manager.cancelDownload(issueId);
            }
        }
    }

    public boolean isManageIssues() {
        return mManageIssues;
    }

    /**
     * Fetches the full details of one issue from the server. After an error it resets the issue's
     * grid item; otherwise it marks the item pending and queues the download.
     */
    private class LoadIssueTask extends AsyncTask<Void, Void, Void> {
        ZalneviaServer.ZalneviaServerException mServerException;
        String mPublicationId, mIssueId;
        private Issue mIssue;

        public LoadIssueTask(String publicationId, String issueId){
            mPublicationId = publicationId;
            mIssueId = issueId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mIssue = mZalneviaServer.getIssue(mPublicationId, mIssueId, mSessionToken);
            }catch (ZalneviaServer.ZalneviaServerException e){
                mServerException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if(mServerException != null) {
                Toast.makeText(getApplicationContext(), mServerException.getErrorMessage(), Toast.LENGTH_LONG).show();
                IssuesGridItem item = (IssuesGridItem) mFragment.getIssuesGrid().findViewWithTag(mIssueId);
                item.setNormalState();
            }else {
                IssuesGridItem item = (IssuesGridItem) mFragment.getIssuesGrid().findViewWithTag(mIssueId);
                item.setPendingState();

                DownloadManager manager = DownloadManager.getInstance();
                // When getInstance returns null, the issue and publication id are written to
                // DownloadManager's static fields before the service is started. Otherwise the
                // running instance downloads the issue directly.
                if(manager == null){
                    Intent intent = new Intent(getApplicationContext(), DownloadManager.class);
                    DownloadManager.initialIssue = mIssue;
                    DownloadManager.initialPublicationId = mPublicationId;
                    getApplicationContext().startService(intent);
                }else {
                    manager.download(mIssue, mPublicationId);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDeletedCompleted() {
        // Called when a DeleteIssuesTask finishes. A reload still running is cancelled, so its
        // result never reaches the grid, and a full reload with no exclusions starts.
        if(mLoadIssuesFromDbTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadIssuesFromDbTask.cancel(true);
        }
        mLoadIssuesFromDbTask = new LoadIssuesFromDBTask(mPublicationId, null);
        mLoadIssuesFromDbTask.execute();
    }

    public void datasetChanged(String issueId) {
        // if the last task is still loading issues, cancel it and issue new request
        if(mLoadIssuesFromDbTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadIssuesFromDbTask.cancel(true);
        }
        // The given id is left out of the rebuilt list even if it is still in the database.
        mLoadIssuesFromDbTask = new LoadIssuesFromDBTask(mPublicationId, issueId);
        mLoadIssuesFromDbTask.execute();
    }

    /**
     * Clears the manage grid and shows progress first. It then marks the issue deleted and starts
     * a reload, removes its downloaded files, and finally deletes the database row. The reload
     * runs on its own thread alongside these last two steps.
     */
    public void deleteIssue(String issueId) {
        try {
            mFragment.getIssuesGrid().emptyManageIssuesGrid();
            mFragment.getProgressView().setVisibility(View.VISIBLE);

            DIssue issue = getHelper().getIssue(issueId);
            issue.setDeleted(true);
            getHelper().updateIssue(issue);
            mLoadIssuesFromDbTask = new LoadIssuesFromDBTask(mPublicationId, null);
            mLoadIssuesFromDbTask.execute();
            File root = this.getApplication().getExternalFilesDir(null);
            // Downloaded files live under the app's external files directory; for issue id 42 this
            // is <root>/data/42.
            String issueDownloadDir = root.getAbsolutePath() + "/data/" + issueId;
            Download.deleteEverything(issueDownloadDir);
            getHelper().deleteIssue(issue);
        }catch(SQLException e){
        }
    }

    private class IssuesPurchaseObserver extends PurchaseObserver{
        public IssuesPurchaseObserver(Handler handler){
            super(IssuesActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported, String type) {
            // Only logs whether billing is supported; the other callbacks do nothing.
            Log.d(TAG, "Billing for type \"" + type + "\" supported: " + supported);
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                                          int quantity, long purchaseTime, String developerPayload) {

        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                                              Consts.ResponseCode responseCode) {

        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                                                  Consts.ResponseCode responseCode) {

        }
    }

    /**
     * Returns null until getHelper has run once. Unlike getHelper, it never acquires a helper.
     */
    public DatabaseHelper getDatabaseHelper() {
        return mDatabaseHelper;
    }
    /**
     * Returns the database helper instance.
     */
    private DatabaseHelper getHelper() {
        // The first use acquires the shared helper from OpenHelperManager. Later calls reuse it
        // until onDestroy releases it, including calls from the tasks' worker threads.
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return mDatabaseHelper;
    }
}
