/*
 * Tests the account tab's two-step profile editor: step one holds mail, password, names, phone,
 * gender and picture, and step two holds nationality, diving type, birthday, address, federations
 * and the two switches. A test opens the editor with openEditProfile, moves on with stepTwo, then
 * submits. An empty back stack afterwards means the update was accepted. Results are read back
 * both through the reopened editor and from the backend through me. expect covers the checks the
 * form makes before any request. pickPicture and chooseFederation answer the screens the app opens
 * for the picture and for the federations.
 */
package link.bfast.openyourdive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.net.URL;

import link.bfast.openyourdive.data.model.apiresults.DiverFromID;
import link.bfast.openyourdive.utils.SessionManager;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditProfileTest extends AccountBase {

    /** A gallery app: its pictures have a type. */
    public static class Gallery extends ContentProvider {
        /**
         * Returning true lets Robolectric set the provider up. Only getType gives a real answer;
         * the others return null or 0.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Every uri under this provider reports a PNG type.
         */
        public String getType(Uri u) { return "image/png"; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Answers the picture chooser with a picture of a gallery (typed) or of a provider that tells no type. */
    private static byte[] pickPicture(HomeActivity home, boolean typed) throws Exception {
        // The app starts a chooser for result. The intent it wraps must be a GET_CONTENT request.
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Only the "gallery.test" authority is registered. A uri under "files.test" gets no
        // provider and so no type.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        Uri pic = Uri.parse("content://" + (typed ? "gallery.test" : "files.test") + "/images/7");
        // Real PNG bytes are read from the backend's seed uploads, so the upload can later be
        // compared byte for byte.
        byte[] png = new URL(api.baseUrl() + "uploads/seed/site-liban.png").openStream().readAllBytes();
        // The resolver hands these bytes out for the uri whether or not it has a type.
        shadowOf(home.getContentResolver()).registerInputStreamSupplier(pic, () -> new ByteArrayInputStream(png));
        // The chosen uri comes back to the pending chooser request as a successful result.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(pic));
        idle();
        return png;
    }

    private static View openEditProfile(HomeActivity home, String mail) {
        click(accountTab(home), R.id.editprofile_btn);
        View one = screen(home, R.id.container_acc_menu);
        // The profile has loaded once the mail field holds the diver's mail.
        waitFor("my profile", () -> text(one, R.id.input_mail).equals(mail));
        return one;
    }

    private static View stepTwo(HomeActivity home, View one) {
        click(one, R.id.next_btn);
        View two = screen(home, R.id.container_acc_edit);
        // Step two is ready once its nationality field has been filled.
        waitFor("step 2", () -> !text(two, R.id.input_nationality).isEmpty());
        return two;
    }

    private static void fill(View root, Object... idsAndTexts) {
        // The arguments alternate view id and text, so fill(one, R.id.input_pw, "x") types "x"
        // into the password field. An odd count or a non-Integer id throws.
        for (int i = 0; i < idsAndTexts.length; i += 2) type(root, (Integer) idsAndTexts[i], (String) idsAndTexts[i + 1]);
    }

    /** Fills the fields given, taps the button and expects the toast. */
    private static void expect(View root, int button, int toast, Object... idsAndTexts) {
        fill(root, idsAndTexts);
        tap(root, button);
        // The toast is read right after the tap with no wait, so this only suits checks the form
        // makes before any request.
        assertEquals(str(toast), toast());
    }

    private static void choosePlace(HomeActivity home, String address, double lat, double lon) {
        ((SupportPlaceAutocompleteFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_content4))
                .choosePlace(new Place(address, address, address, new LatLng(lat, lon)));
    }

    /**
     * The address serves as the place's id, name and address.
     */
    private static void chooseFederation(HomeActivity home, View two, int item, String... fields) {
        tap(two, R.id.my_federations_btn);
        // If tapping opens an alert, its positive button is pressed. As the third test shows,
        // confirming it resets the chosen federations.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View fed = screen(home, R.id.container_level);
        Spinner spinner = fed.findViewById(R.id.spinner_fed);
        waitFor("federations", () -> spinner.getAdapter() != null);
        // A negative item picks the spinner's last entry: with 5 entries, -1 selects index 4.
        spinner.setSelection(item < 0 ? spinner.getCount() - 1 : item);
        idle();
        // For a listed federation, the third row of its list is clicked. In the first test this
        // saves the level checked later as "3 Star Diver".
        if (item >= 0) ((ListView) fed.findViewById(R.id.my_list)).performItemClick(null, 2, 2);
        int[] ids = {R.id.input_fedname, R.id.input_level, R.id.input_speciality};
        // The values fill the last of the three fields. One value goes to the speciality, and
        // three go to federation name, level and speciality in that order.
        for (int i = 0; i < fields.length; i++) type(fed, ids[ids.length - fields.length + i], fields[i]);
        click(fed, R.id.saveFed_btn);
    }

    /** What the backend holds of the logged-in diver. */
    private static DiverFromID me(HomeActivity home) throws Exception {
        SessionManager session = new SessionManager(home);
        // The diver is read from the backend with the session's id and token.
        return api().getDiverInfo(session.getUserid(), "Bearer " + session.getToken(), JSON).execute().body();
    }

    @Test
    public void editProfileInTwoSteps() throws Exception {
        // newMail gives a second unused address, used after the change.
        String mail = newDiver("Ana", "Marseille", 43.29, 5.37), newMail = newMail();
        HomeActivity home = launchLoggedIn(mail);
        View one = openEditProfile(home, mail);
        fill(one, R.id.input_mail, newMail, R.id.input_pw, "newsecret1", R.id.input_pw_confirmation, "newsecret1",
                R.id.input_firstname, "Anna", R.id.input_lastname, "Martin", R.id.input_phone, "0611223344");
        click(one, R.id.female_btn);
        click(one, R.id.addpicture_btn); // the storage permission is asked first
        // The first tap only asks for the permission. Once it is granted, the second tap opens the
        // chooser.
        assertEquals(READ_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        click(one, R.id.addpicture_btn);
        // The bytes are kept for the comparison with the stored picture below.
        byte[] picture = pickPicture(home, true);

        View two = stepTwo(home, one);
        assertEquals("PADI", text(two, R.id.list_fed));
        type(two, R.id.input_nationality, "Italian");
        // Apnea is added to the type already marked, which the backend then stores as "both".
        tap(two, R.id.apnea_btn);
        tap(two, R.id.disablebday);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months start at 0, so 2 is March, shown below as 03/14/1985.
        date.updateDate(1985, 2, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        choosePlace(home, "Lyon, France", 45.76, 4.83);
        chooseFederation(home, two, 1, "Nitrox"); // CMAS, 3 Star Diver
        chooseFederation(home, two, -1, "GUE", "Fundamentals", "");
        // Both chosen federations now replace the default PADI.
        assertEquals("CMAS, GUE", text(two, R.id.list_fed));
        ((Switch) two.findViewById(R.id.phone_switch)).toggle();
        ((Switch) two.findViewById(R.id.notify_switch)).toggle();
        tap(two, R.id.submit_btn);
        // An empty back stack means the editor closed after the backend accepted the update.
        waitFor("back to the menu", () -> home.getSupportFragmentManager().getBackStackEntryCount() == 0);

        // what the backend now holds comes back on both steps
        View again = openEditProfile(home, newMail);
        assertEquals("Anna Martin 0611223344", text(again, R.id.input_firstname) + " " + text(again, R.id.input_lastname) + " " + text(again, R.id.input_phone));
        // The female radio's tag holds the drawable it shows, which marks the saved gender.
        assertEquals(R.drawable.radiobox_marked, again.findViewById(R.id.female_radio).getTag());
        ImageView shown = again.findViewById(R.id.addpicture_btn);
        waitFor("my picture", () -> shown.getDrawable() instanceof BitmapDrawable);
        // The stored picture path starts with '/', which substring(1) drops before appending it to
        // the base URL.
        assertArrayEquals(picture, new URL(api.baseUrl() + me(home).getPicture().getPath().substring(1)).openStream().readAllBytes());
        View twoAgain = stepTwo(home, again);
        // The address and birthday come back as field hints, not as text.
        assertEquals("Italian CMAS, GUE Lyon, France 03/14/1985", text(twoAgain, R.id.input_nationality) + " " + text(twoAgain, R.id.list_fed)
                + " " + ((TextView) twoAgain.findViewById(R.id.input_address)).getHint() + " " + ((TextView) twoAgain.findViewById(R.id.input_bday)).getHint());
        DiverFromID saved = me(home);
        assertEquals("both 3 Star Diver Nitrox false", saved.getDivingType() + " " + saved.getDivingLevels().get(0).getName() + " "
                + saved.getDivingLevels().get(0).getDivingSpeciality().getSpeciality() + " " + saved.isShowPhoneInProfile());
        // Logging in with the new mail and password proves both were saved. The toggled notify
        // switch shows up as email notifications on.
        assertTrue(api().getMe("Bearer " + api().loginDiver(newMail, "newsecret1").execute().body().token, JSON).execute().body().isEmailNotifs());
    }

    @Test
    public void stepOneChecksEachChangedField() throws Exception {
        String mail = newDiver("Ana", "Marseille", 43.29, 5.37);
        HomeActivity home = launchLoggedIn(mail);
        View one = openEditProfile(home, mail);
        // A mail without a full domain is refused.
        expect(one, R.id.next_btn, R.string.form_mail, R.id.input_mail, "ana@example");
        // The mail is restored so that the next check reached is the six-character password.
        expect(one, R.id.next_btn, R.string.form_pw, R.id.input_mail, mail, R.id.input_pw, "short1");
        expect(one, R.id.next_btn, R.string.form_pw_conf, R.id.input_pw, "longsecret1", R.id.input_pw_confirmation, "longsecret2");
        click(one, R.id.male_btn); // no gender marked
        // The password is cleared so that the checks move on to the gender.
        expect(one, R.id.next_btn, R.string.form_gender, R.id.input_pw, "");
        click(one, R.id.female_btn);
        expect(one, R.id.next_btn, R.string.form_lastname, R.id.input_lastname, "");
        // A one-letter last name fails the length check.
        expect(one, R.id.next_btn, R.string.form_lastname_length, R.id.input_lastname, "X");
        click(one, R.id.male_btn); // back to the saved gender and name
        expect(one, R.id.next_btn, R.string.form_firstname, R.id.input_lastname, "Test", R.id.input_firstname, "");
        // A one-letter first name fails the length check.
        expect(one, R.id.next_btn, R.string.form_firstname_length, R.id.input_firstname, "A");
        type(one, R.id.input_firstname, "Ana");
        View two = stepTwo(home, one);
        tap(two, R.id.submit_btn);
        waitFor("back to the menu", () -> home.getSupportFragmentManager().getBackStackEntryCount() == 0);
        // Gender, first name and last name are the values saved before this test's edits.
        assertEquals("m Ana Test", me(home).getGender() + " " + me(home).getFirstname() + " " + me(home).getLastname());
    }

    @Test
    public void stepTwoChecksAndRefusals() throws Exception {
        String taken = newDiver("Bea", "Marseille", 43.29, 5.37), mail = newDiver("Ana", "Marseille", 43.29, 5.37);
        HomeActivity home = launchLoggedIn(mail);
        View one = openEditProfile(home, mail);
        // Bea's mail makes the backend refuse the update below.
        type(one, R.id.input_mail, taken);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        click(one, R.id.addpicture_btn);
        pickPicture(home, false); // its provider tells no type: it is not sent
        View two = stepTwo(home, one);
        // An empty nationality is refused before any request.
        expect(two, R.id.submit_btn, R.string.form_nationality, R.id.input_nationality, "");
        type(two, R.id.input_nationality, "French");
        // This place is refused at once with its own toast.
        choosePlace(home, "Atlantis", 0, 0);
        assertEquals(str(R.string.incorrect_place), toast());
        tap(two, R.id.scuba_btn); // no diving type
        expect(two, R.id.submit_btn, R.string.form_divingtype);
        // The second tap marks scuba again, so the diving type check passes.
        tap(two, R.id.scuba_btn);
        tap(two, R.id.submit_btn); // the mail of another diver
        // The backend refuses the other diver's mail.
        waitForToast(R.string.update_user_req_fail);
        // The untyped picture was never stored.
        assertNull(me(home).getPicture());
        tap(two, R.id.my_federations_btn); // reset, none chosen
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // With no federation left, the submit is refused.
        expect(two, R.id.submit_btn, R.string.form_federation);
    }

    @Test
    public void aRefusedUpdateIsSentAgain() throws Exception {
        String taken = newDiver("Bea", "Marseille", 43.29, 5.37), mail = newDiver("Ana", "Marseille", 43.29, 5.37);
        HomeActivity home = launchLoggedIn(mail);
        View one = openEditProfile(home, mail);
        fill(one, R.id.input_mail, taken, R.id.input_firstname, "Anna");
        View two = stepTwo(home, one);
        ((Switch) two.findViewById(R.id.phone_switch)).toggle();
        tap(two, R.id.submit_btn);
        waitForToast(R.string.update_user_req_fail);
        api().updateMyself(id(taken), bearer(taken), JSON, "{\"email\":\"" + newMail() + "\"}").execute(); // the mail is free again
        // The same screen is submitted again without any edits.
        tap(two, R.id.submit_btn);
        waitFor("back to the menu", () -> home.getSupportFragmentManager().getBackStackEntryCount() == 0);
        // After the retry, both the step-one name and the step-two switch are saved.
        assertEquals("Anna false", me(home).getFirstname() + " " + me(home).isShowPhoneInProfile());
    }
}
