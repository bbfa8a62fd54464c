/*
 * Lets a registering user pick a diving federation and level from a spinner filled from the API.
 * getFederations requests pages of 25 federations one after another, collecting every row in
 * listFedFromAPI until the reported count shows no further page. It then builds the spinner list
 * from the federations whose names are not already in mFedList, followed by a final "other" entry.
 * Selecting an entry opens a child fragment in frame_fed_content: OtherFederation for the last
 * entry, or PadiFederation with that federation's level names. The child's reported choice is
 * wrapped in a FedChoice and forwarded through callbackRegistrationTwo, so setCustomCallbackData
 * must be called before the user picks an entry.
 */
package link.bfast.openyourdive.actions.registration;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.registration.federationfragments.OtherFederation;
import link.bfast.openyourdive.actions.registration.federationfragments.PadiFederation;
import link.bfast.openyourdive.adapters.FedSpinnerAdapter;
import link.bfast.openyourdive.data.model.apiresults.MyResponseFederation;
import link.bfast.openyourdive.data.model.federation.DivingLevelAlt;
import link.bfast.openyourdive.data.model.federation.FedChoice;
import link.bfast.openyourdive.data.model.federation.FedItemData;
import link.bfast.openyourdive.data.model.federation.RowFederation;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistrationFedFragment extends Fragment {

    private Context context;
    private Spinner sp;
    private FragmentManager newFragmentManager;
    /**
     * Receives the finished FedChoice; the selection callbacks call it without a null check.
     */
    private FedCallbackRegistrationStep2 callbackRegistrationTwo;
    /**
     * Federation names passed in through newInstance; matching federations are left out of the
     * spinner.
     */
    private FedChoice myFedChoice;
    private ArrayList<String> mFedList;
    /**
     * Entries shown in the spinner; "other" is always appended last, which is how onItemSelected
     * recognises it.
     */
    private List<FedItemData> listFedDisplay;
    /**
     * Rows gathered across all fetched pages; later pages append here until paging stops.
     */
    private List<RowFederation> listFedFromAPI;
    /**
     * Level names of the federation that is currently selected, rebuilt from scratch on each
     * selection.
     */
    private ArrayList<String> levellist;
    /**
     * One-based page counter used by getFederations both to reset the collected rows and to decide
     * whether to fetch the next page.
     */
    private int pageInt = 1;
    private String page = "";
    private String pageSize = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_registration_fed, container, false);

        if (rootView == null) {
            return null;
        }

        sp = (Spinner) rootView.findViewById(R.id.spinner_fed);
        listFedDisplay = new ArrayList<>();
        // Paging restarts at page 1 whenever the view is created, so getFederations starts with an
        // empty row list.
        pageInt = 1;

        page = String.valueOf(pageInt);
        pageSize = String.valueOf(25);
        getFederations(page, pageSize);


        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        newFragmentManager = getFragmentManager();
        this.context = context;
        super.onAttach(context);
    }

    /**
     * Fetches one page asynchronously and, from onResponse, calls itself again for the next page.
     * The spinner is built only once a page shows that no more rows follow. pageNumber is sent to
     * the API, while the reset and continue decisions read the pageInt field.
     */
    public void getFederations(String pageNumber, String pageSize) {
        // keep the rows of earlier pages while paging through the results
        if (listFedFromAPI == null || pageInt == 1) {
            listFedFromAPI = new ArrayList<>();
        }
        APIService service = ServiceGenerator.createService(APIService.class);
        Call<MyResponseFederation> call = service.getDivingFederations(pageNumber, pageSize, "full");
        call.enqueue(new Callback<MyResponseFederation>() {
            @Override
            public void onResponse(Call<MyResponseFederation> call, Response<MyResponseFederation> response) {
                // After detaching, getString and getActivity would no longer work, so a late
                // response is ignored.
                if (!isAdded()) return;
                Log.d("DEBUG", "response.raw" + response.raw());
                if (response.isSuccessful()) {
                    // get all rows
                    listFedFromAPI.addAll(response.body().getRows());

                    int count = response.body().getCount();

                    // Continues while the count reaches the rows requested so far. For example,
                    // with count 50: page 1 gives 50 >= 25 and page 2 gives 50 >= 50, so both
                    // continue; page 3 gives 50 >= 75, which is false, and the list is built. A
                    // count of 0 builds a list holding only "other".
                    if (count >= 25 * pageInt) {
                        pageInt++;
                        page = String.valueOf(pageInt);
                        // The field is named explicitly because the method's pageSize parameter
                        // hides it inside this callback.
                        RegistrationFedFragment.this.pageSize = String.valueOf(25);
                        getFederations(page, RegistrationFedFragment.this.pageSize);
                    } else {
                        levellist = null;
                        levellist = new ArrayList<>();
                        for (int i = 0; i < listFedFromAPI.size(); i++) {
                            boolean alreadyInMyFedList = false;
                            // mFedList must be non-null, since it comes from the arguments written
                            // by newInstance. A name matching any entry marks the federation as
                            // already chosen.
                            for (int j = 0; j < mFedList.size(); j++) {
                                if (mFedList.get(j).equals(listFedFromAPI.get(i).getName())) {
                                    alreadyInMyFedList = true;
                                }
                            }

                            if (!alreadyInMyFedList) {
                                // add it to my list for display
                                if (listFedFromAPI.get(i).getPicture() != null) {
                                    listFedDisplay.add(new FedItemData(listFedFromAPI.get(i).getName(),
                                            listFedFromAPI.get(i).getPicture().getPath()));
                                } else {
                                    listFedDisplay.add(new FedItemData(listFedFromAPI.get(i).getName(), ""));
                                }
                            }
                        }
                        // Appended after the loop so that it always takes the last position, which
                        // the selection check at position size - 1 relies on.
                        listFedDisplay.add(new FedItemData(getString(R.string.other), ""));

                        FedSpinnerAdapter adapter = new FedSpinnerAdapter(getActivity(), R.layout.spinner_item, R.id.spinner_text, listFedDisplay);
                        sp.setAdapter(adapter);
                        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                                // A selection shows a child fragment tagged "fedfragtag" inside
                                // frame_fed_content, and replace discards any child shown there
                                // before.
                                if (position == listFedDisplay.size() - 1) { // OTHER case
                                    OtherFederation fragment = OtherFederation.newInstance();

                                    fragment.setCustomCallbackData(new FedCallbackRegistrationStep1() {
                                        @Override
                                        public void onFedChoiceDone(Boolean isFinal, String fedName, String fedLevel, String result) {
                                            // Once the child reports back, the choice is
                                            // forwarded, the tagged child is removed and the top
                                            // back-stack entry is popped. Nothing happens after
                                            // the forward if the tag is no longer found.
                                            myFedChoice = new FedChoice(fedName, fedLevel, result);
                                            callbackRegistrationTwo.onFedChoiceDoneTwo(myFedChoice);

                                            Fragment containerToRemove = newFragmentManager.findFragmentByTag("fedfragtag");
                                            if (containerToRemove != null) {
                                                newFragmentManager.beginTransaction()
                                                        .remove(containerToRemove)
                                                        .commit();
                                                newFragmentManager.popBackStack();
                                                hideKeyboard(context);
                                            }
                                        }
                                    });

                                    newFragmentManager.beginTransaction().replace(R.id.frame_fed_content, fragment, "fedfragtag").commit();
                                } else { // FOR OTHER CASES
                                    levellist = null;
                                    levellist = new ArrayList<>();
                                    // Collects the level names of every fetched row whose name
                                    // equals the selected entry's name. For example, a selected
                                    // federation with two levels yields a two-item levellist
                                    // passed to PadiFederation.
                                    for (int i = 0; i < listFedFromAPI.size(); i++) {
                                        if (listFedDisplay.get(position).getmFedName().equals(listFedFromAPI.get(i).getName())) {
                                            for (DivingLevelAlt level : listFedFromAPI.get(i).getDivingLevels()) {
                                                levellist.add(level.getName());
                                            }
                                        }
                                    }

                                    PadiFederation fragment = PadiFederation.newInstance(listFedDisplay.get(position).getmFedName(), levellist);

                                    fragment.setCustomCallbackData(new FedCallbackRegistrationStep1() {
                                        @Override
                                        public void onFedChoiceDone(Boolean isFinal, String fedName, String fedLevel, String result) {
                                            myFedChoice = new FedChoice(fedName, fedLevel, result);
                                            callbackRegistrationTwo.onFedChoiceDoneTwo(myFedChoice);

                                            Fragment containerToRemove = newFragmentManager.findFragmentByTag("fedfragtag");
                                            if (containerToRemove != null) {
                                                newFragmentManager.beginTransaction()
                                                        .remove(containerToRemove)
                                                        .commit();
                                                newFragmentManager.popBackStack();
                                                hideKeyboard(context);
                                            }
                                        }
                                    });

                                    newFragmentManager.beginTransaction().replace(R.id.frame_fed_content, fragment, "fedfragtag").commit();
                                }
                            }

                            @Override
                            public void onNothingSelected (AdapterView < ? > parent){
                            }
                        });
                    }


                } else {
                    Toast.makeText(RegistrationFedFragment.this.context, R.string.federation_fail, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, RegistrationFedFragment.this.context);
                }
            }

            @Override
            public void onFailure(Call<MyResponseFederation> call, Throwable t) {
                ErrorUtils.onFailure(RegistrationFedFragment.this.context, t.getMessage());
            }
        });
    }

    /**
     * The list is stored in the arguments and read back in onCreate, so it is available again when
     * the fragment is recreated from its arguments.
     */
    public static RegistrationFedFragment newInstance(ArrayList<String> mFedList) {
        RegistrationFedFragment fragment = new RegistrationFedFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("mFedList", mFedList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only for instances built through newInstance.
        mFedList = getArguments().getStringArrayList("mFedList");
    }

    /**
     * Must be set before the user selects an entry, because both selection callbacks call it.
     */
    public void setCustomCallbackData(FedCallbackRegistrationStep2 callback) {
        callbackRegistrationTwo = callback;
    }

    /**
     * Hides the soft keyboard for the view that currently has focus. ctx must be an Activity,
     * because the focused view is read from it through a cast.
     */
    public static void hideKeyboard(Context ctx) {
        InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Check if no view has focus:
        View v = ((Activity) ctx).getCurrentFocus();
        // With no focused view there is no window token to pass, so the method returns without
        // doing anything.
        if (v == null)
            return;

        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

}
