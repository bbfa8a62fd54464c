/*
 * Checks the account menu through the running app: the toolbar title, the invitation share
 * chooser, and the statistics screen with its counts and its rating list before and after another
 * diver rates the user.
 */
package link.bfast.openyourdive;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import link.bfast.openyourdive.utils.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AccountBase {

    @Test
    public void accountMenuAndInviteAFriend() {
        HomeActivity home = launchLoggedIn(newDiver("Ana", "Marseille", 43.29, 5.37));
        View menu = accountTab(home);
        assertEquals(str(R.string.account_tb_title), home.getToolbarTitle());
        click(menu, R.id.invfriend_btn);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(str(R.string.invitation_shareby), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // Joining the values with spaces checks them in one assertion; EXTRA_TEXT must equal the
        // invitation content and its link separated by a single space.
        assertEquals(Intent.ACTION_SEND + " " + str(R.string.invitation_title) + " " + str(R.string.invitation_content) + " "
                + str(R.string.invitation_content_link), send.getAction() + " " + send.getStringExtra(Intent.EXTRA_SUBJECT) + " "
                + send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void statistics() throws Exception {
        String ana = newDiver("Ana", "Marseille", 43.29, 5.37), bea = newDiver("Bea", "Cassis", 43.21, 5.53);
        // Ana organises two sessions and Bea joins one of them, then Ana joins Bea's, which gives
        // the expected 2 proposals and 1 dive.
        sharedSession(ana, 3, bea);
        sharedSession(ana, 4);
        sharedSession(bea, 2, ana);
        HomeActivity home = launchLoggedIn(ana);
        click(accountTab(home), R.id.stats_btn);
        View stats = screen(home, R.id.container_acc_menu);
        // The counts stay empty until the API reply has been applied.
        waitFor("statistics", () -> !text(stats, R.id.numberofsuggestion_text).isEmpty());
        assertEquals("2 1 " + new SessionManager(home).getLastConnection(), text(stats, R.id.numberofsuggestion_text) + " "
                + text(stats, R.id.numberofdive_text) + " " + text(stats, R.id.lastconnection_text));
        tap(stats, R.id.notation_btn);
        // With no rating yet, the button shows a toast instead of opening the ratings.
        assertEquals(str(R.string.no_notation_yet), toast());
        // Bea rates Ana directly through the API, not through the screens.
        api().rateDiver(id(ana), bearer(bea), JSON, review(4, "Knows the sites")).execute();
        // Going back and reopening the statistics reloads them, so the new rating is picked up.
        home.onBackPressed();
        click(accountTab(home), R.id.stats_btn);
        View again = screen(home, R.id.container_acc_menu);
        waitFor("statistics", () -> !text(again, R.id.numberofsuggestion_text).isEmpty());
        tap(again, R.id.notation_btn);
        View notes = screen(home, R.id.container_profile);
        assertEquals("Knows the sites", rowTexts((RecyclerView) notes.findViewById(R.id.rv_answers_notation), R.id.notation_review_text));
        // Ana is viewing her own ratings, and the test expects the rate button to stay hidden.
        assertEquals(View.GONE, notes.findViewById(R.id.note_btn).getVisibility());
    }
}
