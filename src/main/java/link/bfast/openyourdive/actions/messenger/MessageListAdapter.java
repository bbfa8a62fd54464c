/*
 * Displays conversation messages in a RecyclerView, using one row layout for messages from the
 * current user and another for messages from the other user. Each row's side comes from the
 * message's isSent flag together with whether the current user is the conversation's "from"
 * participant. Rows of the other user show an avatar loaded with Glide from the server base URL
 * plus a picture path, or a default icon when no path is set. The adapter keeps a reference to the
 * list it is given rather than a copy, so addMessage and updateConversation change the list the
 * caller sees.
 */
package link.bfast.openyourdive.actions.messenger;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.data.model.conversation.ConversationMessage;
import link.bfast.openyourdive.remote.LoginServiceGenerator;

public class MessageListAdapter extends RecyclerView.Adapter {
    /**
     * The two view types are the only ones getItemViewType returns. onCreateViewHolder returns
     * null for any other value.
     */
    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;

    private Context mContext;
    private List<ConversationMessage> mMessageList;

    private String fromPicPath = "";
    private String toPicPath = "";
    private String userId;
    /**
     * Set to the first BASE_URL.length() - 1 characters of BASE_URL, so its last character is
     * dropped before a picture path is appended.
     */
    private String base_url;

    private String from;
    private String to;

    MessageListAdapter(Context context, List<ConversationMessage> messageList, String fromPicPath, String toPicPath, String userId, String from, String to) {
        mContext = context;
        mMessageList = messageList;
        this.fromPicPath = fromPicPath;
        this.toPicPath = toPicPath;
        this.userId = userId;
        this.from = from;
        this.to = to;
        base_url = LoginServiceGenerator.BASE_URL.substring(0, LoginServiceGenerator.BASE_URL.length() - 1);
    }

    @Override
    public int getItemCount() {
        return mMessageList.size();
    }

    // Determines the appropriate ViewType according to the sender of the message.
    @Override
    public int getItemViewType(int position) {
        // isSent alone does not decide the side; it is read relative to which participant the
        // current user is. For example, if from equals userId, isSent true gives SENT. If the user
        // is "to", isSent false gives SENT and isSent true gives RECEIVED.
        ConversationMessage message = mMessageList.get(position);

        String msgSender;
        if (from.equals(userId)) {
            msgSender = "from";
        } else {
            msgSender = "to";
        }
        boolean isSent = message.isSent();
        if ((isSent && msgSender.equals("from")) || (!isSent && msgSender.equals("to"))) {
            // If the current user is the sender of the message
            return VIEW_TYPE_MESSAGE_SENT;
        } else {
            // If some other user sent the message
            return VIEW_TYPE_MESSAGE_RECEIVED;
        }
    }

    // Inflates the appropriate layout according to the ViewType.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.message_item_in_2, parent, false);
            return new ReceivedMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.message_item_out, parent, false);
            return new SentMessageHolder(view);
        }
        return null;
    }

    // Passes the message object to a ViewHolder so that the contents can be bound to UI.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ConversationMessage message = mMessageList.get(position);

        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_SENT:
                ((SentMessageHolder) holder).bind(message);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ReceivedMessageHolder) holder).bind(message);
        }
    }

    /**
     * Replaces the list reference and redraws every row.
     */
    void updateConversation(List<ConversationMessage> list) {
        mMessageList = list;
        notifyDataSetChanged();
    }

    void addMessage(ConversationMessage message) {
        // Inserting at index 0 puts the message at the bottom in the fragment's reversed layout.
        // Because the list is shared, it also lands at the front of the fragment's messages_list.
        mMessageList.add(0, message);
        notifyDataSetChanged();
    }

    // Holds the views for a sent message.
    private class SentMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText;

        SentMessageHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(R.id.text_message_body);
        }

        void bind(ConversationMessage message) {
            messageText.setText(message.getMessage());
        }
    }

    // Holds the views for a received message.
    private class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText;
        ImageView profileImage;

        ReceivedMessageHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(R.id.text_message_body);

            profileImage = (ImageView) itemView.findViewById(R.id.image_message_profile);
        }

        /**
         * The avatar uses toPicPath first, then fromPicPath, then the default account drawable.
         * Only an empty string counts as "no path".
         */
        void bind(ConversationMessage message) {
            messageText.setText(message.getMessage());
            if (!toPicPath.equals("")) {
                Glide.with(mContext)
                        .load(base_url + toPicPath)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                        .into(profileImage);
            } else {
                if (!fromPicPath.equals("")) {
                    Glide.with(mContext)
                            .load(base_url + fromPicPath)
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                            .into(profileImage);
                } else {
                    Glide.with(mContext)
                            .load(R.drawable.ic_account_black_48dp)
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                            .into(profileImage);
                }
            }
        }
    }

}
