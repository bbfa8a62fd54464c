/*
 * Shows one dive suggestion, with its name, date, place and a horizontal row of participants, from
 * values passed in through newInstance, and offers view, edit and delete actions. newInstance
 * stores everything in the arguments bundle, onCreate reads it back into fields, and onCreateView
 * turns the parallel participant lists into profiles for the adapter. Tapping a participant
 * replaces container_mydive with that buddy's profile, while view and edit lay a new fragment over
 * this one. Delete asks for confirmation, calls the API and pops the back stack once the server
 * accepts.
 */
package link.bfast.openyourdive.actions.account.myactivities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.account.myactivities.profiles.Buddy;
import link.bfast.openyourdive.actions.account.myactivities.profiles.Dive;
import link.bfast.openyourdive.adapters.BuddyAdapter;
import link.bfast.openyourdive.data.model.Picture;
import link.bfast.openyourdive.data.model.conversation.ConversationProfile;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountMySuggestion extends Fragment implements View.OnClickListener {

    private String id;
    private String name;
    private String date;
    private String place;
    /**
     * Four parallel lists: entry i in each describes the same participant, so the last-name and
     * picture lists must be at least as long as the first-name list.
     */
    private List<String> participantsFirstnames;
    private List<String> participantsLastnames;
    private List<String> participantsPicPaths;
    private List<String> participantsIds;
    /**
     * Set in onAttach; used by participant taps, the edit and view buttons, and the pop after a
     * delete.
     */
    private FragmentManager newFragmentManager;
    private Context context;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, Bundle savedInstanceState) {

        //Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.account_my_dive, viewGroup, false);
        if (view == null) return null;

        TextView idText = view.findViewById(R.id.dive_id_text);
        TextView diveDateText = view.findViewById(R.id.dive_date_text);
        TextView divePlaceText = view.findViewById(R.id.dive_place_text);
        TextView participantsText = view.findViewById(R.id.participant_label);
        RelativeLayout visualizeBtn = view.findViewById(R.id.visualize_btn);
        RelativeLayout deleteBtn = view.findViewById(R.id.delete_btn);
        RelativeLayout editBtn = view.findViewById(R.id.edit_btn);
        ImageView leftBtn = view.findViewById(R.id.participant_left_btn);
        ImageView rightBtn = view.findViewById(R.id.participant_right_btn);
        RecyclerView recyclerView = view.findViewById(R.id.rv_answers);

        // Bold is applied on top of the view's current typeface, so its font family is kept.
        idText.setTypeface(idText.getTypeface(), Typeface.BOLD);
        participantsText.setTypeface(participantsText.getTypeface(), Typeface.BOLD);

        visualizeBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        editBtn.setOnClickListener(this);
        leftBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);

        // The name goes into the view with id dive_id_text; the id field is used only for the API
        // call and the screens opened from here.
        idText.setText(name);
        diveDateText.setText(date);
        divePlaceText.setText(place);

        List<ConversationProfile> participants = new ArrayList<>();

        // Builds one profile per first name, paired by index with the last name and picture path;
        // the ids list goes to the adapter separately.
        for (int i = 0; i < participantsFirstnames.size(); i++) {
            participants.add(new ConversationProfile(participantsFirstnames.get(i), participantsLastnames.get(i), new Picture(participantsPicPaths.get(i))));
        }

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts dp to pixels with rounding: at density 2.0, 48 * 2 + 0.5 = 96.5, which
        // truncates to 96 px, and 18 dp gives 36 px.
        int leftPadding00 = (int) (48 * displayMetrics.density + 0.5f);
        int leftPadding05 = (int) (18 * displayMetrics.density + 0.5f);

        // One participant gets the wider 48 dp left inset and two get 18 dp; three or more keep
        // the layout's own padding.
        if (participants.size() == 1) {
            recyclerView.setPadding(leftPadding00, 0, 0, 0);
        } else {
            if (participants.size() == 2) {
                recyclerView.setPadding(leftPadding05, 0, 0, 0);
            }
        }

        BuddyAdapter buddiesAdapter = new BuddyAdapter(context, participants, participantsIds, new BuddyAdapter.postStuffListener() {
            @Override
            public void onPostClick(String id) {
                newFragmentManager.beginTransaction().replace(R.id.container_mydive, Buddy.newInstance(id)).addToBackStack(null).commit();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(buddiesAdapter);

        return view;
    }

    /**
     * Puts every value into the arguments bundle under the keys onCreate reads; the keys must
     * match exactly, including the mixed-case participantsIds.
     */
    public static AccountMySuggestion newInstance(String id, String name, String date, String place, ArrayList<String> participantsFirstnames,
                                                  ArrayList<String> participantsLastnames, ArrayList<String> participantsPicPaths, ArrayList<String> participantsIds) {
        AccountMySuggestion fragment = new AccountMySuggestion();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("name", name);
        args.putString("date", date);
        args.putString("place", place);
        args.putStringArrayList("participantsfirstnames", participantsFirstnames);
        args.putStringArrayList("participantslastnames", participantsLastnames);
        args.putStringArrayList("participantspicpaths", participantsPicPaths);
        args.putStringArrayList("participantsIds", participantsIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing string key falls back to an empty string, while a missing list key gives null.
        id = getArguments().getString("id", "");
        name = getArguments().getString("name", "");
        date = getArguments().getString("date", "");
        place = getArguments().getString("place", "");
        participantsFirstnames = getArguments().getStringArrayList("participantsfirstnames");
        participantsLastnames = getArguments().getStringArrayList("participantslastnames");
        participantsPicPaths = getArguments().getStringArrayList("participantspicpaths");
        participantsIds = getArguments().getStringArrayList("participantsIds");
    }

    @Override
    public void onAttach(Context context) {
        newFragmentManager = getFragmentManager();
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The delete runs only from the positive button; the negative button has no listener,
            // so the dialog just closes.
            case R.id.delete_btn:
                new AlertDialog.Builder(context)
                        .setIcon(R.drawable.newlogobleu)
                        .setTitle(R.string.delete_title)
                        .setMessage(R.string.delete_suggestion_dialog)
                        .setPositiveButton(R.string.yes_answer, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteSuggestion();
                            }
                        }).setNegativeButton(R.string.no_answer, null).show();
                break;
            case R.id.edit_btn:
                // add, not replace, puts the edit screen over this one in container_mydive, and
                // the back stack entry lets back remove it again.
                newFragmentManager.beginTransaction().add(R.id.container_mydive, EditSuggestion.newInstance(id)).addToBackStack(null).commit();
                break;
            case R.id.visualize_btn:
                // The same overlay opens the dive page, using this suggestion's id.
                newFragmentManager.beginTransaction().add(R.id.container_mydive, Dive.newInstance(id)).addToBackStack(null).commit();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the delete for the current id with a bearer string from the session token; the result
     * arrives later in the callback.
     */
    public void deleteSuggestion() {
        APIService mAPIService;
        mAPIService = ServiceGenerator.createService(APIService.class);
        SessionManager sessionManager = new SessionManager(context);
        String chaine = "Bearer " + sessionManager.getToken();

        mAPIService.deleteSuggestion(id, chaine, "application/json").enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                Log.d("DEBUG", "response.raw" + response.raw());

                if (response.isSuccessful()) {
                    // Reverses the most recent back stack transaction, which leaves this screen
                    // when it was the last one pushed.
                    newFragmentManager.popBackStack();
                } else {
                    // A refused delete keeps the screen, shows a toast and passes the response to
                    // ErrorUtils.
                    Toast.makeText(context, R.string.deletion_req_fail, Toast.LENGTH_SHORT).show();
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
