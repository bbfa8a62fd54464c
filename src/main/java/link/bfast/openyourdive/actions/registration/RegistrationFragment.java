/*
 * Runs the first registration step, which collects an email address, a password and its
 * confirmation, a gender, last and first names, a phone number and an optional profile picture.
 * onAttach stores the context and fragment manager that the later callbacks rely on. onCreateView
 * binds the views, resets both gender markers and sends every click to onClick. A picture is
 * picked through a system chooser once storage permission is granted, and the result arrives in
 * onActivityResult. When checkForm passes, the collected values go to RegistrationLevelFragment,
 * which replaces this fragment on the back stack.
 */
package link.bfast.openyourdive.actions.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.regex.Pattern;

import link.bfast.openyourdive.HomeActivity;
import link.bfast.openyourdive.R;

public class RegistrationFragment extends Fragment implements View.OnClickListener {

    /**
     * Matches the image chooser's result in onActivityResult.
     */
    private static final int REQUEST_CODE = 6384;
    /**
     * Identifies the storage permission request made by askStoragePermissionBeforeContinue.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 6385;
    private android.support.design.widget.TabLayout sliding_tabs;
    private Toolbar toolbar_top;
    private ImageView addPicture_btn;
    private ImageView male_radio;
    private ImageView female_radio;
    /**
     * Set only in onActivityResult, together with fileUploaded, which must be true before onClick
     * reads this value.
     */
    private Uri uri;
    private boolean fileUploaded = false;
    private TextView txt;
    /**
     * Both this and context are assigned in onAttach, so they are ready before onCreateView and
     * every click handler use them.
     */
    private FragmentManager newFragmentManager;
    private Context context;
    private TextInputEditText input_mail;
    private TextInputEditText input_pw;
    private TextInputEditText input_pw_confirmation;
    private TextInputEditText input_lastname;
    private TextInputEditText input_firstname;
    private TextInputEditText input_phone;

    /**
     * These are filled by checkForm only as far as validation gets, and onClick reads them only
     * after checkForm returns true.
     */
    private String mail;
    private String pw;
    private String lastname;
    private String firstname;
    private String phone;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.registration_fragment, container,
                false);
        // Leaves before the toolbar and tab lookups, so onDestroyView has to tolerate those fields
        // still being null.
        if (root == null) {
            return null;
        }

        ((HomeActivity) context).showToolbars();
        ((HomeActivity) context).showListenerForRegistration();

        // The tabs and top toolbar belong to the host activity, not to this layout, so they are
        // looked up there; onDestroyView hides them again.
        sliding_tabs = getActivity().findViewById(R.id.sliding_tabs);
        toolbar_top = getActivity().findViewById(R.id.toolbar_top);
        addPicture_btn = root.findViewById(R.id.addpicture_btn);
        txt = root.findViewById(R.id.pic_btn_text);
        male_radio = root.findViewById(R.id.male_radio);
        female_radio = root.findViewById(R.id.female_radio);
        // This is the same view id as addPicture_btn, so clicks on the picture area reach onClick
        // through it.
        final ImageView picBtn = root.findViewById(R.id.addpicture_btn);
        final LinearLayout maleBtn = root.findViewById(R.id.male_btn);
        final LinearLayout femaleBtn = root.findViewById(R.id.female_btn);
        final AppCompatButton nextBtn = root.findViewById(R.id.next_btn);
        input_mail = root.findViewById(R.id.input_mail);
        input_pw = root.findViewById(R.id.input_pw);
        input_pw_confirmation = root.findViewById(R.id.input_pw_confirmation);
        input_lastname = root.findViewById(R.id.input_lastname);
        input_firstname = root.findViewById(R.id.input_firstname);
        input_phone = root.findViewById(R.id.input_phone);


        //setOnclickListener

        picBtn.setOnClickListener(this);
        maleBtn.setOnClickListener(this);
        femaleBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);


        //showing tablayout back
        sliding_tabs.setVisibility(View.VISIBLE);

        //showing toolbar_top
        toolbar_top.setVisibility(View.VISIBLE);

        //setting male_radio
        male_radio.setImageResource(R.drawable.radiobox_blank);
        // The tag records which drawable is shown, because the ImageView cannot report its current
        // resource; switchImageView, onClick and checkForm all compare this tag to decide the
        // gender state.
        male_radio
                .setColorFilter(
                        new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey),
                                PorterDuff.Mode.SRC_IN));
        male_radio.setTag(R.drawable.radiobox_blank);

        //setting female_radio
        female_radio.setImageResource(R.drawable.radiobox_blank);
        female_radio.setColorFilter(
                new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey),
                        PorterDuff.Mode.SRC_IN));
        female_radio.setTag(R.drawable.radiobox_blank);

        //masking the password inputs
        input_pw.setTransformationMethod(new PasswordTransformationMethod());
        // Both password fields are masked.
        input_pw_confirmation.setTransformationMethod(new PasswordTransformationMethod());

        return root;
    }

    /**
     * The arguments bundle is empty; all data arrives through the user's input.
     */
    public static RegistrationFragment newInstance() {
        final RegistrationFragment registrationFragment = new RegistrationFragment();
        final Bundle args = new Bundle();
        registrationFragment.setArguments(args);
        return registrationFragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(final View v) {
        // Dispatches on the id of the clicked view, and ids not handled here are ignored.
        switch (v.getId()) {
            case R.id.addpicture_btn:
                showChooser();
                break;

            // Toggles male and clears female if it was marked, so at most one marker is ever set.
            // For example, if female is marked and male is blank, male ends up marked and female
            // blank. Tapping male again while it is marked leaves neither marked.
            case R.id.male_btn:
                switchImageView(male_radio);
                if ((int) female_radio.getTag() == R.drawable.radiobox_marked) {
                    switchImageView(female_radio);
                }
                break;

            case R.id.female_btn:
                switchImageView(female_radio);
                if ((int) male_radio.getTag() == R.drawable.radiobox_marked) {
                    switchImageView(male_radio);
                }
                break;

            case R.id.next_btn:
                if (checkForm()) {
                    // checkForm has already ensured at least one marker is set, so a blank male
                    // marker here means female is marked.
                    String gender = ((int) male_radio.getTag() == R.drawable.radiobox_marked) ? "m" : "w";
                    // With no picture chosen, the gender string is passed as the picture value
                    // instead.
                    String picturePath = (fileUploaded) ? uri.toString() : gender;
                    final RegistrationLevelFragment registrationLevelFragment = RegistrationLevelFragment.newInstance(mail, pw, gender, lastname, firstname, phone, picturePath);
                    // Added to the back stack so that Back returns to this form with its inputs.
                    newFragmentManager.beginTransaction().replace(R.id.container_acc, registrationLevelFragment, "registrationlevel").addToBackStack(null).commit();
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onDestroyView() {
        // Null checks cover the case where onCreateView returned before these were assigned.
        if (sliding_tabs != null) {
            sliding_tabs.setVisibility(View.GONE);
        }
        if (toolbar_top != null) {
            toolbar_top.setVisibility(View.GONE);
        }
        super.onDestroyView();
    }

    /**
     * Flips one marker between blank in medium grey and marked in the app blue, keeping the tag in
     * step with the drawable.
     */
    private void switchImageView(final ImageView imgview) {
        if ((int) imgview.getTag() == R.drawable.radiobox_blank) {
            imgview.setImageResource(R.drawable.radiobox_marked);
            imgview
                    .setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.oydblue),
                            PorterDuff.Mode.SRC_IN));
            imgview.setTag(R.drawable.radiobox_marked);
        } else {
            imgview.setImageResource(R.drawable.radiobox_blank);
            imgview.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mediumgrey),
                    PorterDuff.Mode.SRC_IN));
            imgview.setTag(R.drawable.radiobox_blank);
        }
    }


    private void showChooser() {
        // If permission is missing, only the request is made and the chooser stays closed, so the
        // user has to tap the picture again after granting it.
        if (askStoragePermissionBeforeContinue()) {
            // Let the user pick an image
            final Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), REQUEST_CODE);
        }
    }

    private boolean askStoragePermissionBeforeContinue() {
        // Returns true only when READ_EXTERNAL_STORAGE is already granted; otherwise it starts the
        // request and returns false.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this.getActivity(),
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            return false;
        } else {
            return true;
        }
    }


    @Override
    public void onAttach(final Context context) {
        // Captured at attach time and used later to replace this fragment in container_acc.
        newFragmentManager = getFragmentManager();
        this.context = context;
        super.onAttach(context);

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {

            case REQUEST_CODE:
                // If the file selection was successful
                if (resultCode == Activity.RESULT_OK) {
                    // A cancelled pick or a null result leaves the earlier picture state
                    // unchanged.
                    if (data != null) {
                        // Get the URI of the selected file

                        uri = data.getData();

                        // The chosen image is drawn into the picture button itself, and its
                        // caption is hidden.
                        Glide.with(this).load(uri).into(addPicture_btn);
                        txt.setVisibility(View.INVISIBLE);
                        fileUploaded = true;

                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Validates the fields in a fixed order: mail, password, confirmation, gender, last name,
     * first name. It stops at the first failure and shows one toast for it. Fields later in the
     * chain are not read, so they keep whatever values they had before. The phone number is read
     * but has no check, so an empty one passes.
     */
    private boolean checkForm() {
        boolean isFormRight = true;
        mail = input_mail.getText().toString();
        final Pattern pattern = Pattern.compile("^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,7}$", Pattern.CASE_INSENSITIVE);

        if (!pattern.matcher(mail).matches()) {
            Toast.makeText(context, R.string.form_mail, Toast.LENGTH_SHORT).show();
            isFormRight = false;

        } else {

            pw = input_pw.getText().toString();

            // Only the length is checked, so any eight characters pass.
            if (pw.length() < 8) {
                Toast.makeText(context, R.string.form_pw, Toast.LENGTH_SHORT).show();
                isFormRight = false;
            } else {

                final String pw2 = input_pw_confirmation.getText().toString();

                if (!pw.equals(pw2)) {
                    Toast.makeText(context, R.string.form_pw_conf, Toast.LENGTH_SHORT).show();
                    isFormRight = false;
                } else {

                    // Fails when neither gender marker is set.
                    if(((int) male_radio.getTag() == R.drawable.radiobox_blank && (int) female_radio.getTag() == R.drawable.radiobox_blank)) {

                        Toast.makeText(context,R.string.form_gender,Toast.LENGTH_SHORT).show();
                        isFormRight = false;
                    } else {


                        lastname = input_lastname.getText().toString();
                        // An empty last name gets its own message; a single character fails the
                        // next check with the length message instead. For example, "L" fails and
                        // "Li" passes.
                        if (lastname.length() < 1) {
                            isFormRight = false;
                            Toast.makeText(context, R.string.form_lastname, Toast.LENGTH_SHORT).show();
                        } else {
                            if (lastname.length() < 2) {
                                isFormRight = false;
                                Toast.makeText(context, R.string.form_lastname_length, Toast.LENGTH_SHORT).show();
                            } else {

                                firstname = input_firstname.getText().toString();
                                // Follows the same two-step rule as the last name.
                                if (firstname.length() < 1) {
                                    isFormRight = false;
                                    Toast.makeText(context, R.string.form_firstname, Toast.LENGTH_SHORT).show();
                                } else {
                                    if (firstname.length() < 2) {
                                        isFormRight = false;
                                        Toast.makeText(context, R.string.form_firstname_length, Toast.LENGTH_SHORT).show();
                                    } else {
                                        phone = input_phone.getText().toString();

                                    }
                                }
                            }
                        }

                    }

                    }
                }
            }
        return isFormRight;
    }

    @Override
    public void onResume() {

        ((HomeActivity) context).setToolbarTitle(getString(R.string.registration_tb_title));
        // Sets the shared toolbar title each time the fragment resumes, including when it is
        // returned to from the back stack.
        super.onResume();
    }
}
