/*
 * Runs the settings tab of a launched HomeActivity against the backend at api.baseUrl(). One test
 * flips both preference switches and confirms, then checks the change twice: in the profile the
 * API returns, and in the switches after a new login. The other test opens the terms, contact and
 * legal screens. It requires each WebView's URL to be a backend path that answers 200 with HTML,
 * and page does both the URL lookup and the fetch.
 */
package link.bfast.openyourdive;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import link.bfast.openyourdive.data.model.apiresults.MyselfDiver;
import link.bfast.openyourdive.utils.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings tab: preferences saved to the backend, and the backend's static pages (contact, legal, terms). */
public class SettingsTest extends AppTest {

    /**
     * Selects tab index 4 by clicking its view, then runs pending main-looper work so the settings
     * screen gets built. It then clicks the given button, looked up under the container's parent
     * rather than the container itself. Callers search the returned container for the opened
     * screen's views.
     */
    static View openSettings(HomeActivity home, int button) {
        ((TabLayout) home.findViewById(R.id.sliding_tabs)).getTabAt(4).getView().performClick();
        idle();
        View settings = home.findViewById(R.id.container_settings);
        click((View) settings.getParent(), button);
        return settings;
    }

    /** The page a WebView was given, and that the backend serves it. */
    static String page(WebView web) throws Exception {
        // This is the URL last passed to the WebView, as Robolectric records it; if nothing was
        // loaded it is null, new URL throws, and the test fails.
        String url = shadowOf(web).getLastLoadedUrl();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getContentType().startsWith("text/html"));
        // The \A delimiter makes next() return the whole body as one token, so contains("<") only
        // checks that some markup came back; an empty body makes next() throw.
        assertTrue(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("<"));
        return url;
    }

    @Test
    public void preferencesAreSavedAndShownAgain() throws Exception {
        String mail = newDiver("Ana", "Marseille", 43.29, 5.37); // shows her phone, no e-mail notifications
        View prefs = openSettings(launchLoggedIn(mail), R.id.pref_btn);
        Switch phone = prefs.findViewById(R.id.phone_switch), notify = prefs.findViewById(R.id.notify_switch);
        View confirm = prefs.findViewById(R.id.confirmchange_btn);
        assertTrue(phone.isChecked());
        assertFalse(notify.isChecked());
        // Confirm stays hidden while both switches match the saved values, and it appears as soon
        // as one differs.
        assertEquals(View.GONE, confirm.getVisibility());
        phone.performClick();
        assertEquals(View.VISIBLE, confirm.getVisibility());
        phone.performClick(); // back as saved: nothing to confirm
        assertEquals(View.GONE, confirm.getVisibility());
        phone.performClick();
        notify.performClick();
        confirm.performClick();
        // The switches end with phone off and notifications on; the confirm button hiding again is
        // taken as the save having finished.
        waitFor("saved", () -> confirm.getVisibility() == View.GONE);

        // Reads the profile straight from the API with the account's bearer token, so the check
        // does not depend on the app's own copy.
        MyselfDiver me = link.bfast.openyourdive.remote.ServiceGenerator.createService(link.bfast.openyourdive.remote.APIService.class)
                .getMe(bearer(mail), "application/json").execute().body();
        assertFalse(me.isShowPhoneInProfile());
        assertTrue(me.isEmailNotifs());
        new SessionManager(prefs.getContext()).logoutUser();
        prefs = openSettings(launchLoggedIn(mail), R.id.pref_btn);
        assertFalse(((Switch) prefs.findViewById(R.id.phone_switch)).isChecked());
        assertTrue(((Switch) prefs.findViewById(R.id.notify_switch)).isChecked());
    }

    @Test
    public void contactLegalAndTermsPagesComeFromTheBackend() throws Exception {
        // the terms, from registration step 2
        HomeActivity guest = launch(false);
        click(guest.getWindow().getDecorView(), R.id.disabletab);
        click(guest.findViewById(R.id.connect_btn).getRootView(), R.id.register_lnk);
        View reg = guest.findViewById(R.id.container_login);
        type(reg, R.id.input_mail, newMail());
        type(reg, R.id.input_pw, PASSWORD);
        type(reg, R.id.input_pw_confirmation, PASSWORD);
        click(reg, R.id.female_btn);
        type(reg, R.id.input_lastname, "Test");
        type(reg, R.id.input_firstname, "Lea");
        click(reg, R.id.next_btn);
        MessengerTest.tap(reg, R.id.cgu_btn);
        assertEquals(api.baseUrl() + "static/html/terms", page(reg.findViewById(R.id.webView2)));

        HomeActivity home = launchLoggedIn(newDiver("Ana", "Marseille", 43.29, 5.37));
        View contact = openSettings(home, R.id.contact_btn);
        assertEquals(api.baseUrl() + "static/html/contact", page(contact.findViewById(R.id.webView1)));
        home.onBackPressed();
        idle();
        View legal = openSettings(home, R.id.legal_btn);
        assertEquals(api.baseUrl() + "static/html/legal", page(legal.findViewById(R.id.webView1)));
    }
}
