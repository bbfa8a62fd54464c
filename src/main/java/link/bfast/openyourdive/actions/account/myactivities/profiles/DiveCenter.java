/*
 * Shows one diving center's profile, looked up by the id passed to newInstance. Building the view
 * starts getDivingCenter, which fills the text fields, the picture pager and the federation row.
 * It then pages through the reviews 25 at a time into three parallel lists, and finally
 * refreshReviewsDisplay draws a partial star overlay for the center's rating. divingCenter,
 * pathList (shared with the ImageAdapter), the review lists and pageInt are written by these
 * callbacks and read by onClick. onClick ignores taps less than a second apart and opens mail,
 * phone, the website, pager navigation, or adds a best-dives or notation screen on
 * container_profile.
 */
package link.bfast.openyourdive.actions.account.myactivities.profiles;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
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

import java.util.ArrayList;
import java.util.List;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.account.notation.NotationFragment;
import link.bfast.openyourdive.adapters.FederationAdapter;
import link.bfast.openyourdive.adapters.ImageAdapter;
import link.bfast.openyourdive.data.model.Picture;
import link.bfast.openyourdive.data.model.Review;
import link.bfast.openyourdive.data.model.apiresults.DivingCenter;
import link.bfast.openyourdive.data.model.apiresults.Reviews;
import link.bfast.openyourdive.data.model.federation.DivingFederationAlt;
import link.bfast.openyourdive.data.model.federation.FederationPresentation;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiveCenter extends Fragment implements View.OnClickListener {

    /**
     * Request code sent with the CALL_PHONE permission request in askCallPermissionBeforeContinue.
     */
    private static final int REQUEST_PHONE_CALL = 97;
    private String id;
    private Context context;
    private TextView dc_name_text;
    private RecyclerView mRecyclerView;
    private TextView dc_loc_text;
    private TextView workhours;
    private TextView details;
    /**
     * contentList, dateList and ratingList are parallel: index i in each describes the same
     * review, appended together in getReviews and handed together to NotationFragment.
     */
    private ArrayList<String> contentList;
    private ArrayList<String> dateList;
    private ArrayList<Integer> ratingList;
    /**
     * Null until the first successful center response, which is why the click handlers test it
     * before use.
     */
    private DivingCenter divingCenter;
    private ImageView web_btn;
    private ImageView next_image_btn;
    private ImageView previous_image_btn;
    private ImageAdapter adapter;
    private ImageView star1;
    private ImageView star2;
    /**
     * Window coordinates of star1 captured in onCreateView, later used as the x/y origin of the
     * crop in refreshReviewsDisplay.
     */
    private int[] location;
    /**
     * Set to true when the center response already carries at least one review; NotationFragment
     * receives its negation.
     */
    private Boolean alreadyReviewed = false;
    private FragmentManager newFragmentManager;
    /**
     * Time of the last accepted click in elapsedRealtime milliseconds, used by the one-second
     * debounce in onClick.
     */
    private long mLastClickTime = 0;
    private ViewPager viewPager;
    /**
     * The same list instance backs the ImageAdapter, so adding paths and calling
     * notifyDataSetChanged is enough to update the pager.
     */
    private List<String> pathList;
    /**
     * One-based page counter for review paging; page and pageSize hold the string forms sent to
     * the API.
     */
    private int pageInt = 1;
    private String page = "";
    private String pageSize = "";

    /**
     * Stores the id in the fragment arguments, where onCreate reads it back, including when the
     * fragment is recreated.
     */
    public static DiveCenter newInstance(String id) {
        DiveCenter fragment = new DiveCenter();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to be built through newInstance: without arguments getArguments()
        // returns null and this line throws. A missing key gives an empty id.
        id = getArguments().getString("id", "");

    }

    @Override
    public void onAttach(Context context) {
        // Captured here so the click handlers can add the best-dives and notation screens on
        // container_profile.
        newFragmentManager = getFragmentManager();
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        final View view = inflater.inflate(R.layout.divecenter_profile, container, false);

        if (view == null) {
            return null;
        }
        mRecyclerView = view.findViewById(R.id.rv_answers);
        star1 = view.findViewById(R.id.star1);
        star2 = view.findViewById(R.id.star2);
        ImageView mail_btn = view.findViewById(R.id.mail_btn);
        web_btn = view.findViewById(R.id.web_btn);
        ImageView tel_btn = view.findViewById(R.id.tel_btn);
        next_image_btn = view.findViewById(R.id.next_image_btn);
        previous_image_btn = view.findViewById(R.id.previous_image_btn);
        RelativeLayout bestdives_btn = view.findViewById(R.id.bestdives_btn);
        RelativeLayout notation_btn = view.findViewById(R.id.notation_btn);
        viewPager = view.findViewById(R.id.view_pager_2);
        dc_name_text = view.findViewById(R.id.dc_name_text);
        dc_loc_text = view.findViewById(R.id.dc_loc_text);
        workhours = view.findViewById(R.id.workhours);
        details = view.findViewById(R.id.details);
        TextView description_label = view.findViewById(R.id.description_label);

        dc_name_text.setTypeface(dc_name_text.getTypeface(), Typeface.BOLD);
        description_label.setTypeface(description_label.getTypeface(), Typeface.BOLD);

        mail_btn.setOnClickListener(this);
        web_btn.setOnClickListener(this);
        tel_btn.setOnClickListener(this);
        next_image_btn.setOnClickListener(this);
        previous_image_btn.setOnClickListener(this);
        bestdives_btn.setOnClickListener(this);
        notation_btn.setOnClickListener(this);

        location = new int[2];
        star1.getLocationInWindow(location);
        // The overlay star stays hidden until a rating is known, and the previous button is hidden
        // because the pager starts on page 0.
        star2.setVisibility(View.INVISIBLE);
        previous_image_btn.setVisibility(View.INVISIBLE);
        contentList = new ArrayList<>();
        dateList = new ArrayList<>();
        ratingList = new ArrayList<>();
        pathList = new ArrayList<>();
        adapter = new ImageAdapter(context, pathList);
        viewPager.setAdapter(adapter);

        // Recomputes both arrow buttons from the current item after every page change; with three
        // images, item 0 hides previous, item 2 hides next, and item 1 shows both.
        viewPager.addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {


                int currentPos = viewPager.getCurrentItem();

                if (currentPos == pathList.size() - 1) {

                    next_image_btn.setVisibility(View.INVISIBLE);

                }

                if (currentPos == 0) {

                    previous_image_btn.setVisibility(View.INVISIBLE);
                }

                if (currentPos != 0) {

                    previous_image_btn.setVisibility(View.VISIBLE);
                }

                if (currentPos < pathList.size() - 1) {

                    next_image_btn.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });


        // Started only after every view is bound, because the response callbacks write straight
        // into these views.
        getDivingCenter();

        return view;

    }






    @Override
    public void onClick(View view) {

        // Drops taps within 1000 ms of the last accepted one: accepted at 5000 ms, a tap at 5600
        // is ignored and one at 6100 goes through and resets the clock.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (view.getId()) {

            case R.id.bestdives_btn: {



                // Needs the loaded center, since its name and formatted address are passed on; add
                // rather than replace keeps this profile underneath, and the back stack entry lets
                // Back return to it.
                if (newFragmentManager != null && divingCenter != null) {

                    String name = divingCenter.getName();
                    String location = getResources().getString(R.string.divecenter_location, divingCenter.getAddress(),
                            divingCenter.getCity(), divingCenter.getCountry());

                    newFragmentManager.beginTransaction()
                            .add(R.id.container_profile, BestDivesFragment.newInstance(id,name,location))
                            .addToBackStack(null)
                            .commit();
                }
                break;
            }
            case (R.id.mail_btn): {


                if (divingCenter != null) {

                    // EXTRA_EMAIL takes a recipient array, here holding the center's single
                    // address; the chooser lets the user pick the mail app.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{divingCenter.getEmail()});

                    startActivity(Intent.createChooser(i, getString(R.string.contactby)));

                }
                break;
            }
            case R.id.next_image_btn: {

                // Leaving page 0 makes previous visible before the pager moves one page forward.
                final int pos = viewPager.getCurrentItem();

                if (pos == 0) {
                    previous_image_btn.setVisibility(View.VISIBLE);
                }

                int nextPos = pos + 1;

                if (nextPos == pathList.size()) {
                    next_image_btn.setVisibility(View.INVISIBLE);
                }

                viewPager.setCurrentItem(nextPos, true);

                break;
            }

            case R.id.previous_image_btn: {

                // Mirror of the next case: leaving the last page brings back next, and arriving on
                // page 0 hides previous.
                final int pos = viewPager.getCurrentItem();

                if (pos == pathList.size() - 1) {
                    next_image_btn.setVisibility(View.VISIBLE);
                }

                int nextPos = pos - 1;

                if (nextPos == 0) {
                    previous_image_btn.setVisibility(View.INVISIBLE);
                }

                viewPager.setCurrentItem(nextPos, true);

                break;
            }

            case R.id.notation_btn: {

                if (newFragmentManager != null) {

                    // Passes the id, the negated alreadyReviewed flag, the "divecenter" type and
                    // the three review lists collected so far, so reviews still being paged in are
                    // not included.
                    newFragmentManager.beginTransaction()
                            .setCustomAnimations(R.animator.slide_right, R.animator.slide_right)
                            .add(R.id.container_profile, NotationFragment.newInstance(id, !alreadyReviewed,"divecenter", contentList, dateList, ratingList))
                            .addToBackStack(null)
                            .commit();
                }

                break;
            }

            case R.id.tel_btn: {

                // The permission check runs first; when CALL_PHONE is not granted it requests it
                // and this tap places no call, so the user has to tap again after granting.
                if ((askCallPermissionBeforeContinue()) && divingCenter != null) {

                    // An absent or empty phone number silently does nothing.
                    if (divingCenter.getPhone() != null && !divingCenter.getPhone().equals("")) {

                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + divingCenter.getPhone()));
                        startActivity(callIntent);

                    }

                }
                break;
            }

            case R.id.web_btn: {

                if (divingCenter != null) {

                    // A missing website, or an ActivityNotFoundException thrown while opening it,
                    // both end in the same toast.
                    String url = divingCenter.getWebsite();
                    if (url != null && !url.equals("")) {
                        try {
                            openWebPage(url);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, R.string.browser_url_problem, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Toast.makeText(context, R.string.browser_url_problem, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            default: {
            }
        }
    }

    /**
     * Builds the API service with a bearer token from the session and queues the request
     * asynchronously; on success it stores the center, refreshes the views and starts review
     * paging at page 1 with 25 per page.
     */
    public void getDivingCenter() {

        APIService apiService = ServiceGenerator.createService(APIService.class);

        SessionManager sessionManager = new SessionManager(context);
        String authToken = "Bearer " + sessionManager.getToken();

        apiService.getDivingCenter(id, authToken, "application/json").enqueue(new Callback<DivingCenter>() {

            @Override
            public void onResponse(Call<DivingCenter> call, Response<DivingCenter> response) {
                // The response can arrive after the fragment has left its activity; returning here
                // avoids getResources and the views, and getResources throws when the fragment is
                // not attached.
                if (!isAdded()) return;

                Log.d("DEBUG", "response.raw" + response.raw());

                if (response.isSuccessful()) {

                    divingCenter = response.body();
                    if (response.body().getReviews() != null && response.body().getReviews().size() > 0)
                        alreadyReviewed = true;

                    // get reviews
                    refreshDataDisplay();
                    // Resets paging so a fresh load always starts from the first review page.
                    pageInt = 1;
                    page = String.valueOf(pageInt);
                    pageSize = String.valueOf(25);
                    getReviews(page, pageSize);


                } else {
                    Toast.makeText(context, R.string.get_divecenter_req_fail, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }

            }

            @Override
            public void onFailure(Call<DivingCenter> call, Throwable t) {
                // Network failures only go to ErrorUtils with the exception message; no toast is
                // shown here.
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });

    }

    /**
     * Copies every picture path into pathList, empty ones included; empty stays true only when
     * every path is "" or there are no pictures.
     */
    public void refreshDataDisplay() {

        if (divingCenter.getPictures() != null) {
            boolean empty = true;
            for (int i = 0; i < divingCenter.getPictures().size(); i++) {

                if (!divingCenter.getPictures().get(i).getPath().equals("")) {
                    empty = false;
                }
                pathList.add(divingCenter.getPictures().get(i).getPath());
            }

            // With exactly one image there is nothing to move to, so next is hidden.
            if (pathList.size() == 1) {

                next_image_btn.setVisibility(View.INVISIBLE);
            }

            // For paths ["", ""] the pager is hidden entirely; for ["", "a.jpg"] it is shown with
            // both entries, the empty one included.
            if (empty) {
                viewPager.setVisibility(View.GONE);
                next_image_btn.setVisibility(View.INVISIBLE);
                previous_image_btn.setVisibility(View.INVISIBLE);
            } else {
                adapter.notifyDataSetChanged();
            }

        }

        if (divingCenter != null) {

            String url = divingCenter.getWebsite();

            // No website means the web button is disabled and hidden.
            if (url == null || url.equals("")) {

                web_btn.setEnabled(false);
                web_btn.setVisibility(View.INVISIBLE);
            }

        }

        dc_name_text.setText(divingCenter.getName());
        dc_loc_text.setText(getResources().getString(R.string.divecenter_location, divingCenter.getAddress(),
                divingCenter.getCity(), divingCenter.getCountry()));
        workhours.setText(divingCenter.getSchedule());
        details.setText(divingCenter.getDescription());

        // Each federation becomes a presentation with its name and picture path, or "" when it has
        // no picture; the click listener is empty, so tapping a federation does nothing.
        List<FederationPresentation> federationsID = new ArrayList<>();

        if (divingCenter.getDivingFederations() != null) {

            for (int i = 0; i < divingCenter.getDivingFederations().size(); i++) {

                String sourcePicture = "";
                if (divingCenter.getDivingFederations().get(i).getPicture() != null)
                    sourcePicture = divingCenter.getDivingFederations().get(i).getPicture().getPath();
                if (!sourcePicture.equals("")) {
                    federationsID.add(new FederationPresentation(divingCenter.getDivingFederations().get(i).getName(), new Picture(sourcePicture), "", ""));
                } else {
                    federationsID.add(new FederationPresentation(divingCenter.getDivingFederations().get(i).getName(), new Picture(""), "", ""));
                }
            }

            FederationAdapter mAdapter = new FederationAdapter(context, federationsID, new FederationAdapter.postFederationListener() {
                @Override
                public void onPostClick(FederationPresentation myFederation) {
                }
            });


            // Federations are shown in a single horizontal row.
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Appends each page's rows to the three lists, then requests the next page while the total
     * count is at least pageInt*25. With a count of 60: page 1 (60>=25) and page 2 (60>=50)
     * continue, page 3 (60<75) stops and refreshes the stars. A count of exactly 50 also requests
     * page 3 before stopping.
     */
    public void getReviews(String page, String pageSize) {

        APIService apiService = ServiceGenerator.createService(APIService.class);

        SessionManager sessionManager = new SessionManager(context);
        String authToken = "Bearer " + sessionManager.getToken();

        apiService.getDivingCenterReviews(id, page, pageSize, authToken, "application/json").enqueue(new Callback<Reviews>() {

            @Override
            public void onResponse(Call<Reviews> call, Response<Reviews> response) {

                Log.d("DEBUG", "response.raw" + response.raw());

                if (response.isSuccessful()) {


                    for (Review review : response.body().getRows()) {

                        contentList.add(review.getComment());
                        dateList.add(review.getCreatedAt());
                        ratingList.add(review.getRating());
                    }

                    if (response.body().getCount() >= pageInt*25) {

                        pageInt++;
                        // The outer fields are updated through DiveCenter.this because the method
                        // parameters of the same names shadow them.
                        DiveCenter.this.page = String.valueOf(pageInt);
                        DiveCenter.this.pageSize = String.valueOf(25);
                        getReviews(DiveCenter.this.page, DiveCenter.this.pageSize);
                    }
                    else
                        refreshReviewsDisplay();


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


    /**
     * Draws the rating by cropping a five-star strip to the rated fraction and laying it over
     * star1; a rating of 0 just keeps the overlay hidden.
     */
    public void refreshReviewsDisplay() {

        Double rating = divingCenter.getRating();

        if (rating == 0) {

            star2.setVisibility(View.INVISIBLE);

        } else {
            // Each star is worth 20 percent, and the result is truncated: rating 3.7 gives 74.
            int percent = Double.valueOf(rating * 20).intValue();

            Bitmap stars = BitmapFactory.decodeResource(context.getResources(), R.drawable.etoile_jaunex5);

            int imageWidth = star1.getDrawable().getIntrinsicWidth();
            int imageHeight = star1.getDrawable().getIntrinsicHeight();

            // The width is scaled in integer math: an intrinsic width of 200 px at 74 percent
            // gives 200*74/100 = 148 px, at full image height.
            stars = Bitmap.createBitmap(stars, location[0], location[1], imageWidth * percent / 100, imageHeight);

            star2.setImageBitmap(stars);

            star2.setVisibility(View.VISIBLE);

        }

    }


    /**
     * Returns true only when CALL_PHONE is already granted; otherwise it fires the permission
     * request and returns false.
     */
    private boolean askCallPermissionBeforeContinue() {
        boolean canContinue = true;


        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PHONE_CALL);
            canContinue = false;
        }

        return canContinue;
    }


    /**
     * Opens the URL in whichever app handles ACTION_VIEW, and silently does nothing when no app
     * resolves the intent.
     */
    public void openWebPage(String url) {

        Uri webpage = Uri.parse(url);

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            webpage = Uri.parse("http://" + url);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            startActivity(intent);
        }
    }


}
