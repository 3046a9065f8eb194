/*
 * Robolectric tests of IssuesActivity in two modes: the catalogue of a publication's issues, and
 * the list of issues already downloaded. setUp calls StandInServer.start before every test.
 * Catalogue.open and Catalogue.firstItem supply the screen and its first grid item. The tests act
 * through the screen's own views: clicks, a hand-built pull gesture, the date popup and a delete
 * dialog. They then check adapter counts, view texts, files under the external files folder, and
 * rows read through DatabaseHelper. Work that ends off the main thread is awaited with Wait.until
 * conditions, and each test destroys every controller it builds.
 */
package com.zalnevia.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalnevia.R;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.grid.IssuesGrid;
import com.zalnevia.grid.IssuesGridItem;
import com.zalnevia.pdfviewer.PdfActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

import si.dratatia.Wait;
import standin.StandInServer;

import static com.zalnevia.activities.Catalogue.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IssuesActivityTest {

    /**
     * Runs before every test, so each one starts with the server running.
     */
    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    @Test
    public void catalogueShowsIssuesMoreIssuesAndOlderDates() {
        ActivityController<IssuesActivity> controller = Catalogue.open();
        IssuesActivity activity = controller.get();
        final IssuesGrid grid = (IssuesGrid) activity.findViewById(R.id.issues_grid_mobile_issues_grid);

        // the ten newest issues and the "more issues" footer
        assertEquals(11, grid.getAdapter().getCount());
        final IssuesGridItem first = Catalogue.firstItem(activity);
        assertEquals("December 2013", text(first, R.id.issues_grid_item_title));
        assertEquals("2. 12. 2013", text(first, R.id.issues_grid_item_subtitle));
        assertEquals("Prenesi", text(first, R.id.issues_grid_item_action_button));
        assertEquals(View.GONE, first.findViewById(R.id.issues_grid_item_gift_button).getVisibility());
        // Waiting for the item's progress image to hide lets its cover load finish before the grid
        // is scrolled.
        Wait.until(() -> first.findViewById(R.id.issues_grid_item_progress_image).getVisibility() == View.GONE);

        // pulling the footer up asks for ten more
        for (int i = 0; i < 20 && grid.getLastVisiblePosition() < 10; i++) {
            grid.scrollListBy(grid.getHeight() / 2);
        }
        // The gesture starts 10 pixels below the footer's top, so the touch lands on the footer
        // itself.
        float y = grid.findViewById(R.id.issues_grid_refresh_view).getTop() + 10;
        touch(grid, MotionEvent.ACTION_DOWN, y);
        // DOWN, MOVE and UP in this order make one drag, moving up by the grid's full height
        // before release.
        touch(grid, MotionEvent.ACTION_MOVE, y - grid.getHeight());
        touch(grid, MotionEvent.ACTION_UP, y - grid.getHeight());
        Wait.until(() -> grid.getAdapter().getCount() == 12);
        assertEquals("Januar 2013", title(grid.getAdapter(), 11));

        // an older date from the configuration popup
        View actionBar = activity.findViewById(R.id.issues_grid_mobile_actionbar);
        actionBar.findViewById(R.id.actionbar_action_one).performClick();
        // DatePicker months count from zero, so month 5 is June, which matches the "15. 6. 2013"
        // subtitle and "Junij 2013" expected below.
        chooseDate(activity, 2013, 5, 15);
        // Six entries remain once only issues up to that date are listed, with June 2013 at the
        // top.
        Wait.until(() -> grid.getAdapter().getCount() == 6);
        assertEquals("Junij 2013", title(grid.getAdapter(), 0));
        assertEquals("Izdaje do 15. 6. 2013", text(actionBar, R.id.actionbar_subtitle));

        actionBar.findViewById(R.id.actionbar_action_one).performClick();
        // Month 11 is December, so this asks for issues up to 31 December 2012.
        chooseDate(activity, 2012, 11, 31);
        // View type 1 is the row the adapter uses when no issue matches. It renders as a plain
        // TextView holding the message.
        Wait.until(() -> grid.getAdapter().getItemViewType(0) == 1);
        assertEquals("Ni izdaj, starejših od 31. 12. 2012.",
                ((TextView) grid.getAdapter().getView(0, null, grid)).getText().toString());
        controller.destroy();
    }

    @Test
    public void serverErrorClosesTheScreenWithItsMessage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssuesActivity.class);
        // The server has no publication with the id "ni-take", so the screen is expected to show
        // its message as a toast and finish.
        intent.putExtra(IssuesActivity.PUBLICATION_ID_KEY, "ni-take");
        intent.putExtra(IssuesActivity.TITLE_KEY, "Katalog");
        final ActivityController<IssuesActivity> controller = Robolectric.buildActivity(IssuesActivity.class, intent).setup();
        // Polls isFinishing because the error arrives only after setup has returned.
        Wait.until(() -> controller.get().isFinishing());
        assertEquals("Publikacija ni-take ne obstaja.", ShadowToast.getTextOfLatestToast());
        controller.destroy();
    }

    @Test
    public void anIssueDownloadsFromTheCatalogueAndIsThenOfferedForReading() throws Exception {
        ActivityController<IssuesActivity> controller = Catalogue.open();
        IssuesGridItem item = Catalogue.firstItem(controller.get());
        Catalogue.download(item);

        assertEquals("Beri", text(item, R.id.issues_grid_item_action_button));
        // Pages are stored under data/<issue id> in the app's external files folder, one PDF per
        // page.
        File folder = new File(controller.get().getExternalFilesDir(null), "data/201312");
        assertTrue(new File(folder, "stran-1.pdf").isFile());
        assertTrue(new File(folder, "stran-2.pdf").isFile());
        assertTrue(new File(folder, "stran-3.pdf").isFile());
        // OpenHelperManager counts its users, so this getHelper is paired with the releaseHelper
        // right after the checks.
        DatabaseHelper helper = OpenHelperManager.getHelper(controller.get(), DatabaseHelper.class);
        assertTrue(helper.getIssue("201312").isDownloaded());
        assertEquals(3, helper.getPages(helper.getIssue("201312")).size());
        // one thumbnail per PDF page: page 2 has two
        assertEquals(4, helper.getPageThumbs(helper.getIssue("201312")).size());
        assertEquals(2, helper.getPageThumbs(helper.getPages(helper.getIssue("201312")).get(1)).size());
        OpenHelperManager.releaseHelper();

        // The same action button is reused: once the issue is downloaded, its click starts the
        // reader instead of a download.
        item.findViewById(R.id.issues_grid_item_action_button).performClick();
        Intent read = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("201312", read.getStringExtra("external_id"));
        controller.destroy();
    }

    @Test
    public void myIssuesListsTheDownloadWithItsSizeReadsAndDeletesIt() throws Exception {
        ActivityController<IssuesActivity> catalogue = Catalogue.open();
        Catalogue.download(Catalogue.firstItem(catalogue.get()));
        // The catalogue is destroyed before the second screen opens. The download stays on disk
        // and in the database for that screen.
        catalogue.destroy();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssuesActivity.class);
        intent.putExtra(IssuesActivity.PUBLICATION_ID_KEY, "bigbang-katalog");
        intent.putExtra(IssuesActivity.TITLE_KEY, "Moje izdaje");
        // MANAGE_SUBSCRIPTIONS set to true puts the screen in downloaded-issues mode, whose items
        // use the manage_issues_grid_item views.
        intent.putExtra(IssuesActivity.MANAGE_SUBSCRIPTIONS, true);
        final ActivityController<IssuesActivity> controller = Robolectric.buildActivity(IssuesActivity.class, intent).setup();
        final IssuesActivity activity = controller.get();
        // The progress view hiding marks the list as loaded.
        Wait.until(() -> activity.findViewById(R.id.issues_grid_mobile_progress_view).getVisibility() == View.GONE);

        File folder = new File(activity.getExternalFilesDir(null), "data/201312");
        // Sums the three page files to rebuild the size the item should show.
        long bytes = 0;
        for (String page : new String[] {"stran-1.pdf", "stran-2.pdf", "stran-3.pdf"}) {
            bytes += new File(folder, page).length();
        }
        View item = ((IssuesGrid) activity.findViewById(R.id.issues_grid_mobile_issues_grid)).getChildAt(0);
        assertEquals("December 2013", text(item, R.id.manage_issues_grid_item_title));
        assertEquals("2. 12. 2013", text(item, R.id.manage_issues_grid_item_subtitle));
        // The size is bytes divided by 1000, shown with one decimal in the default locale. For
        // example, 12345 bytes gives "Velikost: 12.3KB", or "12,3" in a locale with a decimal
        // comma.
        assertEquals(String.format(Locale.getDefault(), "Velikost: %.01fKB", bytes / 1000f), text(item, R.id.manage_issues_grid_item_size));

        item.findViewById(R.id.issues_grid_item_action_button).performClick();
        assertEquals("201312", shadowOf(activity).getNextStartedActivity().getStringExtra("external_id"));

        // In this mode the gift button asks to delete the issue, and the dialog's positive
        // "Izbriši" button confirms it.
        item.findViewById(R.id.issues_grid_item_gift_button).performClick();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Izbriši", text(dialog.getWindow().getDecorView(), R.id.dialog_custom_layout_button_positive));
        dialog.findViewById(R.id.dialog_custom_layout_button_positive).performClick();
        // The screen finishes once deletion is done, so the checks below run after the files and
        // rows are gone.
        Wait.until(() -> activity.isFinishing());
        assertFalse(folder.exists());
        DatabaseHelper helper = OpenHelperManager.getHelper(activity, DatabaseHelper.class);
        assertNull(helper.getIssue("201312"));
        // Both tables must be empty, since 201312 was the only issue this test downloaded.
        assertEquals(0, helper.getThumbDao().countOf());
        assertEquals(0, helper.getPageDao().countOf());
        OpenHelperManager.releaseHelper();
        controller.destroy();
    }

    /**
     * Needs the configuration popup already opened by the action bar's first action. It must be
     * visible before the date is set and hidden after confirm. Months are zero-based, as in
     * DatePicker.
     */
    private static void chooseDate(Activity activity, int year, int month, int day) {
        View popup = activity.findViewById(R.id.issues_grid_mobile_configuration_popup);
        assertEquals(View.VISIBLE, popup.getVisibility());
        ((DatePicker) popup.findViewById(R.id.configuration_popup_datepicker)).updateDate(year, month, day);
        popup.findViewById(R.id.configuration_popup_confirm_button).performClick();
        assertEquals(View.GONE, popup.getVisibility());
    }

    private static String title(ListAdapter adapter, int position) {
        // Builds a fresh view with no recycled view and no parent, so the text reflects the
        // adapter's data whether or not the row is on screen.
        return text(adapter.getView(position, null, null), R.id.issues_grid_item_title);
    }

    private static void touch(View view, int action, float y) {
        // Down time and event time are both now, and x is the view's horizontal middle. y is in
        // the view's own coordinates.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        // recycle returns the event to the platform's pool once dispatched, so it must not be
        // touched afterwards.
        event.recycle();
    }
}
