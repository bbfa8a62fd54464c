/*
 * Shows a list of reviews and lets the user post a new one for the entity identified by `id`.
 * `newInstance` packs the id, a reviewable flag, a `type` and three parallel lists into the
 * arguments. `onCreate` unpacks them, and `onCreateView` combines the lists into `Review` objects
 * for a `NotationAdapter`. The mark button stacks a `Note` fragment whose callback picks the diver
 * or dive-center endpoint from `type`. On success it hides the mark button and appends the review
 * to the adapter. The context and fragment manager captured in `onAttach` are shared by the click
 * handler and the network callbacks.
 */
package link.bfast.openyourdive.actions.account.notation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.account.SendReviewCallback;
import link.bfast.openyourdive.adapters.NotationAdapter;
import link.bfast.openyourdive.data.model.Review;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotationFragment extends Fragment implements View.OnClickListener {

    /**
     * Identifier of the rated diver or dive center, passed as the first argument to `rateDiver` or
     * `rateDivingCenter`.
     */
    private String id;
    private Context context;
    /**
     * Captured in `onAttach`; used to stack the `Note` fragment, to pop it from the review
     * callback, and to pop the back stack on close.
     */
    private FragmentManager newFragmentManager;
    private NotationAdapter mAdapter;
    /**
     * Starts false and is overwritten in `onCreate`. When it is true, `onCreateView` shows the
     * mark button; a successful send hides it again.
     */
    private Boolean isReviewable = false;
    private AppCompatButton mark;
    /**
     * Chooses the endpoint: "diver" calls `rateDiver`, "divecenter" calls `rateDivingCenter`, and
     * any other value sends nothing. It must be non-null, since the callback calls `equals` on it.
     */
    private String type;

    /**
     * `ratingList`, `contentList` and `dateList` are parallel: index i of each forms one review.
     * The loop runs over `contentList`'s size, so the other two must be at least as long and all
     * three non-null.
     */
    private ArrayList<Integer> ratingList;
    private ArrayList<String> contentList;
    private ArrayList<String> dateList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notation_fragment, container, false);
        if(view == null) {
            return null;
        }
        mark = view.findViewById(R.id.note_btn);
        ImageView close = view.findViewById(R.id.close_btn);
        RecyclerView recyclerView = view.findViewById(R.id.rv_answers_notation);

        mark.setOnClickListener(this);
        close.setOnClickListener(this);

        // `onCreate` runs before `onCreateView`, so `isReviewable` already holds the argument
        // value here.
        if(isReviewable)
        {
            setMarkVisible();
        }

        //Notation
        List<Review> reviews = new ArrayList<>();
        // For example, contents ["Great","Ok"], ratings [5,3] and dates [d0,d1] produce
        // `Review(5,"Great",d0)` and `Review(3,"Ok",d1)`, in list order.
        for(int i=0; i<contentList.size(); i++){
            reviews.add(new Review(ratingList.get(i), contentList.get(i), dateList.get(i)));
        }

        // Kept in a field so the network callbacks can append a newly posted review with
        // `addMark`.
        mAdapter = new NotationAdapter(context, reviews);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    /**
     * The bundle keys here must match the ones read back in `onCreate`. Arguments are retained by
     * the framework when the fragment is recreated, which plain fields would not be.
     */
    public static NotationFragment newInstance(String id, Boolean isReviewable, String type, ArrayList<String> contentList, ArrayList<String> dateList, ArrayList<Integer> ratingList) {
        NotationFragment fragment = new NotationFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putBoolean("isreviewable", isReviewable);
        args.putString("type", type);
        args.putStringArrayList("contentlist", contentList);
        args.putStringArrayList("datelist", dateList);
        args.putIntegerArrayList("ratinglist", ratingList);

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `getArguments()` is non-null only because `newInstance` always sets a bundle. A fragment
        // built with the bare constructor would fail here.
        id = getArguments().getString("id");
        isReviewable = getArguments().getBoolean("isreviewable");
        type = getArguments().getString("type");
        contentList = getArguments().getStringArrayList("contentlist");
        dateList = getArguments().getStringArrayList("datelist");
        ratingList = getArguments().getIntegerArrayList("ratinglist");
    }

    @Override
    public void onAttach(Context context) {
        // Taken before `super.onAttach`; `context` is stored for the adapter, toasts, session
        // lookup and keyboard hiding.
        newFragmentManager = getFragmentManager();
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        // The close button pops the most recent back-stack transaction. The mark button opens the
        // `Note` editor.
        switch (v.getId())
        {
            case R.id.close_btn:
                newFragmentManager.popBackStack();
                break;

            case R.id.note_btn:
                // Without a fragment manager the `Note` can be neither shown nor popped, so the
                // click is ignored.
                if(newFragmentManager == null) {
                    return;
                }
                // A fresh `Note` is created on every click and receives its callback before it is
                // added.
                final Note note = Note.newInstance();

                // Invoked by the `Note`'s validate button. It first pops the `Note` transaction
                // added below, then hides the keyboard left open by the review text field, and
                // only then sends the request.
                note.setCustomCallbackData(new SendReviewCallback() {
                    @Override
                    public void onSendReview(int rating, String text) {
                        newFragmentManager.popBackStack();
                        hideKeyboard(context);

                        if(type.equals("diver")) {
                            sendReviewDiver(rating, text);
                        }

                        else if(type.equals("divecenter")) {
                            sendReviewDiveCenter(rating, text);
                        }
                    }
                });

                // `add` rather than `replace` keeps this fragment underneath. `addToBackStack`
                // makes the `popBackStack` in the callback, or the back key, remove the `Note`.
                newFragmentManager.beginTransaction()
                        .add(R.id.container_profile, note)
                        .addToBackStack(null)
                        .commit();

        }
    }

    /**
     * Builds a JSON body such as {"rating":4,"comment":"Nice"} and authenticates with "Bearer "
     * plus the session token. The call is enqueued asynchronously. On success, the mark button is
     * hidden and a locally built review dated today is appended; otherwise a toast and
     * `ErrorUtils` report the failure.
     */
    public void sendReviewDiveCenter(final int rating, final String text)
    {
        //Obtain an instance of Retrofit by calling the static method
        APIService service = ServiceGenerator.createService(APIService.class);

        //grab token to set header of request
        SessionManager sessionManager = new SessionManager(context);

        JsonObject jsonBody = new JsonObject();

        jsonBody.addProperty("rating", rating);

        jsonBody.addProperty("comment", text);

        String body = jsonBody.toString();


        //Create current date of your review
        Date date = Calendar.getInstance().getTime();

        // Formats the device's current date as four-digit year, month and day, the same form
        // passed to the `Review` constructor for new entries.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        dateFormat.setLenient(false);
        final String today = dateFormat.format(date);

        //Review added to the list once the request succeeds
        final Review review = new Review(rating, text, today);

        // Retrofit's `enqueue` runs the request off the main thread and delivers
        // `onResponse`/`onFailure` on the Android main thread, so the view and adapter can be
        // touched directly.
        service.rateDivingCenter(id, "Bearer " + sessionManager.getToken(), "application/json", body)
                .enqueue(new Callback<String>() {

                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {

                        Log.d("DEBUG", "response.raw" + response.raw());

                        if (response.isSuccessful()) {
                            // Hiding the button after a successful send stops a second review from
                            // this screen instance.
                            mark.setVisibility(View.GONE);
                            mAdapter.addMark(review);
                        } else {

                            Toast.makeText(context, R.string.rating_req_failed, Toast.LENGTH_SHORT).show();
                            ErrorUtils.onResponseNotSuccessful(response, context);
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // Called for transport errors such as no connection, where no HTTP
                        // response exists.
                        ErrorUtils.onFailure(context, t.getMessage());
                    }
                });
    }

    /**
     * Same flow as `sendReviewDiveCenter`, but posting to the `rateDiver` endpoint.
     */
    public void sendReviewDiver(final int rating, final String text)
    {
        //Obtain an instance of Retrofit by calling the static method
        APIService service = ServiceGenerator.createService(APIService.class);

        //grab token to set header of request
        SessionManager sessionManager = new SessionManager(context);

        JsonObject jsonBody = new JsonObject();

        jsonBody.addProperty("rating", rating);

        jsonBody.addProperty("comment", text);

        String body = jsonBody.toString();

        //Create current date of your review
        Date date = Calendar.getInstance().getTime();

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        dateFormat.setLenient(false);
        final String today = dateFormat.format(date);

        //Review added to the list once the request succeeds
        final Review review = new Review(rating, text, today);

        service.rateDiver(id, "Bearer " + sessionManager.getToken(), "application/json", body)
                .enqueue(new Callback<String>() {

                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        Log.d("DEBUG", "response.raw" + response.raw());

                        if (response.isSuccessful()) {
                            mark.setVisibility(View.GONE);
                            mAdapter.addMark(review);
                        } else {
                            Toast.makeText(context, R.string.rating_req_failed, Toast.LENGTH_SHORT).show();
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
     * Requires `mark` to be set, which happens only in `onCreateView`.
     */
    public void setMarkVisible()
    {
        mark.setVisibility(View.VISIBLE);
    }

    /**
     * Casts `context` to `Activity`, so it must be an `Activity`; the context received in
     * `onAttach` is the host activity.
     */
    public static void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = ((Activity)context).getCurrentFocus();
        //If no view currently has focus, there is no keyboard to hide
        if(view == null) {
            return;
        }
        // `getSystemService` may return null, so the call is guarded.
        if(imm != null)
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
