/*
 * Robolectric tests of gifts, run with StandInServer started before each test and Kiosk.closeAll
 * called after it. The first test signs in as bojan and waits for the home screen to open the gift
 * list. It accepts one gift, lets the download service store that issue, then starts again and
 * refuses the remaining gift. The second test signs in as cene and sends gifts, first through the
 * issues fragment's dialog and then through the SendGift screen, checking each toast. The helpers
 * query ZalneviaServer directly with the signed-in session token, so the assertions check server
 * state and not only the UI.
 */
package com.zalnevia.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.TDate;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.fragments.AbstractIssuesFragment;
import com.zalnevia.rest.ZalneviaServer;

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

import si.dratatia.Wait;
import standin.StandInServer;

import static com.zalnevia.activities.Catalogue.text;
import static com.zalnevia.activities.Kiosk.closeAll;
import static com.zalnevia.activities.Kiosk.signIn;
import static com.zalnevia.activities.Kiosk.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GiftTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void giftsWaitingForTheUserShowAtStartAcceptingAddsTheIssueDecliningDropsIt() throws Exception {
        ZalneviaActivity home = start();
        signIn(home, "bojan");
        final GiftActivity gifts = giftsShownBy(home);
        ListView list = (ListView) gifts.findViewById(R.id.gift_grid_gifts_list);
        // Two gifts wait for bojan. The first is Obrazi 49; the other, Moj mikro 11/2013, is the
        // one listed after the restart below.
        assertEquals(2, list.getAdapter().getCount());
        View gift = list.getAdapter().getView(0, null, list);
        assertEquals("Obrazi Obrazi 49", text(gift, R.id.gift_grid_item_title));
        assertEquals("Cene Zupan", text(gift, R.id.gift_grid_item_sender));

        gift.findViewById(R.id.gift_grid_item_accept).performClick();
        // The toast and the server checks below run only after the accepted gift has closed the
        // list.
        Wait.until(() -> gifts.isFinishing());
        assertEquals("Publikacija sprejeta. Začetek prenosa.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, status("obrazi"));
        // Accepting started the download service. runDownloads builds it from that intent and runs
        // it until it stops itself, so the database now holds obrazi-49.
        Catalogue.runDownloads();
        DatabaseHelper helper = OpenHelperManager.getHelper(home, DatabaseHelper.class);
        assertTrue(helper.getIssue("obrazi-49").isDownloaded());
        // Releases the helper taken by getHelper above.
        OpenHelperManager.releaseHelper();

        // A fresh start opens the list again because one gift is still pending. The accepted one
        // is gone, so the count is 1.
        final GiftActivity rest = giftsShownBy(start());
        list = (ListView) rest.findViewById(R.id.gift_grid_gifts_list);
        assertEquals(1, list.getAdapter().getCount());
        gift = list.getAdapter().getView(0, null, list);
        assertEquals("Moj mikro Moj mikro 11/2013", text(gift, R.id.gift_grid_item_title));
        gift.findViewById(R.id.gift_grid_item_refuse).performClick();
        Wait.until(() -> rest.isFinishing());
        assertEquals("Publikacija zavrnjena", ShadowToast.getTextOfLatestToast());
        assertEquals(3, status("moj-mikro"));
        // After the refusal, the server has no gifts left for this user.
        assertEquals(0, server().checkGifts(token()).size());
    }

    @Test
    public void aGiftGoesToAnotherUsersEmailNeverToOnesOwnAndOnlyWhileTheUserHasGiftsLeft() {
        signIn(start(), "cene");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssuesActivity.class);
        intent.putExtra(IssuesActivity.PUBLICATION_ID_KEY, "obrazi");
        intent.putExtra(IssuesActivity.TITLE_KEY, "Obrazi");
        // IssuesActivity is opened directly with the obrazi extras, without going through the
        // catalogue.
        ActivityController<IssuesActivity> issues = Robolectric.buildActivity(IssuesActivity.class, intent).setup();
        AbstractIssuesFragment fragment = (AbstractIssuesFragment) issues.get().getSupportFragmentManager().findFragmentById(R.id.issues_fragment_container);

        // the issue's gift action
        assertEquals("Darila ne morete poslati sebi.", sendGift(fragment, "cene@primer.si"));
        // Sending to one's own address is answered with a message. Sending to another address
        // succeeds.
        assertEquals("Darilo je poslano.", sendGift(fragment, "dora@primer.si"));
        issues.destroy();

        // cene had sent one gift before, two are allowed
        final SendGift sendGift = Robolectric.buildActivity(SendGift.class,
                new Intent().putExtra(SendGift.ISSUE_ID_EXTRA, "obrazi-48")).setup().get();
        ((EditText) sendGift.findViewById(R.id.send_gift_layout_email)).setText("dora@primer.si");
        // One earlier gift plus the one sent above makes the two allowed, so this send is refused
        // and the screen closes with the toast checked below.
        sendGift.findViewById(R.id.send_gift_layout_send).performClick();
        Wait.until(() -> sendGift.isFinishing());
        assertEquals("Poslali ste že vsa darila.", ShadowToast.getTextOfLatestToast());
    }

    /** The gift list the home opens once the user's gifts are there. */
    private static GiftActivity giftsShownBy(final ZalneviaActivity home) {
        // peekNextStartedActivity only looks, so the wait does not use up the intent;
        // getNextStartedActivity then takes it.
        Wait.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(GiftActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(GiftActivity.class, started).setup().get();
    }

    private static String sendGift(AbstractIssuesFragment fragment, String email) {
        fragment.sendGift("obrazi-48");
        // Idling the main looper runs the posted work, so the dialog is showing before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_send_gift_email)).setText(email);
        dialog.findViewById(R.id.dialog_send_gift_button).performClick();
        // The toast is read only after the dialog has closed.
        Wait.until(() -> !dialog.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    /** The newest issue's subscription status for the signed-in user. */
    private static int status(String publication) throws Exception {
        // Asks for issues up to now (new TDate()) with a count of 1, and takes the first one
        // returned.
        return server().getIssues(publication, new TDate(), 1, token()).getIssues().get(0).getSubscriptionStatus();
    }

    private static String token() {
        // The session token of the user the test signed in, so the server calls act as that user.
        return ((ZalneviaApplication) RuntimeEnvironment.getApplication()).getLoggedInUserInfo().getSessionToken();
    }

    private static ZalneviaServer server() {
        return new ZalneviaServer("111111", "2.2", "320x470");
    }
}
