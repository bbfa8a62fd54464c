/*
 * Drives the dive-proposal screen end to end through the helpers inherited from DiveJobsBase. One
 * test proposes a dive, checks that it appears under the account's proposals, and checks that a
 * second proposal with the same title in other letter case is refused. The other test fills the
 * add form one field at a time and expects the toast naming the next missing or bad field at each
 * step.
 */
package link.bfast.openyourdive;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.android.libraries.places.widget.AutocompleteSupportFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ProposeDiveTest extends DiveJobsBase {

    @Test
    public void proposeDiveThenMyProposalsOpen() {
        HomeActivity home = launchLoggedIn(newDiver("Lena", "Nuuk", 64.18, -51.72));
        propose(home, "Nuuk fjord", place("Nuuk, Greenland", 64.17, -51.74), 3, 5, "25,50", "4");
        waitForToast(R.string.dive_req_ok);
        View account = home.findViewById(R.id.container_acc_menu);
        // The proposal shows up in the account view only after a later refresh, so the test polls
        // for it instead of asserting at once.
        waitFor("my proposals", () -> shown(account).contains("Nuuk fjord|"));
        assertEquals(2, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(str(R.string.date), ((android.widget.TextView) tab(home, 1).getView().findViewById(R.id.input_date)).getHint());

        // Same place as before and a title differing only in case; the app answers with the
        // dive_already_exists toast.
        propose(home, "NUUK Fjord", place("Nuuk, Greenland", 64.17, -51.74), 1, 1, "10", "");
        waitForToast(R.string.dive_already_exists);
    }

    @Test
    public void proposeDiveChecks() {
        HomeActivity home = launchLoggedIn(newDiver("Aput", "Nuuk", 64.18, -51.72));
        selectTab(home, 1);
        Fragment add = tab(home, 1);
        View form = add.getView();
        // Pressing scuba alone still yields the diving-type toast; the date toast appears only
        // after scuba_encadr is also chosen.
        submit(form, R.string.form_divingtype);
        click(form, R.id.scuba_btn);
        submit(form, R.string.form_divingtype);
        click(form, R.id.scuba_encadr_btn);
        submit(form, R.string.form_date);
        click(form, R.id.disabledate);
        pickDate(2);
        pickDate(2);
        submit(form, R.string.form_title);
        type(form, R.id.input_title, "Ilulissat icebergs");
        submit(form, R.string.form_address);
        AutocompleteSupportFragment place = (AutocompleteSupportFragment) add.getChildFragmentManager().findFragmentById(R.id.fragment_content2);
        // An address made of a country alone is refused with incorrect_place, and the submit that
        // follows still asks for an address.
        place.choosePlace(place("Greenland", 72.0, -40.0));
        assertEquals(str(R.string.incorrect_place), toast());
        submit(form, R.string.form_address);
        place.choosePlace(place("Ilulissat, Avannaata, Greenland", 69.22, -51.10));
        assertEquals("Ilulissat, Avannaata, Greenland", ((android.widget.TextView) form.findViewById(R.id.input_place)).getHint().toString());
        submit(form, R.string.form_price);
        type(form, R.id.input_price, "12.345");
        // Three decimals ("12.345") trip the price-format toast; two decimals ("12.34") pass.
        submit(form, R.string.form_price_format);
        type(form, R.id.input_price, "12.34");
        type(form, R.id.input_slots, "0");
        click(form, R.id.submit_btn);
        // Zero slots pass the local checks. The resulting invalid_data toast arrives later, hence
        // waitForToast rather than toast().
        waitForToast(R.string.invalid_data);
    }

    /**
     * Expects the check to answer synchronously: the latest toast must already equal the given
     * string resource when the click returns.
     */
    private static void submit(View form, int toast) {
        click(form, R.id.submit_btn);
        assertEquals(str(toast), toast());
    }
}
