package com.zalnevia.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.download.DownloadManager;
import com.zalnevia.grid.IssuesGridItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import si.dratatia.BigbangActivity;
import si.dratatia.Wait;

import static org.robolectric.Shadows.shadowOf;

/** The catalogue as the main menu opens it, and a download started from its grid. */
public final class Catalogue {

    public static ActivityController<IssuesActivity> open() {
        // Robolectric records the activity that the tap starts rather than running it, so that
        // activity is built from the recorded intent.
        Activity main = Robolectric.buildActivity(BigbangActivity.class).setup().get();
        main.findViewById(si.dratatia.R.id.main_catalog).performClick();
        final ActivityController<IssuesActivity> controller = Robolectric.buildActivity(IssuesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // The grid's progress view goes away once the first issues have arrived.
        Wait.until(() -> controller.get().findViewById(R.id.issues_grid_mobile_progress_view).getVisibility() == View.GONE);
        return controller;
    }

    /** The newest issue's item (December 2013). */
    public static IssuesGridItem firstItem(Activity catalogue) {
        // Child 0 is the first attached row, which is the first issue only while the grid is
        // scrolled to the top.
        return (IssuesGridItem) ((android.view.ViewGroup) catalogue.findViewById(R.id.issues_grid_mobile_issues_grid)).getChildAt(0);
    }

    /**
     * Taps the item's download action and, once the issue's content is loaded, lets the download
     * service the screen starts run the download to its end.
     */
    public static void download(final IssuesGridItem item) {
        item.findViewById(R.id.issues_grid_item_action_button).performClick();
        Wait.until(() -> text(item, R.id.issues_grid_item_progressCircle_text).equals("Pripravljam prenos …"));
        runDownloads();
    }

    /** Lets the download service that was started run its downloads to their end. */
    public static void runDownloads() {
        // Robolectric does not run started services. The recorded intent is taken and the service
        // is built by hand, with flags 0 and start id 1.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        final ServiceController<DownloadManager> controller = Robolectric.buildService(DownloadManager.class, service).create().startCommand(0, 1);
        // The service stops itself once its downloads end, and only then is it destroyed.
        Wait.until(() -> shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
