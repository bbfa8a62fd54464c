package link.bfast.openyourdive;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import link.bfast.openyourdive.actions.search.SearchFragment;
import link.bfast.openyourdive.utils.SessionManager;

import static org.robolectric.Shadows.shadowOf;

/** Helpers for the map search and dive jobs: the screens found as HomeActivity holds them. */
public abstract class DiveJobsBase extends AppTest {

    /** The rows of the last search are kept in a static list: a test starts without another test's rows. */
    @Before
    public void forgetSearch() {
        SearchFragment.getData().clear();
    }

    /** The device's last known position (the location is then allowed at launch). */
    static void deviceAt(double lat, double lon) {
        // Enabling the provider and setting a last known fix are both needed for the app to read a
        // position at launch.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** The fragment of a tab, as the pager holds it. */
    static Fragment tab(HomeActivity home, int position) {
        ViewPager pager = home.findViewById(R.id.viewpager);
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    static void selectTab(HomeActivity home, int position) {
        ((TabLayout) home.findViewById(R.id.sliding_tabs)).getTabAt(position).getView().performClick();
        // Idling lets the click's transaction and the tab's fragment settle before callers look up
        // its views.
        idle();
    }

    static GoogleMap map(HomeActivity home) {
        SupportMapFragment f = (SupportMapFragment) tab(home, 0).getChildFragmentManager().findFragmentById(R.id.map_container);
        // The map comes through a callback, so it is held in a one-element array that the lambda
        // can write to.
        GoogleMap[] map = new GoogleMap[1];
        f.getMapAsync(m -> map[0] = m);
        waitFor("map", () -> map[0] != null);
        return map[0];
    }

    /** The markers drawn with that drawable (0: cluster markers, drawn with the default pin). */
    static List<Marker> markers(GoogleMap map, int drawable) {
        // Icons are compared as strings. With drawable 0 both sides become "null", so only markers
        // without an icon match.
        String icon = drawable == 0 ? null : BitmapDescriptorFactory.fromResource(drawable).toString();
        List<Marker> out = new ArrayList<>();
        for (Marker m : map.getMarkers()) if (String.valueOf(m.getIcon()).equals(String.valueOf(icon))) out.add(m);
        return out;
    }

    /** Waits for a search reply holding a row named so. */
    static void waitForRow(String name) {
        waitFor("search row " + name, () -> names().contains(name));
    }

    static List<String> names() {
        List<String> out = new ArrayList<>();
        for (link.bfast.openyourdive.data.model.Row r : SearchFragment.getData())
            out.add(r.getDiver() != null ? r.getDiver().getFirstname() : r.getDivingSession() != null ? r.getDivingSession().getName()
                    : r.getDivingCenter().getName());
        return out;
    }

    static Place place(String address, double lat, double lon) {
        // The id is the whole address and the name is the text before the first comma: "Hobart,
        // Australia" gives "Hobart".
        return Place.builder().setId(address).setName(address.split(",")[0]).setAddress(address).setLatLng(new LatLng(lat, lon)).build();
    }

    /** Answers the date picker the app shows with the day so many days from today. */
    static void pickDate(int days) {
        // The latest dialog must be the date picker. propose calls this twice, once for the start
        // day and once for the end day.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        // Adding to DAY_OF_YEAR carries into the next month or year, so 2 days from 31 December is
        // 2 January.
        c.add(Calendar.DAY_OF_YEAR, days);
        // Calendar.MONTH is 0-based, as updateDate expects.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Proposes a scuba dive (autonomous) through tab 1, from..to days from today (the reply is not awaited). */
    static void propose(HomeActivity home, String name, Place place, int from, int to, String price, String slots) {
        selectTab(home, 1);
        Fragment add = tab(home, 1);
        View v = add.getView();
        click(v, R.id.scuba_btn);
        click(v, R.id.scuba_solo_btn);
        click(v, R.id.disabledate);
        pickDate(from);
        pickDate(to);
        type(v, R.id.input_title, name);
        ((AutocompleteSupportFragment) add.getChildFragmentManager().findFragmentById(R.id.fragment_content2)).choosePlace(place);
        type(v, R.id.input_price, price);
        type(v, R.id.input_slots, slots);
        click(v, R.id.submit_btn);
    }

    /** Logs the diver out as the settings do, and the next diver in through a new launch. */
    static HomeActivity switchTo(HomeActivity home, String mail) {
        new SessionManager(home).logoutUser();
        // The rows are static and outlive the activity. Clearing them keeps the next diver's
        // waitForRow from matching the previous diver's rows.
        SearchFragment.getData().clear();
        return launchLoggedIn(mail);
    }

    /** A dive's page, from its marker on the map around the diver's home and its quick card; returns the page's container. */
    static View openDive(HomeActivity home, String name, double lat, double lon) {
        waitForRow(name);
        GoogleMap map = map(home);
        // Positions are compared exactly, so lat and lon must equal the values given to place().
        for (Marker m : map.getMarkers()) if (m.getPosition().latitude == lat && m.getPosition().longitude == lon) map.clickMarker(m);
        idle();
        click(home.findViewById(R.id.container_search), R.id.dive_btn);
        View page = home.findViewById(R.id.transparentbg);
        // The page is ready once its first visible text is the dive's name.
        waitFor("dive page", () -> shown(page).startsWith(name + "|"));
        return page;
    }

    /** Account tab, My activities, then one of its three lists. */
    static View myActivities(HomeActivity home, int list) {
        selectTab(home, 2);
        click(tab(home, 2).getView(), R.id.myactivities_btn);
        View account = home.findViewById(R.id.container_acc_menu);
        click(account, list);
        return account;
    }

    /** Taps the row (the nearest view that listens to taps) showing that text. */
    static void clickText(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + shown(root));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static View find(View v, String text) {
        // Hidden subtrees are skipped. The search is depth-first and the first match wins.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }


    /** The texts of the visible TextViews under a view, joined, for checks on what a screen shows. */
    static String shown(View v) {
        StringBuilder out = new StringBuilder();
        // Each visible text is followed by '|', e.g. "Tasman arch|20|". A hidden view gives ""
        // along with everything under it.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(shown(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
