/*
 * Lists the signed-in user's suggestions page by page and opens a detail screen for a tapped one.
 * onCreateView connects a RecyclerView adapter to the title and id lists, empties all three
 * parallel lists and requests page 1 through getSuggestions. The asynchronous callback of
 * getSuggestions appends rows and notifies the adapter. A swipe at the top reloads from page 1,
 * and a swipe at the bottom requests the next page. A tap looks up the full SuggestionRow by id,
 * formats its dates and divers, and replaces the container with AccountMySuggestion on the back
 * stack.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.adapters.MyStuffAdapter;
import link.bfast.openyourdive.data.model.apiresults.MyResponseSuggestions;
import link.bfast.openyourdive.data.model.divingsession.DivingSessionParticipation;
import link.bfast.openyourdive.data.model.divingsession.SuggestionRow;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountMySuggestions extends Fragment implements SwipyRefreshLayout.OnRefreshListener {

    /**
     * Set in onAttach; used for the layout manager, the session token, toasts and error reporting.
     */
    private Context context;
    private MyStuffAdapter mAdapter;
    /**
     * suggestionTitles, suggestionList and ids stay index-aligned, because each accepted row in
     * getSuggestions adds one entry to all three.
     */
    private List<String> suggestionTitles;
    private List<SuggestionRow> suggestionList;
    /**
     * Taken in onAttach; the tap handler uses it to push the detail fragment.
     */
    private FragmentManager newFragmentManager;
    private SwipyRefreshLayout mSwipyRefreshLayout;
    /**
     * Last page requested, counted from 1; page and pageSize hold the string forms sent to the
     * API.
     */
    private int pageInt = 1;
    private String page = "";
    private String pageSize = "";
    private List<String> ids;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.account_my_suggestions, container, false);
        if (view == null) {
            return null;
        }

        mSwipyRefreshLayout = view.findViewById(R.id.swipyrefreshlayout);
        RecyclerView recyclerView = view.findViewById(R.id.rv_answers);
        // The lists are created only once per fragment instance, so later view creations reuse the
        // same objects and empty them further down.
        if (suggestionTitles == null) {
            suggestionTitles = new ArrayList<>();
        }
        if (ids == null) {
            ids = new ArrayList<>();
        }

        if (suggestionList == null) {
            suggestionList = new ArrayList<>();
        }

        mSwipyRefreshLayout.setOnRefreshListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        mAdapter = new MyStuffAdapter(suggestionTitles, ids, new MyStuffAdapter.postStuffListener() {
            @Override
            public void onPostClick(String clickedId) {
                // Linear scan for the row whose id equals the clicked id; i ends at that row's
                // index.
                int suggestionIndex;
                int i = 0;
                for (SuggestionRow s : suggestionList) {
                    if (s.get_id().equals(clickedId)) {
                        break;
                    }
                    i++;
                }


                suggestionIndex = i;

                String name = suggestionList.get(suggestionIndex).getName();
                String id = suggestionList.get(suggestionIndex).get_id();
                // Server dates are parsed as yyyy-MM-dd; non-lenient parsing rejects out-of-range
                // fields instead of rolling them over.
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                inputFormat.setLenient(false);
                String pattern;

                // Day-first output when the device's display language equals the locale_fr string
                // resource, month-first otherwise.
                if (Locale.getDefault().getDisplayLanguage().equals(getString(R.string.locale_fr))) {
                    pattern = "dd/MM/yyyy";
                } else {
                    pattern = "MM/dd/yyyy";
                }

                SimpleDateFormat outputFormat = new SimpleDateFormat(pattern, Locale.getDefault());
                outputFormat.setLenient(false);
                // A date that fails to parse stays null and becomes an empty side of the range
                // built with onehyphenbetween.
                Date dateFrom = null;
                try {
                    dateFrom = inputFormat.parse(suggestionList.get(suggestionIndex).getDateFrom());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Date dateTo = null;
                try {
                    dateTo = inputFormat.parse(suggestionList.get(suggestionIndex).getDateTo());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String dateFromText = "";
                String dateToText = "";
                if (dateFrom != null) {
                    dateFromText = outputFormat.format(dateFrom);
                }
                if (dateTo != null) {
                    dateToText = outputFormat.format(dateTo);
                }

                String dates = getResources().getString(R.string.onehyphenbetween, dateFromText, dateToText);
                String city = suggestionList.get(suggestionIndex).getCity();

                // The four lists are filled in step, one entry per participation, so index j names
                // the same diver in each. The initial is the first letter of the last name, or
                // empty when that name is empty. A missing picture adds an empty path so the lists
                // stay aligned.
                ArrayList<String> diverNames = new ArrayList<>();
                ArrayList<String> diverInitials = new ArrayList<>();
                ArrayList<String> diverPreviews = new ArrayList<>();
                ArrayList<String> diverIds = new ArrayList<>();

                for (int j = 0; j < suggestionList.get(suggestionIndex).getDivingSessionParticipations().size(); j++) {
                    diverNames.add(suggestionList.get(suggestionIndex).getDivingSessionParticipations().get(j).getDiver().getFirstname());
                    diverInitials.add((suggestionList.get(suggestionIndex).getDivingSessionParticipations().get(j).getDiver().getLastname()).isEmpty() ? "" : (suggestionList.get(suggestionIndex).getDivingSessionParticipations().get(j).getDiver().getLastname()).substring(0, 1));
                    diverIds.add(suggestionList.get(suggestionIndex).getDivingSessionParticipations().get(j).getDiverId());
                    if (suggestionList.get(suggestionIndex).getDivingSessionParticipations().get(j).getDiver().getPicture() != null) {
                        diverPreviews.add(suggestionList.get(suggestionIndex).getDivingSessionParticipations().get(j).getDiver().getPicture().getPath());
                    } else {
                        diverPreviews.add("");
                    }
                }

                // addToBackStack lets Back return here; the replaced view is rebuilt then, which
                // reruns onCreateView and reloads page 1.
                newFragmentManager.beginTransaction().replace(R.id.container_mysuggestions, AccountMySuggestion.newInstance(id, name, dates, city, diverNames, diverInitials, diverPreviews, diverIds)).addToBackStack(null).commit();
            }
        });

        recyclerView.setAdapter(mAdapter);

        // The lists are cleared in place rather than replaced, so the adapter built above keeps
        // the same list objects. Every view creation restarts at page 1 with pages of 25.
        if (suggestionTitles != null) {
            suggestionTitles.clear();
        }
        if (suggestionList != null) {
            suggestionList.clear();
        }
        if (ids != null) {
            ids.clear();
        }

        pageInt = 1;
        page = String.valueOf(pageInt);
        pageSize = String.valueOf(25);
        getSuggestions(page, pageSize);

        return view;
    }

    public AccountMySuggestions() {
        // Required empty public constructor
    }

    public static AccountMySuggestions newInstance() {
        AccountMySuggestions fragment = new AccountMySuggestions();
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
        newFragmentManager = getFragmentManager();
        this.context = context;
        super.onAttach(context);
    }

    /**
     * Call to the API to get the suggestions
     */
    public void getSuggestions(final String page, final String pageSize) {
        // Sends page and size as strings, with the stored session token as a Bearer authorization;
        // the result arrives later on the enqueued callback.
        APIService service = ServiceGenerator.createService(APIService.class);
        SessionManager sessionManager = new SessionManager(context);
        Call<MyResponseSuggestions> call = service.getMySuggestions(page, pageSize, "Bearer " + sessionManager.getToken(), "application/json");
        call.enqueue(new Callback<MyResponseSuggestions>() {
            @Override
            public void onResponse(Call<MyResponseSuggestions> call,
                                   Response<MyResponseSuggestions> response) {
                Log.d("DEBUG", "response.raw" + response.raw());

                if (response.isSuccessful()) {
                    // Rows without an id are skipped, so a page can add fewer entries than it
                    // returned; accepted rows are appended after those of earlier pages.
                    for (int i = 0; i < response.body().getRows().size(); i++) {
                        if (response.body().getRows().get(i).get_id() != null) {
                            suggestionTitles.add(response.body().getRows().get(i).getName());
                            suggestionList.add(response.body().getRows().get(i));
                            ids.add(response.body().getRows().get(i).get_id());
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    // On a non-success response, a short toast is shown and ErrorUtils then
                    // handles the response.
                    Toast.makeText(context, R.string.get_suggestion_req_fail, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }

            @Override
            public void onFailure(Call<MyResponseSuggestions> call, Throwable t) {
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // TOP empties everything and restarts at page 1; any other direction asks for the next
        // page.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            if (suggestionTitles != null) {
                suggestionTitles.clear();
            }
            if (suggestionList != null) {
                suggestionList.clear();
            }
            if (ids != null) {
                ids.clear();
            }
            mAdapter.notifyDataSetChanged();
            pageInt = 1;
            page = String.valueOf(pageInt);
            getSuggestions(page, pageSize);
        } else {
            // The next page is requested only while every page so far came back full. After page 1
            // with 25 titles, 25 >= 1*25, so page 2 is fetched; with 18 titles, 18 < 25, so
            // nothing is fetched. pageSize was set to 25 in onCreateView.
            if (suggestionTitles.size() >= pageInt * 25) {
                pageInt++;
                page = String.valueOf(pageInt);
                getSuggestions(page, pageSize);
            }
        }
        // The spinner stops at once, without waiting for the asynchronous request to finish.
        mSwipyRefreshLayout.setRefreshing(false);
    }
}
