/*
 * Edits an existing diving session. The session is fetched by id from the API, and the form is
 * filled with it. The user can then change the dive type through image-based radio buttons, pick a
 * start and end date with two chained date dialogs, pick a city through Places autocomplete, and
 * submit only the changed fields. Each radio's checked state lives in its view tag as the drawable
 * id, and every check reads that tag. onAttach must run first because it supplies the context and
 * fragment manager that onCreateView uses. Submit does nothing until the fetched session has been
 * stored.
 */
package link.bfast.openyourdive.actions.account.myactivities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.data.model.apiresults.DivingSession;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives clicks from the form buttons and touches from the details field; onCreateView registers
 * this instance for both.
 */
public class EditSuggestion extends Fragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * FROM and TO are the two values of step, which tells the shared date listener whether the
     * picked day is the start or the end.
     */
    private static final int FROM = 1;
    private static final int TO = 2;
    /**
     * Kept across view creations so that a previous view can be detached from its old parent
     * before a new one is inflated.
     */
    private View view;
    private Context context;

    private LinearLayout dive_type_2;
    private ImageView scuba_radio, apnea_radio, scuba_solo_radio, scuba_encadr_radio;

    private EditText details_content;
    private TextInputEditText input_title, input_price, input_slots, input_place, input_date;

    /**
     * id comes from the fragment arguments in onCreate. fromDateStr and toDateStr hold either the
     * server's strings after loading or yyyy-MM-dd strings after a new pick.
     */
    private String id, fromDateStr, toDateStr;
    /**
     * Starts at FROM, so the first pick always sets the start date.
     */
    private int step = 1;
    private Date fromDate, toDate;
    private Calendar myCalendar;
    /**
     * Captured in onAttach; used to host the autocomplete fragment and to pop the back stack after
     * a successful update.
     */
    private FragmentManager newFragmentManager;
    /**
     * sdf is the API format yyyy-MM-dd; sdfDisplay is the locale-dependent format shown to the
     * user.
     */
    private SimpleDateFormat sdf, sdfDisplay;
    private DatePickerDialog.OnDateSetListener date;
    /**
     * Stays null until getDivingSession gets a successful response; submit is ignored while it is
     * null.
     */
    private DivingSession divingSession;

    /**
     * divingType is computed in addDive from the radio tags; city and country are filled when a
     * place is selected.
     */
    private String divingType, city, country;

    /**
     * Holds "latitude,longitude" of the last selected place, and stays empty until one is picked.
     */
    private String location = "";
    /**
     * Set to false when the session is loaded, and to true when a newly picked city differs from
     * the loaded one; it decides whether city, country and location are sent.
     */
    private Boolean isLocationChanged;
    private SupportPlaceAutocompleteFragment autocompleteFragment;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // When the view is created again, the previous view is removed from its parent so it is
        // not attached in two places.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        view = inflater.inflate(R.layout.edit_dive, container, false);

        if (view == null)
            return null;

        details_content = (EditText) view.findViewById(R.id.details_content);
        input_date = (TextInputEditText) view.findViewById(R.id.input_date);
        RelativeLayout date_choice_btn = (RelativeLayout) view.findViewById(R.id.date_choice_btn);
        FrameLayout disabledate = (FrameLayout) view.findViewById(R.id.disabledate);
        LinearLayout scuba_btn = (LinearLayout) view.findViewById(R.id.scuba_btn);
        LinearLayout apnea_btn = (LinearLayout) view.findViewById(R.id.apnea_btn);
        LinearLayout scuba_solo_btn = (LinearLayout) view.findViewById(R.id.scuba_solo_btn);
        LinearLayout scuba_encadr_btn = (LinearLayout) view.findViewById(R.id.scuba_encadr_btn);
        scuba_encadr_radio = (ImageView) view.findViewById(R.id.scuba_encadr_radio);
        scuba_solo_radio = (ImageView) view.findViewById(R.id.scuba_solo_radio);
        dive_type_2 = (LinearLayout) view.findViewById(R.id.dive_type_2);
        input_title = (TextInputEditText) view.findViewById(R.id.input_title);
        input_price = (TextInputEditText) view.findViewById(R.id.input_price);
        input_slots = (TextInputEditText) view.findViewById(R.id.input_slots);
        scuba_radio = (ImageView) view.findViewById(R.id.scuba_radio);
        apnea_radio = (ImageView) view.findViewById(R.id.apnea_radio);
        AppCompatButton submit_btn = (AppCompatButton) view.findViewById(R.id.submit_btn);
        input_place = (TextInputEditText) view.findViewById(R.id.input_place);
        RelativeLayout place_choice_btn = (RelativeLayout) view.findViewById(R.id.place_choice_btn);


        // The date and place buttons are disabled further down, so the disabledate overlay is the
        // only way to open the date picker.
        disabledate.setOnClickListener(this);
        scuba_btn.setOnClickListener(this);
        apnea_btn.setOnClickListener(this);
        scuba_solo_btn.setOnClickListener(this);
        scuba_encadr_btn.setOnClickListener(this);
        submit_btn.setOnClickListener(this);
        details_content.setOnTouchListener(this);


        // Compares the device language's display name with a resource string: a match gives
        // day-first display (dd/MM/yyyy), anything else gives month-first (MM/dd/yyyy).
        String myFormat = Locale.getDefault().getDisplayLanguage().equals(getString(R.string.locale_fr)) ? "dd/MM/yyyy" : "MM/dd/yyyy";
        sdf = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // into the next year.
        sdf.setLenient(false);
        sdfDisplay = new SimpleDateFormat(myFormat, Locale.getDefault());
        sdfDisplay.setLenient(false);

        // Date and place are shown as hints, not as text, so they can't be typed over.
        input_date.setHint(R.string.date);
        input_date.setHintTextColor(getResources().getColor(R.color.mediumgrey));
        date_choice_btn.setEnabled(false);

        // myCalendar is shared by the dialog listener and displayCalendar and keeps the last
        // picked day, so the end-date dialog opens on the chosen start day.
        myCalendar = Calendar.getInstance();
        date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // The first pick sets the start date, then the picker reopens for the end date
                if (step == FROM) {
                    setFromDate();
                    step = TO;
                    displayCalendar(step);
                } else {
                    setToDate();
                    step = FROM;
                }
            }
        };

        // Every radio starts blank. Image, grey tint and tag are always changed together, because
        // the tag is what every later check reads. The scuba sub-options stay hidden until scuba
        // is marked.
        scuba_encadr_radio.setImageResource(R.drawable.radiobox_blank);
        scuba_encadr_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
        scuba_encadr_radio.setTag(R.drawable.radiobox_blank);

        scuba_solo_radio.setImageResource(R.drawable.radiobox_blank);
        scuba_solo_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
        scuba_solo_radio.setTag(R.drawable.radiobox_blank);
        dive_type_2.setVisibility(View.GONE);

        scuba_radio.setImageResource(R.drawable.radiobox_blank);
        scuba_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
        scuba_radio.setTag(R.drawable.radiobox_blank);

        apnea_radio.setImageResource(R.drawable.radiobox_blank);
        apnea_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
        apnea_radio.setTag(R.drawable.radiobox_blank);


        input_place.setHint(R.string.place);
        input_place.setHintTextColor(getResources().getColor(R.color.mediumgrey));
        place_choice_btn.setEnabled(false);

        // The autocomplete fragment is created and placed in fragment_content3 only once per view.
        // onDestroyView removes it and sets it to null, so the next view gets a fresh one.
        if (autocompleteFragment == null) {
            autocompleteFragment = new SupportPlaceAutocompleteFragment();
            FragmentTransaction t = newFragmentManager.beginTransaction();
            t.replace(R.id.fragment_content3, autocompleteFragment);
            t.commit();
        }
        // Limits autocomplete suggestions to cities.
        AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES)
                .build();


        autocompleteFragment.setFilter(typeFilter);
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                // Clears focus from the text fields so the keyboard target does not stay on them
                // after picking a place.
                removeMyEditTextFocus();

                // The address is split on a separator resource. The last piece becomes the
                // country, and the first plus any middle pieces become the city. For pieces A, B,
                // C the country is C and the city is A and B joined with the
                // onecommaonespacebetween format. With fewer than two pieces, only a toast is
                // shown and nothing is stored.
                String address = place.getAddress().toString();
                String[] addresses = address.split(getResources().getString(R.string.separatorlocation));
                if (addresses.length < 2) {
                    Toast.makeText(context, R.string.incorrect_place, Toast.LENGTH_SHORT).show();
                } else {
                    country = addresses[addresses.length - 1];
                    city = addresses[0];
                    for (int i = 1; i < addresses.length - 1; i++) {
                        city = getResources().getString(R.string.onecommaonespacebetween, city, addresses[i]);
                    }

                    // The coordinates are sent as one "latitude,longitude" string.
                    location = place.getLatLng().latitude + "," + place.getLatLng().longitude;
                    // Only a different city sets the flag; nothing is flagged before the session
                    // has loaded.
                    if (divingSession != null && !divingSession.getCity().equals(city)) {
                        isLocationChanged = true;
                    }

                    input_place.setHint(getResources().getString(R.string.onecommaonespacebetween, city, country));
                }
            }

            @Override
            public void onError(Status status) {
                Log.i("DEBUG", "An error occurred: " + status);
            }
        });
        // The fetch starts only after every view is bound, because its response fills those views.
        getDivingSession();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the activity's fragment manager and allows state loss so the removal can still run
        // after state has been saved. It only runs while the fragment is attached.
        if (getActivity() != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.remove(autocompleteFragment).commitAllowingStateLoss();
            autocompleteFragment = null;
        }
    }

    /**
     * Shows the start day alone in the hint; setToDate later reads that hint back. fromDate is
     * kept for the end-date limit.
     */
    private void setFromDate() {
        input_date.setHint(sdfDisplay.format(myCalendar.getTime()));
        fromDate = myCalendar.getTime();
        fromDateStr = sdf.format(fromDate);
    }

    /**
     * Reads the hint, which holds only the start day at this point, and joins it with the end day
     * through the onehyphenbetween format.
     */
    private void setToDate() {
        String datefrom = input_date.getHint().toString();
        input_date.setHint(getResources().getString(R.string.onehyphenbetween, datefrom, sdfDisplay.format(myCalendar.getTime())));
        toDate = myCalendar.getTime();
        toDateStr = sdf.format(toDate);
    }

    /**
     * Applies the resources' locale as the default before building the dialog, so the picker uses
     * the app's language. The dialog opens on myCalendar's day.
     */
    private void displayCalendar(int step) {
        Locale.setDefault(getResources().getConfiguration().locale);
        DatePickerDialog dialog = new DatePickerDialog(context,
                date, myCalendar.get(Calendar.YEAR), myCalendar
                .get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
        if (step == FROM) {
            // Subtracting the time-of-day remainder moves the minimum to the start of today in
            // UTC. With 86,400,000 ms per day, a time of 100,000,000 becomes 86,400,000.
            Date startdate = Calendar.getInstance().getTime();
            long startTime = startdate.getTime();
            dialog.getDatePicker().setMinDate(startTime - startTime % (24 * 60 * 60 * 1000));
            Toast.makeText(context, R.string.startdatetoast, Toast.LENGTH_SHORT).show();
        } else {
            // For the end pick, myCalendar still holds the start day, so the minimum becomes that
            // day truncated the same way.
            Date startdate = myCalendar.getTime();
            long startTime = startdate.getTime();
            dialog.getDatePicker().setMinDate(startTime - startTime % (24 * 60 * 60 * 1000));
            // The end date may be at most six days after the start date
            dialog.getDatePicker().setMaxDate(fromDate.getTime() + (6 * 24 * 60 * 60 * 1000) + startTime % (24 * 60 * 60 * 1000));
            Toast.makeText(context, R.string.enddatetoast, Toast.LENGTH_SHORT).show();
        }
        // The dialog is its own listener for the cancel button. After a cancel, step may stay TO,
        // but the disabledate tap resets it to FROM.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.calendar_cancel), dialog);
        dialog.show();
    }

    /**
     * Stores the session id under "id"; onCreate reads it back from the same key.
     */
    public static EditSuggestion newInstance(String divingSesId) {

        EditSuggestion f = new EditSuggestion();

        Bundle args = new Bundle();
        args.putString("id", divingSesId);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A missing id falls back to an empty string.
        id = getArguments().getString("id", "");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.disabledate:
                // Clearing both strings means checkForm rejects the form until both picks of the
                // new range are made.
                fromDateStr = "";
                toDateStr = "";
                input_date.setHint(R.string.date);
                step = FROM;
                displayCalendar(step);
                removeMyEditTextFocus();
                break;
            // Solo and supervised are exclusive, so marking solo clears supervised. If apnea and
            // scuba are both marked and solo has just been unmarked, apnea is cleared too, so the
            // "all" state falls back to scuba with supervised.
            case R.id.scuba_solo_btn:
                switchImageView(scuba_solo_radio);
                if ((Integer) scuba_solo_radio.getTag() == R.drawable.radiobox_marked) {
                    scuba_encadr_radio.setImageResource(R.drawable.radiobox_blank);
                    scuba_encadr_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
                    scuba_encadr_radio.setTag(R.drawable.radiobox_blank);
                }
                if ((Integer) apnea_radio.getTag() == R.drawable.radiobox_marked && (Integer) scuba_radio.getTag() == R.drawable.radiobox_marked && (Integer) scuba_solo_radio.getTag() == R.drawable.radiobox_blank) {
                    apnea_radio.setImageResource(R.drawable.radiobox_blank);
                    apnea_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
                    apnea_radio.setTag(R.drawable.radiobox_blank);
                }
                break;
            case R.id.scuba_encadr_btn:
                switchImageView(scuba_encadr_radio);
                if ((Integer) scuba_encadr_radio.getTag() == R.drawable.radiobox_marked) {
                    scuba_solo_radio.setImageResource(R.drawable.radiobox_blank);
                    scuba_solo_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
                    scuba_solo_radio.setTag(R.drawable.radiobox_blank);
                }
                if ((Integer) apnea_radio.getTag() == R.drawable.radiobox_marked && (Integer) scuba_radio.getTag() == R.drawable.radiobox_marked && (Integer) scuba_encadr_radio.getTag() == R.drawable.radiobox_blank) {
                    apnea_radio.setImageResource(R.drawable.radiobox_blank);
                    apnea_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
                    apnea_radio.setTag(R.drawable.radiobox_blank);
                }
                break;
            // Unmarking scuba hides the sub-options and clears both. Marking it shows them, and if
            // apnea is already marked both sub-options are marked, which is the state addDive
            // sends as "all".
            case R.id.scuba_btn:
                switchImageView(scuba_radio);
                if ((Integer) scuba_radio.getTag() == R.drawable.radiobox_blank) {
                    dive_type_2.setVisibility(View.GONE);
                    scuba_solo_radio.setImageResource(R.drawable.radiobox_blank);
                    scuba_solo_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
                    scuba_solo_radio.setTag(R.drawable.radiobox_blank);
                    scuba_encadr_radio.setImageResource(R.drawable.radiobox_blank);
                    scuba_encadr_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
                    scuba_encadr_radio.setTag(R.drawable.radiobox_blank);
                } else {
                    dive_type_2.setVisibility(View.VISIBLE);
                    if ((Integer) apnea_radio.getTag() == R.drawable.radiobox_marked) {
                        scuba_solo_radio.setImageResource(R.drawable.radiobox_marked);
                        scuba_solo_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.oydblue), PorterDuff.Mode.SRC_IN));
                        scuba_solo_radio.setTag(R.drawable.radiobox_marked);
                        scuba_encadr_radio.setImageResource(R.drawable.radiobox_marked);
                        scuba_encadr_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.oydblue), PorterDuff.Mode.SRC_IN));
                        scuba_encadr_radio.setTag(R.drawable.radiobox_marked);
                    }
                }
                break;
            // With scuba marked, turning apnea on marks both sub-options, and turning it off
            // clears both, so the user must choose one again before checkForm passes.
            case R.id.apnea_btn:
                switchImageView(apnea_radio);
                if ((Integer) apnea_radio.getTag() == R.drawable.radiobox_marked && (Integer) scuba_radio.getTag() == R.drawable.radiobox_marked) {
                    scuba_solo_radio.setImageResource(R.drawable.radiobox_marked);
                    scuba_solo_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.oydblue), PorterDuff.Mode.SRC_IN));
                    scuba_solo_radio.setTag(R.drawable.radiobox_marked);
                    scuba_encadr_radio.setImageResource(R.drawable.radiobox_marked);
                    scuba_encadr_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.oydblue), PorterDuff.Mode.SRC_IN));
                    scuba_encadr_radio.setTag(R.drawable.radiobox_marked);
                }
                if ((Integer) apnea_radio.getTag() == R.drawable.radiobox_blank && (Integer) scuba_radio.getTag() == R.drawable.radiobox_marked) {
                    scuba_solo_radio.setImageResource(R.drawable.radiobox_blank);
                    scuba_solo_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
                    scuba_solo_radio.setTag(R.drawable.radiobox_blank);
                    scuba_encadr_radio.setImageResource(R.drawable.radiobox_blank);
                    scuba_encadr_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
                    scuba_encadr_radio.setTag(R.drawable.radiobox_blank);
                }
                break;
            case R.id.submit_btn:
                // Submission waits for the loaded session, because addDive compares every field
                // with it.
                if (divingSession != null && checkForm()) {
                    addDive();
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        // Runs before onCreateView, which needs both the fragment manager and the context stored
        // here.
        newFragmentManager = getFragmentManager();
        this.context = context;
        super.onAttach(context);
    }


    /**
     * Flips a radio between blank and marked based on its tag, and sets image, tint and tag
     * together.
     */
    private void switchImageView(ImageView imageView) {
        if ((Integer) imageView.getTag() == R.drawable.radiobox_blank) {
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
     * Turning focusability off and back on drops the current focus while leaving the fields
     * editable.
     */
    private void removeMyEditTextFocus() {
        removeFocus(input_title);
        removeFocus(input_price);
        removeFocus(input_slots);
        removeFocus(details_content);
    }

    /**
     * The overload for TextInputEditText is picked at compile time for the three input fields, and
     * the EditText one for details_content; both do the same thing.
     */
    private void removeFocus(TextInputEditText textInputEditText) {
        textInputEditText.setFocusableInTouchMode(false);
        textInputEditText.setFocusable(false);
        textInputEditText.setFocusableInTouchMode(true);
        textInputEditText.setFocusable(true);
    }

    private void removeFocus(EditText editText) {
        editText.setFocusableInTouchMode(false);
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(true);
        editText.setFocusable(true);
    }

    /**
     * Checks run in order, and the first failing check shows its toast and returns false.
     */
    private boolean checkForm() {
        if (((Integer) scuba_radio.getTag() == R.drawable.radiobox_blank && (Integer) apnea_radio.getTag() == R.drawable.radiobox_blank)) {
            Toast.makeText(context, R.string.form_divingtype, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Scuba alone is not enough; one of its sub-options must be marked.
        if (((Integer) scuba_radio.getTag() == R.drawable.radiobox_marked && ((Integer) scuba_encadr_radio.getTag() == R.drawable.radiobox_blank && (Integer) scuba_solo_radio.getTag() == R.drawable.radiobox_blank))) {
            Toast.makeText(context, R.string.form_divingtype, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (fromDateStr.equals("") || toDateStr.equals("")) {
            Toast.makeText(context, R.string.form_date, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (input_title.getText().toString().equals("")) {
            Toast.makeText(context, R.string.form_title, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (input_price.getText().toString().equals("")) {
            Toast.makeText(context, R.string.form_price, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Accepts whole numbers, or numbers with a comma or a dot followed by one or two digits:
        // "12", "12,5" and "12.50" pass, while "12." and "12,345" fail.
        if (!input_price.getText().toString().matches("^\\d+(,\\d{1,2})?$") && !input_price.getText().toString().matches("^\\d+(\\.\\d{1,2})?$")) {
            Toast.makeText(context, R.string.form_price_format, Toast.LENGTH_SHORT).show();
            return false;
        }


        return true;
    }

    /**
     * Maps the radio tags to a dive-type string, builds a JSON body of changed fields, and sends
     * it with the session id and the stored token.
     */
    public void addDive() {
        APIService service = ServiceGenerator.createService(APIService.class);
        SessionManager sessionManager = new SessionManager(context);

        // Both top-level types marked gives "all". Apnea alone gives apnea, and scuba alone maps
        // to its marked sub-option.
        if ((Integer) apnea_radio.getTag() == R.drawable.radiobox_marked && (Integer) scuba_radio.getTag() == R.drawable.radiobox_marked) {
            divingType = "all";
        } else if ((Integer) apnea_radio.getTag() == R.drawable.radiobox_marked && (Integer) scuba_radio.getTag() == R.drawable.radiobox_blank) {
            divingType = "apn\u00e9e";
        } else if ((Integer) apnea_radio.getTag() == R.drawable.radiobox_blank && (Integer) scuba_radio.getTag() == R.drawable.radiobox_marked && (Integer) scuba_solo_radio.getTag() == R.drawable.radiobox_marked) {
            divingType = "bouteille-autonome";
        } else if ((Integer) apnea_radio.getTag() == R.drawable.radiobox_blank && (Integer) scuba_radio.getTag() == R.drawable.radiobox_marked && (Integer) scuba_encadr_radio.getTag() == R.drawable.radiobox_marked) {
            divingType = "bouteille-encadr\u00e9e";
        }

        // Only the fields that differ from the loaded session are sent
        JsonObject json = new JsonObject();
        // Each field is compared with the loaded session, and only differences become properties.
        if (!input_title.getText().toString().equals(divingSession.getName())) {
            json.addProperty("name", input_title.getText().toString());
        }
        // City, country and location are sent together, and only when a different city was picked.
        if (isLocationChanged) {
            json.addProperty("city", city);
            json.addProperty("country", country);
            json.addProperty("location", location);
        }
        if (!divingType.equals(divingSession.getDivingType())) {
            json.addProperty("divingType", divingType);
        }
        // After loading, these strings are the server's own values, so unchanged dates compare
        // equal. A new pick replaces them with yyyy-MM-dd strings.
        if (!fromDateStr.equals(divingSession.getDateFrom())) {
            json.addProperty("dateFrom", fromDateStr);
        }
        if (!toDateStr.equals(divingSession.getDateTo())) {
            json.addProperty("dateTo", toDateStr);
        }
        if (!input_price.getText().toString().equals(String.valueOf(divingSession.getPrice()))) {
            json.addProperty("price", input_price.getText().toString());
        }
        // If the session has no places number, one is sent only when the field is non-empty.
        if (divingSession.getPlacesNumber() != null) {
            if (!input_slots.getText().toString().equals(String.valueOf(divingSession.getPlacesNumber()))) {
                json.addProperty("placesNumber", input_slots.getText().toString());
            }
        } else {
            if (!input_slots.getText().toString().equals("")) {
                json.addProperty("placesNumber", input_slots.getText().toString());
            }
        }
        if (!details_content.getText().toString().equals(divingSession.getDetails())) {
            json.addProperty("details", details_content.getText().toString());
        }

        String diveRequestJson = json.toString();
        // The token goes in a Bearer authorization header, and the JSON goes as a string body.
        Call<String> call = service.updateDivingSession(id, "Bearer " + sessionManager.getToken(), "application/json", diveRequestJson);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Log.d("DEBUG", "response.raw" + response.raw());

                if (response.isSuccessful()) {
                    Toast.makeText(context, R.string.update_dive_success, Toast.LENGTH_LONG).show();
                    // On success the fragment pops itself off the back stack and returns to the
                    // previous screen.
                    newFragmentManager.popBackStack();
                } else {

                    try {
                        // The error body is read once and searched for the duplicate-name message
                        // to choose the toast. ErrorUtils is then given the response whatever the
                        // toast was.
                        if (response.errorBody().string().contains("The specified name is already used")) {
                            Toast.makeText(context, R.string.dive_already_exists, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.update_dive_fail, Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });
    }

    /**
     * Loads the session named by id; the response fills the form through refreshDataDisplay.
     */
    public void getDivingSession() {
        APIService service = ServiceGenerator.createService(APIService.class);
        SessionManager sessionManager = new SessionManager(context);

        Call<DivingSession> call = service.getDivingSession(id, "Bearer " + sessionManager.getToken(), "application/json");

        call.enqueue(new Callback<DivingSession>() {
            @Override
            public void onResponse(Call<DivingSession> call, Response<DivingSession> response) {
                // A response that arrives after the fragment has been detached is dropped, because
                // handling it touches views and resources.
                if (!isAdded()) return;
                Log.d("DEBUG", "response.raw" + response.raw());

                if (response.isSuccessful()) {
                    divingSession = response.body();
                    refreshDataDisplay();
                } else {
                    Toast.makeText(context, R.string.get_dive_req_fail, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }

            @Override
            public void onFailure(Call<DivingSession> call, Throwable t) {
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });
    }

    /**
     * Marks radios with switchImageView, which flips state. This gives the right result because
     * onCreateView has just set every radio to blank.
     */
    public void refreshDataDisplay() {
        switch (divingSession.getDivingType()) {
            // This literal is the same string that addDive writes with a Unicode escape.
            case "apnée":
                switchImageView(apnea_radio);
                break;
            case "bouteille-autonome":
                dive_type_2.setVisibility(View.VISIBLE);
                switchImageView(scuba_radio);
                switchImageView(scuba_solo_radio);
                break;
            case "bouteille-encadrée":
                dive_type_2.setVisibility(View.VISIBLE);
                switchImageView(scuba_radio);
                switchImageView(scuba_encadr_radio);
                break;
            // "all" marks both top-level types and both scuba sub-options, matching the state the
            // apnea and scuba handlers produce.
            case "all":
                dive_type_2.setVisibility(View.VISIBLE);
                switchImageView(scuba_radio);
                switchImageView(scuba_encadr_radio);
                switchImageView(scuba_solo_radio);
                switchImageView(apnea_radio);
                break;
            default:
                break;
        }

        Date datefrom = null;
        Date dateto = null;
        try {
            // Only the first ten characters are parsed as yyyy-MM-dd, so any time part the server
            // adds is ignored. A parse failure leaves that side blank in the hint.
            datefrom = sdf.parse(divingSession.getDateFrom().substring(0, 10));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            dateto = sdf.parse(divingSession.getDateTo().substring(0, 10));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String datestr1 = "";
        String datestr2 = "";
        if (datefrom != null)
            datestr1 = sdfDisplay.format(datefrom);
        if (dateto != null)
            datestr2 = sdfDisplay.format(dateto);

        input_date.setHint(getResources().getString(R.string.onehyphenbetween, datestr1, datestr2));

        // Without a country, the hint shows the city alone.
        if (divingSession.getCountry() != null) {
            input_place.setHint(getResources().getString(R.string.onecommaonespacebetween, divingSession.getCity(), divingSession.getCountry()));
        } else {
            input_place.setHint(divingSession.getCity());
        }
        // The raw server strings are kept so that addDive sees unchanged dates as equal.
        fromDateStr = divingSession.getDateFrom();
        toDateStr = divingSession.getDateTo();

        input_title.setText(divingSession.getName());
        input_price.setText(String.valueOf(divingSession.getPrice()));
        if (divingSession.getPlacesNumber() != null) {
            input_slots.setText(String.valueOf(divingSession.getPlacesNumber()));
        }
        details_content.setText(divingSession.getDetails());
        // Resets the flag after loading so that only a later place pick can set it.
        isLocationChanged = false;
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view.getId() == R.id.details_content) {
            view.getParent().requestDisallowInterceptTouchEvent(true);
            // Masking drops the pointer-index bits so ACTION_UP is matched for any pointer.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        return false;
    }
}
