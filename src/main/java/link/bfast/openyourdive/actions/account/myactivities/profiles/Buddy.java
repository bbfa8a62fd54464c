/*
 * Shows another diver's profile, chosen by the id passed to newInstance and read in onCreate, and
 * lets the user contact or rate that diver. onCreateView binds the views and then starts two
 * independent requests: getBuddies pages through the current user's buddies to see whether this id
 * is among them, and getBuddy loads the diver. When getBuddy succeeds it calls refreshDataDisplay
 * and then getReviews, which pages through the reviews into three parallel lists and finally calls
 * refreshReviewsDisplay. The contact button either finds an existing conversation through
 * getConversations or opens a first message. The notation button opens NotationFragment with the
 * collected reviews. The paging state in pageInt, page and pageSize is shared by several of these
 * request chains.
 */
package link.bfast.openyourdive.actions.account.myactivities.profiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import link.bfast.openyourdive.HomeActivity;
import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.account.notation.NotationFragment;
import link.bfast.openyourdive.actions.messenger.ConversationWithBuddy;
import link.bfast.openyourdive.adapters.FederationAdapterBis;
import link.bfast.openyourdive.data.model.Picture;
import link.bfast.openyourdive.data.model.Review;
import link.bfast.openyourdive.data.model.apiresults.DiverFromID;
import link.bfast.openyourdive.data.model.apiresults.MyResponseBuddies;
import link.bfast.openyourdive.data.model.apiresults.MyResponseConversation;
import link.bfast.openyourdive.data.model.apiresults.Reviews;
import link.bfast.openyourdive.data.model.federation.FederationPresentation;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.LoginServiceGenerator;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Profile of another diver (a potential buddy of the "buddy system").
 *  contact_btn : new conversation
 */

public class Buddy extends Fragment implements View.OnClickListener {
    // RV
    private RecyclerView mRecyclerView;
    /**
     * contentList, dateList and ratingList are parallel: getReviews appends one entry to each for
     * every review, so index i of all three describes the same review, and the three are handed
     * together to NotationFragment.
     */
    private ArrayList<String> contentList;
    private ArrayList<String> dateList;
    private ArrayList<Integer> ratingList;
    // UI
    private FragmentManager newFragmentManager;
    // local
    private Context context;
    /**
     * Null until getBuddy succeeds; the contact branch of onClick checks it before use.
     */
    private DiverFromID diver;
    /**
     * The diver's id, taken from the fragment arguments in onCreate; it is "" when the argument is
     * absent.
     */
    private String id;
    /**
     * Set to true by getBuddy when the loaded diver carries a non-empty reviews list. onClick
     * combines it with isABuddy to decide whether reviewing is allowed.
     */
    private Boolean alreadyReviewed = false;
    /**
     * Set to true only by getBuddies once the id turns up on some page of buddies; until that
     * asynchronous search ends, it stays false.
     */
    private Boolean isABuddy = false;
    /**
     * Only getConversations changes this, setting it to false when a conversation row involves the
     * diver.
     */
    private Boolean isFirstMessage = true;
    /**
     * Copied from the diver in getBuddy and set to true by sendFirstMessage, so a later contact
     * tap searches conversations instead of starting a new one.
     */
    private boolean isHasConversationWith;
    /**
     * Id of the matching conversation found by getConversations, passed to ConversationWithBuddy.
     */
    private String conv_id = "";
    /**
     * sdf parses the date part of the last-connection value as yyyy-MM-dd; sdfDisplay writes it
     * back in the locale-dependent order chosen in onCreateView.
     */
    private SimpleDateFormat sdf;
    private SimpleDateFormat sdfDisplay;
    /**
     * Elapsed-realtime timestamp of the last accepted click, used by onClick to drop repeated
     * taps.
     */
    private long mLastClickTime = 0;
    /**
     * One counter serves both review paging and conversation paging; getBuddy and onClick reset it
     * to 1 before starting their chains.
     */
    private int pageInt = 1;
    /**
     * Separate page counter for getBuddies, so buddy paging does not disturb pageInt; it only ever
     * increases.
     */
    private int buddiesPageInt = 1;
    /**
     * String forms of the page number and page size sent to the API, overwritten before each paged
     * request.
     */
    private String page = "";
    private String pageSize = "";

    // UI infos
    private TextView buddy_name_text;
    private TextView buddy_loc_text;
    private TextView buddy_phone_text;
    private ImageView genre;
    private TextView age;
    private TextView nationality;
    private TextView lastconnection;
    private TextView level_text;
    private TextView speciality_text;
    private ImageView buddy_image;
    private RelativeLayout scuba_rl;
    private RelativeLayout apnea_rl;
    // notations
    private ImageView star1;
    /**
     * star1's drawable gives the full width of the rating image; star2 shows a cropped copy whose
     * width follows the rating.
     */
    private ImageView star2;
    /**
     * Crop origin (x, y) for the star bitmap, created as {0, 0} in onCreateView.
     */
    private int[] location;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the FragmentManager
        // attaches it.
        View profileView = inflater.inflate(R.layout.buddy_profile, container, false);
        if (profileView == null) {return null;}
        // recycler view
        mRecyclerView = profileView.findViewById(R.id.rv_answers);
        // key Ui values
        AppCompatButton contact_btn = profileView.findViewById(R.id.contact_btn);
        star1 = profileView.findViewById(R.id.star1);
        star2 = profileView.findViewById(R.id.star2);
        // Big profile
        buddy_image = profileView.findViewById(R.id.buddy_image);
        buddy_name_text = profileView.findViewById(R.id.buddy_name_text);
        buddy_loc_text = profileView.findViewById(R.id.buddy_loc_text);
        buddy_phone_text = profileView.findViewById(R.id.buddy_phone_text);
        genre = profileView.findViewById(R.id.genre);
        age = profileView.findViewById(R.id.age);
        nationality = profileView.findViewById(R.id.nationality);
        lastconnection = profileView.findViewById(R.id.lastconnection);
        scuba_rl = profileView.findViewById(R.id.scuba_rl);
        apnea_rl = profileView.findViewById(R.id.apnea_rl);
        level_text = profileView.findViewById(R.id.level_text);
        speciality_text = profileView.findViewById(R.id.speciality_text);
        // notation button
        RelativeLayout notationButton = profileView.findViewById(R.id.notation_btn);
        // set style
        buddy_name_text.setTypeface(buddy_name_text.getTypeface(), Typeface.BOLD);
        level_text.setTypeface(level_text.getTypeface(), Typeface.BOLD);
        speciality_text.setTypeface(speciality_text.getTypeface(), Typeface.BOLD);
        // listeners
        contact_btn.setOnClickListener(this);
        notationButton.setOnClickListener(this);

        String myFormat;
        // Compares the display name of the default language with a string resource: a match gets
        // day-first dates, and anything else gets month-first.
        if (Locale.getDefault().getDisplayLanguage().equals(getString(R.string.locale_fr))) {
            // FRENCH LOCALE
            myFormat = "dd/MM/yyyy";
        } else {
            // ALL OTHER OTHER LOCALE -> US
            myFormat = "MM/dd/yyyy";
        }
        // Non-lenient parsing makes an out-of-range field, such as month 13, throw ParseException
        // instead of rolling over into the next year.
        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        sdf.setLenient(false);
        sdfDisplay = new SimpleDateFormat(myFormat, Locale.getDefault());
        sdfDisplay.setLenient(false);
        // hide conversation button when looking at own account
        SessionManager sessionManager = new SessionManager(context);
        // Viewing your own profile hides the contact button, so no conversation with yourself can
        // be started.
        if (id.equals(sessionManager.getUserid())){
            contact_btn.setVisibility(View.GONE);
        }

        location = new int[2];
        // Visible by default; refreshReviewsDisplay hides it again when the rating is zero.
        star2.setVisibility(View.VISIBLE);

        // empty array for no notations
        contentList = new ArrayList<>();
        dateList = new ArrayList<>();
        ratingList = new ArrayList<>();

        // retrieve info from ID
        page = String.valueOf(pageInt);
        pageSize = String.valueOf(25);
        // Both calls are asynchronous and their responses can arrive in either order; isABuddy may
        // still be false while the profile is already shown.
        getBuddies(page, pageSize);
        getBuddy();

        return profileView;
    }

    @Override
    public void onAttach(Context context) {
        // The fragment manager and context are captured here because the network callbacks and
        // click handlers use them later.
        newFragmentManager = getFragmentManager();
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        // prevent double taps / clicks
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.contact_btn:
                // new connection
                if (newFragmentManager != null && diver != null) {
                    // An existing conversation has to be located by paging from page 1 to get its
                    // id; otherwise a fresh first-message screen is opened.
                    if (isHasConversationWith){
                        pageInt = 1;
                        page = String.valueOf(pageInt);
                        pageSize = String.valueOf(25);
                        getConversations(page, pageSize);
                    } else {
                        sendFirstMessage();
                    }
                }
                break;
            case R.id.notation_btn:
                // notation fragment
                Boolean canReview = false;
                // Reviewing is allowed only for a buddy who has not yet been reviewed.
                if (isABuddy && !alreadyReviewed){
                    canReview = true;
                }
                if (newFragmentManager != null){
                    // The fragment is added over container_profile rather than replacing it, and
                    // put on the back stack, so Back returns to this profile.
                    newFragmentManager.beginTransaction()
                            .setCustomAnimations(R.animator.slide_right, R.animator.slide_right)
                            .add(R.id.container_profile, NotationFragment.newInstance(id,canReview,"diver", contentList, dateList, ratingList))
                            .addToBackStack(null).commit();
                }
                break;
        }
    }

    /**
     * Stores the id in the arguments Bundle, so it is restored with the fragment and read back in
     * onCreate.
     */
    public static Buddy newInstance(String id) {
        Buddy fragment = new Buddy();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getArguments().getString("id","");
    }

    // infos from the contact
    public void getBuddy() {
        // A service is built per request, and the session token is sent as a Bearer authorization
        // header.
        APIService mAPIService = ServiceGenerator.createService(APIService.class);
        SessionManager sessionManager = new SessionManager(context);
        Call<DiverFromID> call = mAPIService.getDiverInfo(id, "Bearer " + sessionManager.getToken(), "application/json");
        call.enqueue(new Callback<DiverFromID>() {
            @Override
            public void onResponse(Call<DiverFromID> call, Response<DiverFromID> response) {
                // Drops the response if the fragment is no longer attached, because the display
                // code needs its views, resources and Glide context.
                if (!isAdded()) return;
                Log.d("DEBUG", "response.raw" + response.raw());
                if (response.isSuccessful()) {
                    // filled diver values
                    diver = response.body();
                    if (response.body().getReviews() != null && response.body().getReviews().size() > 0 ){
                        alreadyReviewed = true;
                    }
                    // remember whether a conversation already exists
                    if (diver != null ){
                        isHasConversationWith= diver.isHasConversationWith();
                    }
                    // display stuff
                    refreshDataDisplay();

                    // Review paging starts again from page 1 on each profile load. Reviews are
                    // requested only after diver is set, so refreshReviewsDisplay can read its
                    // rating.
                    pageInt = 1;
                    page = String.valueOf(pageInt);
                    pageSize = String.valueOf(25);
                    getReviews(page, pageSize);

                } else {
                    Toast.makeText(context, R.string.get_user_req_fail, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }
            @Override
            public void onFailure(Call<DiverFromID> call, Throwable t) {
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });
    }

    public void getReviews(String pageValue, String size) {
        APIService mAPIService = ServiceGenerator.createService(APIService.class);
        SessionManager sessionManager = new SessionManager(context);
        Call<Reviews> call = mAPIService.getDiverReviews(id, pageValue, size,"Bearer " + sessionManager.getToken(), "application/json");
        call.enqueue(new Callback<Reviews>() {
            @Override
            public void onResponse(Call<Reviews> call, Response<Reviews> response) {
                if (!isAdded()) return;
                Log.d("DEBUG", "response.raw" + response.raw());
                if (response.isSuccessful()) {
                    // collect the reviews of this page
                    for (Review review : response.body().getRows()) {
                        contentList.add(review.getComment());
                        dateList.add(review.getCreatedAt());
                        ratingList.add(review.getRating());
                    }
                    // more reviews available
                    if (response.body().getCount() >= pageInt * 25) {
                        pageInt ++;
                        page = String.valueOf(pageInt);
                        pageSize = String.valueOf(25);
                        // ask for more reviews
                        getReviews(page, pageSize);
                    } else {
                        // display more stuff
                        refreshReviewsDisplay();
                        }
                } else {
                    Toast.makeText(context, R.string.get_review_req_fail, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }
            @Override
            public void onFailure(Call<Reviews> call, Throwable t) {
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });
    }

    // fill in the information
    public void refreshDataDisplay() {
        // viewUserPicture
        String BASE_URL_GLIDE = LoginServiceGenerator.BASE_URL.substring(0, LoginServiceGenerator.BASE_URL.length() - 1);
        // -> set by default ( no picture )
        if (diver.getPicture() != null) {
            // A picture object with an empty path loads nothing, so the image view keeps its
            // layout default; only a null picture falls back to a gender icon.
            if (!diver.getPicture().getPath().equals("")) {
                Glide.with(this).load(BASE_URL_GLIDE + diver.getPicture().getPath())
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                        .into(buddy_image);
            }
        }
        else {
            // Gender "m" gets the male placeholder; any other value, null included, gets the
            // female one.
            if ("m".equals(diver.getGender())){
                Glide.with(this).load(R.drawable.malicone)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                        .into(buddy_image);
            } else {
                Glide.with(this).load(R.drawable.femalicone)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                        .into(buddy_image);
            }
        }
        // Shows the first name followed by the first letter of the last name, or by nothing when
        // the last name is empty.
        buddy_name_text.setText(getResources().getString(R.string.onespacebetween, diver.getFirstname(), diver.getLastname().isEmpty() ? "" : diver.getLastname().substring(0, 1)));
        buddy_loc_text.setText(getResources().getString(R.string.onecommaonespacebetween, diver.getCity(), diver.getCountry()));
        // The phone number is shown only when the diver allows it and one is present.
        if (diver.isShowPhoneInProfile() && diver.getPhone() != null){
            buddy_phone_text.setText(diver.getPhone());
        }
        if ("m".equals(diver.getGender())){
            Glide.with(this).load(R.drawable.icone_homme)
                    .into(genre);
        }else {
            Glide.with(this).load(R.drawable.icone_femme)
                    .into(genre);
        }
        // Age is formatted through a string resource, and cleared when unknown.
        if (diver.getAge() != null ){
            age.setText(getResources().getString(R.string.space_years_old, diver.getAge()));
        } else {
            age.setText("");
        }
        nationality.setText(diver.getNationality());
        // The first 10 characters are parsed as the yyyy-MM-dd date part and reformatted for
        // display. The value goes into the hint, not the text, and stays empty if parsing fails.
        if (diver.getLastConnection() != null) {
            String strDate = "";
            Date date = null;
            try { date = sdf.parse(diver.getLastConnection().substring(0,10)); } catch (ParseException e) {  e.printStackTrace(); }
            if (date != null) {strDate = sdfDisplay.format(date);}
            lastconnection.setHint(strDate);
        } else {
            lastconnection.setText("");
        }
        // "both" shows both sections, the accented "apnée" shows only apnea, and "scuba" or any
        // other value shows only scuba.
        switch (diver.getDivingType()){
            case "both" :
                scuba_rl.setVisibility(View.VISIBLE);
                apnea_rl.setVisibility(View.VISIBLE);
                break;
            case "apnée" :
                scuba_rl.setVisibility(View.GONE);
                apnea_rl.setVisibility(View.VISIBLE);
                break;
            case "scuba" :
            default:
                scuba_rl.setVisibility(View.VISIBLE);
                apnea_rl.setVisibility(View.GONE);
                break;
        }


        // dive level -> stuff
        List<FederationPresentation> listFederation = new ArrayList<>();
        // Levels whose federation is null are skipped. A federation whose picture has an empty
        // path is also skipped, while one with no picture at all is kept with an empty Picture.
        if (diver.getDivingLevels() != null) {
            for (int i  = 0; i < diver.getDivingLevels().size() ; i++){
                // only proceed with not null value
                if (diver.getDivingLevels().get(i).getDivingFederation() != null){
                    if (diver.getDivingLevels().get(i).getDivingFederation().getPicture() != null) {
                        String path = diver.getDivingLevels().get(i).getDivingFederation().getPicture().getPath();
                        if (!path.equals("")){
                            listFederation.add(new FederationPresentation(diver.getDivingLevels().get(i).getDivingFederation().getName(), new Picture(path), diver.getDivingLevels().get(i).getName(), diver.getDivingLevels().get(i).getDivingSpeciality().getSpeciality()) );
                        }
                    }
                    else {
                        listFederation.add(new FederationPresentation(diver.getDivingLevels().get(i).getDivingFederation().getName(), new Picture(""), diver.getDivingLevels().get(i).getName(), diver.getDivingLevels().get(i).getDivingSpeciality().getSpeciality()) );
                    }
                }
            }
            // Tapping a federation shows its level and speciality in upper case, and leaves the
            // previous text when a value is empty.
            FederationAdapterBis adapter = new FederationAdapterBis(context, listFederation, new FederationAdapterBis.postFederationListener() {
                @Override
                public void onPostClick(FederationPresentation federationPresentation) {
                    String level = federationPresentation.getLevel();
                    if (!level.equals("")){ level_text.setText(level.toUpperCase());}
                    String speciality = federationPresentation.getSpeciality();
                    if (!speciality.equals("")){ speciality_text.setText(speciality.toUpperCase());}
                }
            });
            // The first federation is shown by default before any tap.
            if (listFederation.size() > 0) {
                if (listFederation.get(0).getLevel() != null){
                    level_text.setText(listFederation.get(0).getLevel().toUpperCase());
                }
                if (listFederation.get(0).getSpeciality() != null ){
                    speciality_text.setText(listFederation.get(0).getSpeciality().toUpperCase());
                }
            }

            // recycler view, horizontal list of federations
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

            // Set the layout manager to your recyclerview
            mRecyclerView.setLayoutManager(mLayoutManager);

            //Set the adapter to RecyclerView
            mRecyclerView.setAdapter(adapter);
        }
    }

    // for review ( notes )

    public void refreshReviewsDisplay() {
        // display stars notes
        Double rating = diver.getRating();
        // empty till they are some notes
        if (rating ==  0){
            star2.setVisibility(View.INVISIBLE);
        } else  {
            // set with real value
            int average = Double.valueOf(20 * rating).intValue();
            Bitmap myImage = BitmapFactory.decodeResource( getResources(), R.drawable.etoile_jaunex5);
            int starWidth = star1.getDrawable().getIntrinsicWidth();
            int starHeight = star1.getDrawable().getIntrinsicHeight();
            // Crops from location (0, 0) a region starWidth * average / 100 wide and starHeight
            // tall, keeping the left part of the star strip.
            Bitmap whatYouWant = Bitmap.createBitmap(myImage,location[0],location[1],starWidth * average / 100 ,starHeight );
            star2.setImageBitmap(whatYouWant);
        }
    }
    /**
     * Is a Contact a buddy ?
     */
    public void getBuddies(String pageValue, String pageSizeValue) {
        APIService mAPIService = ServiceGenerator.createService(APIService.class);
        SessionManager sessionManager = new SessionManager(context);
        Call<MyResponseBuddies> call = mAPIService.getMyBuddies(pageValue, pageSizeValue, "Bearer " + sessionManager.getToken(), "application/json");
        call.enqueue(new Callback<MyResponseBuddies>() {
            @Override
            public void onResponse(Call<MyResponseBuddies> call, Response<MyResponseBuddies> response) {
                Log.d("DEBUG", "response.raw" + response.raw());
                if (response.isSuccessful()) {
                    for (int i = 0; i < response.body().getItems().size(); i++) {
                        if (response.body().getItems().get(i).get_id().equals(id)) {
                            // found, no need to ask for more buddies
                            isABuddy = true;
                            // Returning here skips the paging below, because the answer is already
                            // known.
                            return;
                        }
                    }
                    // no more than possible, more buddies, ask for more
                    if (response.body().getItems().size() >= 25){
                        buddiesPageInt ++;
                        page = String.valueOf(buddiesPageInt);
                        pageSize = String.valueOf(25);
                        // ask for more buddies
                        getBuddies(page, pageSize);
                    }
                } else {
                    Toast.makeText(context, R.string.get_buddies_req_fail, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }
            @Override
            public void onFailure(Call<MyResponseBuddies> call, Throwable t) {
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });
    }

    /**
     * Is there a conversation between the intended recipient ?
     */
    public void getConversations(String pageValue, String pageSizeValue) {
        APIService mAPIService = ServiceGenerator.createService(APIService.class);
        SessionManager sessionManager = new SessionManager(context);
        Call<MyResponseConversation> call = mAPIService.getConversations(pageValue, pageSizeValue, "Bearer " + sessionManager.getToken(), "application/json");
        call.enqueue(new Callback<MyResponseConversation>() {
            @Override
            public void onResponse(Call<MyResponseConversation> call, Response<MyResponseConversation> response) {
                // Same tag as the fragment added by sendFirstMessage.
                String foregoundTag = "temporaryconversation";
                //we need to inflate a conversation with an existing user
                Log.d("DEBUG", "response.raw" + response.raw());
                if (response.isSuccessful()) {
                    // check if first conversation
                    for (int i = 0; i < response.body().getRows().size(); i++) {
                        if (diver.get_id().equals(response.body().getRows().get(i).getStringFrom())) {
                            isFirstMessage = false;
                            conv_id = response.body().getRows().get(i).get_id();
                            break;
                        }
                        if (diver.get_id().equals(response.body().getRows().get(i).getStringTo())) {
                            isFirstMessage = false;
                            conv_id = response.body().getRows().get(i).get_id();
                            break;
                        }
                    }
                    // Pages on only while no match has been found and the total count reaches the
                    // rows requested so far, the same rule used by getReviews.
                    if (isFirstMessage && response.body().getCount() >= pageInt * 25) {
                        // ask for another page of conversations
                        pageInt ++;
                        page = String.valueOf(pageInt);
                        pageSize = String.valueOf(25);
                        getConversations(page, pageSize);
                    } else {
                        // fill the title on the toolbar
                        String buddy_username = ((HomeActivity) context).getToolbarTitle();
                        // open the existing conversation, or start a new one
                        ConversationWithBuddy conversation = null;
                        // No conversation was found on any page, so a first message is opened
                        // instead.
                        if (isFirstMessage) {
                            sendFirstMessage();
                        } else {
                            // Passes the diver's picture path when one exists, and "" otherwise.
                            if (diver.getPicture() != null) {
                                if (diver.getPicture().getPath() != null) {
                                    conversation = ConversationWithBuddy.newInstance(conv_id,"", diver.getPicture().getPath(), true, buddy_username);
                                } else {
                                    conversation = ConversationWithBuddy.newInstance(conv_id,"", "", true, buddy_username);
                                }
                            } else {
                                conversation = ConversationWithBuddy.newInstance(conv_id,"", "", true, buddy_username);
                            }
                            // inflate
                            newFragmentManager.beginTransaction()
                                    .setCustomAnimations(R.animator.slide_right, R.animator.slide_right)
                                    .add(R.id.container_profile, conversation,foregoundTag)
                                    .commit();
                        }
                    }
                } else {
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

    // personalized message for first contact
    public void sendFirstMessage(){
        // fill the title on the toolbar
        String buddy_username = ((HomeActivity) context).getToolbarTitle();
        // first message
        ConversationWithBuddy firstMessage = ConversationWithBuddy.newInstance(id,true, diver.getFirstname()+" "+(diver.getLastname().isEmpty() ? "" : diver.getLastname().substring(0, 1)), buddy_username);
        // update top and go to the conversation fragment
        newFragmentManager.beginTransaction()
                .setCustomAnimations(R.animator.slide_right, R.animator.slide_right)
                .add(R.id.container_profile, firstMessage, "temporaryconversation")
                .addToBackStack(null).commit();
        // Later contact taps will now search for the existing conversation instead of opening
        // another first message.
        isHasConversationWith = true;
    }
}
