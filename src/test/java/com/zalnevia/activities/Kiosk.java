package com.zalnevia.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.view.View;

import com.zalnevia.R;
import com.zalnevia.activities.dialog.Login;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import si.dratatia.Wait;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The kiosk's home as its users start it, its slide-out menu and signing in from there. */
public final class Kiosk {

    // rows of the slide-out menu
    public static final int MENU_SEARCH = 1;
    /**
     * Rows are counted from 0 in the slide-out list.
     */
    public static final int MENU_USER = 3;
    public static final int MENU_MY_ISSUES = 5;
    /**
     * One row per category follows. Row MENU_FIRST_CATEGORY + k moves the pager to page k + 1,
     * because page 0 holds my issues: row 9 opens page 3.
     */
    public static final int MENU_FIRST_CATEGORY = 7;

    /**
     * Kept across tests until closeAll clears it, so every test that starts a home needs closeAll
     * afterwards.
     */
    private static final List<ActivityController<ZalneviaActivity>> sHomes = new ArrayList<>();

    /** A new start of the home (closeAll closes it again). */
    public static ActivityController<ZalneviaActivity> launch() {
        ActivityController<ZalneviaActivity> home = Robolectric.buildActivity(ZalneviaActivity.class).setup();
        sHomes.add(home);
        return home;
    }

    /** A new start of the home, once its publications are there. */
    public static ZalneviaActivity start() {
        ZalneviaActivity home = launch().get();
        loaded(home);
        return home;
    }

    /** Closes the homes the test started: each lets go of the database it opened. */
    public static void closeAll() {
        for (ActivityController<ZalneviaActivity> home : sHomes) {
            // A home that its test has already destroyed is skipped.
            if (!home.get().isDestroyed()) {
                home.destroy();
            }
        }
        sHomes.clear();
    }

    /** The pager, once the publications are there. */
    public static ViewPager loaded(ZalneviaActivity home) {
        final ViewPager pager = (ViewPager) home.findViewById(R.id.slider_content_view_pager);
        // The adapter is set only once the publications have arrived. Idling then runs the work
        // they posted.
        Wait.until(() -> pager.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    /** Lets the tasks started so far finish (they run one after another) and deliver their results. */
    public static void backgroundTasksDone() {
        final CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this runnable runs only after every task
        // queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        Wait.until(() -> done.getCount() == 0);
        // Idling delivers the results the finished tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View menuRow(ZalneviaActivity home, int row) {
        ListView menu = (ListView) home.findViewById(R.id.slider_host_list);
        return menu.getAdapter().getView(row, null, menu);
    }

    public static void menu(ZalneviaActivity home, int row) {
        ListView menu = (ListView) home.findViewById(R.id.slider_host_list);
        // The row is passed as both position and id to the click listener.
        menu.performItemClick(menuRow(home, row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the login dialog from the menu of a home where nobody is signed in. */
    public static Login openLogin(ZalneviaActivity home) {
        menu(home, MENU_USER);
        // Opening the row records a Login intent, and the dialog is built from it by hand.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Login.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Login.class, intent).setup().get();
    }

    /** Types the user's name and password (geslo-<username> in kiosk.json) into the login dialog and sends them. */
    public static void logIn(final Login login, String username, String password) {
        ((EditText) login.findViewById(R.id.dialog_login_user_name)).setText(username);
        ((EditText) login.findViewById(R.id.dialog_login_password)).setText(password);
        login.findViewById(R.id.dialog_login_login_button).performClick();
        // Waits for either outcome: the dialog finishes when the login succeeds, or its progress
        // is hidden when it fails, so a refused login does not hang the wait.
        Wait.until(() -> login.isFinishing() || login.findViewById(R.id.dialog_login_progress_view).getVisibility() == View.GONE);
    }

    /** Signs the user in from the home's menu. */
    public static void signIn(ZalneviaActivity home, String username) {
        Login login = openLogin(home);
        logIn(login, username, "geslo-" + username);
        // Signing in here requires the login to succeed.
        assertEquals(true, login.isFinishing());
    }
}
