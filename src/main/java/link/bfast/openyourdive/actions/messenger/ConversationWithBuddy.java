/*
 * Shows the messages between the current user and one other user, and sends new ones. The screen
 * works in one of two modes, set by the arguments of the factory that created it. With an existing
 * conversation id, onCreateView loads page 1 through getConversationAlt, which fills messages_list
 * and rebuilds a MessageListAdapter. Later pages come from a swipe in onRefresh, and each reply
 * goes out through sendMessage. In first-message mode nothing is loaded, and sendFirstMessage
 * posts the text to dest_id and then leaves the screen. The toolbar title is set on resume and
 * from server data, and restored to previousTitle when the fragment is destroyed.
 */
package link.bfast.openyourdive.actions.messenger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

import link.bfast.openyourdive.HomeActivity;
import link.bfast.openyourdive.R;
import link.bfast.openyourdive.data.model.apiresults.RowConversation;
import link.bfast.openyourdive.data.model.conversation.ConversationMessage;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConversationWithBuddy extends Fragment implements View.OnClickListener, SwipyRefreshLayout.OnRefreshListener {


    /**
     * Uses a reversed LinearLayoutManager, so list index 0 is drawn at the bottom, next to the
     * input box.
     */
    private RecyclerView mRecyclerView;
    private List<ConversationMessage> messages_list;
    private MessageListAdapter mAdapter;
    private TextView edittext_chatbox;
    /**
     * Conversation id used by getConversationAlt and sendMessage. It is null when the fragment was
     * built by a first-message factory.
     */
    private String id;
    private Context context;
    private SwipyRefreshLayout mSwipyRefreshLayout;
    private FragmentManager newFragmentManager;
    private String presetContent = "";
    /**
     * Avatar paths given to the adapter, which joins them to the server base URL.
     */
    private String fromPicPath = "";
    private String toPicPath = "";
    //this is for first message
    private String dest_id = "";
    /**
     * When true, the fragment loads no history and sends through sendFirstMessage instead of
     * sendMessage.
     */
    private boolean firstMessage = false;
    private String name = "";

    /**
     * When true, a successful sendMessage closes this screen instead of calling callbackMessage.
     */
    private boolean fromProfile = false;
    private String previousTitle = "";

    /**
     * One-based page counter. onRefresh raises it by one for older pages and resets it to 1 on a
     * full reload.
     */
    private int pageInt = 1;
    /**
     * Page number and size kept as strings because getConversationAlt passes them to the API that
     * way. pageSize is only set to "25" on the non-first-message path.
     */
    private String page = "";
    private String pageSize = "";

    /**
     * Must be set through setCustomCallbackData before a send succeeds when fromProfile is false,
     * because sendMessage calls it in that case.
     */
    private OnMessageSentCallback callbackMessage;
    /**
     * Time of the last accepted tap, measured with elapsedRealtime so that changes to the wall
     * clock do not affect the one-second debounce.
     */
    private long mLastClickTime = 0;

    /**
     * Participant ids copied from the latest conversation response. sendMessage and the adapter
     * use them to decide which side a message belongs to.
     */
    private String from = "";
    private String to = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversation_with_buddy, container, false);
        // Sets up views and listeners, then chooses a mode: first-message mode only shows the
        // recipient's name, and history mode starts loading page 1.
        if (view == null) {
            return null;
        }
        edittext_chatbox = (TextView) view.findViewById(R.id.edittext_chatbox);
        mSwipyRefreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipyrefreshlayout);
        Button button_chatbox_send = (Button) view.findViewById(R.id.button_chatbox_send);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_answers);
        button_chatbox_send.setOnClickListener(this);

        // presetContent is null when the factory that was used does not put that key in the
        // arguments, hence the null check before the empty check.
        if (presetContent != null) {
            if (!presetContent.equals("")) {
                edittext_chatbox.setText(presetContent);
            }
        }

        mSwipyRefreshLayout.setOnRefreshListener(this);

        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setReverseLayout(true);

        mRecyclerView.setLayoutManager(manager);

        //ANSWERS RECYCLER VIEW
        messages_list = new ArrayList<>();

        // In first-message mode, messages_list stays empty and mAdapter stays null until a send.
        if (firstMessage) {
            ((HomeActivity) context).setToolbarTitle(name);
        } else {
            messages_list.clear();
            //get messages
            page = String.valueOf(pageInt);
            pageSize = String.valueOf(25);
            getConversationAlt(page, pageSize);
        }
        return view;
    }

    /**
     * Each newInstance overload writes only its own keys. Keys it leaves out are read back in
     * onCreate as null strings or false booleans.
     */
    public static ConversationWithBuddy newInstance(String id, String frompicpath,
                                                    String topicpath) {
        ConversationWithBuddy f = new ConversationWithBuddy();

        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("frompicpath", frompicpath);
        args.putString("topicpath", topicpath);
        f.setArguments(args);

        return f;
    }

    public static ConversationWithBuddy newInstance(String id, String frompicpath,
                                                    String topicpath, boolean fromProfile, String previousTitle) {
        ConversationWithBuddy f = new ConversationWithBuddy();

        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("frompicpath", frompicpath);
        args.putString("topicpath", topicpath);
        args.putBoolean("fromProfile", fromProfile);
        args.putString("previousTitle", previousTitle);
        f.setArguments(args);

        return f;
    }

    public static ConversationWithBuddy newInstance(String id, String frompicpath,
                                                    String topicpath, boolean fromProfile, String previousTitle, String presetContent) {
        ConversationWithBuddy f = new ConversationWithBuddy();

        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("frompicpath", frompicpath);
        args.putString("topicpath", topicpath);
        args.putBoolean("fromProfile", fromProfile);
        args.putString("previousTitle", previousTitle);
        args.putString("presetContent", presetContent);
        f.setArguments(args);

        return f;
    }

    /**
     * Builds the first-message variant. It has no conversation id, so only dest_id, the recipient
     * name and the title to restore are supplied.
     */
    public static ConversationWithBuddy newInstance(String dest_id, boolean firstMessage, String name, String previousTitle) {
        ConversationWithBuddy f = new ConversationWithBuddy();

        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putString("dest_id", dest_id);
        args.putBoolean("firstMessage", firstMessage);
        args.putString("name", name);
        args.putString("previousTitle", previousTitle);
        f.setArguments(args);

        return f;
    }

    public static ConversationWithBuddy newInstance(String dest_id, boolean firstMessage, String name, String previousTitle, String presetContent) {
        ConversationWithBuddy f = new ConversationWithBuddy();

        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putString("dest_id", dest_id);
        args.putBoolean("firstMessage", firstMessage);
        args.putString("name", name);
        args.putString("previousTitle", previousTitle);
        args.putString("presetContent", presetContent);
        f.setArguments(args);

        return f;
    }

    public ConversationWithBuddy() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads every argument key, whichever factory was used. The history and first-message key
        // sets do not overlap, so half of these fields end up null or false.
        id = getArguments().getString("id");
        fromPicPath = getArguments().getString("frompicpath");
        toPicPath = getArguments().getString("topicpath");
        dest_id = getArguments().getString("dest_id");
        firstMessage = getArguments().getBoolean("firstMessage");
        name = getArguments().getString("name");
        fromProfile = getArguments().getBoolean("fromProfile");
        previousTitle = getArguments().getString("previousTitle");
        presetContent = getArguments().getString("presetContent");
    }

    @Override
    public void onClick(View v) {
        // Ignores a tap that comes less than 1000 ms after the last accepted one. For example,
        // taps at 5000 ms and 5600 ms send once; a tap at 6100 ms is accepted again.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.button_chatbox_send:
                // An empty input only shows a toast. Any non-empty text, including whitespace, is
                // sent.
                if (!edittext_chatbox.getText().toString().equals("")) {
                    if (firstMessage) {
                        sendFirstMessage();
                    } else {
                        sendMessage();
                    }
                } else {
                    Toast.makeText(context, R.string.empty_message_error, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        // Keeps the attaching Context, which the casts below expect to be a HomeActivity, and the
        // fragment manager used later to close this screen.
        newFragmentManager = getFragmentManager();
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        // Shows the recipient name when one was supplied. A null name clears the title, and an
        // empty name leaves the current title as it is.
        if (this.name != null) {
            if (!this.name.equals("")) {
                ((HomeActivity) context).setToolbarTitle(this.name);
            }
        } else {
            ((HomeActivity) context).setToolbarTitle("");
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Puts back the title of the screen this one was opened from, or the default messenger
        // title when previousTitle is null or empty.
        if (this.previousTitle != null) {
            if (!this.previousTitle.equals("")) {
                ((HomeActivity) context).setToolbarTitle(this.previousTitle);
            } else {
                ((HomeActivity) context).setToolbarTitle(getString(R.string.messenger_tb_title));
            }
        } else {
            ((HomeActivity) context).setToolbarTitle(getString(R.string.messenger_tb_title));
        }
        super.onDestroy();
    }

    //Get conversation between 2 buddies
    public void getConversationAlt(final String page, final String pageSize) {
        // Fetches one page of the conversation, with the session token as a Bearer header, and
        // appends its messages to messages_list.
        APIService apiService = ServiceGenerator.createService(APIService.class);

        final SessionManager session = new SessionManager(context);

        Call<RowConversation> call = apiService.getConversationAlt(id, page, pageSize, "Bearer " + session.getToken(), "application/json");
        call.enqueue(new Callback<RowConversation>() {
            @Override
            public void onResponse(Call<RowConversation> call, Response<RowConversation> response) {
                // The reply can arrive after the fragment has been detached. Without this check,
                // the context and views used below might no longer belong to a live screen.
                if (!isAdded()) return;

                Log.d("DEBUG", "response.raw" + response.raw());

                if (response.isSuccessful()) {

                    // Messages are appended in the order the server sends them. from and to get
                    // the same values on every pass, and the title is set to the other
                    // participant. For example, a last name "Smith" gives the title "<first name>
                    // S", and an empty last name gives "<first name> ".
                    for (int i = 0; i < response.body().getMessages().size(); i++) {
                        messages_list.add(response.body().getMessages().get(i));
                        from = response.body().getStringFrom();
                        to = response.body().getStringTo();
                        if ((response.body().getStringFrom()).equals(session.getUserid())) {
                            ((HomeActivity) context).setToolbarTitle(response.body().getTo().getFirstname() + " " + ((response.body().getTo()).getLastname().isEmpty() ? "" : (response.body().getTo()).getLastname().substring(0, 1)));
                        } else if (response.body().getStringTo().equals(session.getUserid())) {
                            ((HomeActivity) context).setToolbarTitle(response.body().getFrom().getFirstname() + " " + ((response.body().getFrom()).getLastname().isEmpty() ? "" : (response.body().getFrom()).getLastname().substring(0, 1)));
                        }
                    }
                    // A new adapter is built over the whole messages_list after each page. It
                    // receives the current from and to values, which it needs in order to sort
                    // messages into sent and received.
                    mAdapter = new MessageListAdapter(context, messages_list, fromPicPath, toPicPath, session.getUserid(), from, to);
                    mRecyclerView.setAdapter(mAdapter);

                } else {
                    Toast.makeText(context, R.string.conv_req_fail, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }

            @Override
            public void onFailure(Call<RowConversation> call, Throwable t) {
                String message = t.getMessage();
                ErrorUtils.onFailure(context, message);

            }
        });
    }

    /**
     * Posts the text from the input box to the existing conversation. On success, it clears the
     * input and shows the message locally without reloading.
     */
    public void sendMessage() {
        APIService apiService = ServiceGenerator.createService(APIService.class);
        SessionManager session = new SessionManager(context);

        final String messageBody = edittext_chatbox.getText().toString();

        // isSent follows the adapter's convention: it is true when the current user is the "from"
        // participant. MessageListAdapter then maps the new message to the sent layout in either
        // case.
        final boolean isSent = from.equals(session.getUserid());

        final ConversationMessage myMessage = new ConversationMessage(messageBody, isSent);

        JsonObject json = new JsonObject();
        json.addProperty("message", messageBody);
        String bodyJson = json.toString();

        Call<String> call = apiService.sendMessage(id, "Bearer " + session.getToken(), "application/json", bodyJson);
        call.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Log.d("DEBUG", "response.raw" + response.raw());
                if (response.isSuccessful()) {
                    edittext_chatbox.setText("");
                    // mAdapter is still null if no page has loaded yet. In that case the message
                    // is sent but not shown.
                    if (mAdapter != null) {
                        mAdapter.addMessage(myMessage);
                    }
                    if (!fromProfile) {
                        callbackMessage.onMessageSent(myMessage.getMessage(), myMessage.getCreatedAt());
                    } else {
                        Toast.makeText(context, R.string.message_sent, Toast.LENGTH_SHORT).show();
                        hideKeyboard(context);
                        // Removes this screen when it was added under the "temporaryconversation"
                        // tag, and otherwise pops the back stack.
                        ConversationWithBuddy tempFragment = (ConversationWithBuddy) newFragmentManager
                                .findFragmentByTag("temporaryconversation");
                        if (tempFragment != null) {
                            newFragmentManager.beginTransaction().remove(tempFragment).commit();
                        } else {
                            newFragmentManager.popBackStack();
                        }
                    }
                } else {
                    Toast.makeText(context, R.string.send_message_req_fail, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

                String message = t.getMessage();
                ErrorUtils.onFailure(context, message);
            }
        });
    }

    public void setCustomCallbackData(OnMessageSentCallback callbackMessage) {
        this.callbackMessage = callbackMessage;
    }

    /**
     * Starts a new conversation by posting the recipient id and the text. No message is added
     * locally, because this screen closes on success.
     */
    public void sendFirstMessage() {
        APIService apiService = ServiceGenerator.createService(APIService.class);
        SessionManager session = new SessionManager(context);

        String messageBody = edittext_chatbox.getText().toString();

        JsonObject json = new JsonObject();
        json.addProperty("to", dest_id);
        json.addProperty("message", messageBody);
        String bodyJson = json.toString();

        Call<String> call = apiService.sendFirstMessage("Bearer " + session.getToken(), "application/json", bodyJson);
        call.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Log.d("DEBUG", "response.raw" + response.raw());
                if (response.isSuccessful()) {
                    Toast.makeText(context, R.string.message_sent, Toast.LENGTH_SHORT).show();
                    hideKeyboard(context);
                    // Pops the back stack only while the fragment is still attached, because the
                    // reply can arrive after the user has left.
                    if (isAdded()) {
                        newFragmentManager.popBackStack();
                    }
                } else {
                    Toast.makeText(context, R.string.send_message_req_fail, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

                String message = t.getMessage();
                ErrorUtils.onFailure(context, message);
            }
        });
    }

    /**
     * Expects an Activity context. Does nothing when no view currently has focus, because the
     * window token comes from that view.
     */
    public static void hideKeyboard(Context context) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = ((Activity) context).getCurrentFocus();

        if (v == null)
            return;

        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // Swiping from the bottom, where the newest items sit in the reversed layout, clears the
        // list and reloads page 1.
        if (direction == SwipyRefreshLayoutDirection.BOTTOM) {

            if (messages_list != null) {
                messages_list.clear();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }

            pageInt = 1;
            page = String.valueOf(pageInt);
            getConversationAlt(page, pageSize);
        } else if (messages_list.size() >= pageInt * 25) {

            pageInt++;
            page = String.valueOf(pageInt);
            getConversationAlt(page, pageSize);
        }

        // Stops the spinner at once rather than waiting for the request, which finishes
        // asynchronously.
        mSwipyRefreshLayout.setRefreshing(false);
    }

}
