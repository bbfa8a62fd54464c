/*
 * Lets the user choose whether their phone shows on their profile and whether they get email
 * notifications, and lets them log out. The switch states loaded from SessionManager act as a
 * baseline. A confirm button and a separator appear only while either switch differs from that
 * baseline. Confirming sends both values to the server, and only a successful reply moves the
 * baseline and the session to the new values. Logging out first clears the notification token on
 * the server, then ends the local session and turns off the OneSignal subscription.
 */
package link.bfast.openyourdive.actions.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.onesignal.OneSignal;

import link.bfast.openyourdive.HomeActivity;
import link.bfast.openyourdive.R;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsPreferences extends Fragment implements
        android.view.View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Context context;
    private AppCompatButton confirmchange_btn;
    /**
     * Created in onCreateView. updateMyself and disconnect read the user id and token from it, so
     * both need the view to have been created.
     */
    private SessionManager session;
    private Switch phone_switch;
    private Switch notify_switch;
    /**
     * Switch states last known to match the server. They are set from the session in onCreateView
     * and change only after a successful save.
     */
    private Boolean basePhoneValue = false;
    private Boolean baseNotifValue = false;
    private View separator;

    public SettingsPreferences() {
    }

    public static SettingsPreferences newInstance() {
        SettingsPreferences fragment = new SettingsPreferences();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View prefView = inflater.inflate(R.layout.settings_preferences_fragment,
                container, false);

        if (prefView == null) {
            return null;
        }

        confirmchange_btn = (AppCompatButton) prefView.findViewById(R.id.confirmchange_btn);
        separator = prefView.findViewById(R.id.fourth);

        phone_switch = (Switch) prefView.findViewById(R.id.phone_switch);
        notify_switch = (Switch) prefView.findViewById(R.id.notify_switch);

        AppCompatButton disco_btn = (AppCompatButton) prefView.findViewById(R.id.disconnect_btn);

        confirmchange_btn.setOnClickListener(this);
        disco_btn.setOnClickListener(this);

        phone_switch.setOnCheckedChangeListener(this);
        notify_switch.setOnCheckedChangeListener(this);

        // Nothing differs from the baseline yet, so the confirm controls start hidden.
        confirmchange_btn.setVisibility(View.GONE);
        separator.setVisibility(View.INVISIBLE);


        session = new SessionManager(context);
        // The baselines are set before setChecked because setChecked can fire onCheckedChanged.
        // With the baseline already equal, the listener keeps the button hidden. The button and
        // separator must also be found before this point, because the listener touches them.
        basePhoneValue = session.getShowPhone();
        baseNotifValue = session.getOkNotif();
        phone_switch.setChecked(session.getShowPhone());
        notify_switch.setChecked(session.getOkNotif());



        return prefView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case compares the switch that changed against its baseline and the other switch's
        // current state against its own. For example, with baselines phone true and notify false,
        // turning phone off shows the button, and turning it back on hides it again.
        switch (buttonView.getId()) {
            case R.id.phone_switch:
                if (((basePhoneValue == isChecked)
                        && (baseNotifValue == notify_switch.isChecked()))) {
                    confirmchange_btn.setVisibility(View.GONE);
                    separator.setVisibility(View.INVISIBLE);
                } else {
                    confirmchange_btn.setVisibility(View.VISIBLE);
                    separator.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.notify_switch:
                if (((baseNotifValue == isChecked)
                        && (basePhoneValue == phone_switch.isChecked()))) {
                    confirmchange_btn.setVisibility(View.GONE);
                    separator.setVisibility(View.INVISIBLE);
                } else {
                    confirmchange_btn.setVisibility(View.VISIBLE);
                    separator.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Saving happens at once, while logging out first asks for confirmation in a dialog.
            case R.id.confirmchange_btn : updateMyself();
                break;
            case R.id.disconnect_btn : new AlertDialog.Builder(context)
                    .setIcon(R.drawable.newlogobleu)
                    .setTitle(R.string.logout)
                    .setMessage(R.string.logout_dialog)
                    .setPositiveButton(
                            R.string.yes_answer,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    disconnect();
                                }
                            })
                    .setNegativeButton(R.string.no_answer, null)
                    .show();
        }
    }

    /**
     * Sends a body such as {"showPhoneInProfile":true,"emailNotifs":false} with the user id and a
     * Bearer token. The call runs asynchronously, and the UI is only updated in the callback.
     */
    public void updateMyself() {
        APIService dataService = ServiceGenerator.createService(APIService.class);
        JsonObject paramObject = new JsonObject();
        paramObject.addProperty("showPhoneInProfile", phone_switch.isChecked());
        paramObject.addProperty("emailNotifs", notify_switch.isChecked());

        String bodyParams = paramObject.toString();
        Log.e("BLA", "notify_switch.isChecked() = " + notify_switch.isChecked());

        Call<String> call = dataService.updateMyself(session.getUserid(), "Bearer " + session.getToken(), "application/json", bodyParams);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call,
                                   Response<String> response) {
                Log.d("DEBUG", "response.raw" + response.raw());
                // The baseline and session take the switch states as they are when the reply
                // arrives. The confirm controls are then hidden, because nothing differs any more.
                if (response.isSuccessful()) {
                    basePhoneValue = phone_switch.isChecked();
                    baseNotifValue = notify_switch.isChecked();
                    session.setOkNotif(notify_switch.isChecked());
                    session.setShowPhone(phone_switch.isChecked());
                    confirmchange_btn.setVisibility(View.GONE);
                    separator.setVisibility(View.INVISIBLE);
                } else {
                    // On a rejected request the switches keep the user's choice while the baseline
                    // stays unchanged, so the confirm button remains visible for another try.
                    Toast.makeText(context,
                            R.string.update_user_req_fail,
                            Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A network failure is only reported, and no state changes.
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });
    }


    /**
     * Uses the same update call as updateMyself, but sends only an empty notifToken.
     */
    public void disconnect() {
        APIService dataService = ServiceGenerator.createService(APIService.class);

        JsonObject paramObject = new JsonObject();
        paramObject.addProperty("notifToken", "");
        String bodyParams = paramObject.toString();

        Call<String> call = dataService.updateMyself(session.getUserid(), "Bearer " + session.getToken(), "application/json", bodyParams);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call,
                                   Response<String> response) {
                Log.d("DEBUG", "response.raw" + response.raw());
                // The local token is cleared, the session is logged out and the OneSignal
                // subscription is turned off only after the server has accepted the change. If the
                // request fails, the user stays logged in.
                if (response.isSuccessful()) {
                    session.setNotifToken("");
                    session.logoutUser();
                    OneSignal.setSubscription(false);
                    ((HomeActivity) context).setOnSearchFromDisconnect();
                } else {
                    Toast.makeText(context,
                            R.string.logout_req_fail,
                            Toast.LENGTH_SHORT).show();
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
