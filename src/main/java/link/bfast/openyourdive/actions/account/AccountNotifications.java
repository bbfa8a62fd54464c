/*
 * Shows the user's notifications grouped by display label, with a count for each label, and keeps
 * both the badge total and the per-label counts in the session. When the view is created it
 * requests page 1 with 25 items. That response triggers a request for the label table, which fills
 * mValues with the labels for the current language. Only after that does extractNotifications
 * tally each notification under its label in notifhm, which the adapter shows. Tapping a label
 * subtracts its count from the badge and navigates according to the type the label maps back to.
 * The button clears every count, a pull from the top reloads page 1, and a pull from the bottom
 * fetches the next page.
 */
package link.bfast.openyourdive.actions.account;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import link.bfast.openyourdive.HomeActivity;
import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.account.myactivities.AccountMyDives;
import link.bfast.openyourdive.adapters.NotificationAdapter;
import link.bfast.openyourdive.data.model.apiresults.Notification;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountNotifications extends Fragment implements View.OnClickListener, SwipyRefreshLayout.OnRefreshListener {

    private Context context;
    private NotificationAdapter mAdapter;
    private FragmentManager newFragmentManager;
    private HashMap<String, Integer> notifhm;
    private HashMap<String, String> mValues;
    private List<Notification> mNotificationsList;
    private SessionManager session;
    private SwipyRefreshLayout mSwipyRefreshLayout;

    /**
     * The page number is kept as an int for arithmetic and mirrored into the page string that the
     * API call takes.
     */
    private int pageInt = 1;
    private String page = "";
    private String pageSize = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.account_notifications, container, false);

        if (rootView == null) {
            return null;
        }

        LinearLayout markasread_btn = rootView.findViewById(R.id.markasread_btn);
        TextView eraselist_label = rootView.findViewById(R.id.eraselist_label);
        mSwipyRefreshLayout = rootView.findViewById(R.id.swipyrefreshlayout);
        RecyclerView rv_answers = rootView.findViewById(R.id.rv_answers);

        eraselist_label.setTypeface(eraselist_label.getTypeface(), Typeface.BOLD);

        markasread_btn.setOnClickListener(this);

        session = new SessionManager(context);
        mNotificationsList = new ArrayList<>();
        mValues = new HashMap<>();

        // Counts saved by earlier sessions are loaded here, so new notifications are added on top
        // of them rather than starting from zero.
        notifhm = session.getNotifHashMap();
        if (notifhm == null) {
            notifhm = new HashMap<>();
        }

        mSwipyRefreshLayout.setOnRefreshListener(this);
        rv_answers.setLayoutManager(new LinearLayoutManager(context));
        mAdapter = new NotificationAdapter(context, notifhm, new NotificationAdapter.postStuffListener() {
            public void onPostClick(String key) {

                int nbCurrentNotif = notifhm.get(key);
                // Removes this label's share from the badge total, e.g. a total of 7 with 3 under
                // this label leaves 4; a stored total of 2 would give -1, which is clamped to 0.
                int totalNotif = session.getNbNotif() - nbCurrentNotif;
                if (totalNotif < 0) {
                    totalNotif = 0;
                }
                ((HomeActivity) context).setNotifIconNumber(true, totalNotif);
                session.setNbNotif(totalNotif);
                ((HomeActivity) context).refreshAccountFragment();

                // The entry is dropped and the reduced map saved, so the tapped label disappears
                // and stays gone after the fragment is recreated.
                notifhm.remove(key);
                session.setNotifHashMap(notifhm);
                mAdapter.notifyDataSetChanged();

                // mValues maps type key to label, so the label is turned back into its type key
                // here; this gives null if the labels have not been loaded yet, and then no
                // navigation happens.
                String plainKey = getKeyByValue(mValues, key);
                if (plainKey != null) {
                    // Diver, diving session and diving center types go to pager page 0, and
                    // messages go to page 3. Reviews open the statistics screen and reminders open
                    // the dive list. Any other type only clears its count.
                    if (plainKey.equals(getString(R.string.notif_new_diver))) {
                        ((HomeActivity) context).setViewPagerPosition(0);
                    } else
                    if (plainKey.equals(getString(R.string.notif_new_diving_session))) {
                        ((HomeActivity) context).setViewPagerPosition(0);
                    } else
                    if (plainKey.equals(getString(R.string.notif_new_message))) {
                        ((HomeActivity) context).setViewPagerPosition(3);
                    } else if (plainKey.equals(getString(R.string.notif_new_diving_center))) {
                        ((HomeActivity) context).setViewPagerPosition(0);
                    }
                    else if (plainKey.equals(getString(R.string.notif_new_review))) {
                        // addToBackStack lets the back button return to this notification list
                        // instead of leaving the container empty.
                        newFragmentManager.beginTransaction().replace(R.id.container_notification, AccountStatistics.newInstance()).addToBackStack(null).commit();
                    } else if (plainKey.equals(getString(R.string.notif_diving_session_reminder))) {
                        newFragmentManager.beginTransaction().replace(R.id.container_notification, AccountMyDives.newInstance()).addToBackStack(null).commit();                    }

                }
            }
        });
        rv_answers.setAdapter(mAdapter);

        if (mNotificationsList != null) {
            mNotificationsList.clear();
        }
        // The 25 set here is reused by every later onRefresh call, and onRefresh's bottom-paging
        // check uses the same 25.
        page = String.valueOf(pageInt);
        pageSize = String.valueOf(25);
        getMyNotifications(page, pageSize);

        return rootView;
    }

    /**
     * The arguments bundle is empty, and this class never reads its arguments.
     */
    public static AccountNotifications newInstance() {
        AccountNotifications f = new AccountNotifications();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public void onAttach(Context context) {
        // Runs before onCreateView, which needs this context for the SessionManager, the adapter
        // and the casts to HomeActivity; the host activity must therefore be a HomeActivity.
        newFragmentManager = getFragmentManager();
        this.context = context;

        super.onAttach(context);

    }

    @Override
    public void onClick(View v) {
        // Marks everything as read by clearing all label counts, zeroing the badge and saving the
        // empty map.
        if (v.getId() == R.id.markasread_btn) {
            notifhm.clear();
            ((HomeActivity) context).setNotifIconNumber(true, 0);
            session.setNbNotif(0);
            ((HomeActivity) context).refreshAccountFragment();

            session.setNotifHashMap(notifhm);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs asynchronously, with the bearer token read from a fresh SessionManager. On success the
     * list is replaced by the new page, not appended to, so it only ever holds the latest page; a
     * null body keeps the previous list. The next step, getNotificationsValues, is started only
     * from here, so the labels and counts are refreshed only after a successful page fetch.
     */
    public void getMyNotifications(String pageNumber, String pageSize) {
        APIService service = ServiceGenerator.createService(APIService.class);
        Call<List<Notification>> call = service.getMyNotifications(pageNumber,
                pageSize,
                "Bearer " + new SessionManager(context).getToken(),
                "application/json");
        call.enqueue(new Callback<List<Notification>>() {
            public void onResponse(Call<List<Notification>> call, Response<List<Notification>> response) {
                Log.d("DEBUG", "response.raw" + response.raw());

                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        mNotificationsList = response.body();
                    }

                    getNotificationsValues();
                } else {
                    Toast.makeText(context, R.string.get_notif_req_fail, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }

            public void onFailure(Call<List<Notification>> call, Throwable t) {
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });
    }

    /**
     * The response maps a language code to a table from type key to label. put overwrites earlier
     * labels for the same key. it.remove() empties the inner map of the response as it is copied.
     */
    public void getNotificationsValues() {
        APIService service = ServiceGenerator.createService(APIService.class);
        Call<HashMap<String, HashMap<String, String>>> call = service.getNotificationsValues("Bearer " + new SessionManager(context).getToken(),
                "application/json");
        call.enqueue(new Callback<HashMap<String, HashMap<String, String>>>() {
            public void onResponse(Call<HashMap<String, HashMap<String, String>>> call, Response<HashMap<String, HashMap<String, String>>> response) {
                Log.d("DEBUG", "response.raw" + response.raw());

                if (response.isSuccessful()) {
                    // getDisplayLanguage gives the language's name, not its code, so it is
                    // compared against a localized resource string; any other language falls back
                    // to the "en" table.
                    String currentLocale = Locale.getDefault().getDisplayLanguage();

                    if (currentLocale.equals(context.getString(R.string.locale_fr))) {
                        Iterator it = response.body().get("fr").entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry pair = (Map.Entry) it.next();
                            mValues.put(pair.getKey().toString(), pair.getValue().toString());
                            it.remove();
                        }
                    } else {
                        Iterator it = response.body().get("en").entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry pair = (Map.Entry) it.next();
                            mValues.put(pair.getKey().toString(), pair.getValue().toString());
                            it.remove();
                        }
                    }
                    // Counting must wait until mValues is filled, because the counts are keyed by
                    // label.
                    extractNotifications();
                } else {
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }

            public void onFailure(Call<HashMap<String, HashMap<String, String>>> call, Throwable t) {
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });
    }

    /**
     * Converts the latest page into the badge total and the per-label counts, then saves both.
     */
    public void extractNotifications() {
        if (mNotificationsList != null) {
            // a next page adds its notifications to those of the pages before
            int nbNotif = pageInt > 1 ? session.getNbNotif() + mNotificationsList.size() : mNotificationsList.size();
            ((HomeActivity) context).setNotifIconNumber(true, nbNotif);
            session.setNbNotif(nbNotif);
            ((HomeActivity) context).refreshAccountFragment();

            // Each notification adds 1 to the count for its label. For example, three message
            // notifications on an empty map leave that label at 3, and a fourth on a later page
            // raises it to 4.
            for (int i = 0 ; i < mNotificationsList.size(); i++) {
                if(notifhm.containsKey(mValues.get(mNotificationsList.get(i).getType()))) {
                    int currentValue = notifhm.get(mValues.get(mNotificationsList.get(i).getType()));
                    notifhm.put(mValues.get(mNotificationsList.get(i).getType()), currentValue + 1);
                } else {
                    notifhm.put(mValues.get(mNotificationsList.get(i).getType()), 1);
                }
            }
        }

        // This runs even when the list is null, re-saving the current map and refreshing the list.
        session.setNotifHashMap(notifhm);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Does a linear scan and returns the key of the first entry whose value equals the argument,
     * or null when none does. If several keys share that value, which one is returned depends on
     * HashMap iteration order. The value must not be null, because equals is called on it.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // A pull from the top restarts at page 1, so the badge is set from that page alone.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            if (mNotificationsList != null) {
                mNotificationsList.clear();
            }

            pageInt = 1;
            page = String.valueOf(pageInt);
            getMyNotifications(page, pageSize);
        } else
        if (mNotificationsList.size() >= 25) {
            pageInt++;
            page = String.valueOf(pageInt);
            getMyNotifications(page, pageSize);
        }

        // The spinner is stopped at once, while the request is still running, not when it
        // completes.
        mSwipyRefreshLayout.setRefreshing(false);
    }
}
