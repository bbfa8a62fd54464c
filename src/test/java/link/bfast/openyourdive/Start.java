/*
 * Launches the app with GPS enabled at a fixed position in Marseille and waits until the search
 * tab has results. It then prints what is on screen: the backend URL, the toolbar title, the tabs
 * with each page's fragment class, the visible text of the search tab and one line per result.
 * Apart from the wait, it asserts nothing.
 */
package link.bfast.openyourdive;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import link.bfast.openyourdive.actions.search.SearchFragment;
import link.bfast.openyourdive.data.model.Row;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the API stand-in on a free loopback port, SplashActivity launched in Robolectric with location allowed
 * (the device stands in Marseille), then what the screen shows. Run it with the README's start command.
 */
public class Start extends AppTest {

    @Test
    public void start() {
        // The shadow location manager is set up before launch, so the app finds GPS on and a last
        // known position from the start.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.2965);
        here.setLongitude(5.3698);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        HomeActivity home = launch(true);
        // Results arrive asynchronously, and SearchFragment keeps them in static data, which is
        // polled here.
        waitFor("search results", () -> !SearchFragment.getData().isEmpty());

        System.out.println("API stand-in: " + api.baseUrl());
        System.out.println("Toolbar: " + ((TextView) home.findViewById(R.id.toolbar_top).findViewById(R.id.title)).getText());
        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        ViewPager pager = home.findViewById(R.id.viewpager);
        System.out.println("Tabs: " + tabs.getTabCount() + ", selected " + tabs.getSelectedTabPosition());
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("  tab " + i + ": " + ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(i).getClass().getSimpleName());
        }
        System.out.println("Search tab:");
        print(pager.getChildAt(0), "  ");
        for (Row row : SearchFragment.getData()) {
            // Each row is labelled by the first non-null of its diving centre and diving session,
            // and otherwise taken as a diver; a row with none of the three would throw
            // NullPointerException.
            String what = row.getDivingCenter() != null ? "dive centre " + row.getDivingCenter().getName() + ", " + row.getDivingCenter().getCity()
                    : row.getDivingSession() != null ? "dive " + row.getDivingSession().getName()
                    : "diver " + row.getDiver().getFirstname();
            System.out.println("  result: " + what);
        }
    }

    /**
     * Walks the view tree depth first and skips any view that is not VISIBLE, along with its whole
     * subtree. It prints every TextView, including subclasses such as buttons and edit fields,
     * with its text and hint. The indent is passed on unchanged, so the listing stays flat.
     */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println(indent + v.getClass().getSimpleName() + " \"" + t.getText() + "\"" + (t.getHint() != null ? " hint \"" + t.getHint() + "\"" : ""));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
