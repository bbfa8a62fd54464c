/*
 * Checks the account screen's lists of dives a diver organises and of dives they joined, driving
 * forms and lists through helpers from DiveJobsBase. A shared fixture, built lazily by arrange,
 * has one organiser with three proposals and a second diver who joins the first; tests that need
 * it call arrange, and the paging test builds its own diver. Pull-to-refresh is simulated with raw
 * touch sequences to reload or page the lists. day formats the dates the assertions expect.
 */
package link.bfast.openyourdive;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import link.bfast.openyourdive.utils.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyProposalsTest extends DiveJobsBase {

    /**
     * Left set once arrange has run, so later calls to arrange return at once and reuse the same
     * divers and dives.
     */
    private static String soizic, tristan;

    /** Soizic proposes three dives around Reykjavik; Tristan joins the first. */
    private static void arrange() {
        // A non-null organiser means the fixture has already been built.
        if (soizic != null) return;
        soizic = newDiver("Soizic", "Reykjavik", 64.15, -21.94);
        HomeActivity home = launchLoggedIn(soizic);
        // Each proposal takes a title, a place, and start and end day offsets from today, matched
        // later by day(2) - day(3). The success toast is awaited before the next proposal is made.
        propose(home, "Silfra fissure", place("Thingvellir, Iceland", 64.26, -21.12), 2, 3, "120", "");
        waitForToast(R.string.dive_req_ok);
        propose(home, "Strytan chimney", place("Akureyri, Iceland", 65.68, -18.09), 5, 5, "90", "");
        waitForToast(R.string.dive_req_ok);
        propose(home, "Kleifarvatn vents", place("Hafnarfjordur, Iceland", 63.93, -21.98), 6, 6, "60", "");
        waitForToast(R.string.dive_req_ok);
        tristan = newDiver("Tristan", "Reykjavik", 64.15, -21.94);
        // Switches the logged-in diver to the joiner, who opens the first dive by title and
        // coordinates and taps participate.
        home = switchTo(home, tristan);
        click(openDive(home, "Silfra fissure", 64.26, -21.12), R.id.participate_btn);
        // home is reassigned above, so an effectively final copy is needed for the lambda.
        HomeActivity joined = home;
        // Joining counts as done once a fragment tagged temporaryconversation has been added.
        waitFor("joined", () -> joined.getSupportFragmentManager().findFragmentByTag("temporaryconversation") != null);
        // Logs out so later launches can sign in as either diver.
        new SessionManager(home).logoutUser();
    }

    private static View openMine(String name) {
        // Builds the fixture if needed, then opens the organiser's proposals under my activities.
        arrange();
        View account = myActivities(launchLoggedIn(soizic), R.id.suggestion_btn);
        // The trailing '|' keeps a longer title from matching: 'Strytan chimney|' is not found
        // inside 'Strytan chimney north|'.
        waitFor("my proposals", () -> shown(account).contains(name + "|"));
        clickText(account, name);
        return account;
    }

    @Test
    public void myProposalDetailEditDelete() {
        View account = openMine("Silfra fissure");
        // The detail shows title, date range, the city part of the place and the one participant.
        assertTrue(shown(account).contains("|Silfra fissure|" + day(2) + " - " + day(3) + "|Thingvellir|Participants|Tristan T|"));
        // as its organiser, I can neither join nor leave it
        click(account, R.id.visualize_btn);
        // The dive page is the first child of the detail's container.
        View page = ((ViewGroup) account.findViewById(R.id.container_mydive)).getChildAt(0);
        waitFor("dive page", () -> shown(page).startsWith("Silfra fissure|Soizic T|"));
        // Neither button is offered to the organiser.
        assertEquals(View.GONE, page.findViewById(R.id.participate_btn).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.delete_btn).getVisibility());
        HomeActivity home = (HomeActivity) page.getContext();
        home.onBackPressed();

        // The first back left the dive page; this one leaves the detail so another row of the list
        // can be tapped.
        home.onBackPressed();
        idle();
        clickText(account, "Strytan chimney");
        click(account, R.id.edit_btn);
        // Waiting for the loaded title stops the typing below from racing the form's load.
        waitFor("dive loaded", () -> "Strytan chimney".equals(text(account, R.id.input_title)));
        // The new place is picked by calling the autocomplete fragment's choosePlace directly
        // instead of typing into it.
        type(account, R.id.input_title, "Strytan chimney north");
        ((SupportPlaceAutocompleteFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_content3))
                .choosePlace(new Place("dalvik", "Dalvik", "Dalvik, Iceland", new LatLng(65.97, -18.53)));
        click(account, R.id.submit_btn);
        waitForToast(R.string.update_dive_success);
        home.onBackPressed();
        idle();
        // the list keeps what it showed until it is pulled from the top; a tap while it reloads finds no row of the emptied list
        RecyclerView rows = account.findViewById(R.id.rv_answers);
        synchronized (api) {
            pull(account.findViewById(R.id.swipyrefreshlayout), false);
            // Lets 100 ms of main-looper time pass so the reload started by the pull is under way
            // before the taps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int i = 0; i < rows.getChildCount(); i++) rows.getChildAt(i).performClick();
        }
        waitFor("list refreshed", () -> shown(account).contains("Strytan chimney north|"));
        clickText(account, "Strytan chimney north");
        // The edited dive keeps its day(5) - day(5) range and now shows the new city.
        assertTrue(shown(account).contains("|Strytan chimney north|" + day(5) + " - " + day(5) + "|Dalvik|"));

        click(account, R.id.delete_btn);
        // Deleting asks for confirmation; the positive button of the latest alert dialog confirms
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving the detail is detected when its dive id view is gone.
        waitFor("back to the list", () -> account.findViewById(R.id.dive_id_text) == null);
        pull(account.findViewById(R.id.swipyrefreshlayout), false);
        // The wait needs both the deleted title gone and the remaining proposal listed.
        waitFor("list refreshed", () -> !shown(account).contains("Strytan") && shown(account).contains("Kleifarvatn vents|"));
        assertTrue(shown(account).contains("Kleifarvatn vents|"));
    }

    @Test
    public void editChecks() {
        View account = openMine("Kleifarvatn vents");
        HomeActivity home = (HomeActivity) account.getContext();
        synchronized (api) { // a city chosen before the dive is loaded, then the screen left before it is
            click(account, R.id.edit_btn);
            ((SupportPlaceAutocompleteFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_content3))
                    .choosePlace(new Place("dalvik", "Dalvik", "Dalvik, Iceland", new LatLng(65.97, -18.53)));
            home.onBackPressed();
            idle();
        }
        // Outside the lock, the edit form must load normally even after the screen left earlier.
        click(account, R.id.edit_btn);
        waitFor("dive loaded", () -> "Kleifarvatn vents".equals(text(account, R.id.input_title)));
        click(account, R.id.scuba_btn);
        // Submitting after either tap on the scuba button is refused with the diving-type message;
        // another type is chosen after that.
        submit(account, R.string.form_divingtype);
        click(account, R.id.scuba_btn);
        submit(account, R.string.form_divingtype);
        click(account, R.id.scuba_encadr_btn);
        click(account, R.id.disabledate);
        ((Dialog) ShadowDialog.getLatestDialog()).cancel();
        submit(account, R.string.form_date);
        click(account, R.id.disabledate);
        // pickDate runs once per date, here 7 and 8 days ahead.
        pickDate(7);
        pickDate(8);
        // Each field is then broken in turn and refused by its own toast, read at once.
        type(account, R.id.input_title, "");
        submit(account, R.string.form_title);
        type(account, R.id.input_title, "Silfra fissure");
        type(account, R.id.input_price, "");
        submit(account, R.string.form_price);
        // '1.234' is refused for its format, while '55' is accepted.
        type(account, R.id.input_price, "1.234");
        submit(account, R.string.form_price_format);
        type(account, R.id.input_price, "55");
        click(account, R.id.submit_btn);
        // With every field valid, the title of another of the organiser's dives is refused as a
        // duplicate.
        waitForToast(R.string.dive_already_exists);
        type(account, R.id.input_title, "Kleifarvatn vents");
        // Zero slots passes the form's checks, but the update fails.
        type(account, R.id.input_slots, "0");
        click(account, R.id.submit_btn);
        waitForToast(R.string.update_dive_fail);
    }

    @Test
    public void myProposalsPageBy25() {
        HomeActivity home = launchLoggedIn(newDiver("Gudrun", "Reykjavik", 64.15, -21.94));
        // Twenty-six proposals, one more than a 25-row page.
        for (int i = 1; i <= 26; i++) {
            propose(home, "Gudrun dive " + i, place("Reykjavik, Iceland", 64.15, -21.94), 3, 3, "10", "");
            waitForToast(R.string.dive_req_ok);
        }
        // The list checked is the fragment in the my-activities container once the last proposal
        // is made.
        View list = home.getSupportFragmentManager().findFragmentById(R.id.container_myactivities).getView();
        RecyclerView rows = list.findViewById(R.id.rv_answers);
        waitFor("first page", () -> rows.getAdapter().getItemCount() == 25);
        // Row 24 is the last on page 1, so the upward pull happens at the list's end and fetches
        // page 2.
        rows.scrollToPosition(24);
        idle();
        pull(list.findViewById(R.id.swipyrefreshlayout), true);
        waitFor("second page", () -> rows.getAdapter().getItemCount() == 26);
    }

    @Test
    public void divesIJoined() {
        arrange();
        // The joiner's view of the dives they joined.
        View account = myActivities(launchLoggedIn(tristan), R.id.dives_btn);
        waitFor("dives I joined", () -> shown(account).contains("Silfra fissure|"));
        clickText(account, "Silfra fissure");
        waitFor("dive page", () -> shown(account).contains("Silfra fissure|Soizic T|"));
        // For a dive they joined, participate is hidden and delete is shown.
        assertEquals(View.GONE, account.findViewById(R.id.participate_btn).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.delete_btn).getVisibility());
    }

    private static void submit(View form, int toast) {
        // The toast is read at once, so this helper only suits refusals the form makes before any
        // request.
        click(form, R.id.submit_btn);
        assertEquals(str(toast), toast());
    }

    /** A drag of 300 px on a pull-to-refresh layout: upwards at the list's end, or downwards at its top. */
    static void pull(View layout, boolean up) {
        // Up drags from y 400 to 100 and down from 50 to 350, both 300 px at x 20. Three equal
        // moves come 10 ms apart, then the release at 40 ms. Example for up: the moves reach 300,
        // 200 and 100.
        float from = up ? 400 : 50, to = up ? 100 : 350;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, from, 0));
        for (int i = 1; i <= 3; i++)
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20, from + (to - from) * i / 3, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, to, 0));
        idle();
    }

    private static String day(int days) {
        // Adds the given days to today in the default time zone; add carries over month and year
        // ends.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        // Month/day/year in the default locale, the form the assertions compare with screen text;
        // for example day(2) is two days ahead.
        return new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(c.getTime());
    }
}
