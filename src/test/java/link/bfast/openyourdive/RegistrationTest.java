/*
 * Tests guest registration, which is a two-screen flow reached from the login screen's register
 * link. The main test picks a picture through the storage permission and a content Uri, then fills
 * both steps. It logs in as the new diver and compares every stored field with the divers/me
 * answer from the API, including the uploaded picture bytes. The other two tests walk the
 * validation toasts of each step in the order the forms check them. The last of them ends with the
 * backend refusing an address that is already registered.
 */
package link.bfast.openyourdive;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import link.bfast.openyourdive.data.model.apiresults.MyselfDiver;
import link.bfast.openyourdive.data.model.federation.DivingLevel;
import link.bfast.openyourdive.utils.SessionManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationTest extends JobTest {

    /**
     * Looks fragments up by tag; the tags used are registrationfragment, registrationlevel,
     * loginfragment and fedfragtag.
     */
    private static View view(HomeActivity home, String tag) {
        return home.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The guest's way in: tab bar, login screen, "register". */
    private static HomeActivity openRegistration() {
        HomeActivity home = launch(false);
        click(home.getWindow().getDecorView(), R.id.disabletab);
        click(view(home, "loginfragment"), R.id.register_lnk);
        return home;
    }

    private static void fillStep1(View v, String mail, String pw, String pw2, String last, String first) {
        type(v, R.id.input_mail, mail);
        type(v, R.id.input_pw, pw);
        type(v, R.id.input_pw_confirmation, pw2);
        type(v, R.id.input_lastname, last);
        type(v, R.id.input_firstname, first);
    }

    /**
     * DatePicker months are zero-based, so chooseDate(v, 1992, 2, 14) stores 1992-03-14, as the
     * profile check at the end asserts.
     */
    private static void chooseDate(View v, int year, int month, int day) {
        tap(v, R.id.disablebday);
        // Taking the latest dialog relies on the tap having just opened the date picker.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.getDatePicker().updateDate(year, month, day);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Every chosen place gets the same coordinates, 43.3 and 5.4, whatever its address. Only the
     * address text varies between calls.
     */
    private static void choosePlace(HomeActivity home, String address) {
        ((SupportPlaceAutocompleteFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_content5))
                .choosePlace(new Place("p", address, address, new LatLng(43.3, 5.4)));
    }

    /** Opens the federation picker and waits for its list. */
    private static Spinner federations(View v) {
        tap(v, R.id.my_federations_btn);
        Spinner spinner = v.findViewById(R.id.spinner_fed);
        // The spinner's adapter is set only once the federations have loaded. The idle afterwards
        // lets the resulting UI work run.
        waitFor("federations", () -> spinner.getAdapter() != null);
        idle();
        return spinner;
    }

    private static void otherFederation(HomeActivity home, View v, String name, String level) {
        Spinner spinner = federations(v);
        // The last spinner entry opens the free-entry form, where the federation name and level
        // are typed by hand.
        spinner.setSelection(spinner.getAdapter().getCount() - 1);
        idle();
        View other = view(home, "fedfragtag");
        type(other, R.id.input_fedname, name);
        type(other, R.id.input_level, level);
        click(other, R.id.saveFed_btn);
    }

    @Test
    public void registersAndSeesOwnProfile() throws Exception {
        HomeActivity home = openRegistration();
        assertEquals(str(R.string.registration_tb_title), home.getToolbarTitle());
        View v = view(home, "registrationfragment");
        // a picture: the storage permission first, then the picker answers a content Uri
        click(v, R.id.addpicture_btn);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The shadow grant alone does not resume the flow. The activity's permission callback must
        // also be driven by hand with a granted result.
        home.onRequestPermissionsResult(6385, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The toast shows that the callback ran.
        assertEquals(str(R.string.permission_granted), toast());
        // The second tap, now permitted, fires a chooser wrapping an ACTION_GET_CONTENT intent.
        click(v, R.id.addpicture_btn);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG whose exact bytes are later compared with the picture downloaded from the
        // server.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // The content resolver serves those bytes for the picked Uri, so the app can read the
        // image when the chooser result arrives.
        shadowOf(home.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertNotNull(((ImageView) v.findViewById(R.id.addpicture_btn)).getDrawable());
        String mail = newMail();
        fillStep1(v, mail, PASSWORD, PASSWORD, "Martin", "Zoe");
        type(v, R.id.input_phone, "0611223344");
        click(v, R.id.female_btn);
        click(v, R.id.next_btn);

        // step 2: birth date, nationality, residence, both diving types, two federations, terms, switches
        v = view(home, "registrationlevel");
        chooseDate(v, 1992, 2, 14);
        type(v, R.id.input_nationality, "French");
        choosePlace(home, "Marseille, Provence, France");
        tap(v, R.id.scuba_btn);
        tap(v, R.id.apnea_btn);
        Spinner spinner = federations(v);
        ImageView logo = spinner.getSelectedView().findViewById(R.id.spinner_logo);
        // The logo in the selected spinner row loads asynchronously, hence the wait before going
        // on.
        waitFor("federation logo", () -> logo.getDrawable() != null);
        View padi = view(home, "fedfragtag");
        ((ListView) padi.findViewById(R.id.my_list)).performItemClick(null, 1, 1);
        type(padi, R.id.input_speciality, "Nitrox");
        click(padi, R.id.saveFed_btn);
        otherFederation(home, v, "ANMP", "MF1");
        // The list shows the saved federations in the order they were added, joined with ", ".
        assertEquals("PADI, ANMP", text(v, R.id.list_fed));
        tap(v, R.id.cgu_btn);
        // The terms page loads from the API base URL, so baseUrl() ends with a slash.
        assertEquals(api.baseUrl() + "static/html/terms", shadowOf((WebView) v.findViewById(R.id.webView2)).getLastLoadedUrl());
        click(v, R.id.ok_btn);
        // Ok removes the web view from the layout.
        assertNull(v.findViewById(R.id.webView2));
        ((Switch) v.findViewById(R.id.notify_switch)).setChecked(true);
        tap(v, R.id.submit_btn);
        // A successful registration replaces the form with the login screen; both conditions must
        // hold at once.
        waitFor("login screen", () -> home.getSupportFragmentManager().findFragmentByTag("registrationfragment") == null
                && home.getSupportFragmentManager().findFragmentByTag("loginfragment") != null);

        // log in as the new diver: divers/me holds what was entered, and the uploaded picture
        login(home, mail, PASSWORD);
        // Login completes when the session stores a non-empty user id.
        waitFor("logged in", () -> !new SessionManager(home).getUserid().isEmpty());
        MyselfDiver me = me(bearer(mail));
        // The picture path starts with "/". It is dropped because baseUrl() already ends with one.
        assertArrayEquals(png.toByteArray(), new URL(api.baseUrl() + me.getPicture().getPath().substring(1)).openStream().readAllBytes());
        // Coordinates follow the GeoJSON order longitude, latitude, so index 1 is the 43.3
        // latitude set by choosePlace.
        assertEquals(43.3, me.getHomeLocation().getCoordinates().get(1), 1e-9);
        StringBuilder feds = new StringBuilder();
        for (DivingLevel l : me.getDivingLevels())
            feds.append(l.getDivingFederation().getName()).append(' ').append(l.getName()).append(' ').append(l.getDivingSpeciality() == null ? "" : l.getDivingSpeciality().getSpeciality()).append(';');
        // Female is stored as "w". "Marseille, Provence, France" splits into city "Marseille,
        // Provence" and country "France". Scuba plus apnea gives "both", and the notify switch
        // shows as email notifications true.
        assertEquals("Zoe|Martin|0611223344|w|1992-03-14|French|Marseille, Provence|France|both|PADI Advanced Open Water Diver Nitrox;ANMP MF1 ;|false|true",
                String.join("|", me.getFirstname(), me.getLastname(), me.getPhone(), me.getGender(), me.getBirthdate(), me.getNationality(), me.getCity(),
                        me.getCountry(), me.getDivingType(), feds, String.valueOf(me.isShowPhoneInProfile()), String.valueOf(me.isEmailNotifs())));
    }

    @Test
    public void stepOneChecks() {
        HomeActivity home = openRegistration();
        View v = view(home, "registrationfragment");
        click(v, R.id.addpicture_btn);
        // The permission is denied, so the activity drained below may have started anything except
        // a chooser.
        home.onRequestPermissionsResult(6385, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; )
            assertNotEquals("no picker without the permission", Intent.ACTION_CHOOSER, i.getAction());
        String mail = newMail();
        // Each row is paired by index with a toast in the next array. Rows 0 to 3 never choose a
        // gender, so row 3, valid otherwise, fails on gender.
        String[][] forms = {{"zoe@example", PASSWORD, PASSWORD, "Martin", "Zoe"}, {mail, "short", "short", "Martin", "Zoe"},
                {mail, PASSWORD, PASSWORD + "x", "Martin", "Zoe"}, {mail, PASSWORD, PASSWORD, "Martin", "Zoe"},
                {mail, PASSWORD, PASSWORD, "", "Zoe"}, {mail, PASSWORD, PASSWORD, "M", "Zoe"},
                {mail, PASSWORD, PASSWORD, "Martin", ""}, {mail, PASSWORD, PASSWORD, "Martin", "Z"}};
        int[] toasts = {R.string.form_mail, R.string.form_pw, R.string.form_pw_conf, R.string.form_gender, R.string.form_lastname,
                R.string.form_lastname_length, R.string.form_firstname, R.string.form_firstname_length};
        for (int i = 0; i < forms.length; i++) {
            // Gender is set only before row 4, so rows 4 to 7 each fail only on their own name
            // field. One-letter names hit the length toasts.
            if (i == 4) click(v, R.id.male_btn);
            fillStep1(v, forms[i][0], forms[i][1], forms[i][2], forms[i][3], forms[i][4]);
            click(v, R.id.next_btn);
            assertEquals(str(toasts[i]), toast());
            // No failed check may advance to step 2.
            assertNull(home.getSupportFragmentManager().findFragmentByTag("registrationlevel"));
        }
        click(v, R.id.female_btn);
        // The radio images record their drawable in the view tag. Choosing female marks it and
        // blanks male.
        assertEquals(R.drawable.radiobox_blank, v.findViewById(R.id.male_radio).getTag());
        assertEquals(R.drawable.radiobox_marked, v.findViewById(R.id.female_radio).getTag());
    }

    @Test
    public void stepTwoChecks() {
        // The mail of an already registered diver, kept so the final submission is refused by the
        // backend.
        String taken = newDiver("Ana", "Marseille", 43.29, 5.37);
        HomeActivity home = openRegistration();
        View v = view(home, "registrationfragment");
        fillStep1(v, taken, PASSWORD, PASSWORD, "Martin", "Zoe");
        click(v, R.id.male_btn);
        click(v, R.id.next_btn);
        v = view(home, "registrationlevel");
        tap(v, R.id.submit_btn);
        assertEquals(str(R.string.form_date), toast());
        chooseDate(v, 1985, 6, 1);
        tap(v, R.id.submit_btn);
        assertEquals(str(R.string.form_nationality), toast());
        type(v, R.id.input_nationality, "Belgian");
        tap(v, R.id.submit_btn);
        assertEquals(str(R.string.form_address), toast());
        // A bare city name is refused with incorrect_place and leaves the address empty, as the
        // next submit shows; "Cassis, France" is accepted.
        choosePlace(home, "Marseille");
        assertEquals(str(R.string.incorrect_place), toast());
        tap(v, R.id.submit_btn);
        assertEquals(str(R.string.form_address), toast());
        choosePlace(home, "Cassis, France");
        tap(v, R.id.submit_btn);
        assertEquals(str(R.string.form_divingtype), toast());
        tap(v, R.id.apnea_btn);
        tap(v, R.id.submit_btn);
        assertEquals(str(R.string.form_federation), toast());
        // the picker left before its federations arrive; then its own checks: a listed federation needs a level,
        // another one a name and a level
        synchronized (api) {
            tap(v, R.id.my_federations_btn);
            home.onBackPressed();
            idle();
        }
        Spinner spinner = federations(v);
        // Saving a listed federation with no level chosen gives form_federation_level_alt.
        click(view(home, "fedfragtag"), R.id.saveFed_btn);
        assertEquals(str(R.string.form_federation_level_alt), toast());
        // The last entry again switches to the free-entry form.
        spinner.setSelection(spinner.getAdapter().getCount() - 1);
        idle();
        View other = view(home, "fedfragtag");
        type(other, R.id.input_level, "MF1");
        click(other, R.id.saveFed_btn);
        assertEquals(str(R.string.form_federation_name), toast());
        type(other, R.id.input_fedname, "ANMP");
        // The level is cleared so that, with the name now present, the level check alone fails.
        type(other, R.id.input_level, "");
        click(other, R.id.saveFed_btn);
        assertEquals(str(R.string.form_federation_level), toast());
        type(other, R.id.input_level, "MF1");
        click(other, R.id.saveFed_btn);
        // Only the successful save was added; the refused attempts left nothing in the list.
        assertEquals("ANMP", text(v, R.id.list_fed));
        // the backend refuses a mail already in use
        tap(v, R.id.submit_btn);
        waitForToast(R.string.invalid_data);
        // After the backend refusal the user stays on step 2.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("registrationlevel"));
    }
}
