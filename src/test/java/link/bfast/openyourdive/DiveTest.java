/*
 * Tests joining a proposed dive, leaving it, and the slot limit by driving HomeActivity as several
 * divers in turn. In each test one diver proposes a dive through propose and waits for its toast.
 * switchTo then logs that diver out and launches the next, who reaches the dive page through
 * openDive (the marker at the place's exact coordinates, then the quick card). A join is seen when
 * a chat fragment tagged "temporaryconversation" appears, and the page's join and leave buttons
 * swap visibility as the diver joins and leaves.
 */
package link.bfast.openyourdive;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DiveTest extends DiveJobsBase {

    @Test
    public void anotherDiverJoinsThenLeaves() {
        // newDiver returns the mail that later logs this diver in again. The map marker sits at
        // the place's coordinates given to propose, which openDive must match exactly.
        String erwan = newDiver("Erwan", "Hobart", -42.88, 147.33);
        HomeActivity home = launchLoggedIn(erwan);
        // The dive runs from 2 to 3 days from today and has an empty slots field.
        propose(home, "Tasman arch", place("Hobart, Australia", -43.00, 147.60), 2, 3, "20", "");
        // propose does not await the backend, so this wait keeps the next diver's search from
        // running before the dive exists.
        waitForToast(R.string.dive_req_ok);
        HomeActivity maela = switchTo(home, newDiver("Maela", "Hobart", -42.88, 147.33));
        View page = openDive(maela, "Tasman arch", -43.00, 147.60);
        View join = page.findViewById(R.id.participate_btn), leave = page.findViewById(R.id.delete_btn);
        // Before joining, only the join button shows.
        assertEquals(View.VISIBLE, join.getVisibility());
        assertEquals(View.GONE, leave.getVisibility());

        click(page, R.id.participate_btn);
        // Joining succeeded once the chat fragment is added; idle then lets its views fill before
        // they are read.
        waitFor("chat with the organiser", () -> maela.getSupportFragmentManager().findFragmentByTag("temporaryconversation") != null);
        idle();
        Fragment chat = maela.getSupportFragmentManager().findFragmentByTag("temporaryconversation");
        // The chat box is prefilled with the participation_mail text, a space and the dive's name.
        assertEquals(str(R.string.participation_mail) + " Tasman arch", text(chat.getView(), R.id.edittext_chatbox));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the send button ignores a tap within a second of the last
        click(chat.getView(), R.id.button_chatbox_send);
        waitForToast(R.string.message_sent);
        // Once the message is sent, the page shows only the leave button.
        assertEquals(View.GONE, join.getVisibility());
        assertEquals(View.VISIBLE, leave.getVisibility());

        click(page, R.id.delete_btn);
        // Leaving asks for confirmation; its positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(R.string.participation_cancelled);
        assertEquals(View.VISIBLE, join.getVisibility());
        assertEquals(View.GONE, leave.getVisibility());

        // the organiser finds the message in the messenger
        HomeActivity organiser = switchTo(maela, erwan);
        selectTab(organiser, 3);
        // shown joins each visible TextView's text with a trailing '|', so the sender line and the
        // message must be adjacent texts in the messenger.
        String message = "Maela T|" + str(R.string.participation_mail) + " Tasman arch|";
        waitFor("message to the organiser", () -> shown(tab(organiser, 3).getView()).contains(message));
    }

    @Test
    public void aFullDiveRefusesAnotherDiver() {
        HomeActivity home = launchLoggedIn(newDiver("Ana", "Hobart", -42.88, 147.33));
        // One slot, on a single day two days from today.
        propose(home, "Maria island", place("Hobart, Australia", -42.75, 147.50), 2, 2, "20", "1");
        waitForToast(R.string.dive_req_ok);
        home = switchTo(home, newDiver("Bob", "Hobart", -42.88, 147.33));
        click(openDive(home, "Maria island", -42.75, 147.50), R.id.participate_btn);
        HomeActivity bob = home;
        // Bob's join opening the chat means he took the only slot.
        waitFor("joined", () -> bob.getSupportFragmentManager().findFragmentByTag("temporaryconversation") != null);

        home = switchTo(home, newDiver("Cat", "Hobart", -42.88, 147.33));
        openDive(home, "Maria island", -42.75, 147.50);
        home.onBackPressed();
        synchronized (api) { // the reply comes to a page that was left
            click(home.findViewById(R.id.container_search), R.id.dive_btn);
            home.onBackPressed();
            idle();
        }
        // The page is opened anew after the one left inside the block, so the join below runs on a
        // fresh page.
        View page = openDive(home, "Maria island", -42.75, 147.50);
        click(page, R.id.participate_btn);
        // With the one slot taken, Cat's request fails and the join button stays visible.
        waitForToast(R.string.participate_req_fail);
        assertEquals(View.VISIBLE, page.findViewById(R.id.participate_btn).getVisibility());
    }
}
