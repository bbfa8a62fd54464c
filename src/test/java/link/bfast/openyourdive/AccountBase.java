package link.bfast.openyourdive;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;



/** Helpers of the account, profile, review and notification tests. */
public abstract class AccountBase extends AppTest {

    /**
     * Content type sent with each direct API call in these tests.
     */
    protected static final String JSON = "application/json";

    /** Taps the Account tab; gives the account menu. */
    protected static View accountTab(HomeActivity home) {
        ((TabLayout) home.findViewById(R.id.sliding_tabs)).getTabAt(2).getView().performClick();
        idle();
        // The root view rather than the container, so buttons anywhere in the window can be found.
        return home.findViewById(R.id.container_acc_menu).getRootView();
    }

    /** The view of the screen shown in a container. */
    protected static View screen(HomeActivity home, int container) {
        // Pending fragment transactions run first; otherwise findFragmentById may still give the
        // previous fragment or none.
        idle();
        return home.getSupportFragmentManager().findFragmentById(container).getView();
    }



    /** The rows of a list, laid out as on a screen. */
    protected static List<View> rows(RecyclerView list) {
        // A RecyclerView creates row views only once it is measured and laid out. Rows that fall
        // below 4000 pixels are not created and are missing from the result.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    /** The texts of a view in each row of a list, joined with "|". */
    protected static String rowTexts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (View row : rows(list)) out.add(text(row, id));
        // For example, two rows reading Ana and Bea give "Ana|Bea".
        return String.join("|", out);
    }

    /** Account, My activities, My buddies: waits for so many buddies. */
    protected static RecyclerView myBuddies(HomeActivity home, int count) {
        click(accountTab(home), R.id.myactivities_btn);
        click(screen(home, R.id.container_acc_menu), R.id.buddies_btn);
        RecyclerView list = screen(home, R.id.container_myactivities).findViewById(R.id.rv_answers);
        // The adapter fills from an API reply on another thread, so its count is polled rather
        // than read once.
        waitFor("my buddies", () -> list.getAdapter().getItemCount() == count);
        return list;
    }

    /** Taps a buddy in my buddies; waits for the profile and its reviews (the stars are set once they are in). */
    protected static View buddy(HomeActivity home, RecyclerView buddies, int row) {
        rows(buddies).get(row).performClick();
        View profile = screen(home, R.id.container_mybuddies);
        // Loaded means star2 is either hidden or already has its drawable; a visible star without
        // a drawable means the reviews have not arrived.
        waitFor("profile and reviews", () -> profile.findViewById(R.id.star2).getVisibility() != View.VISIBLE
                || ((android.widget.ImageView) profile.findViewById(R.id.star2)).getDrawable() != null);
        return profile;
    }

    /** Taps the Calanques Plongée marker on the search map, then the card's button; waits for the centre's profile. */
    protected static View centre(HomeActivity home) {
        ViewPager pager = home.findViewById(R.id.viewpager);
        // Page 0 is the search screen. instantiateItem gives its fragment, so its map can be
        // reached.
        Fragment search = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        // A one-element array, so the asynchronous callback can hand the map out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) search.getChildFragmentManager().findFragmentById(R.id.map_container)).getMapAsync(m -> map[0] = m);
        // Markers are told apart only by icon: this descriptor's text is compared with each
        // marker's.
        String icon = BitmapDescriptorFactory.fromResource(R.drawable.icone_bouteille).toString();
        waitFor("the centre on the map", () -> map[0] != null && map[0].getMarkers().stream().anyMatch(m -> icon.equals(String.valueOf(m.getIcon()))));
        // Clicks every marker with the bottle icon, which is one click when one centre is shown.
        for (Marker m : map[0].getMarkers()) if (icon.equals(String.valueOf(m.getIcon()))) map[0].clickMarker(m);
        idle();
        click(home.findViewById(R.id.container_search), R.id.form_btn);
        View centre = screen(home, R.id.transparentbg);
        // A visible star2 marks the centre's rating as loaded.
        waitFor("centre", () -> centre.findViewById(R.id.star2).getVisibility() == View.VISIBLE);
        return centre;
    }

    /** The id of Calanques Plongée, the dive centre in Marseille. */
    protected static String centreId() throws IOException {
        // get() throws NoSuchElementException when no result near 43.29,5.37 is a centre with that
        // name.
        return api().searchDefault("43.29,5.37").execute().body().getRows().stream().filter(r -> r.getDivingCenter() != null
                && r.getDivingCenter().getName().equals("Calanques Plongée")).findFirst().get().getDivingCenter().get_id();
    }


    protected static String id(String mail) throws IOException {
        // Logs the diver in afresh and reads the id from divers/me.
        return api().getMe(bearer(mail), JSON).execute().body().get_id();
    }

    protected static String review(int rating, String comment) {
        // The comment goes in unescaped, so it must hold no quote or backslash; review(4, "Good")
        // gives {"rating":4,"comment":"Good"}.
        return "{\"rating\":" + rating + ",\"comment\":\"" + comment + "\"}";
    }

    /** The organiser proposes a dive near Marseille starting in `days` days, and the others join it (another helper's
     *  screens do this): they are buddies from then on. */
    protected static void sharedSession(String organiser, int days, String... joiners) throws IOException {
        JsonObject body = new JsonObject();
        // ISO yyyy-mm-dd text; the session starts and ends on the same day.
        String from = LocalDate.now().plusDays(days).toString();
        // nanoTime keeps each session's name distinct across calls.
        for (String[] kv : new String[][]{{"name", "Dive " + System.nanoTime()}, {"city", "Marseille"}, {"country", "France"},
                {"location", "43.28,5.35"}, {"divingType", "all"}, {"dateFrom", from}, {"dateTo", from}, {"price", "30"}})
            body.addProperty(kv[0], kv[1]);
        // The reply arrives as raw text, so the new session's _id is parsed out of it by hand.
        String reply = api().addDiveSessionBis(bearer(organiser), JSON, body.toString()).execute().body();
        String id = new JsonParser().parse(reply).getAsJsonObject().get("_id").getAsString();
        // The reply to each join is not checked.
        for (String joiner : joiners) api().subscribe(id, bearer(joiner), JSON).execute();
    }
}
