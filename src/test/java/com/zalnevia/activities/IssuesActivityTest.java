package com.zalnevia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.grid.IssuesGrid;
import com.zalnevia.grid.IssuesGridItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import si.dratatia.BigbangActivity;
import si.dratatia.Wait;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IssuesActivityTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    @Test
    public void catalogueShowsIssuesMoreIssuesAndOlderDates() {
        Activity main = Robolectric.buildActivity(BigbangActivity.class).setup().get();
        main.findViewById(si.dratatia.R.id.main_catalog).performClick();
        ActivityController<IssuesActivity> controller = Robolectric.buildActivity(IssuesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        final IssuesActivity activity = controller.get();
        final IssuesGrid grid = (IssuesGrid) activity.findViewById(R.id.issues_grid_mobile_issues_grid);
        Wait.until(() -> activity.findViewById(R.id.issues_grid_mobile_progress_view).getVisibility() == View.GONE);

        // the ten newest issues and the "more issues" footer
        assertEquals(11, grid.getAdapter().getCount());
        IssuesGridItem first = (IssuesGridItem) grid.getChildAt(0);
        assertEquals("December 2013", text(first, R.id.issues_grid_item_title));
        assertEquals("2. 12. 2013", text(first, R.id.issues_grid_item_subtitle));
        assertEquals("Prenesi", text(first, R.id.issues_grid_item_action_button));
        assertEquals(View.GONE, first.findViewById(R.id.issues_grid_item_gift_button).getVisibility());
        Wait.until(() -> first.findViewById(R.id.issues_grid_item_progress_image).getVisibility() == View.GONE);

        // pulling the footer up asks for ten more
        for (int i = 0; i < 20 && grid.getLastVisiblePosition() < 10; i++) {
            grid.scrollListBy(grid.getHeight() / 2);
        }
        View refresh = grid.findViewById(R.id.issues_grid_refresh_view);
        float y = refresh.getTop() + 10;
        touch(grid, MotionEvent.ACTION_DOWN, y);
        touch(grid, MotionEvent.ACTION_MOVE, y - grid.getHeight());
        touch(grid, MotionEvent.ACTION_UP, y - grid.getHeight());
        Wait.until(() -> grid.getAdapter().getCount() == 12);
        assertEquals("Januar 2013", title(grid.getAdapter(), 11));

        // an older date from the configuration popup
        View actionBar = activity.findViewById(R.id.issues_grid_mobile_actionbar);
        actionBar.findViewById(R.id.actionbar_action_one).performClick();
        chooseDate(activity, 2013, 5, 15);
        Wait.until(() -> grid.getAdapter().getCount() == 6);
        assertEquals("Junij 2013", title(grid.getAdapter(), 0));
        assertEquals("Izdaje do 15. 6. 2013", text(actionBar, R.id.actionbar_subtitle));

        actionBar.findViewById(R.id.actionbar_action_one).performClick();
        chooseDate(activity, 2012, 11, 31);
        Wait.until(() -> grid.getAdapter().getItemViewType(0) == 1);
        assertEquals("Ni izdaj, starejših od 31. 12. 2012.",
                ((TextView) grid.getAdapter().getView(0, null, grid)).getText().toString());
        controller.destroy();
    }

    @Test
    public void serverErrorClosesTheScreenWithItsMessage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName("si.dratatia", IssuesActivity.class.getName());
        intent.putExtra(IssuesActivity.PUBLICATION_ID_KEY, "ni-take");
        intent.putExtra(IssuesActivity.TITLE_KEY, "Katalog");
        ActivityController<IssuesActivity> controller = Robolectric.buildActivity(IssuesActivity.class, intent).setup();
        Wait.until(() -> controller.get().isFinishing());
        assertEquals("Publikacija ni-take ne obstaja.", ShadowToast.getTextOfLatestToast());
        controller.destroy();
    }

    private static void chooseDate(Activity activity, int year, int month, int day) {
        View popup = activity.findViewById(R.id.issues_grid_mobile_configuration_popup);
        assertEquals(View.VISIBLE, popup.getVisibility());
        ((DatePicker) popup.findViewById(R.id.configuration_popup_datepicker)).updateDate(year, month, day);
        popup.findViewById(R.id.configuration_popup_confirm_button).performClick();
        assertEquals(View.GONE, popup.getVisibility());
    }

    private static String title(ListAdapter adapter, int position) {
        return text(adapter.getView(position, null, null), R.id.issues_grid_item_title);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
