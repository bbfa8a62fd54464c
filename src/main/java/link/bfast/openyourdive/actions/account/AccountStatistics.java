/*
 * Loads the user's statistics once the view exists and shows the last connection time, the number
 * of suggestions and the number of dives. Each review's comment, date and rating are collected
 * into three parallel lists. The notation button passes those lists to NotationFragment, or shows
 * a toast when no review has arrived yet. onAttach must run before onCreateView, which needs the
 * context it stores.
 */
package link.bfast.openyourdive.actions.account;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.account.notation.NotationFragment;
import link.bfast.openyourdive.data.model.Review;
import link.bfast.openyourdive.data.model.apiresults.Statistics;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountStatistics extends Fragment implements View.OnClickListener {

    private Context context;
    private TextView lastconnection_text;
    private TextView numberofsuggestion_text;
    private TextView numberofdive_text;
    private FragmentManager newFragmentManager;
    private SessionManager session;
    private Statistics myStats;
    /**
     * These three lists are kept in step: index i in each refers to the same review, in the order
     * the server returned them.
     */
    private ArrayList<String> contentList;
    private ArrayList<String> dateList;
    private ArrayList<Integer> ratingList;
    /**
     * Elapsed-realtime timestamp of the last click that passed the guard in onClick.
     */
    private long mLastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.account_statistics, container, false);

        if (rootView == null) {
            return null;
        }

        lastconnection_text = rootView.findViewById(R.id.lastconnection_text);
        numberofsuggestion_text = rootView.findViewById(R.id.numberofsuggestion_text);
        numberofdive_text = rootView.findViewById(R.id.numberofdive_text);
        RelativeLayout notation_btn = rootView.findViewById(R.id.notation_btn);

        notation_btn.setOnClickListener(this);

        // The lists are recreated with each new view, so reviews from an earlier view are not
        // carried over.
        session = new SessionManager(context);
        contentList = new ArrayList<>();
        dateList = new ArrayList<>();
        ratingList = new ArrayList<>();

        getMyStatistics();

        return rootView;
    }

    public static AccountStatistics newInstance() {
        AccountStatistics f = new AccountStatistics();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    public void getMyStatistics() {
        APIService service = ServiceGenerator.createService(APIService.class);
        Call<Statistics> call = service.getMyStatistics("Bearer " + new SessionManager(context).getToken(),
                "application/json");
        call.enqueue(new Callback<Statistics>() {
            public void onResponse(Call<Statistics> call, Response<Statistics> response) {
                Log.d("DEBUG", "response.raw" + response.raw());

                if (response.isSuccessful()) {
                    // The text views are filled before the review lists. Until this response
                    // arrives the lists are empty and the button only shows a toast.
                    myStats = response.body();
                    refreshDataDisplay();

                    for (Review rev : myStats.getReviews().getRows()) {
                        contentList.add(rev.getComment());
                        dateList.add(rev.getCreatedAt());
                        ratingList.add(rev.getRating());
                    }
                } else {
                    Toast.makeText(context, R.string.get_stats_req_fail, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }

            public void onFailure(Call<Statistics> call, Throwable t) {
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });
    }

    public void refreshDataDisplay() {
        // The last connection comes from the session, not from this response.
        lastconnection_text.setText(session.getLastConnection());
        numberofsuggestion_text.setText(String.valueOf(myStats.getDivingPropositionsNb()));
        numberofdive_text.setText(String.valueOf(myStats.getDivingSessionsNb()));
    }

    @Override
    public void onAttach(Context context) {
        newFragmentManager = getFragmentManager();
        this.context = context;

        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        // mis-clicking prevention, using threshold of 1000 ms
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
            return;
        }
        // The timestamp is updated only for accepted clicks. With an accepted click at 5000 ms, a
        // click at 5600 ms is ignored and one at 6100 ms goes through.
        mLastClickTime = SystemClock.elapsedRealtime();

        if (v.getId() == R.id.notation_btn) {
            if (contentList.size() < 1) {
                Toast.makeText(context, R.string.no_notation_yet, Toast.LENGTH_SHORT).show();
            } else {
                if (newFragmentManager != null) {
                    // add rather than replace keeps the statistics view underneath, and the back
                    // stack entry lets back remove the overlay; the same animation is used for
                    // entering and exiting.
                    newFragmentManager.beginTransaction()
                            .setCustomAnimations(R.animator.slide_right, R.animator.slide_right)
                            .add(R.id.container_profile,
                                    NotationFragment.newInstance("", false, "statistics",
                                    contentList, dateList, ratingList))
                            .addToBackStack(null).commit();
                }
            }
        }
    }

}
