/*
 * Tests the search tab: map markers, filters, the grouped results list and the quick cards opened
 * from markers. A shared Ushuaia scene is built once: Yann proposes two dives and Gwen is created.
 * Most tests then launch as Gwen. Place searches clear SearchFragment's static data first and wait
 * for it to fill again, which marks the end of a new search. Marker lookups match exact
 * coordinates, and tapping a marker leaves its card or results in container_search.
 */
package link.bfast.openyourdive;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Switch;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import link.bfast.openyourdive.actions.search.SearchFragment;
import link.bfast.openyourdive.data.model.Row;
import link.bfast.openyourdive.utils.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SearchTest extends DiveJobsBase {

    /**
     * Static, so ushuaia() builds the divers and dives only while it is still null.
     */
    private static String gwen;

    /** Yann and Gwen live in Ushuaia; Yann proposes a dive in 1-2 days and another in 10-12 days. Gwen's mail. */
    private static String ushuaia() {
        if (gwen == null) {
            String yann = newDiver("Yann", "Ushuaia", -54.80, -68.30);
            HomeActivity home = launchLoggedIn(yann);
            propose(home, "Beagle channel", place("Ushuaia, Argentina", -54.87, -68.10), 1, 2, "30", "");
            waitForToast(R.string.dive_req_ok);
            propose(home, "Lapataia kelp", place("Ushuaia, Argentina", -54.85, -68.55), 10, 12, "40", "");
            waitForToast(R.string.dive_req_ok);
            // Clears Yann's stored session before Gwen is created.
            new SessionManager(home).logoutUser();
            gwen = newDiver("Gwen", "Ushuaia", -54.80, -68.30);
        }
        return gwen;
    }

    private static HomeActivity launchGwen() {
        HomeActivity home = launchLoggedIn(ushuaia());
        // The later dive appearing in the results shows the search has loaded.
        waitForRow("Lapataia kelp");
        return home;
    }

    private static void choosePlace(HomeActivity home, String address, double lat, double lon) {
        // Without clearing, the old results would end the wait below at once.
        SearchFragment.getData().clear();
        ((AutocompleteSupportFragment) tab(home, 0).getChildFragmentManager().findFragmentById(R.id.place_container))
                .choosePlace(place(address, lat, lon));
        waitFor("place search", () -> !SearchFragment.getData().isEmpty());
    }

    private static Marker at(GoogleMap map, double lat, double lon) {
        // Coordinates are compared with ==, so callers must pass the exact values the markers were
        // placed at.
        for (Marker m : map.getMarkers()) if (m.getPosition().latitude == lat && m.getPosition().longitude == lon) return m;
        throw new AssertionError("no marker at " + lat + "," + lon);
    }

    private static View tapMarker(HomeActivity home, GoogleMap map, Marker marker) {
        map.clickMarker(marker);
        idle();
        return home.findViewById(R.id.container_search);
    }

    @Test
    public void mapSearchByPositionAndPlace() {
        deviceAt(43.2965, 5.3698);
        HomeActivity home = launch(true);
        waitForRow("Cassis Bleu");
        assertTrue(names().containsAll(Arrays.asList("Calanques Plongée", "La Ciotat Diving")));
        GoogleMap map = map(home);
        // The bottle icon marks dive centres; one sits at Calanques Plongée's position, used again
        // in quickCardsOpenProfiles.
        assertTrue(markers(map, R.drawable.icone_bouteille).contains(at(map, 43.2951, 5.3714)));

        choosePlace(home, "Cassis, France", 43.214, 5.537);
        assertTrue(names().contains("Cassis Bleu"));
        assertFalse(names().contains("Calanques Plongée") || names().contains("La Ciotat Diving"));
        // After the Cassis search a single centre marker remains, at the chosen place's
        // coordinates.
        assertEquals(Arrays.asList(at(map, 43.214, 5.537)), markers(map, R.drawable.icone_bouteille));
    }

    @Test
    public void filtersChangeTheMap() {
        HomeActivity home = launchGwen();
        GoogleMap map = map(home);
        assertEquals(1, markers(map, 0).size()); // Yann and Gwen, one cluster
        // One mask marker for each of Yann's two dives.
        assertEquals(2, markers(map, R.drawable.masque).size());

        click(tab(home, 0).getView(), R.id.filters_btn);
        View filters = home.findViewById(R.id.container_search);
        // This turns buddies off, which removes the cluster from the map.
        click(filters, R.id.buddies_btn);
        click(filters, R.id.date_btn);
        pickDate(0);
        // A range from today to 3 days ahead keeps Beagle channel (1 to 2 days) and drops Lapataia
        // kelp (10 to 12 days).
        pickDate(3);
        click(filters, R.id.ok_btn);
        waitFor("dives within the dates", () -> !names().contains("Lapataia kelp"));
        assertEquals(Arrays.asList("Beagle channel"), names());
        assertEquals(0, markers(map, 0).size());
        assertEquals(1, markers(map, R.drawable.masque).size());
        // the list holds no buddy either; switched back on, they come back without a new search
        click(tab(home, 0).getView(), R.id.list_btn);
        ExpandableListAdapter list = ((ExpandableListView) home.findViewById(R.id.list)).getExpandableListAdapter();
        // Of the three groups only the middle one holds a row, the remaining dive.
        assertEquals(Arrays.asList(0, 1, 0), Arrays.asList(list.getChildrenCount(0), list.getChildrenCount(1), list.getChildrenCount(2)));
        home.onBackPressed();
        click(tab(home, 0).getView(), R.id.filters_btn);
        click(filters, R.id.buddies_btn);
        click(filters, R.id.ok_btn);
        // Buddies come back when the filter is switched on again, with the date range still
        // applied.
        assertTrue(names().containsAll(Arrays.asList("Yann", "Beagle channel")));

        choosePlace(home, "Ushuaia, Argentina", -54.80, -68.30);
        assertTrue(names().contains("Beagle channel"));
        // A new place search keeps the date filter, so Lapataia kelp stays out.
        assertFalse(names().contains("Lapataia kelp"));
    }

    @Test
    public void filterDateChecks() {
        HomeActivity home = launch(false);
        View search = tab(home, 0).getView();
        click(search, R.id.filters_btn);
        View filters = home.findViewById(R.id.container_search);
        // a date filter without dates is dropped
        click(filters, R.id.date_btn);
        // The date button opens the start-date picker along with a toast asking for the start
        // date.
        assertEquals(str(R.string.startdatetoast), toast());
        ((Dialog) ShadowDialog.getLatestDialog()).cancel();
        click(filters, R.id.ok_btn);
        // Ok with no dates chosen closes the filters and drops the date filter, as the switch
        // shows on reopening.
        assertNull(filters.findViewById(R.id.ok_btn));
        click(search, R.id.filters_btn);
        assertFalse(((Switch) filters.findViewById(R.id.date_switch)).isChecked());
        // the end date may not come before the start date
        click(filters, R.id.date_btn);
        pickDate(5);
        // After the start date, a toast asks for the end date; start is day 5, end day 6.
        assertEquals(str(R.string.enddatetoast), toast());
        pickDate(6);
        click(filters, R.id.date_chosen_from_btn);
        // Moving the start to day 8 puts it after the end (day 6), so ok is refused with form_date
        // and the filters stay open.
        pickDate(8);
        click(filters, R.id.ok_btn);
        assertEquals(str(R.string.form_date), toast());
        assertNotNull(filters.findViewById(R.id.ok_btn));
        click(filters, R.id.date_chosen_to_btn);
        pickDate(9);
        click(filters, R.id.ok_btn);
        // End day 9 makes the range valid, and ok closes the filters.
        assertNull(filters.findViewById(R.id.ok_btn));
        // reopened, the filters show the range, and switching the date off and on asks for dates again
        click(search, R.id.filters_btn);
        assertEquals(day(8), text(filters, R.id.date_chosen_from_text));
        assertEquals(day(9), text(filters, R.id.date_chosen_to_text));
        Dialog before = ShadowDialog.getLatestDialog();
        click(filters, R.id.date_btn);
        click(filters, R.id.date_btn);
        // Switching the date off and on opens a new picker rather than keeping the range.
        assertNotSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void resultsList() {
        deviceAt(43.2965, 5.3698);
        HomeActivity guest = launch(true);
        waitForRow("Cassis Bleu");
        click(tab(guest, 0).getView(), R.id.list_btn);
        ExpandableListView list = guest.findViewById(R.id.list);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        // The centres group header is found by its formatted title text.
        View centres = find(list, guest.getString(R.string.onecolon, str(R.string.list_title_divecenters)));
        list.performItemClick(centres, list.getPositionForView(centres), 0);
        idle();
        clickText(list, "Cassis Bleu");
        // A guest tapping a centre gets a dialog; its positive button leads to the login screen
        // and removes the results.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(guest.getSupportFragmentManager().findFragmentByTag("loginfragment"));
        assertNull(guest.getSupportFragmentManager().findFragmentByTag("searchresults"));

        HomeActivity home = launchGwen();
        GoogleMap map = map(home);
        View results = tapMarker(home, map, markers(map, 0).get(0));
        assertTrue(shown(results).contains("Yann T"));
        // The logged-in diver is left out of the cluster's results.
        assertFalse(shown(results).contains("Gwen")); // not myself
        clickText(results, "Yann T");
        assertNull(home.getSupportFragmentManager().findFragmentByTag("searchresults"));
        // Tapping a row replaces the results with that diver's card.
        assertTrue(shown(results).startsWith("Yann T|Ushuaia, France|"));
    }

    /** Scrolls the list to its end and taps the last buddy there: its card opens. */
    private static void tapLastBuddy(HomeActivity home) {
        ExpandableListView list = home.findViewById(R.id.list);
        // Selecting the last position scrolls the list to its end, so the last row is laid out
        // before it is tapped.
        list.setSelection(list.getCount() - 1);
        idle();
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        // The label is built from the last child of group 0 in the displayed "first name T" form.
        String name = ((Row) rows.getChild(0, rows.getChildrenCount(0) - 1)).getDiver().getFirstname() + " T";
        clickText(list, name);
        assertTrue(shown(home.findViewById(R.id.container_search)).startsWith(name + "|"));
    }

    @Test
    public void longResultListsOpenTheTappedRow() {
        String olaf = newDiver("Olaf", "Tromso", 69.65, 18.96);
        // Ten more divers at Olaf's spot make the buddy list longer than one screen.
        for (int i = 0; i < 10; i++) newDiver("Nils" + i, "Tromso", 69.65, 18.96);
        HomeActivity home = launchLoggedIn(olaf);
        waitForRow("Nils9");
        click(tab(home, 0).getView(), R.id.list_btn);
        ((ExpandableListView) home.findViewById(R.id.list)).expandGroup(0);
        tapLastBuddy(home);
        click(home.findViewById(R.id.container_search), R.id.close_btn);
        GoogleMap map = map(home);
        // The same long list reached through the cluster marker must also open the tapped row.
        tapMarker(home, map, markers(map, 0).get(0));
        tapLastBuddy(home);
    }

    @Test
    public void quickCardsOpenProfiles() {
        HomeActivity home = launchGwen();
        GoogleMap map = map(home);
        // The dive's marker sits at its proposed place coordinates.
        View card = tapMarker(home, map, at(map, -54.87, -68.10));
        assertTrue(shown(card).startsWith("Beagle channel|Organiser|Yann T|"));
        click(card, R.id.dive_btn);
        View profile = home.findViewById(R.id.transparentbg);
        waitFor("dive page", () -> shown(profile).contains("Beagle channel|Yann T|Ushuaia, Argentina|"));
        home.onBackPressed();
        click(card, R.id.close_btn);
        // Closing the card empties it.
        assertEquals("", shown(card));

        // The cluster marker gives a results list; tapping Yann there turns the same container
        // into his card.
        clickText(tapMarker(home, map, markers(map, 0).get(0)), "Yann T");
        click(card, R.id.profile_btn);
        waitFor("diver page", () -> shown(profile).startsWith("Yann T|") && shown(profile).contains("|Ushuaia, France|"));
        home.onBackPressed();
        click(card, R.id.close_btn);

        // Searching Marseille brings in the centre markers.
        choosePlace(home, "Marseille, France", 43.2965, 5.3698);
        tapMarker(home, map, at(map, 43.2951, 5.3714));
        assertTrue(shown(card).startsWith("Calanques Plongée|"));
        click(card, R.id.form_btn);
        waitFor("centre page", () -> shown(profile).contains("Calanques Plongée|12 quai du Port"));
    }

    /**
     * Formats today plus days as MM/dd/yyyy in the default locale; day(8) is the start chosen by
     * pickDate(8).
     */
    private static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        return new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(c.getTime());
    }
}
