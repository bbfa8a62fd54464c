/*
 * Binds a list of conversation participants into a RecyclerView, one row per participant showing a
 * short name and a profile picture, and reports taps back through a listener. Display data comes
 * from the participant list, while the value handed to the listener comes from a separate ID list
 * read at the same position, so the two lists must stay aligned. onCreateViewHolder passes the
 * adapter's listener into each ViewHolder, whose click handler calls back into the adapter's
 * private lookup to resolve the ID.
 */
package link.bfast.openyourdive.adapters;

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
import link.bfast.openyourdive.data.model.conversation.ConversationProfile;
import link.bfast.openyourdive.remote.LoginServiceGenerator;

public class BuddyAdapter extends RecyclerView.Adapter<BuddyAdapter.ViewHolder> {

    /**
     * Callback that receives the ID of a tapped row; it is shared with every ViewHolder the
     * adapter creates.
     */
    private postStuffListener mStuffListener;
    private Context mContext;
    private List<ConversationProfile> mParticipants;
    /**
     * IDs read by position on click; must hold at least as many entries as mParticipants, in the
     * same order, or a tap reads the wrong ID or goes out of range.
     */
    private List<String> mParticipantsIds;

    public interface postStuffListener {
        void onPostClick(String id);
    }

    public BuddyAdapter(Context context, List<ConversationProfile> participants,
                        List<String> participantsAndTeachers, postStuffListener listener) {
        mParticipants = participants;
        mParticipantsIds = participantsAndTeachers;
        mContext = context;
        mStuffListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Copy of the adapter's listener, given at construction so each holder can report clicks
         * on its own.
         */
        postStuffListener mStuffListener;
        public TextView name;
        public ImageView picture;

        ViewHolder(View itemView, postStuffListener listener) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.participant_name_text);
            picture = (ImageView) itemView.findViewById(R.id.profile_icon);

            mStuffListener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // The holder's current adapter position selects the entry in the ID list, not in the
            // participant list.
            String ID = getStuff(getAdapterPosition());
            mStuffListener.onPostClick(ID);
        }
    }

    @Override
    public BuddyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View participantView = inflater.inflate(R.layout.buddy_image_name, parent, false);
        return new ViewHolder(participantView, mStuffListener);
    }

    @Override
    public void onBindViewHolder(BuddyAdapter.ViewHolder holder, int position) {
        ConversationProfile participant = mParticipants.get(position);

        // Passes the first name and only the first letter of the last name to the format string;
        // an empty last name passes "" so substring is never called on it.
        holder.name.setText(mContext.getResources()
                .getString(R.string.onespacebetween, participant.getFirstname(), participant.getLastname().isEmpty() ? "" : participant.getLastname()
                        .substring(0, 1)));

        ImageView picture = holder.picture;
        // Drops the final character of BASE_URL before the picture path is appended to it.
        String logopath = LoginServiceGenerator.BASE_URL.substring(0, LoginServiceGenerator.BASE_URL.length() - 1);
        String picturePath = participant.getPicture().getPath();

        // A non-empty path loads the remote picture; an empty path loads the bundled account icon
        // into the same view.
        if (!picturePath.equals("")) {
            Glide.with(mContext)
                    .load(logopath + picturePath)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                    .into(picture);
        } else {
            Glide.with(mContext)
                    .load(R.drawable.ic_account_black_48dp)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                    .into(picture);
        }
    }

    @Override
    public int getItemCount() {
        // Row count comes only from mParticipants; the ID list does not affect it.
        return mParticipants.size();
    }

    private String getStuff(int adapterPosition) {
        return mParticipantsIds.get(adapterPosition);
    }
}
