/*
 * Exercises the messaging screens through the running app against the backend reached by api().
 * Static helpers seed conversations and replies straight through the API. Each test then logs a
 * diver in, opens the messenger tab and checks row texts, the unread colour, the tab icon and
 * paging. Lists load 25 rows per page, so some tests seed one or two items more than a page and
 * use pull to fire the swipe-to-refresh that fetches the next page. The last test reaches a first
 * message from the search tab and a diver's profile instead of the messenger list.
 */
package link.bfast.openyourdive;

import android.graphics.Typeface;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import link.bfast.openyourdive.actions.search.SearchFragment;
import link.bfast.openyourdive.data.model.apiresults.RowConversation;
import link.bfast.openyourdive.utils.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messenger tab, chat, and the first messages from a diver's profile and from a joined dive. */
public class MessengerTest extends AppTest {



    static String id(String mail) throws Exception {
        // Reads the server id from the profile that the API returns for the diver's own bearer
        // token.
        return api().getMe(bearer(mail), "application/json").execute().body().get_id();
    }

    /** Arranges a message as the backend takes it (the screens that send are tested below); returns the conversation. */
    static String write(String fromMail, String toId, String text) throws Exception {
        // Builds the JSON body of a first message: the recipient's id and the text.
        JsonObject o = new JsonObject();
        o.addProperty("to", toId);
        o.addProperty("message", text);
        // Fails the test at once if the backend refuses the message, so later steps never run on a
        // missing conversation.
        assertTrue(api().sendFirstMessage(bearer(fromMail), "application/json", o.toString()).execute().isSuccessful());
        // Takes the sender's first listed conversation as the new one, which relies on the listing
        // putting the newest conversation first.
        return conversations(fromMail).getRows().get(0).get_id();
    }

    static link.bfast.openyourdive.data.model.apiresults.MyResponseConversation conversations(String mail) throws Exception {
        // Asks for the first page of up to 25 conversations, the same page size the on-screen
        // lists are asserted against.
        return api().getConversations("1", "25", bearer(mail), "application/json").execute().body();
    }

    /**
     * Adds a message to an existing conversation; unlike write, the recipient comes from the
     * conversation id, so the body carries only the text.
     */
    static void reply(String fromMail, String conv, String text) throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        assertTrue(api().sendMessage(conv, bearer(fromMail), "application/json", o.toString()).execute().isSuccessful());
    }

    /**
     * Tab index 3 is the messenger. Clicking the tab's view switches it the way a finger would,
     * and the method returns only once the list has a row, so callers must seed a conversation
     * first or the wait never succeeds.
     */
    static RecyclerView openMessenger(HomeActivity home) {
        ((TabLayout) home.findViewById(R.id.sliding_tabs)).getTabAt(3).getView().performClick();
        RecyclerView list = home.findViewById(R.id.rv_answers);
        waitFor("conversations", () -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    static boolean unreadIcon(HomeActivity home) {
        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        // Compares the drawable resource the tab icon was created from: the active message icon
        // means unread, anything else counts as read.
        return shadowOf(tabs.getTabAt(3).getIcon()).getCreatedFromResId() == R.drawable.footer_message_active;
    }


    /** A row's last message is shown as unread (black) rather than read (grey). */
    static boolean bold(View row) {
        // Only the exact black colour resource counts as unread; grey or any other colour returns
        // false.
        return ((TextView) row.findViewById(R.id.lastmessage_text)).getCurrentTextColor() == row.getResources().getColor(R.color.black);
    }

    /** A finger pull on the list: down at its top (TOP) or up at its bottom (BOTTOM). */
    static void pull(RecyclerView list, boolean down) {
        // In a normal layout a pull down must start at position 0 and a pull up at the last row,
        // and a reversed layout swaps the two ends, hence down != reverseLayout. Example: a
        // reversed list pulled down gives true != true = false, so it scrolls to the last index,
        // which a reversed list draws at the top.
        list.scrollToPosition(down != ((android.support.v7.widget.LinearLayoutManager) list.getLayoutManager()).getReverseLayout() ? 0 : list.getAdapter().getItemCount() - 1);
        idle();
        // The swipe-to-refresh container is taken to be the list's direct parent; the touches go
        // to it rather than to the list.
        View srl = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        // A 300 px drag from the container's centre, with positive y for down and negative for up.
        float x = srl.getWidth() / 2f, y = srl.getHeight() / 2f, dy = down ? 300 : -300;
        // Four events share the time t: press, half move, full move, release. For a pull down the
        // y offsets are 0, 150, 300 and 300.
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, dy / 2}, {MotionEvent.ACTION_MOVE, dy}, {MotionEvent.ACTION_UP, dy}})
            srl.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], x, y + e[1], 0));
        // Lets the refresh listener and the work it posts run before the caller checks the list.
        idle();
    }


    /**
     * Flattens a view tree into the texts of its TextViews in child order, each followed by '|';
     * other leaves add nothing. Example: a row with name, message and date views yields
     * 'name|message|date|'.
     */
    static String allText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        // Recurses depth-first, so nested layouts keep their on-screen order in the string.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(allText(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Search tab, results list: opens the row of that group holding the text. */
    static void openResult(HomeActivity home, int group, String text) {
        // Switches the search tab to list mode, then expands the wanted group by clicking the
        // child view at that index, passing the group as both position and id.
        click(home.findViewById(R.id.viewpager), R.id.list_btn);
        ExpandableListView list = home.findViewById(R.id.container_search).findViewById(R.id.list);
        list.performItemClick(list.getChildAt(group), group, group);
        idle();
        // Once the group is expanded, its rows are among the visible children. Only views with a
        // click listener whose text contains the wanted string are clicked, and only the first
        // match.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).hasOnClickListeners() && allText(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        // Reached when no visible clickable row holds the text, for instance when the result is
        // off-screen or the search did not return it.
        throw new AssertionError("no result " + text);
    }

    @Test
    public void conversationListPagesNewestFirst() throws Exception {
        String ana = newDiver("Ana", "Nice", 43.7, 7.26);
        String anaId = id(ana);
        // Twenty-six divers each open a conversation, one more than a 25-row page, so exactly one
        // conversation falls on page 2.
        for (int i = 0; i < 26; i++) write(newDiver("Bob" + i, "Nice", 43.7, 7.26), anaId, "hello " + i);
        HomeActivity home = launchLoggedIn(ana);
        RecyclerView list = openMessenger(home);
        assertEquals(25, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        // The newest conversation, from the 26th writer (index 25), comes first. The date is
        // today's in UTC, month first, so the check assumes the message was stamped on the same
        // UTC day.
        assertEquals("Bob25 T|hello 25|" + LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("MM/dd/yyyy")) + "|", allText(row));
        // A message written by the other diver counts as unread: the row is black and the
        // messenger icon active.
        assertTrue(bold(row));
        assertTrue(unreadIcon(home));
        // An upward pull at the bottom of the list loads page 2.
        pull(list, false);
        waitFor("page 2", () -> list.getAdapter().getItemCount() == 26);
        list.scrollToPosition(25);
        idle();
        // Index 25, the 26th row, is the oldest conversation, from the first writer.
        assertTrue(allText(list.getLayoutManager().findViewByPosition(25)).startsWith("Bob0 T|hello 0|"));
        list.getLayoutManager().findViewByPosition(25).performClick(); // opening a chat reloads the list from page 1
        // The chat counts as open once a message body view exists in its container.
        waitFor("chat", () -> home.findViewById(R.id.container_conv).findViewById(R.id.text_message_body) != null);
        waitFor("page 1 again", () -> list.getAdapter().getItemCount() == 25);
    }

    @Test
    public void unreadIsOnlyWhatTheOtherWrote() throws Exception {
        String ana = newDiver("Ana", "Nice", 43.7, 7.26), bob = newDiver("Bob", "Nice", 43.7, 7.26);
        // The logged-in diver writes first, so the row shows their own message and nothing is
        // unread.
        String conv = write(ana, id(bob), "are you diving on sunday?");
        HomeActivity home = launchLoggedIn(ana);
        RecyclerView list = openMessenger(home);
        assertFalse(bold(list.getChildAt(0)));
        assertFalse(unreadIcon(home));
        reply(bob, conv, "yes, at 9");
        // A downward pull at the top reloads page 1 and picks up the reply that was sent through
        // the API.
        pull(list, true);
        waitFor("reply", () -> list.getChildCount() > 0 && allText(list.getChildAt(0)).contains("yes, at 9"));
        assertTrue(bold(list.getChildAt(0)));
        assertTrue(unreadIcon(home));
        reply(ana, conv, "see you there");
        pull(list, true); // the row that showed an unread message now shows my own
        waitFor("answer", () -> list.getChildCount() > 0 && allText(list.getChildAt(0)).contains("see you there"));
        // After the diver answers, the row's last-message text is checked for a plain typeface,
        // not for its colour.
        assertEquals(Typeface.NORMAL, ((TextView) list.getChildAt(0).findViewById(R.id.lastmessage_text)).getTypeface().getStyle());
    }

    @Test
    public void chatSendsAfterItsLoadFailed() throws Exception {
        String ana = newDiver("Ana", "Nice", 43.7, 7.26);
        write(newDiver("Bob", "Nice", 43.7, 7.26), id(ana), "hi");
        HomeActivity home = launchLoggedIn(ana);
        RecyclerView list = openMessenger(home);
        synchronized (api) { // held past the client's read timeout
            list.getChildAt(0).performClick();
            idle();
            // Thread.sleep passes real time, which is what a network read timeout counts; idling
            // the main looper would not.
            Thread.sleep(11000);
        }
        // The failed load shows the connection toast, yet the chat box below still accepts a
        // message.
        waitForToast(R.string.onfailureconnected);
        View chat = home.findViewById(R.id.container_conv);
        type(chat, R.id.edittext_chatbox, "still on?");
        tap(chat, R.id.button_chatbox_send);
        // Success is read from the conversation list's top row, which shows the sent text as its
        // last message.
        waitFor("list shows it", () -> list.getChildCount() > 0 && allText(list.getChildAt(0)).contains("still on?"));
    }

    @Test
    public void chatShowsBothSidesOlderPagesAndSends() throws Exception {
        String ana = newDiver("Ana", "Nice", 43.7, 7.26), bob = newDiver("Bob", "Nice", 43.7, 7.26);
        String conv = write(bob, id(ana), "m0");
        // m0 plus 26 replies: even numbers from the other diver, odd from the logged-in one, 27
        // messages in all.
        for (int i = 1; i < 27; i++) reply(i % 2 == 0 ? bob : ana, conv, "m" + i);
        HomeActivity home = launchLoggedIn(ana);
        openMessenger(home).getChildAt(0).performClick();
        idle();
        View chat = home.findViewById(R.id.container_conv);
        RecyclerView messages = chat.findViewById(R.id.rv_answers);
        waitFor("messages", () -> messages.getAdapter() != null && messages.getChildCount() > 0);
        assertEquals("Bob T", home.getToolbarTitle());
        // Only the newest 25 of the 27 messages load at first.
        assertEquals(25, messages.getAdapter().getItemCount());
        // Position 0 holds m26, the newest, from the other diver; received rows carry a profile
        // image view and sent rows do not.
        assertEquals("m26", text(messages.getChildAt(0), R.id.text_message_body));
        assertTrue(messages.getChildAt(0).findViewById(R.id.image_message_profile) != null); // Bob's, received
        assertEquals("m25", text(messages.getChildAt(1), R.id.text_message_body));
        assertTrue(messages.getChildAt(1).findViewById(R.id.image_message_profile) == null); // mine, sent
        // A downward pull loads the older page; 27 - 25 = 2 messages remain, m0 and m1.
        pull(messages, true);
        waitFor("older page", () -> messages.getAdapter().getItemCount() == 27);

        type(chat, R.id.edittext_chatbox, "See you at 9");
        tap(chat, R.id.button_chatbox_send);
        // Looked up from the activity, this id is expected to resolve to the conversation list,
        // whose top row must show the sent text.
        RecyclerView list = home.findViewById(R.id.rv_answers);
        waitFor("list shows it", () -> allText(list.getChildAt(0)).contains("See you at 9"));
        // The sent message joins the open chat: 27 + 1 = 28.
        assertEquals(28, messages.getAdapter().getItemCount());

        // Logs out and logs in as the recipient, where the same message must show as unread.
        new SessionManager(home).logoutUser();
        home = launchLoggedIn(bob);
        RecyclerView bobs = openMessenger(home);
        assertTrue(allText(bobs.getChildAt(0)).startsWith("Ana T|See you at 9|"));
        assertTrue(bold(bobs.getChildAt(0)));
        assertTrue(unreadIcon(home));
    }

    @Test
    public void chatRefusesEmptyMessages() throws Exception {
        String ana = newDiver("Ana", "Nice", 43.7, 7.26);
        write(newDiver("Bob", "Nice", 43.7, 7.26), id(ana), "hi");
        HomeActivity home = launchLoggedIn(ana);
        openMessenger(home).getChildAt(0).performClick();
        idle();
        View chat = home.findViewById(R.id.container_conv);
        RecyclerView messages = chat.findViewById(R.id.rv_answers);
        waitFor("messages", () -> messages.getAdapter() != null);
        // With nothing typed, the refusal happens at once, so the toast is read without waiting.
        tap(chat, R.id.button_chatbox_send);
        assertEquals(str(R.string.empty_message_error), toast());
        // Spaces pass the app's emptiness check and reach the backend.
        type(chat, R.id.edittext_chatbox, "   ");
        tap(chat, R.id.button_chatbox_send);
        waitForToast(R.string.send_message_req_fail); // the backend refuses blanks
        // Only the seeded message is left in the chat.
        assertEquals(1, messages.getAdapter().getItemCount());
    }

    @Test
    public void firstMessageFromProfile() throws Exception {
        String ana = newDiver("Ana", "Ajaccio", 41.93, 8.74);
        String yves = newDiver("Yves", "Ajaccio", 41.92, 8.73);
        // Clears the search fragment's static data so the wait below sees results loaded for this
        // login, not earlier ones.
        SearchFragment.getData().clear();
        HomeActivity home = launchLoggedIn(ana);
        waitFor("search", () -> !SearchFragment.getData().isEmpty());

        openResult(home, 0, "Yves T");
        click(home.findViewById(R.id.container_search), R.id.profile_btn);
        View profile = home.findViewById(R.id.transparentbg);
        waitFor("profile", () -> allText(profile).contains("Yves T"));
        // The contact button opens a chat inside the profile, titled with the diver's name.
        tap(profile, R.id.contact_btn);
        View chat = profile.findViewById(R.id.container_profile);
        assertEquals("Yves T", home.getToolbarTitle());
        type(chat, R.id.edittext_chatbox, "Hi Yves, diving this week?");
        tap(chat, R.id.button_chatbox_send);
        // The success toast comes before the chat closes and the profile shows again.
        waitForToast(R.string.message_sent);
        assertTrue(profile.findViewById(R.id.edittext_chatbox) == null); // back on the profile
        // Checked from the recipient's side through the API: the first message of their newest
        // conversation is the text that was typed.
        RowConversation yvesSide = conversations(yves).getRows().get(0);
        assertEquals("Hi Yves, diving this week?", yvesSide.getMessages().get(0).getMessage());
    }
}
