/*
 * Lets the user pick a level from a list supplied at creation, plus an optional speciality, for a
 * federation whose name the caller fixes. newInstance stores the name and level list in the
 * arguments bundle, and onCreate reads them back. onCreateView binds the list to a single-choice
 * ListView whose taps record the chosen level. Saving checks that a level was picked and then
 * passes the stored name, the chosen level and the speciality to the callback set through
 * setCustomCallbackData.
 */
package link.bfast.openyourdive.actions.registration.federationfragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.registration.FedCallbackRegistrationStep1;

public class PadiFederation extends Fragment implements View.OnClickListener {

    private Context context;
    private TextInputEditText input_speciality;
    private String fedName;
    private ArrayList<String> mListLevel;
    /**
     * An empty string means no level has been chosen yet. onClick blocks saving until a list tap
     * replaces it.
     */
    private String levelName = "";
    private FedCallbackRegistrationStep1 callbackRegistration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_registration_fed_padi, container, false);

        if (view == null)
            return null;

        // Init listview
        final ListView my_list = view.findViewById(R.id.my_list);

        AppCompatButton save = view.findViewById(R.id.saveFed_btn);

        input_speciality = view.findViewById(R.id.input_speciality);

        save.setOnClickListener(this);

        my_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        my_list.setSelector(R.color.oydblue);

        // Uses mListLevel, read in onCreate, and the Context from onAttach. Both run before
        // onCreateView in the fragment lifecycle.
        ArrayAdapter mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, mListLevel);

        my_list.setAdapter(mAdapter);
        my_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Keeps the tapped row's text. A later tap overwrites it, so only the last choice
                // is saved.
                levelName = (String) my_list.getItemAtPosition(position);
            }
        });

        return view;
    }

    public static PadiFederation newInstance(String fedname, ArrayList<String> list) {
        PadiFederation padiFederationFragment = new PadiFederation();
        Bundle args = new Bundle();
        args.putString("fedname", fedname);
        // These keys must match the ones read back in onCreate.
        args.putStringArrayList("levellist", list);
        padiFederationFragment.setArguments(args);
        return padiFederationFragment;
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here so the list exists before onCreateView builds the adapter on it.
        this.mListLevel = this.getArguments().getStringArrayList("levellist");
        this.fedName = this.getArguments().getString("fedname");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.saveFed_btn:

                String speciality = input_speciality.getText().toString();

                // Only the level is required; the speciality may be empty.
                if (levelName.equals(""))
                    Toast.makeText(context, R.string.form_federation_level_alt, Toast.LENGTH_SHORT).show();
                else
                    callbackRegistration.onFedChoiceDone(true, fedName, levelName, speciality);

                break;
        }
    }

    /**
     * Must be called before save is tapped, since onClick uses the callback without a null check.
     */
    public void setCustomCallbackData(FedCallbackRegistrationStep1 callbackRegistration) {
        this.callbackRegistration = callbackRegistration;
    }
}
