package com.zalnevia.activities.dialog;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.ZalneviaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import si.dratatia.Wait;
import standin.StandInServer;

import static com.zalnevia.activities.Catalogue.text;
import static com.zalnevia.activities.Kiosk.closeAll;
import static com.zalnevia.activities.Kiosk.MENU_USER;
import static com.zalnevia.activities.Kiosk.logIn;
import static com.zalnevia.activities.Kiosk.menu;
import static com.zalnevia.activities.Kiosk.menuRow;
import static com.zalnevia.activities.Kiosk.openLogin;
import static com.zalnevia.activities.Kiosk.signIn;
import static com.zalnevia.activities.Kiosk.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test so each dialog's request has a server to answer; the tests depend
        // on its accounts, such as ana with the password geslo-ana.
        StandInServer.start();
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, including failed ones.
        closeAll();
    }

    @Test
    public void loginShowsTheServersMessageThenSignsInAndTheNextStartRestoresTheSession() {
        final ZalneviaActivity home = start();
        Login login = openLogin(home);
        // A refused password keeps the login open: isFinishing stays false and the error label
        // holds the server's own text.
        logIn(login, "ana", "napacno");
        assertFalse(login.isFinishing());
        assertEquals("Napačno uporabniško ime ali geslo.", text(login.getWindow().getDecorView(), R.id.dialog_login_error_message));

        logIn(login, "ana", "geslo-ana");
        assertTrue(login.isFinishing());
        // The login finishes at once, but the home screen's user row changes later, so the test
        // waits until its title reads the user name.
        Wait.until(() -> "ana".equals(text(menuRow(home, MENU_USER), R.id.host_item_user_title)));
        assertEquals("Ana Novak", application().getLoggedInUserInfo().getName());

        // A fresh start() must show ana without logging in again, which proves the session
        // outlives the activity that made it.
        ZalneviaActivity next = start();
        assertEquals("ana", text(menuRow(next, MENU_USER), R.id.host_item_user_title));
        assertEquals("ana@primer.si", next.getUserLoginInfo().getEmail());
    }

    @Test
    public void registrationChecksItsFieldsAsWritten() {
        // One Registration is reused for every case, because register overwrites all five fields
        // and clears the error label before each send.
        Registration registration = Robolectric.buildActivity(Registration.class).setup().get();
        // With every field empty, only the name message appears, so the checks report the first
        // bad field in form order.
        assertEquals("Vpišite ime.", register(registration, "", "", "", "", ""));
        assertEquals("Vpišite e-poštni naslov.", register(registration, "Eva Kos", "", "eva", "a", "a"));
        assertEquals("E-poštni naslov ni veljaven.", register(registration, "Eva Kos", "eva@primer", "eva", "a", "a"));
        // A user name made of a single space counts as missing.
        assertEquals("Vpišite uporabniško ime.", register(registration, "Eva Kos", "ek@primer.info", " ", "a", "a"));
        assertEquals("Vpišite uporabniško ime.", register(registration, "Eva Kos", "eva@primer.si", " ", "a", "a"));
        // An empty password gives its own message before the two empty entries could be compared.
        assertEquals("Vpišite geslo.", register(registration, "Eva Kos", "eva@primer.si", "eva", "", ""));
        assertEquals("Gesli se ne ujemata.", register(registration, "Eva Kos", "eva@primer.si", "eva", "geslo", "gesla"));
        // None of the refused forms closes the screen.
        assertFalse(registration.isFinishing());
    }

    @Test
    public void aNewUserRegistersIsSignedInAndCanLogInAgain() {
        final ZalneviaActivity home = start();
        Login login = openLogin(home);
        login.findViewById(R.id.dialog_login_registration_button).performClick();
        // Building Registration from the intent the login started lets its result be handed back
        // to that login at the end.
        Intent intent = shadowOf(login).getNextStartedActivity();
        final Registration registration = Robolectric.buildActivity(Registration.class, intent).setup().get();

        // a taken user name is refused by the server
        assertEquals("Uporabniško ime ana je že zasedeno.", register(registration, "Eva Kos", "eva.kos@primer.si", "ana", "geslo-eve", "geslo-eve"));
        // With a free user name the form succeeds: the screen finishes with RESULT_OK, and
        // register returns an empty string.
        register(registration, "Eva Kos", "eva.kos@primer.si", "eva", "geslo-eve", "geslo-eve");
        assertTrue(registration.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());

        // The result is passed to the login by hand with receiveResult, the login's request intent
        // and the registration's result intent.
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, shadowOf(registration).getResultIntent());
        // Receiving that result is enough to close the login and sign eva in on the home screen.
        assertTrue(login.isFinishing());
        Wait.until(() -> "eva".equals(text(menuRow(home, MENU_USER), R.id.host_item_user_title)));

        // A separate Login shows the new account also works through the normal login path.
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        logIn(again, "eva", "geslo-eve");
        assertTrue(again.isFinishing());
    }

    @Test
    public void lostPasswordShowsTheServersMessage() {
        Login login = openLogin(start());
        login.findViewById(R.id.dialog_login_password_button).performClick();
        final LostPassword lostPassword = Robolectric.buildActivity(LostPassword.class, shadowOf(login).getNextStartedActivity()).setup().get();
        EditText input = (EditText) lostPassword.findViewById(R.id.lost_password_input);

        input.setText("nihce");
        lostPassword.findViewById(R.id.lost_password_send_button).performClick();
        // The error appears only after the server answers, so the test waits for a non-empty label
        // before comparing it.
        Wait.until(() -> text(lostPassword.getWindow().getDecorView(), R.id.lost_password_error_message).length() > 0);
        assertEquals("Uporabnik nihce ne obstaja.", text(lostPassword.getWindow().getDecorView(), R.id.lost_password_error_message));

        input.setText("ana");
        lostPassword.findViewById(R.id.lost_password_send_button).performClick();
        // For a known user the dialog closes itself, and a toast names the address the new
        // password went to.
        Wait.until(() -> lostPassword.isFinishing());
        assertEquals("Novo geslo smo poslali na ana@primer.si.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutNamesTheUserAndClearsTheSession() {
        final ZalneviaActivity home = start();
        // With ana signed in, the user menu row starts Logout instead of Login.
        signIn(home, "ana");

        menu(home, MENU_USER);
        Logout logout = Robolectric.buildActivity(Logout.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The question names both the user name and the full name the server holds for it.
        assertEquals("Prijavljeni ste kot ana (Ana Novak). Se želite odjaviti?", text(logout.getWindow().getDecorView(), R.id.logout_dialog_text));
        logout.findViewById(R.id.logout_dialog_button_logout).performClick();
        assertTrue(logout.isFinishing());

        // Logout must clear the session everywhere it was kept. These checks cover the activity,
        // the application, the menu row (back to "Prijava") and a new start().
        assertNull(home.getUserLoginInfo());
        assertNull(application().getLoggedInUserInfo());
        assertEquals("Prijava", text(menuRow(home, MENU_USER), R.id.host_item_user_title));
        assertNull(start().getUserLoginInfo());
    }

    @Test
    public void theConfirmationAnswersYesOrNo() {
        Confirmation yes = Robolectric.buildActivity(Confirmation.class).setup().get();
        yes.findViewById(R.id.confirmation_dialog_button_yes).performClick();
        assertTrue(yes.isFinishing());
        // Yes answers RESULT_OK and no answers RESULT_CANCELED; both finish the dialog.
        assertEquals(Activity.RESULT_OK, shadowOf(yes).getResultCode());

        Confirmation no = Robolectric.buildActivity(Confirmation.class).setup().get();
        no.findViewById(R.id.confirmation_dialog_button_no).performClick();
        assertTrue(no.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(no).getResultCode());
    }

    /** Fills the registration form, sends it and gives the error shown (the server's, if it answers one). */
    private static String register(final Registration registration, String name, String email, String username, String password, String confirmation) {
        ((EditText) registration.findViewById(R.id.registration_dialog_name)).setText(name);
        ((EditText) registration.findViewById(R.id.registration_dialog_mail)).setText(email);
        ((EditText) registration.findViewById(R.id.registration_dialog_username)).setText(username);
        ((EditText) registration.findViewById(R.id.registration_dialog_password)).setText(password);
        ((EditText) registration.findViewById(R.id.registration_dialog_password_confirm)).setText(confirmation);
        ((TextView) registration.findViewById(R.id.registration_dialog_error_message)).setText("");
        // The error label was emptied just before this click, so an earlier message cannot end the
        // wait below.
        registration.findViewById(R.id.registration_dialog_register).performClick();
        // Either outcome ends the wait: success finishes the screen with the label still empty,
        // and a refusal fills the label.
        Wait.until(() -> registration.isFinishing() || text(registration.getWindow().getDecorView(), R.id.registration_dialog_error_message).length() > 0);
        // The result is an empty string when registration succeeded.
        return text(registration.getWindow().getDecorView(), R.id.registration_dialog_error_message);
    }

    private static ZalneviaApplication application() {
        // The test runs inside the application Robolectric created from the manifest, so it can be
        // cast to ZalneviaApplication.
        return (ZalneviaApplication) RuntimeEnvironment.getApplication();
    }
}
