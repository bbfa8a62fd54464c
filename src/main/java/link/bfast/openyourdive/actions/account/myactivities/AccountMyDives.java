/*
 * Shows the dive sessions linked to the signed-in user as a paged, pull-to-refresh list, and opens
 * a session's page in container_mydives when a row is tapped. onCreateView builds the adapter over
 * the divingSessionsTitles and ids lists, empties them and requests page 1 of 25.
 * getDivingSessions appends each reply to those lists. onRefresh either starts over from page 1 on
 * a top pull or asks for the next page on a bottom pull.
 */
package link.bfast.openyourdive.actions.account.myactivities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.account.myactivities.profiles.Dive;
import link.bfast.openyourdive.adapters.MyStuffAdapter;
import link.bfast.openyourdive.data.model.apiresults.MyResponseDivingSessionsMine;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountMyDives extends Fragment implements SwipyRefreshLayout.OnRefreshListener {

    private FragmentManager newFragmentManager;
    /**
     * Session names, matched by index with ids; the adapter reads these same list objects, so they
     * are cleared and appended to rather than replaced.
     */
    private List<String> divingSessionsTitles;
    private List<String> ids;
    private SwipyRefreshLayout mSwipyRefreshLayout;
    private MyStuffAdapter mAdapter;
    private Context context;
    /**
     * Page counter; every fresh load resets it to 1, and only a bottom pull moves it forward.
     */
    private int pageInt = 1;
    private String page = "";
    private String pageSize = "";

    public static AccountMyDives newInstance() {
        AccountMyDives fragment = new AccountMyDives();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        // Stored before super.onAttach; the row click listener needs it to swap in the session
        // page.
        newFragmentManager = getFragmentManager();
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, Bundle savedInstanceState) {

        //Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.account_my_dives, viewGroup, false);
        if (view == null) return null;

        mSwipyRefreshLayout = view.findViewById(R.id.swipyrefreshlayout);
        RecyclerView mRecyclerView = view.findViewById(R.id.rv_answers);

        // Created only when absent, so a view rebuilt on a kept instance reuses the lists that the
        // adapter below is given.
        if (divingSessionsTitles == null) {
            divingSessionsTitles = new ArrayList<>();
        }

        if (ids == null) {
            ids = new ArrayList<>();
        }

        mSwipyRefreshLayout.setOnRefreshListener(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new MyStuffAdapter(divingSessionsTitles, ids, new MyStuffAdapter.postStuffListener() {
            @Override
            public void onPostClick(String id) {
                newFragmentManager.beginTransaction().replace(R.id.container_mydives, Dive.newInstance(id)).addToBackStack(null).commit();
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        if (divingSessionsTitles != null) {
            divingSessionsTitles.clear();
        }

        if (ids != null) {
            ids.clear();
        }

        pageInt = 1;
        page = String.valueOf(pageInt);
        // The page size of 25 is matched by the 25 * pageInt check in onRefresh, so the two
        // numbers must change together.
        pageSize = String.valueOf(25);

        getDivingSessions(page, pageSize);

        return view;
    }

    /**
     * Sends an asynchronous request; the callback fills the lists, not this method, so no new rows
     * are there when it returns.
     */
    public void getDivingSessions(String page, String pageSize) {
        APIService mAPIService;
        mAPIService = ServiceGenerator.createService(APIService.class);
        SessionManager sessionManager = new SessionManager(context);
        String chaine = "Bearer " + sessionManager.getToken();

        mAPIService.getMyDivingSessions(page, pageSize, chaine, "application/json").enqueue(new Callback<MyResponseDivingSessionsMine>() {
            @Override
            public void onResponse(Call<MyResponseDivingSessionsMine> call, Response<MyResponseDivingSessionsMine> response) {

                Log.d("DEBUG", "response.raw" + response.raw());

                if (response.isSuccessful()) {
                    for(int i = 0; i <  response.body().getRows().size(); i++) {
                        // Rows whose nested session has a null id are skipped, so a full page of
                        // 25 rows from the server can add fewer than 25 entries here.
                        if (response.body().getRows().get(i).getDivingSession().get_id() != null) {
                            divingSessionsTitles.add(response.body().getRows().get(i).getDivingSession().getName());
                            ids.add(response.body().getRows().get(i).getDivingSession().get_id());
                        }
                    }
                    // A single notify after the loop redraws the whole list, appended rows
                    // included.
                    mAdapter.notifyDataSetChanged();
                } else {
                    // An error status shows a toast and then passes the response to ErrorUtils;
                    // nothing is added.
                    Toast.makeText(context, R.string.user_dive_req_fail, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }

            @Override
            public void onFailure(Call<MyResponseDivingSessionsMine> call, Throwable t) {
                // On a network or conversion failure, only the throwable's message is passed on to
                // ErrorUtils.
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // Top pull: clear, redraw empty, then fetch page 1 again with the existing pageSize
        // string.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            if (divingSessionsTitles != null) {
                divingSessionsTitles.clear();
            }

            if (ids != null) {
                ids.clear();
            }
            mAdapter.notifyDataSetChanged();

            pageInt = 1;
            page = String.valueOf(pageInt);

            getDivingSessions(page, pageSize);
        } else {
            // Compares the rows kept against 25 per page loaded: after two full pages, 50 >= 50
            // asks for page 3, while 49 rows send no request.
            if (divingSessionsTitles.size() >= 25 * pageInt) {
                pageInt++;
                page = String.valueOf(pageInt);
                getDivingSessions(page, pageSize);
            }
        }
        // The indicator stops at once, whatever the request's outcome.
        mSwipyRefreshLayout.setRefreshing(false);
    }
}
