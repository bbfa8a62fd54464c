/*
 * Shows the signed-in user's conversations in a list with swipe refresh at both ends, loading them
 * from the API 25 at a time and opening a chat when a row is tapped. getConversations fetches a
 * page asynchronously and refills the shared conversationList, which the adapter displays. Page 1
 * replaces the list, and later pages are appended. onRefresh and the chat's message-sent callback
 * choose which page to request. Each successful response also works out whether any conversation
 * holds an unread message from the other party and pushes that flag to HomeActivity's tab icons.
 */
package link.bfast.openyourdive.actions.messenger;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DividerItemDecoration;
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

import link.bfast.openyourdive.HomeActivity;
import link.bfast.openyourdive.R;
import link.bfast.openyourdive.data.model.apiresults.MyResponseConversation;
import link.bfast.openyourdive.data.model.apiresults.RowConversation;
import link.bfast.openyourdive.data.model.conversation.ConversationMessage;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessengerFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener {

    private Context context;
    private SwipyRefreshLayout mSwipyRefreshLayout;
    private List<RowConversation> conversationList;
    private ConversationAdapter mAdapter;
    private FragmentManager newFragmentManager;
    /**
     * One-based number of the last page requested; every full reload sets it back to 1 before
     * calling getConversations.
     */
    private int pageInt = 1;
    /**
     * Total row count reported by the last successful response; onRefresh compares it with 25 *
     * pageInt to decide whether another page exists.
     */
    private int count = 0;
    /**
     * String forms of the page number and page size, because the API call takes both as strings.
     */
    public String page = "";
    public String pageSize = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.messenger_conv_list, container, false);

        if (rootView == null) {
            return null;
        }

        mSwipyRefreshLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.swipyrefreshlayout);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_answers);
        mSwipyRefreshLayout.setOnRefreshListener(this);
        // The adapter is built with this same list instance, and later code clears and refills it
        // in place rather than replacing it.
        conversationList = new ArrayList<>();

        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // The current user id is handed to the adapter, and getConversations compares it against
        // each conversation's sender.
        SessionManager session = new SessionManager(context);
        String userid = session.getUserid();
        mAdapter = new ConversationAdapter(context, userid, conversationList, new ConversationAdapter.postConversationListener() {
            @Override
            public void onPostClick(int position, RowConversation item) {
                // Each picture path falls back to an empty string when the party, its picture or
                // the path is null, so newInstance always receives a non-null value.
                String pictureFrom;
                String pictureTo;

                if (item.getFrom() != null && item.getFrom().getPicture() != null && item.getFrom().getPicture().getPath() != null) {
                    pictureFrom = item.getFrom().getPicture().getPath();
                } else {
                    pictureFrom = "";
                }
                if (item.getTo() != null && item.getTo().getPicture() != null && item.getTo().getPicture().getPath() != null) {
                    pictureTo = item.getTo().getPicture().getPath();
                } else {
                    pictureTo = "";
                }

                ConversationWithBuddy fragmentChat = ConversationWithBuddy.newInstance(item.get_id(), pictureFrom, pictureTo);

                // Once the chat reports a sent message, the list is reloaded from page 1 so the
                // conversation shows its newest state.
                fragmentChat.setCustomCallbackData(new OnMessageSentCallback() {
                    @Override
                    public void onMessageSent(String message, String createdAt) {
                        if (conversationList != null) {
                            conversationList.clear();
                        }
                        pageInt = 1;
                        page = String.valueOf(pageInt);
                        getConversations(page, pageSize);
                    }
                });

                // The list is reloaded from page 1, and the chat is then added on top of the
                // container instead of replacing it, so the list stays underneath and popping the
                // back stack returns to it.
                pageInt = 1;
                page = String.valueOf(pageInt);
                getConversations(page, pageSize);
                newFragmentManager.beginTransaction().add(R.id.container_conv, fragmentChat).addToBackStack(null).commit();
            }
        });

        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        // get conversations from API
        if (conversationList != null) {
            conversationList.clear();
        }
        // Initial load of page 1. pageSize must be set here, because onRefresh and both callbacks
        // reuse the field.
        page = String.valueOf(pageInt);
        pageSize = String.valueOf(25);
        getConversations(page, pageSize);

        return rootView;
    }

    public static MessengerFragment newInstance() {
        MessengerFragment fragment = new MessengerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setUserVisibleHint(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        newFragmentManager = getFragmentManager();
        this.context = context;
        super.onAttach(context);
    }

    /**
     * Requests one page of conversations with the session's bearer token and returns at once; the
     * rows arrive in onResponse on the callback thread. Only a page number equal to "1" clears the
     * list, and any other page appends to it.
     */
    public void getConversations(String pageNumber, String pageSize) {
        // Clearing before the request gives immediate feedback; the second clear in onResponse
        // drops anything appended while this request was in flight.
        if (pageNumber.equals("1")) {
            conversationList.clear();
            mAdapter.notifyDataSetChanged();
        }
        APIService service = ServiceGenerator.createService(APIService.class);
        SessionManager session = new SessionManager(context);
        String authToken = session.getToken();
        String authorization = "Bearer " + authToken;
        Call<MyResponseConversation> call = service.getConversations(pageNumber, pageSize, authorization, "application/json");
        call.enqueue(new Callback<MyResponseConversation>() {
            @Override
            public void onResponse(Call<MyResponseConversation> call, Response<MyResponseConversation> response) {
                Log.d("DEBUG", "response.raw" + response.raw());
                if (response.isSuccessful()) {
                    // Starts false on every response, so the unread flag reflects only the rows in
                    // this page.
                    Boolean tempHadUnread = false;
                    count = response.body().getCount();
                    if (pageNumber.equals("1")) {
                        conversationList.clear();
                    }

                    for (int i = 0; i < response.body().getRows().size(); i++) {
                        RowConversation row = response.body().getRows().get(i);
                        // Rows with a null message list are skipped entirely, and rows with an
                        // empty list are not shown but are still checked for unread messages (none
                        // are found).
                        if (row.getMessages() != null) {
                            if (row.getMessages().size() > 0) {
                                conversationList.add(row);
                            }

                            for (int j = 0; j < row.getMessages().size(); j++) {
                                // unread, and written by the other party
                                if (!row.getMessages().get(j).isRead() && row.getMessages().get(j).isSent() != row.getStringFrom().equals(session.getUserid())) {
                                    tempHadUnread = true;
                                    // Only leaves the message loop for this row; the outer loop
                                    // still adds the remaining rows.
                                    break;
                                }
                            }
                        }
                    }

                    // getActivity() is null once the fragment is detached, and the flag update is
                    // skipped then.
                    HomeActivity activity = (HomeActivity) getActivity();
                    if (activity != null) {
                        activity.hadUnreadMes = tempHadUnread;
                        activity.setupTabLayoutIcons();
                    }

                    mAdapter.updateConversations(conversationList);
                } else {
                    // A non-2xx reply leaves the list unchanged apart from any page-1 clear done
                    // before the request.
                    Toast.makeText(MessengerFragment.this.context, R.string.conversation_req_fail, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, MessengerFragment.this.context);
                }
            }

            @Override
            public void onFailure(Call<MyResponseConversation> call, Throwable t) {
                ErrorUtils.onFailure(MessengerFragment.this.context, t.getMessage());
            }
        });

    }

    /**
     * A pull from the top reloads page 1. A pull from the bottom loads the next page only while
     * rows remain: with count 60, pageInt goes 1→2 (60 > 25) and 2→3 (60 > 50), then stops because
     * 60 > 75 is false.
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            if (conversationList != null) {
                conversationList.clear();
            }
            pageInt = 1;
            page = String.valueOf(pageInt);
            getConversations(page, pageSize);

        } else if (count > 25 * pageInt) {
            pageInt++;
            page = String.valueOf(pageInt);
            getConversations(page, pageSize);
        }
        // The spinner is stopped at once, because getConversations only enqueues the request.
        mSwipyRefreshLayout.setRefreshing(false);
    }
}
