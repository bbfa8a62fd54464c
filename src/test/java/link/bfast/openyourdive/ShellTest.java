package link.bfast.openyourdive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app shell: the splash screen with no network, the guest tabs and exit dialog, and the
 * logged-in tabs with their unread badge.
 */
public class ShellTest extends JobTest {

    @Test
    public void offlineLaunchToastsAndCloses() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the device is offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(str(R.string.notconnected), toast());
        // Offline, the splash screen starts no activity and only finishes.
        assertNull(shadowOf(splash).getNextStartedActivity());
        waitFor("splash finishes", splash::isFinishing);
    }

    @Test
    public void guestShell() {
        HomeActivity home = launch(true);
        // With launch(true) the permission-granted toast is the first one shown.
        assertEquals(str(R.string.permission_granted), toast());
        assertEquals(str(R.string.search_tb_title), home.getToolbarTitle());
        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        assertEquals(5, tabs.getTabCount());
        int[] icons = {R.drawable.footer_recherche_clic, R.drawable.footer_plus, R.drawable.footer_user, R.drawable.footer_message_clic, R.drawable.footer_reglages};
        for (int i = 0; i < 5; i++) assertEquals("tab " + i, icons[i], icon(tabs, i));
        // For a guest an overlay covers the tabs, and tapping it opens login with the tabs hidden.
        View overlay = home.findViewById(R.id.disabletab);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        click(overlay.getRootView(), R.id.disabletab);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("loginfragment"));
        assertEquals(View.GONE, tabs.getVisibility());
        // The first back pops login and restores both the tabs and the overlay.
        home.onBackPressed();
        idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("loginfragment"));
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The next back asks whether to quit. The negative button keeps the activity and the
        // positive one finishes it.
        home.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void loggedInTabsAndBadge() throws Exception {
        String ana = newDiver("Ana", "Marseille", 43.29, 5.37);
        String anaId = me(bearer(ana)).get_id();
        // Two other divers each send Ana a first message, so her badge shows 2.
        for (String from : new String[]{newDiver("Bob", "Nice", 43.7, 7.26), newDiver("Cat", "Cassis", 43.21, 5.53)})
            api().sendFirstMessage(bearer(from), "application/json", "{\"to\":\"" + anaId + "\",\"message\":\"Hi\"}").execute();
        HomeActivity home = launchLoggedIn(ana);
        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        // The badge arrives asynchronously after launch.
        waitFor("badge and unread messages", () -> icon(tabs, 2) == R.drawable.notif1 && home.hadUnreadMes);
        assertEquals(home.getString(R.string.notification_new_number, str(R.string.notifications), 2, str(R.string.new_notifs)),
                ((TextView) home.findViewById(R.id.notif_label)).getText().toString());
        int[] titles = {R.string.add_dive_tb_title, R.string.account_tb_title, R.string.messenger_tb_title, R.string.settings_tb_title, R.string.search_tb_title};
        int[] icons = {R.drawable.footer_plus_clic, R.drawable.fonce1, R.drawable.footer_message_active, R.drawable.footer_reglages_clic, R.drawable.footer_recherche_clic};
        for (int i = 0; i < 5; i++) {
            // The loop visits tabs 1, 2, 3, 4 and then 0, so every click changes the selection
            // away from the starting tab 0. The arrays are indexed by i, not by tab; for example i
            // = 4 checks tab 0, search.
            int tab = (i + 1) % 5;
            tabs.getTabAt(tab).getView().performClick();
            idle();
            assertEquals(str(titles[i]), home.getToolbarTitle());
            assertEquals("tab " + tab, icons[i], icon(tabs, tab));
        }
        // Once tab 2 is left, its icon shows the badge again instead of footer_message_active.
        assertEquals(R.drawable.notif1, icon(tabs, 2));
    }
}
