package com.zalnevia.download;

import android.app.Activity;
import android.view.LayoutInflater;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.Issue;
import com.zalnevia.base.TDate;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.grid.IssueItem;
import com.zalnevia.grid.IssuesGridItem;
import com.zalnevia.rest.ZalneviaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import si.dratatia.BigbangActivity;
import si.dratatia.Wait;
import standin.StandInServer;

import static com.zalnevia.activities.Catalogue.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private ZalneviaApplication mApp;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        mApp = (ZalneviaApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void theGridItemShowsTheStateAndProgressOfItsDownload() {
        Activity activity = Robolectric.buildActivity(BigbangActivity.class).setup().get();
        // The activity is registered before any item made on it.
        mApp.downloadProgressDispatcher.registerActivity(activity);
        Issue issue = new Issue();
        issue.setId("201312");
        issue.setDate(new TDate(2013, 12, 2));
        issue.setSubscriptionStatus(Issue.SUBSCRIPTION_STATUS_FREE);
        // The status is never set here, yet the item below shows the waiting text, so a new
        // DownloadInfo counts as waiting.
        DownloadInfo info = new DownloadInfo(issue, "bigbang-katalog");
        IssuesGridItem item = item(activity, issue);
        mApp.downloadProgressDispatcher.update(info);

        // an item made again (scrolled back into view) picks up a download that is waiting
        item = item(activity, issue);
        // This item was made and registered after the update was sent, yet it shows waiting and
        // offers cancel, so the earlier state for issue 201312 reaches it.
        assertEquals("Čakam na prenos …", text(item, R.id.issues_grid_item_progressCircle_text));
        assertEquals("Prekliči", text(item, R.id.issues_grid_item_action_button));

        info.setStatus(DownloadInfo.Status.DOWNLOADING);
        mApp.downloadProgressDispatcher.update(info);
        // Status and progress go out as separate updates, as the manager could send them; 40
        // appears as "40 %".
        info.setProgress(40);
        mApp.downloadProgressDispatcher.update(info);
        assertEquals("40 %", text(item, R.id.issues_grid_item_progress_text));
        assertEquals(android.view.View.VISIBLE, item.findViewById(R.id.issues_grid_item_progress).getVisibility());

        info.setProgress(100);
        // Progress 100 alone, with the status still DOWNLOADING, turns the button into read and
        // hides the progress bar.
        mApp.downloadProgressDispatcher.update(info);
        assertEquals("Beri", text(item, R.id.issues_grid_item_action_button));
        assertEquals(android.view.View.GONE, item.findViewById(R.id.issues_grid_item_progress).getVisibility());
    }

    @Test
    public void aPageWithAnotherPasswordFailsTheDownloadAndLeavesNothingBehind() throws Exception {
        final List<DownloadInfo.Status> statuses = new ArrayList<>();
        // A DownloadProgressDispatcher is an inner class of the application, so the recorder is
        // made with mApp.new; it records every status and draws nothing.
        mApp.downloadProgressDispatcher = mApp.new DownloadProgressDispatcher() {
            @Override
            public void update(DownloadInfo downloadInfo) {
                statuses.add(downloadInfo.getStatus());
            }
        };
        // The service takes the issue and the publication from these static fields, so they must
        // be set before the service is created.
        DownloadManager.initialIssue = new ZalneviaServer("111111", "2.2", "320x470").getIssue("bigbang-katalog", "201311", null);
        DownloadManager.initialPublicationId = "bigbang-katalog";
        // Two start commands (ids 1 and 2) go to one service instance; the test then waits until
        // the service stops itself.
        final ServiceController<DownloadManager> controller = Robolectric.buildService(DownloadManager.class).create().startCommand(0, 1).startCommand(0, 2);
        Wait.until(() -> shadowOf(controller.get()).isStoppedBySelf());

        // Only the last status is checked, because earlier ones depend on how far the download
        // got.
        assertEquals(DownloadInfo.Status.ERROR, statuses.get(statuses.size() - 1));
        // Failure must undo everything: no directory under data/201311, no issue row, and zero
        // page and thumbnail rows.
        assertFalse(new File(mApp.getExternalFilesDir(null), "data/201311").exists());
        DatabaseHelper helper = controller.get().getHelper();
        assertNull(helper.getIssue("201311"));
        assertEquals(0, helper.getPageDao().countOf());
        assertEquals(0, helper.getThumbDao().countOf());
        // The service is destroyed only after its helper's tables have been read.
        controller.destroy();
    }

    private IssuesGridItem item(Activity activity, Issue issue) {
        // The item is inflated with no parent, then given its views and data before it is
        // registered under the issue id.
        IssuesGridItem item = (IssuesGridItem) LayoutInflater.from(activity).inflate(R.layout.issues_grid_item, null);
        item.addViews();
        item.setItemData(new IssueItem(issue, "bigbang-katalog", false));
        mApp.downloadProgressDispatcher.registerItem(issue.getId(), item);
        return item;
    }
}
