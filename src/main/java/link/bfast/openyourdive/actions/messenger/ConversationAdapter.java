/*
 * Binds conversation rows in a RecyclerView, each showing the other person's name, the date and
 * text of the first stored message, and an avatar. The other person is whichever side is present:
 * getFrom() when it is non-null, otherwise getTo(). The preview turns bold and black when the
 * message is unread and the direction rules say the current user is the recipient. A tap goes from
 * the ViewHolder to postConversationListener with the position and row, and updateConversations()
 * swaps the list and rebinds every row.
 */
package link.bfast.openyourdive.actions.messenger;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.data.model.apiresults.RowConversation;
import link.bfast.openyourdive.remote.LoginServiceGenerator;

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ViewHolder> {

    private List<RowConversation> mConversations;
    private Context mContext;
    private postConversationListener mConversationListener;
    /**
     * Compared with getStringFrom() in onBindViewHolder to decide which side sent the latest
     * message.
     */
    private String userId;

    ConversationAdapter(Context context, String userId, List<RowConversation> conversations, postConversationListener ConversationListener) {
        mConversations = conversations;
        mContext = context;
        mConversationListener = ConversationListener;
        this.userId = userId;
    }

    public interface postConversationListener {
        void onPostClick(int position, RowConversation conversation);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView buddy_name_text;
        TextView lastmessage_date_text;
        TextView lastmessage_text;
        public ImageView picture;
        LinearLayout conversationLayout;
        postConversationListener mConversationListener;

        ViewHolder(View v, postConversationListener ConversationListener) {
            super(v);

            buddy_name_text = v.findViewById(R.id.buddy_name_text);
            lastmessage_date_text = v.findViewById(R.id.lastmessage_date_text);
            lastmessage_text = v.findViewById(R.id.lastmessage_text);
            picture = v.findViewById(R.id.profile_icon);
            conversationLayout = v.findViewById(R.id.conversation);
            conversationLayout.setOnClickListener(this);

            mConversationListener = ConversationListener;
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() returns NO_POSITION (-1) while an item is being removed or
            // rebound, and a list lookup at -1 would throw.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            RowConversation selectedConv = getConversation(getAdapterPosition());
            mConversationListener.onPostClick(getAdapterPosition(), selectedConv);
        }
    }

    @Override
    public ConversationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View contactView = inflater.inflate(R.layout.conversation_item, parent, false);

        return new ViewHolder(contactView, mConversationListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RowConversation conversation = mConversations.get(position);

        // Day/month order depends on the device language
        String dateFormat = "dd/MM/yyyy";

        // The device language's display name is compared with the locale_fr string; on a match the
        // day comes first, and any other language puts the month first.
        if (!Locale.getDefault().getDisplayLanguage().equals(mContext.getResources().getString(R.string.locale_fr))) {
            dateFormat = "MM/dd/yyyy";
        }

        // Incoming dates are read as yyyy-MM-dd. With lenient parsing off, an out-of-range value
        // such as month 13 throws a ParseException instead of rolling into the next year.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat simpleDateFormatConverter = new SimpleDateFormat(dateFormat, Locale.getDefault());
        simpleDateFormat.setLenient(false);
        simpleDateFormatConverter.setLenient(false);

        TextView buddy_name_text = holder.buddy_name_text;
        // Search for buddy direction
        String buddyDirection = conversation.getFrom() == null ? "to" : "from";


        // The name is the first name plus the first letter of the last name, joined by the
        // onespacebetween format; an empty last name passes "" so substring(0, 1) is never called
        // on an empty string.
        if (buddyDirection.equals("from")) {
            buddy_name_text.setText(mContext.getResources().getString(R.string.onespacebetween, conversation.getFrom().getFirstname(),
                                                        conversation.getFrom().getLastname().isEmpty() ? "" : conversation.getFrom().getLastname().substring(0, 1)));
        } else {
            buddy_name_text.setText(mContext.getResources().getString(R.string.onespacebetween, conversation.getTo().getFirstname(),
                                                        conversation.getTo().getLastname().isEmpty() ? "" : conversation.getTo().getLastname().substring(0, 1)));
        }
        buddy_name_text.setTypeface(buddy_name_text.getTypeface(), Typeface.BOLD);

        TextView lastmessage_date_text = holder.lastmessage_date_text;
        // Element 0 of the message list supplies the date, text, read flag and sent flag shown for
        // the row.
        String date = conversation.getMessages().get(0).getCreatedAt();
        Date d = null;
        if (!date.equals("")) {
            // Keeps only the first 10 characters, the date part of the timestamp; if parsing
            // fails, d stays null and the date text is blank.
            date = date.substring(0, 10);
            // Format it for the user locale
            try {
                d = simpleDateFormat.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            date = (d == null) ? "" : simpleDateFormatConverter.format(d);
        }
        lastmessage_date_text.setText(date);

        boolean msgIsRead = conversation.getMessages().get(0).isRead();

        TextView lastmessage_text = holder.lastmessage_text;
        lastmessage_text.setText(conversation.getMessages().get(0).getMessage());

        // rearrange who send the last message
        String whoSentTheLastMsg;

        // "from" means the current user is the conversation's from side.
        if(conversation.getStringFrom().equals(userId))
            whoSentTheLastMsg = "from";
        else
            whoSentTheLastMsg = "to";

        float textScale;
        boolean isSent = conversation.getMessages().get(0).isSent();

        // Bold applies only to unread messages: either isSent is true and the user is on the "to"
        // side, or isSent is false and the user is on the "from" side. For example, an unread
        // message with isSent false and the user as sender is bold.
        if ((!msgIsRead && isSent && whoSentTheLastMsg.equals("to")) || (!msgIsRead && !isSent && whoSentTheLastMsg.equals("from"))) {

            lastmessage_text.setTypeface(lastmessage_text.getTypeface(), Typeface.BOLD);
            // getDimension returns pixels, so dividing by density gives back the dp number, which
            // is then applied as SP: 28px at density 2 becomes 14.
            textScale = mContext.getResources().getDisplayMetrics().density;
            lastmessage_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, mContext.getResources().getDimension(R.dimen.textsize_lower) / textScale);
            lastmessage_text.setTextColor(mContext.getResources().getColor(R.color.black));
        } else {
            // Rows are recycled, so this branch resets the style, size and colour that a previous
            // bold binding may have left behind.
            lastmessage_text.setTypeface(Typeface.create(lastmessage_text.getTypeface(), Typeface.NORMAL));
            textScale = mContext.getResources().getDisplayMetrics().density;
            lastmessage_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, mContext.getResources().getDimension(R.dimen.textsize_small) / textScale);
            lastmessage_text.setTextColor(mContext.getResources().getColor(R.color.mediumgrey));
        }

        ImageView picture = holder.picture;

        // Drops the last character of BASE_URL before the picture path is appended to it.
        String baseUrl = LoginServiceGenerator.BASE_URL.substring(0, LoginServiceGenerator.BASE_URL.length() - 1);

        Object buddyPicture = buddyDirection.equals("from") ?  conversation.getFrom().getPicture() : conversation.getTo().getPicture();

        // The placeholder icon is used both when there is no picture object and when its path is
        // empty.
        if (buddyPicture != null) {

            String pic = buddyDirection.equals("from") ?  conversation.getFrom().getPicture().getPath() : conversation.getTo().getPicture().getPath();
            if (!pic.equals("")) {

                Glide.with(mContext)
                        .load(baseUrl + pic)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                        .into(picture);

            } else {

                Glide.with(mContext)
                        .load(R.drawable.ic_account_black_48dp)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                        .into(picture);

            }

        } else {
            Glide.with(mContext)
                    .load(R.drawable.ic_account_black_48dp)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                    .into(picture);
        }

    }

    @Override
    public int getItemCount() {
        return mConversations.size();
    }

    /**
     * Replaces the list reference and refreshes every row, since notifyDataSetChanged does not
     * track which items changed.
     */
    void updateConversations(List<RowConversation> conversations) {
        mConversations = conversations;
        notifyDataSetChanged();
    }

    /**
     * Used by the ViewHolder click handler, so the row handed to the listener comes from the
     * current list.
     */
    private RowConversation getConversation(int adapterPosition) {
        return mConversations.get(adapterPosition);
    }

}
