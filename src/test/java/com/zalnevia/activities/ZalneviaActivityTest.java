/*
 * Robolectric tests of the home screen, ZalneviaActivity. They cover the splash, the category
 * pages and slide-out menu, sorting, the notification banner, opening a publication's issues,
 * rebuilding after recreation, unusual content, downloaded issues, search, running without the
 * server, and a paid issue. setUp starts StandInServer before each test. tearDown calls
 * Kiosk.closeAll, which destroys every home started through Kiosk.launch or Kiosk.start that is
 * still alive. Tests read content through the pager's current page, whose grid adapter items
 * supply publication titles. They follow navigation by the intents each click records on the
 * activity.
 */
package com.zalnevia.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.dialog.Information;
import com.zalnevia.base.Issue;
import com.zalnevia.base.Page;
import com.zalnevia.base.Publication;
import com.zalnevia.base.PublicationsContent;
import com.zalnevia.base.TDate;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPublication;
import com.zalnevia.grid.IssuesGridItem;
import com.zalnevia.grid.ThumbItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import si.dratatia.Wait;
import standin.StandInServer;

import static com.zalnevia.activities.Catalogue.text;
import static com.zalnevia.activities.Kiosk.MENU_FIRST_CATEGORY;
import static com.zalnevia.activities.Kiosk.MENU_MY_ISSUES;
import static com.zalnevia.activities.Kiosk.MENU_SEARCH;
import static com.zalnevia.activities.Kiosk.backgroundTasksDone;
import static com.zalnevia.activities.Kiosk.closeAll;
import static com.zalnevia.activities.Kiosk.launch;
import static com.zalnevia.activities.Kiosk.loaded;
import static com.zalnevia.activities.Kiosk.menu;
import static com.zalnevia.activities.Kiosk.menuRow;
import static com.zalnevia.activities.Kiosk.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZalneviaActivityTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    @After
    public void tearDown() {
        // Only homes started through Kiosk are closed here. Activities built directly with
        // Robolectric, such as the search screen, are not tracked by Kiosk.
        closeAll();
    }

    @Test
    public void theSplashGivesWayToThePublicationsByCategory() throws Exception {
        // the background tasks wait until the splash has been seen
        final CountDownLatch hold = new CountDownLatch(1);
        // AsyncTask's serial executor runs one task at a time. This blocking task therefore holds
        // every task queued after it until the latch is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                }
            }
        });
        ZalneviaActivity activity = launch().get();
        View splash = activity.findViewById(R.id.main_mobile_splash_screen);
        // Checked while the tasks are still held, so the splash cannot have been dismissed yet.
        assertEquals(View.VISIBLE, splash.getVisibility());
        hold.countDown();
        // loaded waits for the pager's adapter and idles the main looper, so the loaded results
        // have reached the views.
        ViewPager pager = loaded(activity);
        assertEquals(View.GONE, splash.getVisibility());

        List<String> pages = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pages.add(pager.getAdapter().getPageTitle(i).toString());
        }
        // Pager page 0 is MOJE IZDAJE, and the categories follow from page 1.
        assertEquals(Arrays.asList("MOJE IZDAJE", "KATALOGI", "REVIJE", "DRUŽBA", "RAČUNALNIŠTVO"), pages);
        assertEquals(Arrays.asList("Katalog Big Bang"), publications(pager));

        // the menu lists the same categories and moves the pager
        assertEquals("DRUŽBA", text(menuRow(activity, MENU_FIRST_CATEGORY + 2), R.id.host_item_text_title));
        menu(activity, MENU_FIRST_CATEGORY + 2);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(Arrays.asList("Obrazi", "Modna"), publications(pager));
        // Row 8 is page 2, REVIJE, which holds three publications.
        menu(activity, MENU_FIRST_CATEGORY + 1);
        assertEquals(Arrays.asList("Obrazi", "Moj mikro", "Modna"), publications(pager));
    }

    @Test
    public void sortingByTitleAndByDateReordersThePublications() {
        ZalneviaActivity activity = start();
        ViewPager pager = loaded(activity);
        // Moves to REVIJE, page 2, whose three publications are then sorted.
        menu(activity, MENU_FIRST_CATEGORY + 1);

        sortBy(activity, R.id.dialog_sort_layout_sort_by_title);
        // Sorting leaves the pager on the same page.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(Arrays.asList("Modna", "Moj mikro", "Obrazi"), publications(pager));

        sortBy(activity, R.id.dialog_sort_layout_sort_by_date);
        // Sorting by date puts Obrazi first again, the order this page shows in the splash test.
        assertEquals(Arrays.asList("Obrazi", "Moj mikro", "Modna"), publications(pager));
    }

    @Test
    public void theNotificationBannerShowsOnceForItsId() {
        ZalneviaActivity first = start();
        // The banner comes from background tasks. The test waits for the serial queue to drain and
        // the main looper to deliver before checking it.
        backgroundTasksDone();
        View banner = first.findViewById(R.id.bannerView_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNotNull(((ImageView) banner.findViewById(R.id.bannerView_banner_image)).getDrawable());
        banner.performClick();
        assertEquals(View.GONE, banner.getVisibility());

        // A second home started later keeps the banner hidden, so the dismissal outlasts the first
        // home.
        ZalneviaActivity next = start();
        backgroundTasksDone();
        assertEquals(View.GONE, next.findViewById(R.id.bannerView_banner).getVisibility());
    }

    @Test
    public void aPublicationOpensItsIssuesAndTheHomeShowsThemAgainLater() {
        ActivityController<ZalneviaActivity> controller = launch();
        ZalneviaActivity activity = controller.get();
        GridView grid = grid(loaded(activity));
        // Clicks the first publication on the current page, Katalog Big Bang.
        grid.getAdapter().getView(0, null, grid).performClick();

        // getNextStartedActivity returns the intent the click recorded. The publication's id and
        // title travel in it as extras.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IssuesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("bigbang-katalog", intent.getStringExtra(IssuesActivity.PUBLICATION_ID_KEY));
        assertEquals("Katalog Big Bang", intent.getStringExtra(IssuesActivity.TITLE_KEY));

        // the home goes to the background (its content is kept), is closed and started again
        controller.pause().saveInstanceState(new Bundle()).stop().destroy();
        ZalneviaActivity next = start();
        // The splash is already hidden when start returns, because the kept content is shown
        // without it.
        assertEquals(View.GONE, next.findViewById(R.id.main_mobile_splash_screen).getVisibility());
        assertEquals(Arrays.asList("Katalog Big Bang"), publications(loaded(next)));
    }

    @Test
    public void aHomeMadeAgainHoldsOneHomeScreenWithThePublications() {
        ActivityController<ZalneviaActivity> controller = launch();
        // Moves to page 2 first, so the restored page can be checked after recreation.
        menu(controller.get(), MENU_FIRST_CATEGORY + 1);
        loaded(controller.get());
        // recreate destroys the activity and builds a new one from its saved state. The container
        // holding exactly one child shows the home fragment was not added twice.
        controller.recreate();
        ZalneviaActivity again = controller.get();
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.main_fragment_container)).getChildCount());
        ViewPager pager = loaded(again);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(Arrays.asList("Obrazi", "Moj mikro", "Modna"), publications(pager));
    }

    @Test
    public void aPublicationWithoutAnIssueComesLastWithoutADateAndACoverThatFailsStopsLoading() {
        // getContent returns the home's content, and both new publications go straight into the
        // publication list of category 0.
        PublicationsContent content = start().getContent();
        // This publication has no last issue at all.
        Publication noIssue = new Publication();
        noIssue.setTitle("Nova revija");
        Issue noCover = new Issue();
        noCover.setDate(new TDate(2013, 12, 20));
        // The cover is fetched from the local server, and the final wait expects that fetch to
        // fail.
        noCover.setThumbnail(new Page("image/png", "1", Arrays.asList("http://localhost:8780/kiosk/download/cover/ni-izdaje"), 0, 0, 0));
        Publication lost = new Publication();
        lost.setTitle("Brez naslovnice");
        lost.setLastIssue(noCover);
        content.categories.get(0).publications.add(noIssue);
        content.categories.get(0).publications.add(lost);

        // the home made again shows the content it had
        ZalneviaApplication.TempStorage.put("publications_content", content);
        ViewPager pager = loaded(start());
        // Brez naslovnice, which has an issue, comes first, and Nova revija, which has none, comes
        // last.
        assertEquals(Arrays.asList("Brez naslovnice", "Katalog Big Bang", "Nova revija"), publications(pager));
        GridView grid = grid(pager);
        // Position 2, Nova revija, has an empty description because it has no issue to date it.
        assertEquals("", text(grid.getAdapter().getView(2, null, grid), R.id.issues_item_description));
        final View item = grid.getAdapter().getView(0, null, grid);
        // Position 0 is Brez naslovnice: its progress image must hide even though its cover fails.
        Wait.until(() -> item.findViewById(R.id.thumb_grid_item_progress_image).getVisibility() == View.GONE);
    }

    @Test
    public void myIssuesOpensTheDownloadedIssues() throws Exception {
        // The issue is written to the database before the home starts, so My issues finds it. The
        // helper is released at once to keep OpenHelperManager's count balanced.
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        helper.insertIssue(new DIssue("obrazi-49", "Obrazi 49", "", "", "", "", "", "2013-12-05T08:00:00", "3e11",
                new DPublication("obrazi", "Obrazi")));
        OpenHelperManager.releaseHelper();

        ZalneviaActivity activity = start();
        ViewPager pager = loaded(activity);
        menu(activity, MENU_MY_ISSUES);
        // MENU_MY_ISSUES moves the pager to page 0.
        assertEquals(0, pager.getCurrentItem());
        GridView grid = grid(pager);
        // Downloaded issues are grouped by publication: one item for Obrazi, carrying its issue
        // count.
        assertEquals(1, grid.getAdapter().getCount());
        View item = grid.getAdapter().getView(0, null, grid);
        assertEquals("Obrazi", text(item, R.id.issues_item_title));
        assertEquals("Izdaj: 1", text(item, R.id.issues_item_count));
        item.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IssuesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("obrazi", intent.getStringExtra(IssuesActivity.PUBLICATION_ID_KEY));
        // The intent opens the issues screen in downloaded-issues mode for publication "obrazi".
        assertTrue(intent.getBooleanExtra(IssuesActivity.MANAGE_SUBSCRIPTIONS, false));
    }

    @Test
    public void searchFindsPublicationsByTheirTitle() {
        ZalneviaActivity activity = start();
        // one that has no issue yet is found as well
        Publication noIssue = new Publication();
        noIssue.setTitle("Moj mikro plus");
        // Added to category 0 after start, so the search sees the content list the home holds when
        // the menu is used.
        activity.getContent().categories.get(0).publications.add(noIssue);
        menu(activity, MENU_SEARCH);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        GridView grid = (GridView) search.findViewById(R.id.search_layout_issues_grid);
        EditText box = (EditText) search.findViewById(R.id.search_layout_search);
        // Results follow each change of the text with no submit step. "mikro" matches two titles,
        // with the added one first.
        box.setText("mikro");
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Moj mikro plus", ((ThumbItem) grid.getAdapter().getItem(0)).getTitle());
        assertEquals("Moj mikro", ((ThumbItem) grid.getAdapter().getItem(1)).getTitle());
        // A word no title contains empties the results.
        box.setText("Časopis");
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void withTheServerDownTheMenuHasNoCategoriesAndItsSearchRowDoesNothing() {
        // Stopped before launch, so the home's first load fails and shows "Ni povezave!".
        StandInServer.stop();
        ZalneviaActivity activity = launch().get();
        Wait.until(() -> "Ni povezave!".equals(ShadowToast.getTextOfLatestToast()));
        // With no categories, the menu keeps only its fixed rows 0 to 6, so its count equals
        // MENU_FIRST_CATEGORY, 7.
        assertEquals(MENU_FIRST_CATEGORY, ((ListView) activity.findViewById(R.id.slider_host_list)).getAdapter().getCount());
        menu(activity, MENU_SEARCH);
        // Null means the search row started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPaidIssueWithoutAProductKeyIsRefusedAndStaysForSale() {
        ZalneviaActivity activity = start();
        // Opens page 2, REVIJE. Its first publication leads to the issues screen for Obrazi.
        menu(activity, MENU_FIRST_CATEGORY + 1);
        GridView grid = grid(loaded(activity));
        grid.getAdapter().getView(0, null, grid).performClick();
        ActivityController<IssuesActivity> controller = Robolectric.buildActivity(IssuesActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        final IssuesActivity issues = controller.get();
        // The issues list is loaded once its progress view hides.
        Wait.until(() -> issues.findViewById(R.id.issues_grid_mobile_progress_view).getVisibility() == View.GONE);

        IssuesGridItem item = Catalogue.firstItem(issues);
        assertEquals("Obrazi 49", text(item, R.id.issues_grid_item_title));
        // A second tap checks that a refusal leaves the item unchanged. Each tap opens an
        // Information screen, the button still reads "Kupi", and no progress circle shows.
        for (int tap = 0; tap < 2; tap++) {
            item.findViewById(R.id.issues_grid_item_action_button).performClick();
            assertEquals(Information.class.getName(), shadowOf(issues).getNextStartedActivity().getComponent().getClassName());
            assertEquals("Kupi", text(item, R.id.issues_grid_item_action_button));
            assertEquals(View.GONE, item.findViewById(R.id.issues_grid_item_progressCircle).getVisibility());
        }
        controller.destroy();
    }

    /**
     * Opens the sort dialog through the action bar's first action and idles the main looper so the
     * dialog exists when it is looked up. It then clicks the option and idles again so the new
     * order reaches the pager.
     */
    private static void sortBy(ZalneviaActivity activity, int option) {
        activity.findViewById(R.id.slider_content_action_bar).findViewById(R.id.actionbar_action_one).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckedTextView) dialog.findViewById(option)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GridView grid(ViewPager pager) {
        // instantiateItem at the current position returns that page's fragment. Its view must
        // already exist for the grid lookup.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return (GridView) page.getView().findViewById(R.id.publications_fragment_issues_grid);
    }

    /**
     * Titles come from the adapter's items in order, not from laid-out views, so rows off screen
     * are counted too.
     */
    private static List<String> publications(ViewPager pager) {
        GridView grid = grid(pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((ThumbItem) grid.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }
}
