/*
 * Runs the second page of profile editing: it takes the changes collected on the first page as
 * fragment arguments, loads the current account and diver profile into the form, and on submit
 * sends only what differs. newInstance packs the first page's values into arguments, onCreate
 * copies the non-empty ones into updateContent, and onCreateView builds the form and starts getMe,
 * which chains to getDiverMe and then fillFields. Submit runs checkForm, which validates and adds
 * changed fields, then updateMyself, which turns updateContent into up to three requests (profile
 * JSON, picture, federations) and pops two back-stack entries once the request that decides
 * navigation succeeds. The session store supplies the token and user id and keeps the switch and
 * residency values.
 */
package link.bfast.openyourdive.actions.account;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;
import com.google.gson.JsonObject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import link.bfast.openyourdive.HomeActivity;
import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.registration.FedCallbackRegistrationStep2;
import link.bfast.openyourdive.actions.registration.RegistrationFedFragment;
import link.bfast.openyourdive.data.model.apiresults.DiverFromID;
import link.bfast.openyourdive.data.model.apiresults.MyselfDiver;
import link.bfast.openyourdive.data.model.federation.FedChoice;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.Dialogs;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.FileUtils;
import link.bfast.openyourdive.utils.SessionManager;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles its own clicks and switch changes, with onClick and onCheckedChanged dispatching on the
 * view id. The fields hold the form views, values picked by the user that wait for submit (bday,
 * homeLocation, city, country, federation lists), and flags telling checkForm and updateMyself
 * what changed.
 */
public class AccountEditProfile2 extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    //global object from last step
    private HashMap<String, String> updateContent;
    /**
     * Values from the first page; phone uses "-1" rather than empty as its not-given marker,
     * matching the default read in onCreate. file holds a Uri string parsed in updateMyself, bday
     * the picked date as yyyy-MM-dd, and descriptionString the text part sent with a picture.
     */
    private String mail, pw, gender, lastname, firstname, phone = "-1", file, bday, descriptionString;
    private TextInputEditText input_bday, input_address, input_nationality;
    private View view;
    private ImageView scuba_radio, apnea_radio;
    private TextView list_fed;
    private Switch phone_switch, notify_switch;
    /**
     * Null until the birth date picker is first opened; afterwards the same Calendar is reused, so
     * the picker reopens on the last chosen date.
     */
    private Calendar selectedDate;
    /**
     * Set in onAttach; used both to host the place autocomplete fragment and to push the
     * federation chooser.
     */
    private FragmentManager newFragmentManager;
    /**
     * Diver profile from getDiverMe; stays null until that call succeeds, and submit is ignored
     * while it is null because checkForm reads it.
     */
    private DiverFromID myself;
    /**
     * homeLocation is "latitude,longitude" from the picked place; city and country start from the
     * stored profile in fillFields and are replaced when a place is picked.
     */
    private String homeLocation, country, city;
    private Context context;
    private SupportPlaceAutocompleteFragment autocompleteFragment;
    /**
     * Picture part built by uploadFile; null when no file could be resolved, which keeps the
     * picture upload from being sent.
     */
    private MultipartBody.Part body = null;
    /**
     * sdf is the wire format for birth dates (yyyy-MM-dd); sdfDisplay is the locale-dependent
     * format shown in the hint.
     */
    private SimpleDateFormat sdf;
    private SimpleDateFormat sdfDisplay;
    /**
     * Federation names chosen while this view lives, handed to the chooser each time it opens.
     */
    private ArrayList<String> mListfed;
    private SessionManager session;
    /**
     * isPlaceSet makes checkForm send the residency; listfedChanged turns true once the user
     * agrees to reset the federations, and from then on makes updateMyself send them and decides
     * which response navigates back.
     */
    private boolean isPlaceSet = false, listfedChanged = false;
    /**
     * Set only by the date picker callback; while false the birth date is never sent, even though
     * the hint shows the stored one.
     */
    private Boolean isBdayChosen = false;
    /**
     * Full federation choices in pick order; updateMyself sends their name, level and speciality
     * as three parallel lists.
     */
    private List<FedChoice> childChoicesBis;
    /**
     * Elapsed-realtime stamp of the last accepted click, used by onClick to drop repeat taps.
     */
    private long mLastClickTime = 0;
    /**
     * Birth date string from getMe, kept until fillFields parses it, since the diver profile call
     * does not supply it.
     */
    private String tmpBirthday = "";
    /**
     * Set in updateMyself when a picture part was built; controls whether the picture request is
     * sent and whether the profile response navigates back.
     */
    private boolean imageChanged = false;

    /**
     * Empty public constructor, which the framework needs to recreate the fragment; newInstance is
     * the way to create one with its arguments set.
     */
    public AccountEditProfile2() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if (view != null) {
            // A view kept from an earlier pass may still be attached to a parent, so it is
            // detached before a new one is inflated in its place.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.account_edit_profile2, container, false);

        if (view == null)
            return null;

        list_fed = (TextView) view.findViewById(R.id.list_fed);

        input_bday = (TextInputEditText) view.findViewById(R.id.input_bday);
        RelativeLayout birthdateChoiceBtn = (RelativeLayout) view.findViewById(R.id.birthdate_choice_btn);
        FrameLayout disableBday = (FrameLayout) view.findViewById(R.id.disablebday);
        input_nationality = (TextInputEditText) view.findViewById(R.id.input_nationality);

        TextView diving_level_text = (TextView) view.findViewById(R.id.diving_level_text);
        TextView activities_text = (TextView) view.findViewById(R.id.activities_text);
        scuba_radio = (ImageView) view.findViewById(R.id.scuba_radio);
        apnea_radio = (ImageView) view.findViewById(R.id.apnea_radio);
        LinearLayout scuba_btn = (LinearLayout) view.findViewById(R.id.scuba_btn);
        LinearLayout apnea_btn = (LinearLayout) view.findViewById(R.id.apnea_btn);
        RelativeLayout myFederationsBtn = (RelativeLayout) view.findViewById(R.id.my_federations_btn);

        AppCompatButton submit_btn = (AppCompatButton) view.findViewById(R.id.submit_btn);

        phone_switch = (Switch) view.findViewById(R.id.phone_switch);
        notify_switch = (Switch) view.findViewById(R.id.notify_switch);

        input_address = (TextInputEditText) view.findViewById(R.id.input_address);
        RelativeLayout addressChoiceBtn = (RelativeLayout) view.findViewById(R.id.address_choice_btn);

        diving_level_text.setTypeface(diving_level_text.getTypeface(), Typeface.BOLD);
        activities_text.setTypeface(activities_text.getTypeface(), Typeface.BOLD);

        disableBday.setOnClickListener(this);
        scuba_btn.setOnClickListener(this);
        apnea_btn.setOnClickListener(this);
        myFederationsBtn.setOnClickListener(this);

        submit_btn.setOnClickListener(this);

        // Reset on every view creation, like childChoicesBis below, so choices from an earlier
        // pass are dropped.
        mListfed = new ArrayList<>();

        // context comes from onAttach, which runs before onCreateView, so it is already set here.
        session = new SessionManager(context);

        String birthdateFormat;
        // Any display language other than the one named by R.string.locale_fr shows month first.
        // Example: 5 March 1990 is shown as 03/05/1990, or as 05/03/1990 when the names match.
        if (!Locale.getDefault().getDisplayLanguage().equals(getString(R.string.locale_fr)))
            birthdateFormat = "MM/dd/yyyy";
        else
            birthdateFormat = "dd/MM/yyyy";

        // Non-lenient parsing rejects impossible dates such as 1990-02-30 instead of rolling them
        // into March.
        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        sdf.setLenient(false);

        sdfDisplay = new SimpleDateFormat(birthdateFormat, Locale.getDefault());
        sdfDisplay.setLenient(false);

        input_bday.setHint(R.string.birthdate);
        input_bday.setHintTextColor(getResources().getColor(R.color.mediumgrey));
        // The row itself is disabled and the date appears only as a hint; taps are handled through
        // the disablebday view registered above, which opens the picker in onClick.
        birthdateChoiceBtn.setEnabled(false);

        scuba_radio.setImageResource(R.drawable.radiobox_blank);
        scuba_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
        // The tag holds the drawable id currently shown and serves as the checked state that
        // switchImageView and checkForm read. Both boxes must start blank here because fillFields
        // toggles them rather than setting them.
        scuba_radio.setTag(R.drawable.radiobox_blank);

        apnea_radio.setImageResource(R.drawable.radiobox_blank);
        apnea_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
        apnea_radio.setTag(R.drawable.radiobox_blank);

        phone_switch.setOnCheckedChangeListener(this);
        notify_switch.setOnCheckedChangeListener(this);

        childChoicesBis = new ArrayList<>();

        input_address.setHint(R.string.address);
        input_address.setHintTextColor(getResources().getColor(R.color.mediumgrey));
        // As with the birth date, the address row is disabled and shows its value as a hint; the
        // place autocomplete fragment supplies the input.
        addressChoiceBtn.setEnabled(false);

        // The autocomplete fragment is created only when absent; onDestroyView removes it and
        // nulls the field, so the next view creation adds a fresh one into fragment_content4.
        if (autocompleteFragment == null) {
            autocompleteFragment = new SupportPlaceAutocompleteFragment();
            FragmentTransaction transaction = newFragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_content4, autocompleteFragment);
            transaction.commit();
        }

        // Suggestions are restricted to cities.
        AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES).build();
        autocompleteFragment.setFilter(typeFilter);
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                removeFocus();

                // The address is split with R.string.separatorlocation; the last piece becomes the
                // country and all earlier pieces form the city. Example: pieces A, B, C give a
                // city built from A and B with the onecommaonespacebetween format, and country C.
                // Fewer than two pieces return early, leaving the previous place and isPlaceSet
                // untouched.
                String[] address = place.getAddress().toString().split(getResources().getString(R.string.separatorlocation));
                if (address.length < 2) {
                    Toast.makeText(context, R.string.incorrect_place, Toast.LENGTH_SHORT).show();
                    return;
                }
                country = address[address.length - 1].toString();
                city = address[0].toString();

                for (int i = 1; i < address.length - 1; i++) {
                    city = getResources().getString(R.string.onecommaonespacebetween, city, address[i].toString());
                }
                isPlaceSet = true;

                // Stored as "latitude,longitude"; updateMyself later splits it with the
                // separatorlocation string and takes index 0 as latitude and index 1 as longitude.
                homeLocation = place.getLatLng().latitude + "," + place.getLatLng().longitude;

                // Shown as the hint, not the text, matching how fillFields shows the stored
                // address.
                input_address.setHint(getResources().getString(R.string.onecommaonespacebetween, city, country));
            }

            @Override
            public void onError(Status status) {
                // Autocomplete errors are only logged; the form keeps its previous place.
                Log.i("DEBUG", "An error occurred: " + status);
            }
        });

        // Starts the load chain getMe, getDiverMe, fillFields; the form is filled asynchronously
        // after this returns.
        getMe();

        return view;
    }

    /**
     * Copies only the seven known keys into the arguments bundle and drops any other key. The loop
     * removes every entry as it goes, so the caller's map is empty afterwards.
     */
    public static AccountEditProfile2 newInstance(HashMap<String, String> infos) {
        final AccountEditProfile2 fragmentAccount = new AccountEditProfile2();

        Bundle args = new Bundle();

        for (Iterator<Map.Entry<String, String>> it = infos.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            if (entry.getKey().equals("mail")) {
                args.putString("mail", entry.getValue().toString());
            } else if (entry.getKey().equals("pw")) {
                args.putString("pw", entry.getValue().toString());
            } else if (entry.getKey().equals("gender")) {
                args.putString("gender", entry.getValue().toString());
            } else if (entry.getKey().equals("lastname")) {
                args.putString("lastname", entry.getValue().toString());
            } else if (entry.getKey().equals("firstname")) {
                args.putString("firstname", entry.getValue().toString());
            } else if (entry.getKey().equals("phone")) {
                args.putString("phone", entry.getValue().toString());
            } else if (entry.getKey().equals("file")) {
                args.putString("file", entry.getValue().toString());
            }
            it.remove();
        }
        fragmentAccount.setArguments(args);

        return fragmentAccount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // updateContent collects the fields to send, keyed by internal names that updateMyself
        // maps to API names; the first page's values enter it only when non-empty.
        updateContent = new HashMap<String, String>();

        mail = getArguments().getString("mail", "");
        if (!mail.equals("")) updateContent.put("mail", mail);

        pw = getArguments().getString("pw", "");
        if (!pw.equals("")) updateContent.put("pw", pw);

        gender = getArguments().getString("gender", "");
        if (!gender.equals("")) updateContent.put("gender", gender);

        lastname = getArguments().getString("lastname", "");
        if (!lastname.equals("")) updateContent.put("lastname", lastname);

        firstname = getArguments().getString("firstname", "");
        if (!firstname.equals("")) updateContent.put("firstname", firstname);

        // Phone is compared against "-1" instead of empty, so an empty phone string from the first
        // page is still sent.
        phone = getArguments().getString("phone", "-1");
        if (!phone.equals("-1")) updateContent.put("phone", phone);

        file = getArguments().getString("file", "");
        if (!file.equals("")) updateContent.put("file", file);
    }

    @Override
    public void onAttach(Context context) {
        // getFragmentManager is the manager that holds this fragment, so the autocomplete fragment
        // and federation chooser go into that same manager.
        newFragmentManager = getFragmentManager();
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without an attached activity nothing is removed and autocompleteFragment keeps its
        // value, so the next onCreateView reuses it. commitAllowingStateLoss lets the removal run
        // even after state was saved.
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(autocompleteFragment).commitAllowingStateLoss();
            autocompleteFragment = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores any click within 1000 ms of the last accepted one. Example: accepted at 5000 ms,
        // a tap at 5600 ms is dropped without moving the stamp, and one at 6100 ms goes through.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.disablebday:
                removeFocus();
                hideKeyboard(context);
                // The first opening starts the picker on today; the Calendar is then shared with
                // the callback below.
                if (selectedDate == null) {
                    // Get current date
                    selectedDate = Calendar.getInstance();
                }

                int year = selectedDate.get(Calendar.YEAR);
                int month = selectedDate.get(Calendar.MONTH);
                int day = selectedDate.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Only a confirmed date marks the birth date for sending; cancelling
                        // leaves the flag and bday as they were.
                        isBdayChosen = true;
                        // Set selected date into the calendar
                        selectedDate.set(Calendar.YEAR, year);
                        // MONTH is zero-based in both DatePicker and Calendar, so monthOfYear
                        // passes through unchanged; 2 means March.
                        selectedDate.set(Calendar.MONTH, monthOfYear);
                        selectedDate.set(Calendar.DATE, dayOfMonth);
                        input_bday.setHint(sdfDisplay.format(selectedDate.getTime()));
                        // bday in yyyy-MM-dd, such as 1990-03-05, is the value checkForm puts into
                        // updateContent.
                        bday = sdf.format(selectedDate.getTime());
                    }
                };

                DatePickerDialog dialog = Dialogs.createDatePicker(context, callback, year, month, day, getString(R.string.calendar_cancel));
                dialog.show();
                break;
            case R.id.scuba_btn:
                removeFocus();
                hideKeyboard(context);
                // The two boxes toggle independently; checkForm reads both marked as "both".
                switchImageView(scuba_radio);
                break;
            case R.id.apnea_btn:
                removeFocus();
                hideKeyboard(context);
                switchImageView(apnea_radio);
                break;
            case R.id.my_federations_btn:
                removeFocus();
                hideKeyboard(context);
                // The first press asks before clearing the shown federations; once confirmed,
                // listfedChanged stays true and later presses open the chooser directly, appending
                // to the list. Answering no leaves the loaded list as it was.
                if (list_fed != null) {
                    if (!listfedChanged) {
                        new AlertDialog.Builder(context)
                                .setIcon(R.drawable.newlogobleu)
                                .setTitle(R.string.reset_federations_title)
                                .setMessage(R.string.reset_federations_dialog)
                                .setPositiveButton(R.string.yes_answer, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        listfedChanged = true;
                                        // Clearing the text matters because checkForm rejects a
                                        // submit while list_fed is empty, so at least one
                                        // federation must then be picked.
                                        list_fed.setText("");
                                        loadFedEdition();
                                    }
                                })
                                .setNegativeButton(R.string.no_answer, null).show();
                    } else {
                        loadFedEdition();
                    }
                }
                break;
            case R.id.submit_btn:
                // Submit does nothing until the diver profile has loaded. checkForm may add
                // entries to updateContent before it rejects the form, and those entries stay for
                // the next attempt.
                if (myself != null && checkForm()) {
                    updateMyself();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Turning focusability off and back on drops the focus from the nationality field, the only
     * typed input here, while leaving it tappable again.
     */
    private void removeFocus() {
        input_nationality.setFocusableInTouchMode(false);
        input_nationality.setFocusable(false);
        input_nationality.setFocusableInTouchMode(true);
        input_nationality.setFocusable(true);
    }

    /**
     * context must be an Activity because of the cast; with no focused view there is no window
     * token and nothing is hidden.
     */
    public static void hideKeyboard(Context context) {
        InputMethodManager inputManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);

        View v = ((Activity) context).getCurrentFocus();
        if (v == null)
            return;

        if (inputManager != null)
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Opens the federation chooser over container_level with the names chosen so far. Each choice
     * it reports is added to both lists and appended to the shown text, joined with the
     * onecommaonespacebetween format after the first. The transaction goes on the back stack so
     * going back closes the chooser; without a fragment manager nothing opens.
     */
    public void loadFedEdition() {
        RegistrationFedFragment customFragmentFed = RegistrationFedFragment.newInstance(mListfed);
        customFragmentFed.setCustomCallbackData(new FedCallbackRegistrationStep2() {
            @Override
            public void onFedChoiceDoneTwo(FedChoice fedChoice) {
                mListfed.add(fedChoice.getFedName());
                childChoicesBis.add(fedChoice);
                String list_text = list_fed.getText().toString();
                if (list_text.length() != 0)
                    list_fed.setText(getResources().getString(R.string.onecommaonespacebetween, list_text, fedChoice.getFedName()));
                else
                    list_fed.setText(fedChoice.getFedName());
            }
        });

        if (newFragmentManager != null) {
            FragmentTransaction customtransactionFed = newFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.animator.slide_right, R.animator.slide_right)
                    .add(R.id.container_level, customFragmentFed);
            customtransactionFed.addToBackStack(null);
            customtransactionFed.commit();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only clears focus and the keyboard; switch states are read at submit time by checkForm.
        // setChecked in fillFields also passes through here.
        switch (buttonView.getId()) {
            case R.id.phone_switch:
                removeFocus();
                hideKeyboard(context);
                break;
            case R.id.notify_switch:
                removeFocus();
                hideKeyboard(context);
                break;
            default:
                break;
        }
    }

    /**
     * Toggles between blank and marked and records the state in the tag, so the drawable itself is
     * never compared; two calls restore the starting state.
     */
    private void switchImageView(ImageView imageView) {
        if ((int) imageView.getTag() == R.drawable.radiobox_blank) {
            imageView.setImageResource(R.drawable.radiobox_marked);
            imageView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.oydblue), PorterDuff.Mode.SRC_IN));
            imageView.setTag(R.drawable.radiobox_marked);
        } else {
            imageView.setImageResource(R.drawable.radiobox_blank);
            imageView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
            imageView.setTag(R.drawable.radiobox_blank);
        }
    }

    /**
     * Validates the form and adds to updateContent only what differs from the loaded profile or
     * session, returning false with a toast on a blank nationality, no diving type or an empty
     * federation list. Entries added before a failing check stay in updateContent.
     */
    private boolean checkForm() {
        if (isBdayChosen)
            updateContent.put("bday", bday);

        String my_nationality = input_nationality.getText().toString();
        // An unchanged nationality is not sent; a changed but empty one blocks the submit.
        if (!my_nationality.equals(myself.getNationality())) {
            if (my_nationality.equals("")) {
                Toast.makeText(context, R.string.form_nationality, Toast.LENGTH_SHORT).show();
                return false;
            } else
                updateContent.put("nationality", my_nationality);
        }

        if (isPlaceSet) {
            updateContent.put("locResidency", homeLocation);
        }

        boolean chosenScubaContained = false,
                isScubaChosen = false,
                isApneaChosen = false;

        // Scuba maps to "bouteille", apnea to "apnée", both to "both", and a flag is set only when
        // the marked combination differs from the stored type. Example: stored "apnée" with both
        // boxes marked sets chosenScubaContained and sends "both"; stored "both" with both marked
        // sends nothing.
        if (((int) scuba_radio.getTag()) == R.drawable.radiobox_marked && ((int) apnea_radio.getTag()) == R.drawable.radiobox_blank && !myself.getDivingType().equals("bouteille"))
            isScubaChosen = true;
        else if (((int) scuba_radio.getTag()) == R.drawable.radiobox_blank && ((int) apnea_radio.getTag()) == R.drawable.radiobox_marked && !myself.getDivingType().equals("apnée"))
            isApneaChosen = true;
        else if (((int) scuba_radio.getTag()) == R.drawable.radiobox_marked && ((int) apnea_radio.getTag()) == R.drawable.radiobox_marked && !myself.getDivingType().equals("both"))
            chosenScubaContained = true;

        // The last clause lets the both-blank case in so it can be rejected just below.
        if (isScubaChosen || isApneaChosen || chosenScubaContained || ((int) scuba_radio.getTag()) == R.drawable.radiobox_blank && ((int) apnea_radio.getTag()) == R.drawable.radiobox_blank) {
            if (((int) scuba_radio.getTag()) == R.drawable.radiobox_blank && ((int) apnea_radio.getTag()) == R.drawable.radiobox_blank) {
                Toast.makeText(context, R.string.form_divingtype, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                String divingType;
                if (((int) scuba_radio.getTag()) == R.drawable.radiobox_marked && ((int) apnea_radio.getTag()) == R.drawable.radiobox_marked)
                    divingType = "both";
                else if (((int) scuba_radio.getTag()) == R.drawable.radiobox_marked)
                    divingType = "bouteille";
                else
                    divingType = "apnée";
                updateContent.put("divingType", divingType);
            }
        }

        // The federation text must not be empty; after a confirmed reset this forces at least one
        // new choice.
        if (list_fed != null) {
            if (list_fed.getText().toString().equals("")) {
                Toast.makeText(context, R.string.form_federation, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Each switch is sent only when it differs from the session value. Example: the session
        // shows the phone and the switch is off, so showPhoneInProfile "false" is added.
        if (phone_switch.isChecked()) {
            if (!session.getShowPhone()) updateContent.put("showPhoneInProfile", "true");
        } else if (!phone_switch.isChecked()) {
            if (session.getShowPhone()) updateContent.put("showPhoneInProfile", "false");
        }

        if (notify_switch.isChecked()) {
            if (!session.getOkNotif()) updateContent.put("emailNotifs", "true");
        } else if (!notify_switch.isChecked()) {
            if (session.getOkNotif()) updateContent.put("emailNotifs", "false");
        }

        return true;
    }

    /**
     * Builds the multipart picture part from a Uri; when the file or its MIME type cannot be
     * resolved, body becomes null and no picture request follows.
     */
    private void uploadFile(Uri fileUri) {

        // create RequestBody instance from file
        File file = FileUtils.getFile(context, fileUri);

        String mediaType = context.getContentResolver().getType(fileUri);

        if (mediaType == null || file == null) {
            body = null;
            return;
        }

        // The MIME type reported by the content resolver becomes the part's media type.
        RequestBody requestFile =
                RequestBody.create(MediaType.parse(mediaType), file);

        // MultipartBody.Part is used to send also the actual file name
        body = MultipartBody.Part.createFormData("picture", file.getName(), requestFile);

        // add another part within the multipart request
        descriptionString = "hello, this is description speaking";
    }

    /**
     * Turns updateContent into requests: most keys become JSON properties under API names (mail as
     * email, pw as password, bday as birthdate, locResidency as homeLocation plus city and
     * country), file builds the picture part, and the two switch keys are also written to the
     * session. Up to three calls are enqueued, and each success navigates back only when no later
     * kind of request was started.
     */
    public void updateMyself() {
        APIService service = ServiceGenerator.createService(APIService.class);
        JsonObject updatePart = new JsonObject();

        for (Iterator<Map.Entry<String, String>> it = updateContent.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            if (entry.getKey().equals("mail")) {
                updatePart.addProperty("email", entry.getValue().toString());
            } else if (entry.getKey().equals("pw")) {
                updatePart.addProperty("password", entry.getValue().toString());
            } else if (entry.getKey().equals("gender")) {
                updatePart.addProperty("gender", entry.getValue().toString());
            } else if (entry.getKey().equals("lastname")) {
                updatePart.addProperty("lastname", entry.getValue().toString());
            } else if (entry.getKey().equals("firstname")) {
                updatePart.addProperty("firstname", entry.getValue().toString());
            } else if (entry.getKey().equals("phone")) {
                updatePart.addProperty("phone", entry.getValue().toString());
            } else if (entry.getKey().equals("file")) {
                // Parses the file field, which onCreate copied into this entry, so both hold the
                // same string.
                uploadFile(Uri.parse(file));
                imageChanged = body != null;
            } else if (entry.getKey().equals("bday")) {
                updatePart.addProperty("birthdate", entry.getValue().toString());
            } else if (entry.getKey().equals("nationality")) {
                updatePart.addProperty("nationality", entry.getValue().toString());
            } else if (entry.getKey().equals("locResidency")) {
                updatePart.addProperty("homeLocation", entry.getValue().toString());
                updatePart.addProperty("city", city);
                updatePart.addProperty("country", country);

                // Session residency is updated before the server answers, so it keeps the new
                // values even if the request fails.
                if (session != null && homeLocation != null && !homeLocation.equals("")) {
                    String[] place = homeLocation.split(getResources().getString(R.string.separatorlocation));
                    session.setUserResidencyLAT(String.valueOf(place[0]));
                    session.setUserResidencyLON(String.valueOf(place[1]));
                }
            } else if (entry.getKey().equals("divingType")) {
                updatePart.addProperty("divingType", entry.getValue().toString());
            } else if (entry.getKey().equals("showPhoneInProfile")) {
                // Any value other than "true" counts as false. The session is updated at once, and
                // checkForm compares against it on the next submit.
                boolean show = (entry.getValue().toString().equals("true")) ? true : false;
                updatePart.addProperty("showPhoneInProfile", show);
                session.setShowPhone(show);
            } else if (entry.getKey().equals("emailNotifs")) {
                boolean okNotif = (entry.getValue().toString().equals("true")) ? true : false;
                updatePart.addProperty("emailNotifs", okNotif);
                session.setOkNotif(okNotif);
            }

            // what checkForm cannot put back (the first step's changes, the switches already kept in the session)
            // stays, to be sent again if this update fails
            if (!getArguments().containsKey(entry.getKey()) && !entry.getKey().equals("showPhoneInProfile") && !entry.getKey().equals("emailNotifs"))
                it.remove();
        }

        String finalPart = updatePart.toString();
        // An empty JSON object means no profile field changed, and the profile request is skipped.
        if (!finalPart.equals("{}")) {
            Call<String> call = service.updateMyself(
                    session.getUserid(),
                    "Bearer " + session.getToken(),
                    "application/json",
                    finalPart);

            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Log.d("DEBUG", "response.raw" + response.raw());
                    if (response.isSuccessful()) {
                        // Navigates back only when neither a picture nor a federation request was
                        // started, leaving that to the later response. The calls are enqueued
                        // together, so responses may arrive in any order and the pop follows
                        // whichever one this rule picks.
                        if (!imageChanged && !listfedChanged) {
                            ((HomeActivity) context).popBackStack(2);
                        }
                    } else {
                        Toast.makeText(context, R.string.update_user_req_fail, Toast.LENGTH_SHORT).show();
                        ErrorUtils.onResponseNotSuccessful(response, context);
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    ErrorUtils.onFailure(context, t.getMessage());
                }
            });
        }

        if (imageChanged) {
            // descriptionString was set by uploadFile whenever body was built, so it holds text
            // whenever imageChanged is true.
            RequestBody metadata = RequestBody.create(MediaType.parse("text/plain"), descriptionString);

            Call<Boolean> call = service.updateMyPicture(
                    session.getUserid(),
                    "Bearer " + session.getToken(),
                    body,
                    metadata);

            call.enqueue(new Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {

                    Log.d("DEBUG", "response.raw" + response.raw());
                    if (response.isSuccessful()) {
                        // Defers navigation to the federation response when that request was
                        // started.
                        if (!listfedChanged) {
                            ((HomeActivity) context).popBackStack(2);
                        }
                    } else {
                        Toast.makeText(context, R.string.update_picture_req_fail, Toast.LENGTH_SHORT).show();
                        ErrorUtils.onResponseNotSuccessful(response, context);
                    }
                }

                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {
                    ErrorUtils.onFailure(context, t.getMessage());
                }
            });
        }

        if (listfedChanged) {
            List<String> fedNameList = new ArrayList<>();
            List<String> fedLevelList = new ArrayList<>();
            List<String> fedTypeList = new ArrayList<>();
            // i ends equal to the number of choices. Example: one choice gives lists of two
            // entries, the second empty; zero choices gives a single empty entry in each list.
            int i = 0;
            for (FedChoice fch : childChoicesBis) {
                fedNameList.add(fch.getFedName());
                fedLevelList.add(fch.getLevelName());
                fedTypeList.add(fch.getSpeciality());
                i++;
            }

            //with fewer than 2 choices, an empty choice is appended
            if (i < 2) {
                fedNameList.add("");
                fedLevelList.add("");
                fedTypeList.add("");
            }

            // The three lists are parallel: index k holds the name, level and speciality of the
            // k-th choice.
            Call<String> call2 = service.updateMyFeds(
                    session.getUserid(),
                    "Bearer " + session.getToken(),
                    fedNameList,
                    fedLevelList,
                    fedTypeList);

            call2.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    Log.d("DEBUG", "response.raw" + response.raw());
                    // Federation success always navigates back, since it is the last kind of
                    // request in the chain.
                    if (response.isSuccessful()) {
                        ((HomeActivity) context).popBackStack(2);
                    } else {
                        Toast.makeText(context, R.string.update_feds_req_fail, Toast.LENGTH_SHORT).show();
                        ErrorUtils.onResponseNotSuccessful(response, context);
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    ErrorUtils.onFailure(context, t.getMessage());
                }
            });
        }

        // With nothing to send, the screen closes at once without any request.
        if (finalPart.equals("{}") && !imageChanged && !listfedChanged) {
            ((HomeActivity) context).popBackStack(2);
        }
    }

    /**
     * Fetches the account to read the birth date, then chains to getDiverMe; running them in
     * sequence makes sure tmpBirthday is set before fillFields parses it. It builds its own
     * SessionManager from context instead of using the field.
     */
    public void getMe() {
        APIService service = ServiceGenerator.createService(APIService.class);

        SessionManager session = new SessionManager(context);

        // Fetching Account object from api for the logged in user.
        Call<MyselfDiver> call = service.getMe(
                "Bearer " + session.getToken(),
                "application/json");
        call.enqueue(new Callback<MyselfDiver>() {
            @Override
            public void onResponse(Call<MyselfDiver> call, Response<MyselfDiver> response) {
                Log.d("DEBUG", "response.raw" + response.raw());
                if (response.isSuccessful()) {
                    tmpBirthday = response.body().getBirthdate();

                    //then load the diver profile of the same user
                    getDiverMe();
                } else {
                    // On failure the chain stops and the form stays unfilled, so submit stays
                    // ignored because myself is null.
                    Toast.makeText(context, R.string.get_user_req_fail, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }

            @Override
            public void onFailure(Call<MyselfDiver> call, Throwable t) {
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });
    }

    /**
     * Loads the diver profile by the session's user id; on success it becomes myself and the form
     * is filled.
     */
    public void getDiverMe() {
        APIService service = ServiceGenerator.createService(APIService.class);

        // Fetching the diver profile from api for the logged in user.
        Call<DiverFromID> call = service.getDiverInfo(
                session.getUserid(),
                "Bearer " + session.getToken(),
                "application/json");
        call.enqueue(new Callback<DiverFromID>() {
            @Override
            public void onResponse(Call<DiverFromID> call, Response<DiverFromID> response) {
                Log.d("DEBUG", "response.raw" + response.raw());
                if (response.isSuccessful()) {
                    myself = response.body();
                    fillFields();
                } else {
                    Toast.makeText(context, R.string.get_user_req_fail, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }

            @Override
            public void onFailure(Call<DiverFromID> call, Throwable t) {
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });
    }

    /**
     * Shows the loaded profile in the form. Radio boxes are toggled from their blank start, so
     * this must run once per view; a second run would unmark them.
     */
    public void fillFields() {
        String myDivingType = myself.getDivingType();
        switch (myDivingType) {
            case "bouteille":
                switchImageView(scuba_radio);
                break;
            case "apnée":
                switchImageView(apnea_radio);
                break;
            // Any type other than the two known values, "both" included, marks both boxes.
            default:
                switchImageView(scuba_radio);
                switchImageView(apnea_radio);
                break;
        }

        String my_bday = "";
        Date date = null;
        try {
            // The server date is parsed as yyyy-MM-dd, and a parse failure leaves the hint empty.
            // Example: "1990-03-05" shows as 03/05/1990 or 05/03/1990 depending on the display
            // format.
            date = sdf.parse(tmpBirthday);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date != null) my_bday = sdfDisplay.format(date);
        input_bday.setHint(my_bday);

        city = myself.getCity();
        country = myself.getCountry();
        // Stored city and country are shown as the hint; they are sent again only if a new place
        // is picked.
        input_address.setHint(getResources().getString(R.string.onecommaonespacebetween, city, country));
        input_nationality.setText(myself.getNationality());

        // Switches start from the session values, the same ones checkForm compares against.
        notify_switch.setChecked(session.getOkNotif());
        phone_switch.setChecked(session.getShowPhone());

        if (list_fed != null) {
            list_fed.setText("");
            int i = 0;
            // Rebuilds the federation text from each diving level's federation name, joined with
            // the onecommaonespacebetween format; this is the text checkForm checks for emptiness.
            while (i < myself.getDivingLevels().size()) {
                if (list_fed.getText().toString().equals(""))
                    list_fed.setText(myself.getDivingLevels().get(i).getDivingFederation().getName());
                else
                    list_fed.setText(getResources().getString(R.string.onecommaonespacebetween, list_fed.getText().toString(), myself.getDivingLevels().get(i).getDivingFederation().getName()));
                i++;
            }
        }
    }
}
