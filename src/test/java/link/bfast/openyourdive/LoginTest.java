/*
 * Tests login and its form checks, the password-reset dialog, logout, the push token kept in step
 * with the OneSignal subscription, and a session whose token the backend refuses. State is read
 * from SessionManager on the device side and from the backend through JobTest's me and bearer.
 * logOut goes through the settings tab the way a diver would. Tests that wait on the backend use
 * waitFor or waitForToast. Form checks are read as soon as the button is tapped.
 */
package link.bfast.openyourdive;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.onesignal.OneSignal;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import link.bfast.openyourdive.utils.SessionManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends JobTest {

    @Test
    public void logsInWithSessionFilled() throws Exception {
        String mail = newDiver("Ana", "Marseille", 43.29, 5.37);
        HomeActivity home = launchLoggedIn(mail);
        SessionManager session = new SessionManager(home);
        // The session's user id matches the backend's id for this diver.
        assertEquals(me(bearer(mail)).get_id(), session.getUserid());
        // The residency given to newDiver is kept as strings.
        assertEquals("43.29", session.getUserResidencyLAT());
        assertEquals("5.37", session.getUserResidencyLON());
        // A new diver shows the phone and has notifications off.
        assertTrue(session.getShowPhone());
        assertFalse(session.getOkNotif());
        // A logged-in home has no login fragment, the guest cover gone and the tabs shown.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("loginfragment"));
        assertEquals(View.GONE, home.findViewById(R.id.disabletab).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.sliding_tabs).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.viewpager).getVisibility());
    }

    @Test
    public void loginChecks() {
        String mail = newDiver("Bob", "Nice", 43.7, 7.26);
        HomeActivity home = launch(false);
        // An empty mail is refused before any request, so the toast is read at once.
        login(home, "", PASSWORD);
        assertEquals(str(R.string.login_form_mail), toast());
        // The login form is reached through the root view of its connect button.
        View form = home.findViewById(R.id.connect_btn).getRootView();
        type(form, R.id.input_mail, mail);
        type(form, R.id.input_password, "");
        click(form, R.id.connect_btn);
        assertEquals(str(R.string.login_form_pw), toast());
        type(form, R.id.input_password, "wrong-password");
        click(form, R.id.connect_btn);
        // The wrong password reaches the backend, so its toast is awaited.
        waitForToast(R.string.invalid_login_or_pw);
        // A refused login leaves the token as an empty string.
        assertEquals("", new SessionManager(home).getToken());
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("loginfragment"));
    }

    @Test
    public void resetPassword() {
        String mail = newDiver("Cat", "Cassis", 43.21, 5.53);
        HomeActivity home = launch(false);
        click(home.getWindow().getDecorView(), R.id.disabletab);
        String[] inputs = {"", "nobody@example.org", mail};
        // Each input at index i expects the toast at the same index: an empty mail, an unknown
        // mail and a known mail.
        int[] toasts = {R.string.login_form_mail, R.string.invalid_data, R.string.mail_to_mailbox};
        for (int i = 0; i < 3; i++) {
            click(home.findViewById(R.id.connect_btn).getRootView(), R.id.forgotpw_lnk);
            // Each round works on the dialog the latest tap opened.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(inputs[i]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitForToast(toasts[i]);
        }
    }

    /** Settings tab, preferences, log out, Yes. */
    static void logOut(HomeActivity home) {
        ((android.support.design.widget.TabLayout) home.findViewById(R.id.sliding_tabs)).getTabAt(4).getView().performClick();
        idle();
        click(home.getWindow().getDecorView(), R.id.pref_btn);
        click(home.getWindow().getDecorView(), R.id.disconnect_btn);
        // The positive button is the Yes of the logout confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void logOutAndPushToken() throws Exception {
        // The subscription starts off, so the token exists only once the app sets it.
        OneSignal.setSubscription(false);
        String mail = newDiver("Dan", "Toulon", 43.12, 5.93);
        HomeActivity home = launchLoggedIn(mail);
        SessionManager session = new SessionManager(home);
        waitFor("token sent", () -> !session.getNotifToken().isEmpty());
        String bearer = bearer(mail);
        // call turns the backend read's IOException into an unchecked one so it can run inside the
        // condition lambda.
        waitFor("token stored", () -> session.getNotifToken().equals(call(() -> me(bearer).getNotifToken())));
        logOut(home);
        waitFor("guest", () -> home.findViewById(R.id.disabletab).getVisibility() == View.VISIBLE);
        assertEquals("", session.getToken());
        assertEquals("", session.getUserid());
        // Logging out also clears the push token on the backend.
        assertEquals("", me(bearer).getNotifToken());
    }

    @Test
    public void pushTokenFollowsSubscription() throws Exception {
        OneSignal.setSubscription(false);
        String mail = newDiver("Eve", "Hyeres", 43.12, 6.13);
        String bearer = bearer(mail);
        HomeActivity home = launch(false);
        SessionManager session = new SessionManager(home);
        OneSignal.setSubscription(true);
        String pushId = session.getNotifToken();
        // Turning the subscription on fills the session's push token even before login.
        assertFalse(pushId.isEmpty());
        login(home, mail, PASSWORD);
        // Login sends the token already held in the session.
        waitFor("token sent at login", () -> pushId.equals(call(() -> me(bearer).getNotifToken())));
        OneSignal.setSubscription(false);
        // Unsubscribing clears the token on the backend as well as in the session.
        waitFor("token cleared", () -> "".equals(call(() -> me(bearer).getNotifToken())));
        assertEquals("", session.getNotifToken());
    }

    /** The backend no longer knows the session's token: a 401 logs out, whichever call meets it. */
    @Test
    public void expiredSessionGoesToGuest() {
        String mail = newDiver("Fay", "Sete", 43.4, 3.69);
        HomeActivity home = launchLoggedIn(mail);
        SessionManager session = new SessionManager(home);
        // The session gets a token the backend does not know, so the logout call meets a 401.
        session.createLoginSession("expired-token");
        logOut(home);
        waitForToast(R.string.session_expired);
        // Both toasts appear: the logout failure and the expired session.
        assertTrue(ShadowToast.showedToast(str(R.string.logout_req_fail)));
        assertEquals("", session.getToken());
        assertEquals(View.VISIBLE, home.findViewById(R.id.disabletab).getVisibility());
        // The guest falls back to the search screen's title.
        assertEquals(str(R.string.search_tb_title), home.getToolbarTitle());
        login(home, mail, PASSWORD);
        waitFor("login", () -> !session.getUserid().isEmpty());
        session.createLoginSession("expired-token");
        // Clearing earlier toasts keeps the first session_expired from satisfying the wait below.
        ShadowToast.reset();
        HomeActivity again = launch(false);
        // At a new launch the stale token also ends in session_expired, and the app shows the
        // guest cover.
        waitForToast(R.string.session_expired);
        assertEquals("", session.getToken());
        assertEquals(View.VISIBLE, again.findViewById(R.id.disabletab).getVisibility());
    }
}
