/*
 * Lets the signed-in diver edit their account details, checking each change before passing it to a
 * second edit step. onCreateView wires the views, leaves both gender radios blank and calls getMe.
 * getMe loads the diver's record into myself, and fillFields then fills the inputs and calls
 * getMyPicture for the profile image. A picked image comes back through onActivityResult. On the
 * next button, checkForm compares each input with myself and collects only the validated changes
 * in updateContent, which is handed to AccountEditProfile2. The radios keep their checked state in
 * their view tags as drawable ids.
 */
package link.bfast.openyourdive.actions.account;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.data.model.apiresults.DiverFromID;
import link.bfast.openyourdive.data.model.apiresults.MyselfDiver;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.LoginServiceGenerator;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountEditProfile extends Fragment implements View.OnClickListener{

    private ImageView male_radio, female_radio, addpicture_btn;
    /**
     * The request code passed with the chooser intent; onActivityResult only reacts to results
     * that carry this same value.
     */
    private static final int REQUEST_CODE = 6384; // onActivityResult request
    /**
     * The permission request code given to requestPermissions; it only needs to differ from
     * REQUEST_CODE.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 6385; // Manage the permission
    private FragmentManager newFragmentManager;
    private Context context;
    private Uri uri;
    private TextInputEditText input_mail, input_pw, input_pw_confirmation, input_lastname, input_firstname, input_phone;
    /**
     * Stays null until getMe succeeds, and checkForm, fillFields and setPicture all read from it;
     * the next button does nothing while it is null.
     */
    private MyselfDiver myself;
    private TextView txt;
    /**
     * Stays empty when the server reports no picture, which makes setPicture fall back to a gender
     * icon.
     */
    private String picPath = "";
    /**
     * Set only after an image is picked; checkForm adds the "file" entry only when this is true.
     */
    private boolean isFileUploaded = false;
    /**
     * Holds only the changed and valid fields, keyed "mail", "pw", "gender", "lastname",
     * "firstname", "phone" and "file", and is passed whole to the next step.
     */
    private HashMap<String, String> updateContent;
    public AccountEditProfile() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView=inflater.inflate(R.layout.fragment_registration_account, container, false);

        if(rootView != null) {

            addpicture_btn = (ImageView) rootView.findViewById(R.id.addpicture_btn);
            txt = (TextView) rootView.findViewById(R.id.profilepic_text);
            male_radio = (ImageView) rootView.findViewById(R.id.male_radio);
            female_radio = (ImageView) rootView.findViewById(R.id.female_radio);
            addpicture_btn = (ImageView) rootView.findViewById(R.id.addpicture_btn);
            LinearLayout male_btn = (LinearLayout) rootView.findViewById(R.id.male_btn);
            LinearLayout female_btn = (LinearLayout) rootView.findViewById(R.id.female_btn);
            AppCompatButton next_btn = (AppCompatButton) rootView.findViewById(R.id.next_btn);
            input_mail = (TextInputEditText) rootView.findViewById(R.id.input_mail);
            input_pw = (TextInputEditText) rootView.findViewById(R.id.input_pw);
            input_pw_confirmation = (TextInputEditText) rootView.findViewById(R.id.input_pw_confirmation);
            input_lastname = (TextInputEditText) rootView.findViewById(R.id.input_lastname);
            input_firstname = (TextInputEditText) rootView.findViewById(R.id.input_firstname);
            input_phone = (TextInputEditText) rootView.findViewById(R.id.input_phone);

            addpicture_btn.setOnClickListener(this);
            male_btn.setOnClickListener(this);
            female_btn.setOnClickListener(this);
            next_btn.setOnClickListener(this);

            // Both radios must start blank with a matching tag, because switchImageView and
            // checkForm read the tag as the radio's state, and fillFields toggles rather than
            // sets.
            male_radio.setImageResource(R.drawable.radiobox_blank);
            male_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
            male_radio.setTag(R.drawable.radiobox_blank);
            female_radio.setImageResource(R.drawable.radiobox_blank);
            female_radio.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
            female_radio.setTag(R.drawable.radiobox_blank);
            input_pw.setTransformationMethod(new PasswordTransformationMethod()); //MASK THE PASSWORD
            input_pw_confirmation.setTransformationMethod(new PasswordTransformationMethod()); //MASK THE PASSWORD


            /* Initialize the updateContent hashmap */
            updateContent = new HashMap<>();

            // Starts the asynchronous profile load; the fields stay empty until the response
            // arrives.
            getMe();

        }else return null;

        return rootView;
    }

    public static AccountEditProfile newInstance(){
        AccountEditProfile fragment = new AccountEditProfile();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context){
        // Keeps the fragment manager and context from attach time for later use in click handlers
        // and network callbacks.
        newFragmentManager = getFragmentManager(); //Initialize the FragmentManager for the menu stuff
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.addpicture_btn:
                showChooser();
                break;

            case R.id.male_btn:
                // Toggles male and then clears female if it was marked, so at most one gender is
                // marked; tapping an already marked radio clears it, and checkForm then rejects
                // the form.
                switchImageView(male_radio);
                if((int) female_radio.getTag()==R.drawable.radiobox_marked)
                    switchImageView(female_radio);
                break;

            case R.id.female_btn:
                switchImageView(female_radio);
                if((int) male_radio.getTag()==R.drawable.radiobox_marked)
                    switchImageView(male_radio);
                break;

            case R.id.next_btn:
                // Ignores the tap until the profile has loaded, since checkForm compares every
                // input against myself.
                if(myself != null){
                    if (checkForm()) {
                        // Replaces this screen in container_acc_edit with the second edit step and
                        // adds it to the back stack, so Back returns here with the inputs intact.
                        newFragmentManager.beginTransaction().replace(R.id.container_acc_edit, AccountEditProfile2.newInstance(updateContent)).addToBackStack(null).commit();
                    }
                }
                break;
        }

    }

    /**
     * Allows to switch the drawable of male and female
     * @param tmp That's the image button of female or male
     */
    private void switchImageView(ImageView tmp) {

        // The tag, not the drawn image, decides the state: a blank tag becomes marked with the
        // blue filter, and any other tag becomes blank with the grey filter.
        if ((int) tmp.getTag() == R.drawable.radiobox_blank) {
            tmp.setImageResource(R.drawable.radiobox_marked);
            tmp.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.oydblue), PorterDuff.Mode.SRC_IN));
            tmp.setTag(R.drawable.radiobox_marked);
        }else {
            tmp.setImageResource(R.drawable.radiobox_blank);
            tmp.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey), PorterDuff.Mode.SRC_IN));
            tmp.setTag(R.drawable.radiobox_blank);
        }
    }

    /**
     * createChooserIntent
     *
     * Allows calling the file chooser and get back the path selected
     */
    private void showChooser() {

        // If permission is missing, this only asks for it and returns; the chooser opens on a
        // later tap once access is granted.
        if(!askStoragePermissionBeforeContinue()) {
            return; // //permission has not been granted
        }

        Intent target = new Intent();
        target.setType("image/*");
        target.setAction(Intent.ACTION_GET_CONTENT);
        // Uses the system chooser over any app that offers image content; the result arrives in
        // onActivityResult under REQUEST_CODE.
        startActivityForResult(Intent.createChooser(target, getString(R.string.select_image)), REQUEST_CODE);

    }

    /**
     * askStoragePermissionBeforeContinue
     *
     * @return Whether or not the read storage permission is there
     *
     * Asks to allow the reading of the storage if not given
     */
    private boolean askStoragePermissionBeforeContinue() {

        // Returns false whenever the permission has to be requested, even if the user then grants
        // it, so the caller must stop here.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

            return false; //Permission hasn't been granted yet
        }

        return true; //Permission already granted
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // A cancelled pick or missing data leaves the earlier uri, preview and flag unchanged.
            if (resultCode == getActivity().RESULT_OK && data != null) {
                uri = data.getData();
                // Shows the picked image in the picture button as a preview and hides the
                // placeholder text; no upload happens here, and only the uri travels on through
                // updateContent.
                Glide.with(this).load(uri).into(addpicture_btn);
                txt.setVisibility(View.INVISIBLE);
                isFileUploaded = true;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Function that check if a value have been modified and if they are correct. If true, add them to updateContent
     */
    private boolean checkForm(){
        // Cleared first so entries from an earlier rejected or repeated attempt do not leak into
        // this one; on the first failing check the method shows a toast and returns false, and the
        // map is not used.
        updateContent.clear();
        String form_mail = input_mail.getText().toString();
        String form_lastname = input_lastname.getText().toString();
        String form_firstname = input_firstname.getText().toString();
        String form_phone = input_phone.getText().toString();
        String form_pw = input_pw.getText().toString();

        if(!form_mail.equals(myself.getEmail())) {
            Pattern pattern = Pattern.compile("^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,7}$", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(form_mail);
            if (!matcher.matches()) { //CHECK IF MAIL IS WRONG FORMAT
                Toast.makeText(context, R.string.form_mail, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                updateContent.put("mail", form_mail);
            }
        }
        // An empty password means no change. A non-empty one must have at least 8 characters, so 7
        // is rejected, and must equal the confirmation field before it is added as "pw".
        if(!form_pw.equals("")){
            if (form_pw.length() < 8) {  //TOO SHORT
                Toast.makeText(context, R.string.form_pw, Toast.LENGTH_SHORT).show();
                return false;
            } else { //NOT MATCHING
                String form_pw_confirmation = input_pw_confirmation.getText().toString();
                if (!form_pw.equals(form_pw_confirmation)) {
                    Toast.makeText(context, R.string.form_pw_conf, Toast.LENGTH_SHORT).show();
                    return false;
                } else updateContent.put("pw", form_pw);
            }
        }

        // A gender must be marked, but "gender" is added only when it differs from the stored
        // value: marked male with stored "w" gives "m", and marked female with stored "m" gives
        // "w".
        if ((int) male_radio.getTag() == R.drawable.radiobox_blank && (int) female_radio.getTag() == R.drawable.radiobox_blank) {
            Toast.makeText(context, R.string.form_gender, Toast.LENGTH_SHORT).show();
            return false;
        }else{
            if((int) male_radio.getTag() == R.drawable.radiobox_marked) {
                if (myself.getGender().equals("w"))
                    updateContent.put("gender", "m");
            }else if((int) female_radio.getTag() == R.drawable.radiobox_marked){
                if (myself.getGender().equals("m"))
                    updateContent.put("gender", "w");
                }
        }

        // Applies only when the last name changed: an empty value and a one-letter value get
        // different messages, and two or more characters are accepted.
        if(!form_lastname.equals(myself.getLastname())) {
            if (form_lastname.length() < 1) {
                Toast.makeText(context, R.string.form_lastname, Toast.LENGTH_SHORT).show();
                return false;
            } else if (form_lastname.length() < 2) {
                Toast.makeText(context, R.string.form_lastname_length, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                updateContent.put("lastname", form_lastname);
            }
        }

        // Same rule as the last name: checked only when it changed, rejected when empty or one
        // character long.
        if(!form_firstname.equals(myself.getFirstname())) {
            if (form_firstname.length() < 1) {
                Toast.makeText(context, R.string.form_firstname, Toast.LENGTH_SHORT).show();
                return false;
            } else if (form_firstname.length() < 2) {
                Toast.makeText(context, R.string.form_firstname_length, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                updateContent.put("firstname", form_firstname);
            }
        }

        // With no stored phone, only a non-empty input counts as a change; with a stored phone,
        // any difference, including clearing it, is added without a format check.
        if(myself.getPhone() != null){
            if(!form_phone.equals(myself.getPhone())) {
                updateContent.put("phone", form_phone);
            }
        }else{
            if(!form_phone.equals("")){
                updateContent.put("phone", form_phone);
            }
        }
        if(isFileUploaded){
            // Sends the local content uri as a string; uri is set in onActivityResult together
            // with isFileUploaded.
            updateContent.put("file", uri.toString());
        }

        return true;
    }

    /**
     * Get the user's account information
     */
    public void getMe() {
        APIService service = ServiceGenerator.createService(APIService.class);
        SessionManager session = new SessionManager(context);
        // The token from SessionManager is sent as a Bearer authorization header, and the request
        // runs asynchronously through enqueue.
        Call<MyselfDiver> call = service.getMe("Bearer " + session.getToken(), "application/json");

        call.enqueue(new Callback<MyselfDiver>() {
            @Override
            public void onResponse(Call<MyselfDiver> call, Response<MyselfDiver> response) {
                Log.d("DEBUG", "response.raw" +response.raw());
                if (response.isSuccessful()) {
                    // myself must be set before fillFields, because fillFields and the picture
                    // request it starts both read from it.
                    myself = response.body();
                    fillFields();
                } else {
                    Toast.makeText(context, R.string.get_user_req_fail, Toast.LENGTH_SHORT).show();
                    // On an HTTP error, myself stays null, so the next button stays inactive.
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
     * Fill the fields in the interface with the myself information
     */
    public void fillFields(){
        /* Add my picture */
        getMyPicture();

        /* Add my email */
        input_mail.setText(myself.getEmail());

        /* Add my gender */
        if(myself.getGender().equals("m")) switchImageView(male_radio);
        else switchImageView(female_radio);

        /* Add my firstname */
        input_firstname.setText(myself.getFirstname());

        /* Add my lastname */
        input_lastname.setText(myself.getLastname());

        // A null phone leaves the field empty, which matches checkForm treating an empty input as
        // no change in that case.
        if(myself.getPhone() != null)
            input_phone.setText(myself.getPhone());
    }

    /**
     * Allows to add the picture to the fragment
     * @param path that's the path stored in the apiresults
     */
    public void setPicture(String path){
        // Drops the last character of the shared base URL and then appends the server path to form
        // the image address.
        String BASE_URL = LoginServiceGenerator.BASE_URL.substring(0, LoginServiceGenerator.BASE_URL.length() - 1);
        if(!path.equals(""))
            Glide.with(this).load(BASE_URL + path).into(addpicture_btn);
        else{
            // With no picture path, shows an icon chosen by the stored gender: "m" gives the male
            // icon and any other value gives the female one.
            if(myself.getGender().equals("m"))
                Glide.with(this).load(R.drawable.malicone).into(addpicture_btn);
            else
                Glide.with(this).load(R.drawable.femalicone).into(addpicture_btn);
        }
    }

    /**
     * Request the information about the connected diver
     */
    public void getMyPicture(){

        APIService service = ServiceGenerator.createService(APIService.class);
        SessionManager session = new SessionManager(context);
        // Looks up the diver by the id from myself, so it can only run after getMe has stored the
        // profile.
        Call<DiverFromID> call = service.getDiverInfo(myself.get_id(), "Bearer " + session.getToken(), "application/json");

        call.enqueue(new Callback<DiverFromID>() {
            @Override
            public void onResponse(Call<DiverFromID> call, Response<DiverFromID> response) {
                // Stops if the fragment is no longer attached, because setPicture and the toast
                // need the fragment's context and Glide binding.
                if (!isAdded()) return;
                Log.d("DEBUG", "response.raw" +response.raw());
                if (response.isSuccessful()) {
                    // picPath changes only when the server returns a picture, so it stays empty
                    // otherwise and setPicture uses the gender icon.
                    if(response.body().getPicture() != null)
                        picPath = response.body().getPicture().getPath();

                    setPicture(picPath);
                } else {
                    Toast.makeText(context, R.string.get_picture_req_fail, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }

            @Override
            public void onFailure(Call<DiverFromID> call, Throwable t) {
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });
    }

}
