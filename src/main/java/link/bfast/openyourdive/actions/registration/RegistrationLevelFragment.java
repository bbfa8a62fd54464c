/*
 * Collects the second registration step (birthdate, nationality, home city, diving type,
 * federations and two preference switches) and sends it with the account fields from the first
 * step as one multipart registration request. The first-step values arrive in the arguments bundle
 * and are read in onCreate, and onAttach keeps the fragment manager that onCreateView needs to
 * host the place autocomplete. Click and place handlers fill shared state (bday, city, country,
 * homeLocation, isPlaceSet, the radio tags, childChoices), then checkForm validates that state and
 * registerDiver serializes it. On success the host activity, cast to HomeActivity, is asked to
 * move on to login.
 */
package link.bfast.openyourdive.actions.registration;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import link.bfast.openyourdive.HomeActivity;
import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.account.AccountEditProfile2;
import link.bfast.openyourdive.data.model.federation.FedChoice;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.Dialogs;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.FileUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every tappable control in the layout uses this fragment as its listener, and onClick dispatches
 * on the view id.
 */
public class RegistrationLevelFragment extends Fragment implements View.OnClickListener {

    //global object from last step
    private String mail, pw, gender, lastname, firstname, phone, picturePath;
    /**
     * bday holds yyyy-MM-dd and stays null until a date is confirmed, which checkForm tests.
     * homeLocation is "lat,lng", and city and country come from the selected place.
     */
    private String bday, homeLocation, country, city;
    private TextInputEditText input_bday, input_address, input_nationality;
    /**
     * Each radio's tag holds the drawable id it currently shows, and that tag is the only record
     * of whether it is selected.
     */
    private ImageView scuba_radio, apnea_radio;
    private TextView list_fed;
    private Switch phone_switch, notify_switch;
    /**
     * Null until the picker is first opened; after that the picker reopens on the last chosen
     * date.
     */
    private Calendar selectedDate;
    private FragmentManager newFragmentManager;
    private Context context;
    private SupportPlaceAutocompleteFragment autocompleteFragment;
    private SimpleDateFormat sdf;
    private SimpleDateFormat sdfDisplay;
    /**
     * Names of the chosen federations, handed to the federation picker. childChoices keeps the
     * full choices in the same order, and these are what gets sent.
     */
    private ArrayList<String> mListfed;
    private List<FedChoice> childChoices;
    /**
     * Set only when a selected place splits into at least two address parts.
     */
    private boolean isPlaceSet = false;
    /**
     * Time of the last accepted click, used by onClick to drop clicks that come too quickly.
     */
    private long mLastClickTime = 0;

    public RegistrationLevelFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_registration_level, container, false);

        if (view == null)
            return null;

        list_fed = (TextView) view.findViewById(R.id.list_fed);
        input_bday = (TextInputEditText) view.findViewById(R.id.input_bday);
        FrameLayout disableBday = (FrameLayout) view.findViewById(R.id.disablebday);
        input_nationality = (TextInputEditText) view.findViewById(R.id.input_nationality);
        input_address = (TextInputEditText) view.findViewById(R.id.input_address);
        scuba_radio = (ImageView) view.findViewById(R.id.scuba_radio);
        apnea_radio = (ImageView) view.findViewById(R.id.apnea_radio);
        LinearLayout scuba_btn = (LinearLayout) view.findViewById(R.id.scuba_btn);
        LinearLayout apnea_btn = (LinearLayout) view.findViewById(R.id.apnea_btn);
        RelativeLayout myFederationsBtn = (RelativeLayout) view.findViewById(R.id.my_federations_btn);
        phone_switch = (Switch) view.findViewById(R.id.phone_switch);
        notify_switch = (Switch) view.findViewById(R.id.notify_switch);
        TextView cgu_btn = (TextView) view.findViewById(R.id.cgu_btn);
        AppCompatButton submit_btn = (AppCompatButton) view.findViewById(R.id.submit_btn);

        disableBday.setOnClickListener(this);
        scuba_btn.setOnClickListener(this);
        apnea_btn.setOnClickListener(this);
        myFederationsBtn.setOnClickListener(this);
        cgu_btn.setOnClickListener(this);
        submit_btn.setOnClickListener(this);

        mListfed = new ArrayList<>();
        childChoices = new ArrayList<>();

        String birthdateFormat;
        // The default locale's display language is compared with the locale_fr string: a match
        // gives day-first display, and any other language gives month-first.
        if (!Locale.getDefault().getDisplayLanguage().equals(getString(R.string.locale_fr)))
            birthdateFormat = "MM/dd/yyyy";
        else
            birthdateFormat = "dd/MM/yyyy";

        // sdf formats the value sent to the server and sdfDisplay formats what the user sees.
        // Neither is lenient, so out-of-range fields are not rolled over.
        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        sdf.setLenient(false);

        sdfDisplay = new SimpleDateFormat(birthdateFormat, Locale.getDefault());
        sdfDisplay.setLenient(false);

        // The chosen date is later shown by replacing this hint, so the hint also serves as the
        // displayed value.
        input_bday.setHint(R.string.birthdate);
        input_bday.setHintTextColor(getResources().getColor(R.color.mediumgrey));

        scuba_radio.setImageResource(R.drawable.radiobox_blank);
        scuba_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
        // The tag must be set before any click, because switchImageView and checkForm cast it to
        // int.
        scuba_radio.setTag(R.drawable.radiobox_blank);

        apnea_radio.setImageResource(R.drawable.radiobox_blank);
        apnea_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
        apnea_radio.setTag(R.drawable.radiobox_blank);

        input_address.setHint(R.string.address);
        input_address.setHintTextColor(getResources().getColor(R.color.mediumgrey));

        // Null on first creation and after onDestroyView. It relies on newFragmentManager, which
        // onAttach sets before this method runs.
        if (autocompleteFragment == null) {
            autocompleteFragment = new SupportPlaceAutocompleteFragment();
            FragmentTransaction transaction = newFragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_content5, autocompleteFragment);
            transaction.commit();
        }

        AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES).build();
        autocompleteFragment.setFilter(typeFilter);
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                removeFocus();

                // The address is split with the separatorlocation string, and fewer than two parts
                // shows a toast and keeps the previous place. For parts A, B, C: country is C, and
                // city starts as A and then joins B with onecommaonespacebetween.
                String[] address = place.getAddress().toString().split(getResources().getString(R.string.separatorlocation));
                if (address.length < 2) {
                    Toast.makeText(context, R.string.incorrect_place, Toast.LENGTH_SHORT).show();
                    return;
                }
                country = address[address.length - 1];
                city = address[0];

                for (int i = 1; i < address.length - 1; i++) {
                    city = getResources().getString(R.string.onecommaonespacebetween, city, address[i]);
                }
                isPlaceSet = true;

                // Built by string concatenation of the two doubles, giving "lat,lng".
                homeLocation = place.getLatLng().latitude + "," + place.getLatLng().longitude;

                input_address.setHint(getResources().getString(R.string.onecommaonespacebetween, city, country));
            }

            @Override
            public void onError(Status status) {
                // Errors are only logged; isPlaceSet and the earlier place stay as they were.
                Log.i("DEBUG", "An error occurred: " + status);
            }
        });

        return view;
    }

    /**
     * The values go into the arguments bundle so they survive recreation, and onCreate reads them
     * back.
     */
    public static RegistrationLevelFragment newInstance(String mail, String pw, String gender, String lastname,
                                                        String firstname, String phone, String picturePath) {
        final RegistrationLevelFragment fragment = new RegistrationLevelFragment();
        Bundle args = new Bundle();
        args.putString("mail", mail);
        args.putString("pw", pw);
        args.putString("gender", gender);
        args.putString("lastname", lastname);
        args.putString("firstname", firstname);
        args.putString("phone", phone);
        args.putString("picturePath", picturePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any missing key becomes "". getArguments() must be non-null, which newInstance ensures.
        mail = getArguments().getString("mail", "");
        pw = getArguments().getString("pw", "");
        gender = getArguments().getString("gender", "");
        lastname = getArguments().getString("lastname", "");
        firstname = getArguments().getString("firstname", "");
        phone = getArguments().getString("phone", "");
        picturePath = getArguments().getString("picturePath", "");
    }

    @Override
    public void onAttach(Context context) {
        // Kept before super.onAttach so the manager is ready for onCreateView's autocomplete
        // transaction.
        newFragmentManager = getFragmentManager();
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the autocomplete through the activity's manager and clears the field so the next
        // onCreateView builds a fresh one. commitAllowingStateLoss lets the removal go through
        // even after state has been saved.
        if (getActivity() != null && autocompleteFragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(autocompleteFragment).commitAllowingStateLoss();
            autocompleteFragment = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Any click within 1000 ms of the last accepted one is ignored, including submit, which
        // keeps a double tap from sending two registrations. The time is updated only for accepted
        // clicks.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.disablebday:
                removeFocus();
                AccountEditProfile2.hideKeyboard(context);
                if (selectedDate == null) {
                    // Get current date
                    selectedDate = Calendar.getInstance();
                }

                // The picker opens on today the first time and on the previous choice afterwards.
                int year = selectedDate.get(Calendar.YEAR);
                int month = selectedDate.get(Calendar.MONTH);
                int day = selectedDate.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Set selected date into the calendar
                        selectedDate.set(Calendar.YEAR, year);
                        selectedDate.set(Calendar.MONTH, monthOfYear);
                        selectedDate.set(Calendar.DATE, dayOfMonth);
                        // monthOfYear is zero-based like Calendar.MONTH, so it goes in unchanged.
                        // The hint shows the display format, and bday gets the yyyy-MM-dd form.
                        input_bday.setHint(sdfDisplay.format(selectedDate.getTime()));
                        bday = sdf.format(selectedDate.getTime());
                    }
                };

                // The callback only runs when a date is confirmed, so cancelling leaves bday as it
                // was.
                DatePickerDialog dialog = Dialogs.createDatePicker(context, callback, year, month, day, getString(R.string.calendar_cancel));
                dialog.show();
                break;
            case R.id.scuba_btn:
                removeFocus();
                AccountEditProfile2.hideKeyboard(context);
                switchImageView(scuba_radio);
                break;
            case R.id.apnea_btn:
                removeFocus();
                AccountEditProfile2.hideKeyboard(context);
                switchImageView(apnea_radio);
                break;
            case R.id.my_federations_btn:
                removeFocus();
                AccountEditProfile2.hideKeyboard(context);
                loadFedEdition();
                break;
            case R.id.cgu_btn:
                removeFocus();
                AccountEditProfile2.hideKeyboard(context);
                // Adding the terms screen to the back stack lets Back close it and return here.
                newFragmentManager.beginTransaction().add(R.id.container_cgu, CGU.newInstance()).addToBackStack(null).commit();
                break;
            case R.id.submit_btn:
                if (checkForm()) {
                    registerDiver();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Turning focusability off and back on drops focus from the nationality field, the only typed
     * input, while keeping it editable.
     */
    private void removeFocus() {
        input_nationality.setFocusableInTouchMode(false);
        input_nationality.setFocusable(false);
        input_nationality.setFocusableInTouchMode(true);
        input_nationality.setFocusable(true);
    }

    /**
     * The current names are passed to the picker, and each confirmed choice is appended to both
     * lists and to the displayed text. Nothing in this fragment removes an entry.
     */
    public void loadFedEdition() {
        RegistrationFedFragment customFragmentFed = RegistrationFedFragment.newInstance(mListfed);
        customFragmentFed.setCustomCallbackData(new FedCallbackRegistrationStep2() {
            @Override
            public void onFedChoiceDoneTwo(FedChoice fedChoice) {
                mListfed.add(fedChoice.getFedName());
                childChoices.add(fedChoice);
                String list_text = list_fed.getText().toString();
                // The first name is shown alone, and later ones are joined to the existing text
                // with onecommaonespacebetween.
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

    /**
     * Toggles one radio between blank and marked: image, tint and tag. The two radios are
     * independent, so both can be marked at once.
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
     * Checks run in a fixed order and stop at the first failure, so the user sees one toast at a
     * time.
     */
    private boolean checkForm() {
        if (bday == null) {
            Toast.makeText(context, R.string.form_date, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Only an empty string fails, so whitespace-only text passes.
        if (input_nationality.getText().toString().equals("")) {
            Toast.makeText(context, R.string.form_nationality, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!isPlaceSet) {
            Toast.makeText(context, R.string.form_address, Toast.LENGTH_SHORT).show();
            return false;
        }

        // At least one of the two diving types must be marked.
        if (((int) scuba_radio.getTag()) == R.drawable.radiobox_blank && ((int) apnea_radio.getTag()) == R.drawable.radiobox_blank) {
            Toast.makeText(context, R.string.form_divingtype, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (childChoices.isEmpty()) {
            Toast.makeText(context, R.string.form_federation, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Wraps a string as a text/plain request part.
     */
    private RequestBody textPart(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    public void registerDiver() {
        APIService service = ServiceGenerator.createService(APIService.class);

        String divingType;
        // Both marked gives "both", and scuba alone gives "bouteille". checkForm guarantees one is
        // marked, so the else branch means apnea alone.
        if (((int) scuba_radio.getTag()) == R.drawable.radiobox_marked && ((int) apnea_radio.getTag()) == R.drawable.radiobox_marked)
            divingType = "both";
        else if (((int) scuba_radio.getTag()) == R.drawable.radiobox_marked)
            divingType = "bouteille";
        else
            divingType = "apnée";

        // Uses the same locale_fr comparison as the birthdate format.
        String lang = (Locale.getDefault().getDisplayLanguage().equals(getString(R.string.locale_fr))) ? "fr" : "en";

        // without a chosen picture, step 1 passes the gender ("m" or "w") instead of a uri
        MultipartBody.Part picture = null;
        // The picture part stays null when the path is empty, is "m" or "w", or cannot be resolved
        // to a file. Otherwise it is sent under the form field "picture".
        if (picturePath != null && !picturePath.equals("") && !picturePath.equals("m") && !picturePath.equals("w")) {
            File file = FileUtils.getFile(context, Uri.parse(picturePath));
            if (file != null) {
                RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
                picture = MultipartBody.Part.createFormData("picture", file.getName(), requestFile);
            }
        }

        // The three lists run in parallel, so index i describes choice i.
        List<String> fedNameList = new ArrayList<>();
        List<String> fedLevelList = new ArrayList<>();
        List<String> fedTypeList = new ArrayList<>();
        for (FedChoice fch : childChoices) {
            fedNameList.add(fch.getFedName());
            fedLevelList.add(fch.getLevelName());
            fedTypeList.add(fch.getSpeciality());
        }

        //with fewer than 2 choices, an empty choice is appended
        if (childChoices.size() < 2) {
            // With one choice, each list becomes [value, ""], so the request always carries at
            // least two entries per list.
            fedNameList.add("");
            fedLevelList.add("");
            fedTypeList.add("");
        }

        // The argument order must match the parameters of APIService.registerDiver. The switches
        // are sent as "true" or "false".
        Call<Boolean> call = service.registerDiver(
                textPart(gender),
                textPart(firstname),
                textPart(lastname),
                textPart(bday),
                textPart(mail),
                textPart(pw),
                picture,
                textPart(phone),
                textPart(city),
                textPart(country),
                textPart(homeLocation),
                textPart(input_nationality.getText().toString()),
                textPart(lang),
                textPart(divingType),
                fedNameList,
                fedLevelList,
                fedTypeList,
                textPart(String.valueOf(phone_switch.isChecked())),
                textPart(String.valueOf(notify_switch.isChecked())));

        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                Log.d("DEBUG", "response.raw" + response.raw());
                // Any successful HTTP status counts; the Boolean body is not read.
                if (response.isSuccessful()) {
                    AccountEditProfile2.hideKeyboard(context);
                    ((HomeActivity) context).registratedGoesToLogin();
                } else {
                    Toast.makeText(context, R.string.invalid_data, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                // Network or conversion failures hand only the throwable's message to ErrorUtils.
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });
    }
}
