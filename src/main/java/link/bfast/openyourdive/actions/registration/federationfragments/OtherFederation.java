/*
 * Collects a free-form federation name, level and optional speciality from three text fields and
 * hands them to a registration callback when the save button is tapped. The host must pass the
 * callback through setCustomCallbackData before the button is used, and onAttach keeps the Context
 * that the validation toasts need.
 */
package link.bfast.openyourdive.actions.registration.federationfragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.registration.FedCallbackRegistrationStep1;

public class OtherFederation extends Fragment implements View.OnClickListener {

    private Context context;
    private TextInputEditText input_fedname;
    private TextInputEditText input_level;
    private TextInputEditText input_speciality;

    private FedCallbackRegistrationStep1 callbackRegistration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_registration_fed_other, container, false);

        // If inflation gives no view, the fragment returns null and no fields or listeners are
        // bound.
        if (view == null)
            return null;

        input_fedname = view.findViewById(R.id.input_fedname);
        input_level = view.findViewById(R.id.input_level);
        input_speciality = view.findViewById(R.id.input_speciality);

        // The fragment itself handles the save click, and onClick dispatches on the view id.
        view.findViewById(R.id.saveFed_btn).setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        // Kept for the toasts in onClick. The lifecycle runs onAttach before onCreateView, so it
        // is set before any click.
        this.context = context;
        super.onAttach(context);
    }

    /**
     * Attaches an empty arguments bundle. The callback is not part of it and must be set
     * separately after creation.
     */
    public static OtherFederation newInstance() {
        OtherFederation otherFederationFragment = new OtherFederation();
        Bundle args = new Bundle();
        otherFederationFragment.setArguments(args);
        return otherFederationFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.saveFed_btn:

                String fedName = input_fedname.getText().toString();
                String level = input_level.getText().toString();
                String speciality = input_speciality.getText().toString();

                // Name is checked before level, so only the first missing field is reported.
                // Speciality may stay empty; e.g. name "X" with an empty level shows the level
                // toast and sends nothing.
                if (fedName.equals(""))
                    Toast.makeText(context, R.string.form_federation_name, Toast.LENGTH_SHORT).show();
                else if (level.equals(""))
                    Toast.makeText(context, R.string.form_federation_level, Toast.LENGTH_SHORT).show();
                else {
                    // Only input whose name and level are both non-empty reaches the callback.
                    callbackRegistration.onFedChoiceDone(true, fedName, level, speciality);
                }
                break;
        }
    }

    /**
     * Must be called before save is tapped, since onClick calls the callback without a null check.
     */
    public void setCustomCallbackData(FedCallbackRegistrationStep1 callbackRegistration) {
        this.callbackRegistration = callbackRegistration;
    }

}
