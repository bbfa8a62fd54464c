/*
 * Checks the account tab's notifications. Events are produced through the API or shared dive
 * sessions, then a diver logs in and the test reads the tab's badge icon, the '(n new)' label and
 * a list with one row per kind. Tapping a kind opens its screen and removes that kind from the
 * list and from the count, and marking all as read empties the list. The session's stored
 * notification count is also awaited.
 */
package link.bfast.openyourdive;

import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import link.bfast.openyourdive.actions.account.AccountStatistics;
import link.bfast.openyourdive.actions.account.myactivities.AccountMyDives;
import link.bfast.openyourdive.utils.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AccountBase {

    static int badge(HomeActivity home) {
        // Tab index 2 is the account tab; the result is the drawable resource its icon was created
        // from, which the test expects to be notif1 while notifications are pending and
        // footer_user_clic once none are.
        return shadowOf(((TabLayout) home.findViewById(R.id.sliding_tabs)).getTabAt(2).getIcon()).getCreatedFromResId();
    }

    /** Account, Notifications: waits for the list of the kinds. */
    static RecyclerView notifications(HomeActivity home, int kinds) {
        // Waits until the list holds exactly the given number of kind rows; any other count keeps
        // it waiting.
        click(accountTab(home), R.id.notif_btn);
        RecyclerView list = screen(home, R.id.container_acc_menu).findViewById(R.id.rv_answers);
        waitFor("notifications", () -> list.getAdapter().getItemCount() == kinds);
        return list;
    }

    static void tapRow(RecyclerView list, String label) {
        // Matches by prefix because each label ends with a count such as ' (1)'; every matching
        // row is clicked, and a label matching nothing clicks nothing.
        for (View row : rows(list)) if (text(row, R.id.name_text).startsWith(label)) row.performClick();
        idle();
    }

    @Test
    public void notificationsByKind() throws Exception {
        String ana = newDiver("Ana", "Marseille", 43.29, 5.37), bea = newDiver("Bea", "Cassis", 43.21, 5.53),
                carl = newDiver("Carl", "Aubagne", 43.29, 5.57);
        sharedSession(ana, 5, bea, carl); // two participants
        sharedSession(bea, 1, ana); // a dive near me, which I join: it starts tomorrow
        // The JSON body is built by hand with the recipient's id; the outcome is judged by what
        // the screens show later.
        api().sendFirstMessage(bearer(bea), JSON, "{\"to\":\"" + id(ana) + "\",\"message\":\"Hi\"}").execute();
        api().rateDiver(id(ana), bearer(bea), JSON, review(5, "Top")).execute();
        HomeActivity home = launchLoggedIn(ana);
        SessionManager session = new SessionManager(home);
        // 6 new = 1 dive nearby + 2 divers joining + 1 message + 1 review + 1 reminder.
        waitFor("badge", () -> badge(home) == R.drawable.notif1);
        assertEquals("Notifications (6 new)", text(accountTab(home), R.id.notif_label));
        RecyclerView list = notifications(home, 5);
        // Five kinds, in alphabetical order of their labels, each with its count.
        assertEquals("New dive near you (1)|New diver on your dive (2)|New message (1)|New review about you (1)|Reminder: your dive is coming up (1)",
                rowTexts(list, R.id.name_text));
        tapRow(list, "New review");
        // A review opens the statistics screen, a reminder opens my dives, and a message switches
        // the pager to the messenger tab.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container_notification) instanceof AccountStatistics);
        home.onBackPressed();
        tapRow(list, "Reminder");
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container_notification) instanceof AccountMyDives);
        home.onBackPressed();
        tapRow(list, "New message");
        assertEquals(3, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        // Three kinds of one each were read, leaving 6 - 3 = 3 new.
        assertEquals("Notifications (3 new)", text(accountTab(home), R.id.notif_label));
        list = notifications(home, 2);
        waitFor("nothing new", () -> session.getNbNotif() == 0);
        tapRow(list, "New diver");
        // The new-diver kind switches the pager to tab 0.
        assertEquals(0, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        list = notifications(home, 1);
        // Marking all as read empties the list and resets both the badge and the label.
        click(screen(home, R.id.container_acc_menu), R.id.markasread_btn);
        assertEquals("", rowTexts(list, R.id.name_text));
        assertEquals(R.drawable.footer_user_clic, badge(home));
        assertEquals("Notifications (0 new)", text(accountTab(home), R.id.notif_label));
        api().sendFirstMessage(bearer(carl), JSON, "{\"to\":\"" + id(ana) + "\",\"message\":\"Hi\"}").execute();
        synchronized (api) { // a screen left before its notifications come: they are kept all the same
            click(accountTab(home), R.id.notif_btn);
            home.onBackPressed();
            idle();
        }
        // The count reaches 1 once the late reply is handled, even though its screen was gone.
        waitFor("kept", () -> session.getNbNotif() == 1);
        assertEquals("New message (1)", rowTexts(notifications(home, 1), R.id.name_text));
    }

    @Test
    public void morePagesComeFromTheBottom() throws Exception {
        String ana = newDiver("Ana", "Marseille", 43.29, 5.37), bea = newDiver("Bea", "Cassis", 43.21, 5.53);
        // Twenty-seven first messages from the same diver, two more than a page of 25.
        for (int i = 0; i < 27; i++)
            api().sendFirstMessage(bearer(bea), JSON, "{\"to\":\"" + id(ana) + "\",\"message\":\"Hi " + i + "\"}").execute();
        HomeActivity home = launchLoggedIn(ana);
        RecyclerView list = notifications(home, 1);
        // One kind row, counting only the 25 notifications of the first page.
        assertEquals("New message (25)", rowTexts(list, R.id.name_text));
        long t = SystemClock.uptimeMillis(); // a finger pulls the list up from its bottom
        // y goes 600, 500, 300, 300 at x 100: a 300 px upward drag dispatched to the list's
        // parent.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 600}, {MotionEvent.ACTION_MOVE, 500}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}})
            ((View) list.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        // The second page raises the count to 25 + 2 = 27.
        waitFor("page 2", () -> rowTexts(list, R.id.name_text).equals("New message (27)"));
    }
}
