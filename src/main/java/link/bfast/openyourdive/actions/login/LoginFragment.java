/*
 * Shows the login form and drives the sign-in flow. The connect button checks that both fields are
 * filled, then login() posts the credentials and saves the returned token in SessionManager. It
 * then calls getMe(), which sends that token as a Bearer header; the returned profile goes to
 * setSessionInfos() and then to HomeActivity. The register link swaps RegistrationFragment into
 * the login container, and the forgot-password link opens a dialog that calls resetPassword().
 * onAttach must run first, because it stores the context and fragment manager that later methods
 * use; onCreate reads the prefill values before onCreateView writes them into the fields.
 */
package link.bfast.openyourdive.actions.login;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import link.bfast.openyourdive.HomeActivity;
import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.registration.RegistrationFragment;
import link.bfast.openyourdive.data.model.apiresults.LoginResponse;
import link.bfast.openyourdive.data.model.apiresults.MyselfDiver;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.LoginServiceGenerator;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.SessionManager;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends Fragment implements View.OnClickListener {

    private TabLayout sliding_tabs;
    private Toolbar toolbar_top;
    /**
     * Set in onAttach and used for toasts, SessionManager and casts to HomeActivity, so the host
     * activity must be a HomeActivity.
     */
    private Context context;

    private TextInputEditText input_mail, input_password;

    /**
     * Prefill values copied from the arguments in onCreate; each is "" when its key is absent.
     */
    private String mail = "", pw = "";

    /**
     * Filled by a successful getMe() response, before setSessionInfos() reads it.
     */
    private MyselfDiver myself;

    /**
     * Captured in onAttach; the register link uses it to replace this fragment inside
     * container_login.
     */
    private FragmentManager newFragmentManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_login, container, false);

        if (view != null) {

            ImageView bg = view.findViewById(R.id.bg);
            ImageView logo = view.findViewById(R.id.logo);
            // Looked up on the host activity rather than on the inflated view, because the tab bar
            // and toolbar belong to the activity.
            sliding_tabs = getActivity().findViewById(R.id.sliding_tabs);
            toolbar_top = getActivity().findViewById(R.id.toolbar_top);

            // The whole form scroll
            ScrollView form = view.findViewById(R.id.noscroll);

            // Form fields
            input_mail = view.findViewById(R.id.input_mail);
            input_password = view.findViewById(R.id.input_password);

            // Submit button
            final AppCompatButton button = view.findViewById(R.id.connect_btn);
            final TextView registerLink = view.findViewById(R.id.register_lnk);
            final TextView forgotpwLink = view.findViewById(R.id.forgotpw_lnk);

            button.setOnClickListener(this);
            registerLink.setOnClickListener(this);
            forgotpwLink.setOnClickListener(this);

            // Hide the bottom bar, and the top toolbar
            sliding_tabs.setVisibility(View.GONE);
            toolbar_top.setVisibility(View.GONE);

            // The display size in pixels (for example 1080x1920) is passed to Glide as the
            // override size, so the background is decoded at screen resolution.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            Glide.with(this)
                    .load(R.drawable.fond_inscription)
                    .apply(RequestOptions.overrideOf(width, height).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                    .into(bg);

            Glide.with(view.getContext())
                    .load(R.drawable.logo_blanc)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                    .into(logo);

            // Hide the view pager
            ((HomeActivity) context).hideViewPager();

            form.setEnabled(false);

            // Empty when the fragment was built with the no-argument newInstance().
            input_mail.setText(mail);
            input_password.setText(pw);

        } else {
            return null;
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sliding_tabs = getActivity().findViewById(R.id.sliding_tabs);
        toolbar_top = getActivity().findViewById(R.id.toolbar_top);
    }

    @Override
    public void onAttach(Context context) {
        newFragmentManager = getFragmentManager();
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        // All three clickable views registered this fragment as their listener in onCreateView, so
        // the view id selects the action.
        switch (v.getId()) {
            case R.id.connect_btn:
                if (checkForm())
                    login();
                break;
            case R.id.register_lnk:
                // addToBackStack lets the back button return from registration to this login form.
                newFragmentManager.beginTransaction()
                        .replace(R.id.container_login, RegistrationFragment.newInstance(), "registrationfragment")
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.forgotpw_lnk:
                resetPasswordDialog();
                break;
        }
    }

    /**
     * The "mail" and "pw" keys are the ones onCreate reads to prefill the form.
     */
    public static LoginFragment newInstance(String mail, String pw) {

        LoginFragment loginFragment = new LoginFragment();
        Bundle b = new Bundle();
        b.putString("mail", mail);
        b.putString("pw", pw);
        loginFragment.setArguments(b);

        return loginFragment;
    }

    /**
     * Same as the two-string factory, but it also stores the boolean under "hideBars".
     */
    public static LoginFragment newInstance(boolean status, String mail, String pw) {

        LoginFragment loginFragment = new LoginFragment();
        Bundle b = new Bundle();
        b.putBoolean("hideBars", status);
        b.putString("mail", mail);
        b.putString("pw", pw);
        loginFragment.setArguments(b);

        return loginFragment;
    }

    /**
     * An empty bundle keeps getArguments() non-null in onCreate, so both prefill fields fall back
     * to "".
     */
    public static LoginFragment newInstance() {

        LoginFragment myFragment = new LoginFragment();

        Bundle args = new Bundle();
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setUserVisibleHint(false);
        super.onCreate(savedInstanceState);

        // getString with a default returns "" for a missing key instead of null, so setText in
        // onCreateView always receives a string.
        mail = getArguments().getString("mail", "");
        pw = getArguments().getString("pw", "");

    }

    /**
     * Checks the mail first and stops at the first empty field, so only one toast shows. It
     * returns true only when both fields are non-empty; whitespace alone counts as filled.
     */
    public boolean checkForm() {
        if (input_mail.getText().toString().equals("")) {
            Toast.makeText(context, R.string.login_form_mail, Toast.LENGTH_SHORT).show();
            return false;
        } else if (input_password.getText().toString().equals("")) {
            Toast.makeText(context, R.string.login_form_pw, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    public void login() {

        // Built from LoginServiceGenerator, the same generator resetPassword uses, whereas getMe()
        // builds its service from ServiceGenerator.
        APIService service = LoginServiceGenerator.createService(APIService.class);

        Call<LoginResponse> login = service.loginDiver(input_mail.getText().toString(), input_password.getText().toString());

        // The request runs asynchronously; Retrofit on Android delivers these callbacks on the
        // main thread, which is why the toasts and session writes can run directly.
        login.enqueue(new Callback<LoginResponse>() {

            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {

                Log.d("DEBUG", "response.raw" + response.raw());

                if (response.isSuccessful()) {
                    // The token must be saved before getMe() runs, because getMe() reads it back
                    // from SessionManager to build its header.
                    String token = response.body().token;

                    SessionManager sess = new SessionManager(context);
                    sess.createLoginSession(token);

                    getMe();

                } else {
                    Toast.makeText(context, R.string.invalid_login_or_pw, Toast.LENGTH_SHORT).show();

                    // The error body is parsed only to log its "message" field; a body that is not
                    // JSON, or has no such key, is caught and logged instead.
                    try {
                        JSONObject object = new JSONObject(response.errorBody().string());
                        String errorCode = object.getString("message");
                        Log.d("DEBUG", errorCode);
                    } catch (Exception e) {
                        Log.d("DEBUG", e.getMessage());
                    }

                }
            }
            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // Reached on transport errors rather than HTTP error codes; ErrorUtils receives
                // only the throwable's message.
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });
    }

    /**
     * Builds the Authorization value "Bearer " plus the stored token, so token abc becomes "Bearer
     * abc", and passes "application/json" as the second header.
     */
    public void getMe() {

        APIService service = ServiceGenerator.createService(APIService.class);

        SessionManager sess = new SessionManager(context);
        String type = "Bearer";

        type += " " + sess.getToken();

        Call<MyselfDiver> getMe = service.getMe(type, "application/json");

        getMe.enqueue(new Callback<MyselfDiver>() {
            @Override
            public void onResponse(Call<MyselfDiver> call, Response<MyselfDiver> response) {

                Log.d("DEBUG", "response.raw" + response.raw());

                if (response.isSuccessful()) {
                    // myself must be set before setSessionInfos() reads it; after that,
                    // HomeActivity compares the profile's notification token and switches to
                    // search.
                    myself = response.body();
                    setSessionInfos();
                    ((HomeActivity)context).compareNotifTokens(myself.getNotifToken());
                    ((HomeActivity)context).setOnSearchFromLogin();
                } else {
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
     * Copies the profile into SessionManager. Home coordinates are written only when both the
     * location and its coordinate list are non-null: index 1 becomes the latitude and index 0 the
     * longitude, so [2.35, 48.85] stores LAT "48.85" and LON "2.35".
     */
    public void setSessionInfos() {

        SessionManager sess = new SessionManager(context);

        sess.setShowPhone(myself.isShowPhoneInProfile());
        sess.setOkNotif(myself.isEmailNotifs());

        Log.e("BLA", "login , myself.isEmailNotifs() = " + myself.isEmailNotifs());

        if (myself.getHomeLocation() != null && myself.getHomeLocation().getCoordinates() != null) {
            sess.setUserResidencyLAT(String.valueOf(myself.getHomeLocation().getCoordinates().get(1)));
            sess.setUserResidencyLON(String.valueOf(myself.getHomeLocation().getCoordinates().get(0)));
        }

        sess.setUserid(myself.get_id());

        sess.setLastConnection();

    }

    /**
     * Builds an alert with a single EditText for the email. The negative button has a null
     * listener, so it only closes the dialog.
     */
    public void resetPasswordDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);


        alert.setTitle(R.string.reset_pw_title);
        alert.setMessage(R.string.reset_pw__dialog);

        final EditText input = new EditText(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        alert.setView(input);

        alert.setIcon(R.drawable.newlogobleu);

        alert.setPositiveButton(R.string.yes_answer, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // An empty entry reuses the login form's mail-missing toast and sends no request.
                if (input.getText().toString().equals(""))
                    Toast.makeText(context, R.string.login_form_mail, Toast.LENGTH_SHORT).show();
                else
                    resetPassword(input.getText().toString());

            }
        });

        alert.setNegativeButton(R.string.no_answer, null).show();
    }

    /**
     * Success shows a long toast telling the user to check their mailbox; an HTTP error shows
     * invalid_data and is also handed to ErrorUtils.
     */
    public void resetPassword(String email) {

        APIService service = LoginServiceGenerator.createService(APIService.class);

        Call<String> resetPassword = service.resetPassword(email);

        resetPassword.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                Log.d("DEBUG", "response.raw" + response.raw());

                if (response.isSuccessful()) {
                    Toast.makeText(context, R.string.mail_to_mailbox, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, R.string.invalid_data, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });
    }

}
