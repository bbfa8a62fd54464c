/*
 * Shows one diving session fetched from the server by id, and lets the signed-in user join or
 * leave it, open the leader's profile, or get a chat with the leader. onCreate reads the id that
 * newInstance stored, onAttach keeps the context and fragment manager, and onCreateView binds the
 * views and starts getDivingSession. Its success callback stores divingSession and leaderId, sets
 * which buttons show, then calls refreshDataDisplay. A successful join through participate, when
 * the leader is a diver other than the user, goes through sendMessageToLeader into
 * getConversations, which pages through conversations 25 at a time and then adds a
 * ConversationWithBuddy fragment. The fields divingSession, leaderId, isFirstMessage, conv_id and
 * pageInt carry state between these asynchronous callbacks.
 */
package link.bfast.openyourdive.actions.account.myactivities.profiles;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import link.bfast.openyourdive.HomeActivity;
import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.messenger.ConversationWithBuddy;
import link.bfast.openyourdive.data.model.apiresults.DivingSession;
import link.bfast.openyourdive.data.model.apiresults.MyResponseConversation;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.LoginServiceGenerator;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One onClick serves all three clickable views registered in onCreateView, told apart by view id.
 */
public class Dive extends Fragment implements View.OnClickListener{

    /**
     * Captured in onAttach, and used to add profile and conversation fragments into
     * R.id.container_profile; onClick checks it for null before use.
     */
    private FragmentManager newFragmentManager;
    private Context context;
    /**
     * Session id read from the arguments, or "" when the key is absent; it is the path value for
     * the fetch, subscribe and unsubscribe calls.
     */
    private String id;

    private AppCompatButton participate_btn;
    private AppCompatButton delete;

    private TextView dive_name;
    private ImageView divetype1;
    private ImageView buddy_image;
    private TextView buddy_name_text;

    private TextView loc_text;
    private TextView nbparticipants;
    private TextView price;

    private TextView datefrom;
    private TextView dateto;

    private TextView details;

    /**
     * Null until getDivingSession gets a successful response; refreshDataDisplay, participate and
     * getConversations dereference it, so they depend on that fetch having finished.
     */
    private DivingSession divingSession;

    /**
     * True while no existing conversation with the leader has been found; participate clicks reset
     * it, and getConversations clears it on a match.
     */
    private Boolean isFirstMessage = true;
    /**
     * Id of the matched conversation; it only has meaning once isFirstMessage is false.
     */
    private String conv_id = "";
    /**
     * Id of the session's diver, or of its diving center when there is no diver; it stays "" when
     * the session has neither.
     */
    private String leaderId = "";

    /**
     * 1-based page of the conversation search; page and pageSize hold the string forms sent to the
     * API.
     */
    private int pageInt = 1;
    private String page = "";
    private String pageSize = "";

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.dive_profile, container, false);
        // Guard only; returning null leaves the fragment with no view.
        if (rootView == null)
            return null;

        participate_btn = rootView.findViewById(R.id.participate_btn);
        delete = rootView.findViewById(R.id.delete_btn);

        dive_name = rootView.findViewById(R.id.dive_name);
        divetype1 = rootView.findViewById(R.id.divetype1);
        buddy_image = rootView.findViewById(R.id.buddy_image);
        buddy_name_text = rootView.findViewById(R.id.buddy_name_text);

        loc_text = rootView.findViewById(R.id.loc_text);
        nbparticipants = rootView.findViewById(R.id.nbparticipants);
        price = rootView.findViewById(R.id.price);

        datefrom = rootView.findViewById(R.id.datefrom);
        dateto = rootView.findViewById(R.id.dateto);

        details = rootView.findViewById(R.id.details);

        TextView description_label = rootView.findViewById(R.id.description_label);

        // Keeps each view's current typeface family and adds bold only.
        dive_name.setTypeface(dive_name.getTypeface(), Typeface.BOLD);
        description_label.setTypeface(description_label.getTypeface(), Typeface.BOLD);

        participate_btn.setOnClickListener(this);
        delete.setOnClickListener(this);
        buddy_image.setOnClickListener(this);

        // Started after every view is bound, because the asynchronous callback writes into these
        // views after this method has returned.
        getDivingSession();

        return rootView;
    }

    /**
     * Stores the id under the key "id" so that onCreate can read it back; fragment arguments are
     * kept when the system recreates the fragment.
     */
    public static Dive newInstance(String id) {
        Dive fragment = new Dive();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the fragment to have been made through newInstance, since getArguments returns
        // null when no arguments were set.
        id = getArguments().getString("id", "");
    }

    @Override
    public void onAttach(Context context) {
        // Both are taken before super.onAttach; context later serves toasts, dialogs,
        // SessionManager and the cast to HomeActivity.
        newFragmentManager = getFragmentManager();
        this.context  = context;
        super.onAttach(context);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.participate_btn:
                // Resetting here makes each join start a fresh search for an existing conversation
                // with the leader.
                isFirstMessage = true;
                participate();
                break;
            case R.id.delete_btn:
                // Only the positive button leads to deleteSuggestion; the negative button has a
                // null listener, so it just dismisses the dialog.
                new AlertDialog.Builder(context)
                        .setIcon(R.drawable.newlogobleu)
                        .setTitle(R.string.calendar_cancel)
                        .setMessage(R.string.delete_dialog)
                        .setPositiveButton(R.string.yes_answer, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteSuggestion();
                            }
                        })
                        .setNegativeButton(R.string.no_answer, null)
                        .show();
                break;
            case R.id.buddy_image:
                // Before the fetch completes, divingSession is null and a tap does nothing. A
                // diver takes precedence over a diving center, in the same order used to set
                // leaderId. The profile is added on top of this fragment and pushed on the back
                // stack, so Back returns here.
                if (newFragmentManager != null && divingSession!=null) {
                    if (divingSession.getDiver() != null) {
                        newFragmentManager.beginTransaction()
                                .add(R.id.container_profile, Buddy.newInstance(leaderId))
                                .addToBackStack(null)
                                .commit();
                    } else if (divingSession.getDivingCenter() != null) {
                        newFragmentManager.beginTransaction()
                                .add(R.id.container_profile, DiveCenter.newInstance(leaderId))
                                .addToBackStack(null)
                                .commit();
                    }
                }
                break;
        }
    }

    public void getDivingSession() {
        // Each request builds its own service and sends the stored token as a Bearer authorization
        // value.
        APIService service = ServiceGenerator.createService(APIService.class);
        final SessionManager session = new SessionManager(context);
        service.getDivingSession(id, "Bearer "+session.getToken(), "application/json")
                .enqueue(new Callback<DivingSession> () {
                    @Override
                    public void onResponse(Call<DivingSession> call, Response<DivingSession> response) {
                        // The response can arrive after the fragment is detached; returning early
                        // avoids touching views or a stale context.
                        if (!isAdded()) return;
                        Log.d("DEBUG", "response.raw"+response.raw());
                        if(response.isSuccessful()) {
                            // A successful response is taken to carry a body, because it is
                            // dereferenced right away.
                            divingSession = response.body();

                            if (divingSession.getDiver() != null)
                                leaderId = divingSession.getDiver().get_id();
                            else if (divingSession.getDivingCenter() != null)
                                leaderId = divingSession.getDivingCenter().get_id();

                            //participating?
                            if (divingSession.getDivingSessionParticipations().size()>0) {
                                // Only the first participation is checked: when its diver id
                                // equals the current user, delete shows and participate hides.
                                // When the first entry belongs to someone else, both buttons keep
                                // the visibility the layout gave them.
                                if(divingSession.getDivingSessionParticipations().get(0).getDiverId()!=null) {
                                    if (divingSession.getDivingSessionParticipations().get(0).getDiverId().equals(session.getUserid())) {
                                        setDeleteVisible();
                                        setParticipateGone();
                                    }
                                }
                            } else {
                                // With no participations at all, joining is offered and leaving is
                                // not.
                                delete.setVisibility(View.GONE);
                                participate_btn.setVisibility(View.VISIBLE);
                            }

                            // Runs after the participation check so it overrides it: when the user
                            // is the session's diving center, both buttons are hidden.
                            if (divingSession.getDivingCenter() != null
                                    && divingSession.getDivingCenter().get_id() != null
                                    && divingSession.getDivingCenter().get_id().equals(session.getUserid())) {
                                delete.setVisibility(View.GONE);
                                setParticipateGone();
                            }

                            // A user who leads the session cannot join it; this step leaves the
                            // delete button as set above.
                            if (leaderId.equals(session.getUserid())) {
                                participate_btn.setVisibility(View.GONE);
                            }




                            // The fields are filled only after button visibility is settled and
                            // divingSession holds the new body.
                            refreshDataDisplay();

                        } else {
                            // A failed status shows a toast, and then ErrorUtils handles the rest
                            // of the response.
                            Toast.makeText(context, R.string.divesession_req_fail, Toast.LENGTH_SHORT).show();
                            ErrorUtils.onResponseNotSuccessful(response, context);
                        }
                    }
                    @Override
                    public void onFailure(Call<DivingSession> call, Throwable t) {
                        ErrorUtils.onFailure(context, t.getMessage());
                    }
                });
    }

    public void refreshDataDisplay() {

        // Drops the last character of BASE_URL, so a base ending in "/" loses that slash; picture
        // paths are then appended straight onto the result.
        String imageUrl = LoginServiceGenerator.BASE_URL;
        imageUrl = imageUrl.substring(0, imageUrl.length() - 1);

        dive_name.setText(divingSession.getName());



        //style:
        switch (divingSession.getDivingType()) {
            // The type string is matched exactly: "all" gets the combined icon, both bottle labels
            // get the bottle icon, and any other value gets the mask icon. A null type throws
            // inside the string switch.
            case "all":
                Glide.with(this)
                        .load(R.drawable.both_type)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .into(divetype1);
                break;
            case "bouteille-autonome":
            case "bouteille-encadr\u00e9e":
                Glide.with(this)
                        .load(R.drawable.icone_bouteille)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .into(divetype1);
                break;
            default:
                Glide.with(this)
                        .load(R.drawable.masque)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .into(divetype1);
                break;
        }

        // Both stay empty when the session has neither a diver nor a diving center, so the name
        // label is cleared.
        String buddyName = "";
        String buddyPicPath = "";

        if (divingSession.getDiver() != null) {
            if (divingSession.getDiver().getFirstname() != null)
                buddyName = divingSession.getDiver().getFirstname();
            // The name is the first name plus the first letter of the last name; for example,
            // first name "A" and last name "Bc" give "A B". An empty or null last name adds
            // nothing.
            if (divingSession.getDiver().getLastname() != null && !divingSession.getDiver().getLastname().isEmpty())
                buddyName += " "+divingSession.getDiver().getLastname().substring(0, 1);

            // A picture object with an empty path loads nothing, and the view keeps its layout
            // image. With no picture object, gender "m" gets the male icon, and any other value,
            // null included, gets the female icon.
            if (divingSession.getDiver().getPicture() != null) {
                buddyPicPath = divingSession.getDiver().getPicture().getPath();
                if (!buddyPicPath.equals("")) {
                    Glide.with(this)
                            .load(imageUrl+buddyPicPath)
                            .into(buddy_image);
                }
            } else {
                // Calling equals on the literal keeps a null gender from throwing.
                if ("m".equals(divingSession.getDiver().getGender())) {
                    Glide.with(this)
                            .load(R.drawable.malicone)
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                            .into(buddy_image);
                } else {
                    Glide.with(this)
                            .load(R.drawable.femalicone)
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                            .into(buddy_image);
                }
            }
        } else if (divingSession.getDivingCenter() != null) {
            if (divingSession.getDivingCenter().getName() != null)
                buddyName = divingSession.getDivingCenter().getName();

            if (divingSession.getDivingCenter().getPictures() != null) {

                // Takes the path of the first non-null entry in the pictures list and stops there.
                for (int i = 0; i< divingSession.getDivingCenter().getPictures().size(); i++) {
                    if (divingSession.getDivingCenter().getPictures().get(i) != null) {
                        buddyPicPath = divingSession.getDivingCenter().getPictures().get(i).getPath();
                        break;
                    }
                }
                if (!buddyPicPath.equals("")) {
                    Glide.with(this)
                            .load(imageUrl+buddyPicPath)
                            .into(buddy_image);
                }
            } else {
                // A null pictures list falls back to a generic account icon.
                Glide.with(this)
                        .load(R.drawable.ic_account_black_48dp)
                        .into(buddy_image);
            }
        }
        buddy_name_text.setText(buddyName);



        // With a country, city and country are combined through a format resource; otherwise the
        // city is shown alone.
        if(divingSession.getCountry()!=null)
            loc_text.setText(getResources().getString(R.string.onecommaonespacebetween,
                    divingSession.getCity(),
                    divingSession.getCountry()));
        else
            loc_text.setText(divingSession.getCity());

        // A null count or price leaves the layout's text in place.
        if(divingSession.getPlacesNumber()!=null)
            nbparticipants.setText(String.valueOf(divingSession.getPlacesNumber()));

        if(divingSession.getPrice()!=null)
            price.setText(getResources().getString(R.string.price_euros, String.valueOf(divingSession.getPrice())));


        // Server dates are read as yyyy-MM-dd. Non-lenient parsing rejects values such as
        // "2020-02-30" instead of rolling them over. parse(String) ignores any text after the
        // date, such as a time part.
        SimpleDateFormat datefromformat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        datefromformat.setLenient(false);


        // The display order depends on whether the default locale's language name equals a string
        // resource. For example, "2021-07-14" shows as 14/07/2021 on a match and as 07/14/2021
        // otherwise.
        String timeformat = "dd/MM/yyyy"; //fr
        if (!Locale.getDefault().getDisplayLanguage().equals(getString(R.string.locale_fr))) {
            timeformat = "MM/dd/yyyy"; //en
        }

        SimpleDateFormat displaydateformat = new SimpleDateFormat(timeformat, Locale.getDefault());
        displaydateformat.setLenient(false);
        Date parsedDate = null;

        String df = "";
        String dt = "";

        // A parse failure is only logged; df stays "", so the label shows with an empty date.
        try {
            parsedDate = datefromformat.parse(divingSession.getDateFrom());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (parsedDate != null) {
            df = displaydateformat.format(parsedDate);
        }

        // Cleared so that a failed second parse cannot reuse the start date.
        parsedDate = null;
        try {
            parsedDate = datefromformat.parse(divingSession.getDateTo());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (parsedDate != null) {
            dt = displaydateformat.format(parsedDate);
        }

        // Each date is inserted into its own labelled format resource.
        datefrom.setText(getResources().getString(R.string.from_dive_profile, df));
        dateto.setText(getResources().getString(R.string.to_dive_profile, dt));

        details.setText(divingSession.getDetails());
    }




    public void participate() {

        APIService service = ServiceGenerator.createService(APIService.class);
        final SessionManager session = new SessionManager(context);
        // Joins the session with the same id; this callback does not check isAdded before touching
        // views.
        service.subscribe(id, "Bearer "+session.getToken(), "application/json")
                .enqueue(new Callback<String> () {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        Log.d("DEBUG", "response.raw"+response.raw());
                        if(response.isSuccessful()) {

                            // change buttons etc
                            delete.setVisibility(View.VISIBLE);
                            participate_btn.setVisibility(View.GONE);

                            // A message to the leader is sent only when the leader is a diver and
                            // not the user; for sessions led by a diving center, joining only
                            // swaps the buttons.
                            if (divingSession.getDiver() != null
                                    && !divingSession.getDiver().get_id().equals(session.getUserid())) { //if not my own session
                                sendMessageToLeader();
                            }


                        } else {
                            // A failed status shows a toast and then passes the response to
                            // ErrorUtils.
                            Toast.makeText(context, R.string.participate_req_fail, Toast.LENGTH_SHORT).show();
                            ErrorUtils.onResponseNotSuccessful(response, context);
                        }
                    }
                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        ErrorUtils.onFailure(context, t.getMessage());
                    }
                });

    }

    /**
     * Helper used by the fetch callback to show the leave button.
     */
    public void setDeleteVisible() {
        delete.setVisibility(View.VISIBLE);
    }

    public void setParticipateGone() {
        participate_btn.setVisibility(View.GONE);
    }

    //delete for participants only!
    public void deleteSuggestion() {
        // Leaves the session with the same id; success flips the buttons back so the user can join
        // again.
        APIService service = ServiceGenerator.createService(APIService.class);
        final SessionManager session = new SessionManager(context);
        service.unsubscribeDivingSession(id,"Bearer "+session.getToken(), "application/json")
                .enqueue(new Callback<String> () {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        Log.d("DEBUG", "response.raw"+response.raw());
                        if(response.isSuccessful()) {
                            Toast.makeText(context, R.string.participation_cancelled, Toast.LENGTH_SHORT).show();
                            participate_btn.setVisibility(View.VISIBLE);
                            delete.setVisibility(View.GONE);
                        } else {
                            Toast.makeText(context, R.string.delete_req_fail, Toast.LENGTH_SHORT).show();
                            ErrorUtils.onResponseNotSuccessful(response, context);
                        }
                    }
                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        ErrorUtils.onFailure(context, t.getMessage());
                    }
                });
    }

    public void sendMessageToLeader() {
        // Restarts the search at page 1 with 25 rows, so repeated joins do not continue from an
        // older page.
        pageInt=1;
        page = String.valueOf(pageInt);
        pageSize = String.valueOf(25);
        getConversations(page, pageSize);
    }


    /**
     * Fetches one page and then either asks for the next page or opens a conversation; the
     * recursion passes its state through pageInt, isFirstMessage and conv_id.
     */
    public void getConversations(final String page_number, final String page_size) {
        APIService service = ServiceGenerator.createService(APIService.class);
        final SessionManager session = new SessionManager(context);

        service.getConversations(page_number, page_size, "Bearer "+session.getToken(), "application/json")
                .enqueue(new Callback<MyResponseConversation>() {
                    @Override
                    public void onResponse(Call<MyResponseConversation> call, Response<MyResponseConversation> response) {
                        if (!isAdded()) return;
                        Log.d("DEBUG", "response.raw"+response.raw());
                        if(response.isSuccessful()) {
                            // A row matches when the leader's id equals either its sender or its
                            // recipient; the first match in the page wins and ends the loop.
                            for(int i = 0; i< response.body().getRows().size(); i++) {
                                if (divingSession.getDiver() != null) {
                                    if (divingSession.getDiver().get_id().equals(response.body().getRows().get(i).getStringFrom())) {
                                        isFirstMessage = false;
                                        conv_id = response.body().getRows().get(i).get_id();
                                        break;
                                    } else if (divingSession.getDiver().get_id().equals(response.body().getRows().get(i).getStringTo())) {
                                        isFirstMessage = false;
                                        conv_id = response.body().getRows().get(i).get_id();
                                        break;
                                    }
                                } else if (divingSession.getDivingCenter() != null) {
                                    if (divingSession.getDivingCenter().get_id().equals(response.body().getRows().get(i).getStringFrom())) {
                                        isFirstMessage = false;
                                        conv_id = response.body().getRows().get(i).get_id();
                                        break;
                                    } else if (divingSession.getDivingCenter().get_id().equals(response.body().getRows().get(i).getStringTo())) {
                                        isFirstMessage = false;
                                        conv_id = response.body().getRows().get(i).get_id();
                                        break;
                                    }
                                }
                            }
                            // A next page is fetched only while nothing has matched and count is
                            // at least pageInt*25. For example, with count 60: page 1 (25), page 2
                            // (50), then page 3 (75 > 60) ends the search. With count 50, an extra
                            // page 3 is still requested before the search stops.
                            if (isFirstMessage && response.body().getCount() >= pageInt*25) { //if it's not in this page, find the next page of results
                                pageInt++;
                                page = String.valueOf(pageInt);
                                pageSize = String.valueOf(25);
                                getConversations(page, pageSize);
                            } else {
                                // The hosting activity must be a HomeActivity; its current toolbar
                                // title is handed to the conversation fragment.
                                String title = ((HomeActivity) context).getToolbarTitle();
                                ConversationWithBuddy buddy;
                                // When a conversation exists, it is reopened by conv_id along with
                                // a picture path or "", and the prefilled text is the
                                // participation message followed by the session name.
                                if (!isFirstMessage) {


                                    if (divingSession.getDiver() != null) {
                                        if (divingSession.getDiver().getPicture() != null) {
                                            if (divingSession.getDiver().getPicture().getPath() != null) {
                                                buddy = ConversationWithBuddy.newInstance(conv_id, "",
                                                        divingSession.getDiver().getPicture().getPath(),true, title,
                                                        getString(R.string.participation_mail) + " " + divingSession.getName());
                                            } else {
                                                buddy = ConversationWithBuddy.newInstance(conv_id, "",
                                                        "",true, title,
                                                        getString(R.string.participation_mail) + " " + divingSession.getName());
                                            }
                                        } else {
                                            buddy = ConversationWithBuddy.newInstance(conv_id, "",
                                                    "",true, title,
                                                    getString(R.string.participation_mail) + " " + divingSession.getName());
                                        }

                                        // This transaction is not added to the back stack, unlike
                                        // the new-conversation transaction for a diver further
                                        // down.
                                        newFragmentManager.beginTransaction()
                                                .setCustomAnimations(R.animator.slide_right, R.animator.slide_right)
                                                .add(R.id.container_profile, buddy, "temporaryconversation")
                                                .commit();


                                    } else if ((divingSession.getDivingCenter() != null && divingSession.getDivingCenter().getPictures() != null)) {
                                        // The body only ever reads index 0 and breaks after adding
                                        // a fragment. So a conversation opens only when the list
                                        // is non-empty and its first entry is non-null, using that
                                        // entry's path when it is set; otherwise nothing is added.
                                        for (int i = 0; i < divingSession.getDivingCenter().getPictures().size(); i++) {
                                            if (divingSession.getDivingCenter().getPictures().get(0) != null) {
                                                if (divingSession.getDivingCenter().getPictures() != null) {
                                                    if (divingSession.getDivingCenter().getPictures().get(0) != null) {
                                                        if (divingSession.getDivingCenter().getPictures().get(0).getPath() != null) {
                                                            buddy = ConversationWithBuddy.newInstance(conv_id, "",
                                                                    divingSession.getDivingCenter().getPictures().get(0).getPath(),true, title,
                                                                    getString(R.string.participation_mail) + " " + divingSession.getName());
                                                        } else {
                                                            buddy = ConversationWithBuddy.newInstance(conv_id, "",
                                                                    "",true, title,
                                                                    getString(R.string.participation_mail) + " " + divingSession.getName());
                                                        }

                                                    } else {
                                                        buddy = ConversationWithBuddy.newInstance(conv_id, "",
                                                                "",true, title,
                                                                getString(R.string.participation_mail) + " " + divingSession.getName());
                                                    }
                                                } else {
                                                    buddy = ConversationWithBuddy.newInstance(conv_id, "",
                                                            "",true, title,
                                                            getString(R.string.participation_mail) + " " + divingSession.getName());
                                                }

                                                newFragmentManager.beginTransaction()
                                                        .setCustomAnimations(R.animator.slide_right, R.animator.slide_right)
                                                        .add(R.id.container_profile, buddy, "temporaryconversation")
                                                        .commit();
                                                break;
                                            }
                                        }

                                    }
                                } else {
                                    // With no existing conversation, a new one is keyed by
                                    // leaderId. For a diver, the name is the first name, a space
                                    // and the last initial; an empty last name leaves a trailing
                                    // space.
                                    if (divingSession.getDiver() != null) {
                                        buddy = ConversationWithBuddy.newInstance(leaderId,true,
                                                divingSession.getDiver().getFirstname() + " " + (divingSession.getDiver().getLastname().isEmpty() ? "" : divingSession.getDiver().getLastname().substring(0, 1)), title,
                                                getString(R.string.participation_mail) + " " + divingSession.getName());
                                        // This transaction is pushed on the back stack, so Back
                                        // returns to the dive profile.
                                        newFragmentManager.beginTransaction()
                                                .setCustomAnimations(R.animator.slide_right, R.animator.slide_right)
                                                .add(R.id.container_profile, buddy, "temporaryconversation")
                                                .addToBackStack(null).commit();
                                    } else if (divingSession.getDivingCenter() != null) {
                                        buddy = ConversationWithBuddy.newInstance(leaderId, true,
                                                divingSession.getDivingCenter().getName(), title,
                                                getString(R.string.participation_mail) + " " + divingSession.getName());
                                        newFragmentManager.beginTransaction()
                                                .setCustomAnimations(R.animator.slide_right, R.animator.slide_right)
                                                .add(R.id.container_profile, buddy, "temporaryconversation")
                                                .commit();
                                    }
                                }


                            }
                        } else {
                            // A failed conversation page stops the search and shows a toast, and
                            // no conversation fragment is added.
                            Toast.makeText(context, R.string.conversation_req_fail, Toast.LENGTH_SHORT).show();
                            ErrorUtils.onResponseNotSuccessful(response, context);
                        }
                    }
                    @Override
                    public void onFailure(Call<MyResponseConversation> call, Throwable t) {
                        ErrorUtils.onFailure(context, t.getMessage());
                    }
                });
    }

}
