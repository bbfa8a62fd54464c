/*
 * Drives a form for creating a dive session: the user picks a date range through two chained date
 * dialogs, picks a place through a Places autocomplete fragment, picks a diving type through
 * image-based radio toggles, and types a title, price, slot count and details. Each radio's state
 * lives in its ImageView tag as a drawable ID, and the click handler, validation, payload building
 * and reset all read that tag. Submitting runs checkForm and then addDive, which posts a JSON body
 * with a bearer token through Retrofit; on success it resets the form and notifies the
 * HomeActivity host. Each date is kept both as a Date and as a yyyy-MM-dd string, and an empty
 * string marks a date not yet chosen.
 */
package link.bfast.openyourdive.actions.add;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import link.bfast.openyourdive.HomeActivity;
import link.bfast.openyourdive.R;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers itself as the click listener for the date overlay, the type buttons and the submit
 * button, and as the touch listener for the details field, so onClick dispatches on the view ID.
 */
public class AddFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    private Context context;
    private TextInputEditText input_date, input_price, input_title, input_place, input_slots;
    private ImageView apnea_radio, scuba_radio, scuba_encadr_radio, scuba_solo_radio;
    private EditText details_content;
    private LinearLayout dive_type_2;
    /**
     * city and country come from splitting the chosen place's address; divingType is set only in
     * addDive, from the radio tags.
     */
    private String country, city, divingType;
    /**
     * Server-format dates; an empty string means not chosen, which checkForm rejects.
     */
    private String fromDateStr = "", toDateStr = "";
    private static final int FROM =1;
    private static final int TO = 2;
    /**
     * Which end of the range the next date pick sets; the date listener flips it from FROM to TO
     * and back.
     */
    private int step = FROM;
    /**
     * Holds latitude and longitude as "lat,lng", set when a place is accepted.
     */
    private String location = "";
    private SimpleDateFormat sdf, sdfDisplay;
    private FragmentManager newFragmentManager;
    private AutocompleteSupportFragment autocompleteFragment;
    /**
     * Becomes true only when a selected address splits into at least two parts; checkForm requires
     * it.
     */
    private Boolean isPlaceSet = false;
    private View view;
    /**
     * Shared by the date listener and displayCalendar: each pick writes into it, and the next
     * dialog opens on its date and derives its bounds from it.
     */
    private Calendar myCalendar;
    private DatePickerDialog.OnDateSetListener dateListener;
    private Date fromDate;
    private Date toDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // A view kept from an earlier call is detached from its parent before it is replaced by a
        // new inflation.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        view = inflater.inflate(R.layout.activity_add_dive, container, false);
        if (view == null) {
            return null;
        }

        details_content = view.findViewById(R.id.details_content);
        input_date = view.findViewById(R.id.input_date);
        RelativeLayout date_choice_btn = view.findViewById(R.id.date_choice_btn);
        FrameLayout disabledate = view.findViewById(R.id.disabledate);
        LinearLayout scuba_btn = view.findViewById(R.id.scuba_btn);
        LinearLayout apnea_btn = view.findViewById(R.id.apnea_btn);
        LinearLayout scuba_solo_btn = view.findViewById(R.id.scuba_solo_btn);
        LinearLayout scuba_encadr_btn = view.findViewById(R.id.scuba_encadr_btn);
        scuba_encadr_radio = view.findViewById(R.id.scuba_encadr_radio);
        scuba_solo_radio = view.findViewById(R.id.scuba_solo_radio);
        dive_type_2 = view.findViewById(R.id.dive_type_2);
        input_title = view.findViewById(R.id.input_title);
        input_price = view.findViewById(R.id.input_price);
        input_slots = view.findViewById(R.id.input_slots);
        scuba_radio = view.findViewById(R.id.scuba_radio);
        apnea_radio = view.findViewById(R.id.apnea_radio);
        AppCompatButton submit_btn = view.findViewById(R.id.submit_btn);
        input_place = view.findViewById(R.id.input_place);
        RelativeLayout place_choice_btn = view.findViewById(R.id.place_choice_btn);

        disabledate.setOnClickListener(this);
        scuba_btn.setOnClickListener(this);
        apnea_btn.setOnClickListener(this);
        scuba_solo_btn.setOnClickListener(this);
        scuba_encadr_btn.setOnClickListener(this);
        submit_btn.setOnClickListener(this);
        details_content.setOnTouchListener(this);

        String myFormat = "MM/dd/yyyy";
        // Uses a day-first display when the device's display language equals the locale_fr string,
        // and month-first otherwise; the server format stays yyyy-MM-dd either way.
        if (Locale.getDefault().getDisplayLanguage().equals(getString(R.string.locale_fr))) {
            myFormat = "dd/MM/yyyy";
        }
        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Non-lenient parsing rejects out-of-range fields instead of rolling them over.
        sdf.setLenient(false);
        sdfDisplay = new SimpleDateFormat(myFormat, Locale.getDefault());
        sdfDisplay.setLenient(false);

        // The chosen range is shown through the hint, not the text, and setToDate reads the start
        // back from that hint.
        input_date.setHint(R.string.date);
        input_date.setHintTextColor(getResources().getColor(R.color.mediumgrey));
        // This layout itself is disabled; date picking starts from the disabledate click instead.
        date_choice_btn.setEnabled(false);



        myCalendar = Calendar.getInstance();
        // Two-step range picking: the first pick sets the start and at once opens a second dialog
        // for the end; the second pick sets the end and returns step to FROM. Example: picking the
        // 10th and then the 12th leaves fromDateStr and toDateStr holding those two days in
        // yyyy-MM-dd.
        dateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only the date fields change, so myCalendar keeps the time of day from when it
                // was created.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                //format the date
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



        // Default settings
        scuba_encadr_radio.setImageResource(R.drawable.radiobox_blank);
        // Every radio starts blank and grey, with its tag set to the blank drawable ID; all later
        // code unboxes these tags, so each tag must be set before any click or check runs.
        scuba_encadr_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
        scuba_encadr_radio.setTag(R.drawable.radiobox_blank);

        scuba_solo_radio.setImageResource(R.drawable.radiobox_blank);
        scuba_solo_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
        scuba_solo_radio.setTag(R.drawable.radiobox_blank);

        // The scuba sub-choices stay hidden until scuba is marked.
        dive_type_2.setVisibility(View.GONE);

        scuba_radio.setImageResource(R.drawable.radiobox_blank);
        scuba_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
        scuba_radio.setTag(R.drawable.radiobox_blank);

        apnea_radio.setImageResource(R.drawable.radiobox_blank);
        apnea_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
        apnea_radio.setTag(R.drawable.radiobox_blank);

        input_place.setHint(R.string.place);
        input_place.setHintTextColor(getResources().getColor(R.color.mediumgrey));
        // A place can only be chosen through the autocomplete fragment; this layout is disabled,
        // and the chosen place is shown as the input_place hint.
        place_choice_btn.setEnabled(false);

        // Place autocomplete
        autocompleteFragment = (AutocompleteSupportFragment)
                getChildFragmentManager().findFragmentById(R.id.fragment_content2);

        // Only these fields are requested; the listener uses the address and the coordinates.
        autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG));
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                // Drops focus from the text fields once a place is picked.
                removeMyEditTextFocus();
                String loc = place.getAddress().toString();
                // Splits the address on the separatorlocation string: the last part is the country
                // and the rest, rejoined, is the city. For parts [p0, p1, p2, p3], country is p3
                // and city is p0 combined with p1 and then with p2 through
                // onecommaonespacebetween.
                String [] arrOfStr = loc.split(getResources().getString(R.string.separatorlocation));
                int size = arrOfStr.length;

                // An address with fewer than two parts is refused with a toast, and any earlier
                // accepted place stays in force.
                if (size < 2) {
                    Toast.makeText(context, R.string.incorrect_place, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    country = arrOfStr[size - 1];
                    city = arrOfStr[0];
                    for (int i = 1; i < size-1; i++) {
                        city = getResources().getString(R.string.onecommaonespacebetween, city, arrOfStr[i]);
                    }

                    isPlaceSet = true;
                    // Stored as latitude, a comma and longitude, and sent as the location
                    // property.
                    location = place.getLatLng().latitude+","+place.getLatLng().longitude;
                    input_place.setHint(getResources().getString(R.string.onecommaonespacebetween, city, country));
                }
            }

            @Override
            public void onError(Status status) {
                // Autocomplete errors are only logged; isPlaceSet stays as it was.
                Log.i("DEBUG", "An error occurred: " + status);
            }
        });

        return this.view;
    }

    /**
     * Shows the picked start date in display format as the hint, and keeps it both as a Date and
     * as a server-format string.
     */
    private void setFromDate() {
        String dis = sdfDisplay.format(myCalendar.getTime());
        input_date.setHint(dis);
        fromDate = myCalendar.getTime();
        fromDateStr = sdf.format(fromDate);
    }

    /**
     * Relies on the hint still holding the start date written by setFromDate, and replaces it with
     * the start and end combined through onehyphenbetween.
     */
    private void setToDate() {
        String dateDeb = input_date.getHint().toString();
        String dateFin = sdfDisplay.format(myCalendar.getTime());
        input_date.setHint(getResources().getString(R.string.onehyphenbetween, dateDeb, dateFin));
        toDate = myCalendar.getTime();
        toDateStr = sdf.format(toDate);
    }

    @Override
    public void onAttach(Context context) {
        // The context is stored before super.onAttach; it is used for toasts, dialogs, the session
        // manager and the host cast in addDive.
        newFragmentManager = getFragmentManager();
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null) {
            // Removes the autocomplete child fragment when the view goes, allowing state loss so
            // the commit does not fail after state is saved, and then drops the reference.
            getChildFragmentManager().beginTransaction().remove(autocompleteFragment).commitAllowingStateLoss();
            autocompleteFragment = null;
        }
    }

    private void displayCalendar(int step) {
            // Sets the process-wide default locale to the resources' configuration locale before
            // the dialog is built, which also affects any later default-locale formatting.
            Locale.setDefault(getResources().getConfiguration().locale);
            // The dialog opens on myCalendar's date, so the end dialog starts on the chosen start
            // date.
            DatePickerDialog dialog = new DatePickerDialog(context, dateListener, myCalendar
                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH));

            if (step == FROM) {
                Date todayDate = Calendar.getInstance().getTime();
                // The minimum is today's local midnight: adding the zone offset and taking the
                // remainder of a day gives the local time of day, which is then subtracted. With a
                // one-hour offset at 14:30 local, the remainder is 52,200,000 ms and the result is
                // 00:00 local.
                dialog.getDatePicker().setMinDate(todayDate.getTime() - ((todayDate.getTime() + TimeZone.getDefault().getOffset(todayDate.getTime())) % (24 * 60 * 60 * 1000)));
                Toast.makeText(context, R.string.startdatetoast, Toast.LENGTH_SHORT).show();
            } else {
                Date minDate = myCalendar.getTime();
                // The end can be no earlier than the start day; this uses the same local-midnight
                // arithmetic on myCalendar, which still holds the start date here.
                dialog.getDatePicker().setMinDate(minDate.getTime() - ((minDate.getTime() + TimeZone.getDefault().getOffset(minDate.getTime())) % (24 * 60 * 60 * 1000)));
                // The maximum is fromDate plus six days plus minDate's millisecond offset within
                // its UTC day, which caps the range at about a week.
                dialog.getDatePicker().setMaxDate(fromDate.getTime()+ (6 * 24 * 60 * 60 * 1000) +(minDate.getTime() % (24 * 60 * 60 * 1000)));
                Toast.makeText(context, R.string.enddatetoast, Toast.LENGTH_SHORT).show();
            }

            // Labels the negative button with the calendar_cancel string, with the dialog itself
            // as its click listener.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.calendar_cancel), dialog);

            dialog.show();
    }

    public AddFragment() {
    }

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static AddFragment newInstance() {
        AddFragment addFragment = new AddFragment();
        Bundle args = new Bundle();
        addFragment.setArguments(args);
        return addFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            // Clearing both strings makes checkForm reject the form until both ends are picked
            // again. step is forced to FROM because cancelling the end dialog would leave it at
            // TO.
            case R.id.disabledate:
                fromDateStr = "";
                toDateStr = "";
                input_date.setHint(R.string.date);
                step = FROM;
                displayCalendar(step);
                removeMyEditTextFocus();
                break;
            case R.id.submit_btn:
                if (checkForm()) {
                    addDive();
                }
                break;
            // Toggles scuba. Unmarking hides and clears the sub-choices; marking shows them, and
            // if apnea is also marked, both sub-choices are marked too.
            case R.id.scuba_btn:
                switchImageView(scuba_radio);
                if (((Integer) scuba_radio.getTag()) == R.drawable.radiobox_blank) {
                    dive_type_2.setVisibility(View.GONE);
                    scuba_solo_radio.setImageResource(R.drawable.radiobox_blank);
                    scuba_solo_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
                    scuba_solo_radio.setTag(R.drawable.radiobox_blank);
                    scuba_encadr_radio.setImageResource(R.drawable.radiobox_blank);
                    scuba_encadr_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
                    scuba_encadr_radio.setTag(R.drawable.radiobox_blank);
                } else {
                    dive_type_2.setVisibility(View.VISIBLE);
                    if ((int) (apnea_radio.getTag()) == R.drawable.radiobox_marked) {
                        scuba_solo_radio.setImageResource(R.drawable.radiobox_marked);
                        scuba_solo_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.oydblue), PorterDuff.Mode.SRC_IN));
                        scuba_solo_radio.setTag(R.drawable.radiobox_marked);
                        scuba_encadr_radio.setImageResource(R.drawable.radiobox_marked);
                        scuba_encadr_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.oydblue), PorterDuff.Mode.SRC_IN));
                        scuba_encadr_radio.setTag(R.drawable.radiobox_marked);
                    }
                }
                break;
            // Toggles apnea and keeps the sub-choices in step while scuba is marked: apnea on
            // marks both, and apnea off clears both. With scuba blank, the hidden sub-choices are
            // left untouched.
            case R.id.apnea_btn:
                switchImageView(apnea_radio);
                if ((int) (apnea_radio.getTag()) == R.drawable.radiobox_marked && (int) (scuba_radio.getTag()) == R.drawable.radiobox_marked) {
                    scuba_solo_radio.setImageResource(R.drawable.radiobox_marked);
                    scuba_solo_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.oydblue), PorterDuff.Mode.SRC_IN));
                    scuba_solo_radio.setTag(R.drawable.radiobox_marked);
                    scuba_encadr_radio.setImageResource(R.drawable.radiobox_marked);
                    scuba_encadr_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.oydblue), PorterDuff.Mode.SRC_IN));
                    scuba_encadr_radio.setTag(R.drawable.radiobox_marked);
                }
                if ((int) (apnea_radio.getTag()) == R.drawable.radiobox_blank && (int) (scuba_radio.getTag()) == R.drawable.radiobox_marked) {
                    scuba_solo_radio.setImageResource(R.drawable.radiobox_blank);
                    scuba_solo_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
                    scuba_solo_radio.setTag(R.drawable.radiobox_blank);
                    scuba_encadr_radio.setImageResource(R.drawable.radiobox_blank);
                    scuba_encadr_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
                    scuba_encadr_radio.setTag(R.drawable.radiobox_blank);
                }
                break;
            // Solo and encadr exclude each other: marking one clears the other. If apnea and scuba
            // are both marked, leaving solo blank also unmarks apnea. Example: with all four
            // marked, tapping solo blanks solo, keeps encadr and drops apnea, leaving scuba with
            // encadr.
            case R.id.scuba_solo_btn:
                switchImageView(scuba_solo_radio);
                if ((int) (scuba_solo_radio.getTag()) == R.drawable.radiobox_marked) {
                    scuba_encadr_radio.setImageResource(R.drawable.radiobox_blank);
                    scuba_encadr_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
                    scuba_encadr_radio.setTag(R.drawable.radiobox_blank);
                }
                if ((int) (apnea_radio.getTag()) == R.drawable.radiobox_marked && (int) (scuba_radio.getTag()) == R.drawable.radiobox_marked && (int) (scuba_solo_radio.getTag()) == R.drawable.radiobox_blank) {
                    apnea_radio.setImageResource(R.drawable.radiobox_blank);
                    apnea_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
                    apnea_radio.setTag(R.drawable.radiobox_blank);
                }
                break;
            // Mirrors the solo case with the two sub-choices swapped.
            case R.id.scuba_encadr_btn:
                switchImageView(scuba_encadr_radio);
                if ((int) (scuba_encadr_radio.getTag()) == R.drawable.radiobox_marked) {
                    scuba_solo_radio.setImageResource(R.drawable.radiobox_blank);
                    scuba_solo_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
                    scuba_solo_radio.setTag(R.drawable.radiobox_blank);
                }
                if ((int) (apnea_radio.getTag()) == R.drawable.radiobox_marked && (int) (scuba_radio.getTag()) == R.drawable.radiobox_marked && (int) (scuba_encadr_radio.getTag()) == R.drawable.radiobox_blank) {
                    apnea_radio.setImageResource(R.drawable.radiobox_blank);
                    apnea_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
                    apnea_radio.setTag(R.drawable.radiobox_blank);
                }
                break;
        }
    }

    /**
     * Flips a radio between blank-grey and marked-oydblue, keeping the tag in step with the image,
     * since the tag is what every check reads.
     */
    private void switchImageView(ImageView image) {
        int state = (int) image.getTag();
        if (state == R.drawable.radiobox_blank) {
            image.setImageResource(R.drawable.radiobox_marked);
            image.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.oydblue), PorterDuff.Mode.SRC_IN));
            image.setTag(R.drawable.radiobox_marked);
        } else {
            image.setImageResource(R.drawable.radiobox_blank);
            image.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
            image.setTag(R.drawable.radiobox_blank);
        }
    }

    /**
     * Called after a place pick and when the date overlay is tapped.
     */
    private void removeMyEditTextFocus() {
        removeFocus(input_title);
        removeFocus(input_price);
        removeFocus(input_slots);
        removeFocus(details_content);
    }

    /**
     * Turning focusability off and back on drops the current focus while leaving the field
     * focusable.
     */
    private void removeFocus(TextInputEditText editText) {
        editText.setFocusableInTouchMode(false);
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(true);
        editText.setFocusable(true);

    }

    /**
     * Same as the TextInputEditText overload, for the plain details field.
     */
    private void removeFocus(EditText editText) {
        editText.setFocusableInTouchMode(false);
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(true);
        editText.setFocusable(true);

    }

    /**
     * The checks run in order, and the first failure shows its toast and returns false: diving
     * type, scuba sub-choice, both dates, title, place, then price.
     */
    private boolean checkForm() {

        if ((int) (scuba_radio.getTag()) == R.drawable.radiobox_blank && (int) (apnea_radio.getTag()) == R.drawable.radiobox_blank) {
            Toast.makeText(context, R.string.form_divingtype, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Scuba marked with neither sub-choice is refused, whether or not apnea is marked.
        if ((int) (scuba_radio.getTag()) == R.drawable.radiobox_marked && (int) (scuba_encadr_radio.getTag()) == R.drawable.radiobox_blank && (int) (scuba_solo_radio.getTag()) == R.drawable.radiobox_blank) {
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
        if (isPlaceSet == false) {
            Toast.makeText(context, R.string.form_address, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (input_price.getText().toString().equals("")) {
            Toast.makeText(context, R.string.form_price, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Accepts digits with an optional comma or dot followed by one or two decimals: 12, 12,5
        // and 12.50 pass; 12.505, .5 and 1,2.3 fail.
        if (input_price.getText().toString().matches("^\\d+(,\\d{1,2})?$") || input_price.getText().toString().matches("^\\d+(\\.\\d{1,2})?$")) {

        } else {
            Toast.makeText(context, R.string.form_price_format, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Sends the form as a JSON string through the APIService built by ServiceGenerator, authorised
     * with the session's token.
     */
    public void addDive() {
        APIService service = ServiceGenerator.createService(APIService.class);
        SessionManager sessionManager = new SessionManager(context);
        // Maps the radio tags to the divingType value: apnea and scuba both marked give all, apnea
        // alone gives apnée, scuba with solo gives bouteille-autonome, and scuba with encadr gives
        // bouteille-encadrée.
        if ((int) (apnea_radio.getTag()) == R.drawable.radiobox_marked && (int) (scuba_radio.getTag()) == R.drawable.radiobox_marked) {
            divingType = "all";
        } else if ((int) (apnea_radio.getTag()) == R.drawable.radiobox_marked && (int) (scuba_radio.getTag()) == R.drawable.radiobox_blank) {
            divingType = "apnée";
        } else if ((int) (apnea_radio.getTag()) == R.drawable.radiobox_blank && (int) (scuba_radio.getTag()) == R.drawable.radiobox_marked && (int) (scuba_solo_radio.getTag()) == R.drawable.radiobox_marked) {
            divingType = "bouteille-autonome";
        } else if ((int) (apnea_radio.getTag()) == R.drawable.radiobox_blank && (int) (scuba_radio.getTag()) == R.drawable.radiobox_marked && (int) (scuba_encadr_radio.getTag()) == R.drawable.radiobox_marked) {
            divingType = "bouteille-encadrée";
        }

        JsonObject JsonObj = new JsonObject();
        JsonObj.addProperty("name", input_title.getText().toString());
        JsonObj.addProperty("city", city);
        JsonObj.addProperty("country", country);
        JsonObj.addProperty("location", location);
        JsonObj.addProperty("divingType", divingType);
        JsonObj.addProperty("dateFrom", fromDateStr);
        JsonObj.addProperty("dateTo", toDateStr);
        JsonObj.addProperty("price", input_price.getText().toString());
        // placesNumber is sent only when slots is filled, and it goes as a string like price.
        // details is always sent, possibly empty.
        if (!input_slots.getText().toString().equals("")) {
            JsonObj.addProperty("placesNumber", input_slots.getText().toString());
        }
        JsonObj.addProperty("details", details_content.getText().toString());
        String JsonStr = JsonObj.toString();

        // enqueue runs the request asynchronously; Retrofit on Android delivers the callbacks on
        // the main thread, so they can show toasts.
        Call<String> call = service.addDiveSessionBis("Bearer " + sessionManager.getToken(), "application/json", JsonStr);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Log.d("DEBUG", "response.raw" + response.raw());
                if (response.isSuccessful()) {
                    Toast.makeText(context, R.string.dive_req_ok, Toast.LENGTH_LONG).show();
                    // On success the form is cleared and the host is told through
                    // setOnSearchFromAdd; the host must be a HomeActivity for this cast.
                    resetForm();
                    ((HomeActivity) context).setOnSearchFromAdd();
                } else {
                    try {
                        // The error body is read here. A message containing the name-in-use text
                        // gets its own toast, and anything else gets the invalid-data toast.
                        // ErrorUtils then handles the response in either case, even if reading the
                        // body threw.
                        String message = response.errorBody().string();
                        if (message.contains("The specified name is already used")) {
                            Toast.makeText(context, R.string.dive_already_exists, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.invalid_data, Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Network or conversion failures pass only the throwable's message to ErrorUtils.
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });

    }

    /**
     * Clears the dates, texts, hints and place flag, and unmarks each marked radio through
     * switchImageView so that tags and images stay paired.
     */
    public void resetForm() {
        fromDate = null;
        fromDateStr = "";
        toDate = null;
        toDateStr = "";
        input_date.setHint(R.string.date);
        input_place.setHint(R.string.place);
        input_title.setText("");
        input_price.setText("");
        input_slots.setText("");
        isPlaceSet = false;
        if ((int) (apnea_radio.getTag()) == R.drawable.radiobox_marked) {
            switchImageView(apnea_radio);
        }
        if ((int) (scuba_radio.getTag()) == R.drawable.radiobox_marked) {
            switchImageView(scuba_radio);
        }
        if ((int) (scuba_encadr_radio.getTag()) == R.drawable.radiobox_marked) {
            switchImageView(scuba_encadr_radio);
        }
        if ((int) (scuba_solo_radio.getTag()) == R.drawable.radiobox_marked) {
            switchImageView(scuba_solo_radio);
        }
        dive_type_2.setVisibility(View.GONE);
        details_content.setText("");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While the details field is touched, its parent is asked not to intercept touches so the
        // field can scroll its own text; the request is lifted on ACTION_UP.
        if (v.getId() == R.id.details_content) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            // Returning false leaves the event to the field's own handling.
            return false;
        }
        return false;
    }

}
