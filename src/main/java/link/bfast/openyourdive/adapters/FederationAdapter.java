/*
 * Shows federations as a RecyclerView list with a logo and a name per row, and tracks one selected
 * row. A click hands the row's FederationPresentation to the postFederationListener given at
 * construction, then moves the selection so that only the clicked row binds as selected.
 * onBindViewHolder reads both the selection and the list, and the adapter holds the caller's list
 * by reference.
 */
package link.bfast.openyourdive.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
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
import link.bfast.openyourdive.data.model.federation.FederationPresentation;
import link.bfast.openyourdive.remote.LoginServiceGenerator;

public class FederationAdapter extends RecyclerView.Adapter<FederationAdapter.ViewHolder> {

    private List<FederationPresentation> mFederationPresentationList;
    private Context mContext;
    private postFederationListener mFederationtListener;
    /**
     * Position of the highlighted row; it is NO_POSITION until the first click, so no row starts
     * selected.
     */
    private int selectedPos = RecyclerView.NO_POSITION;


    public FederationAdapter(Context context, List<FederationPresentation> list,
                             postFederationListener ml) {
        mFederationPresentationList = list;
        mContext = context;
        mFederationtListener = ml;
    }

    public interface postFederationListener {
        void onPostClick(FederationPresentation presentation);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView name;
        public ImageView picture;
        postFederationListener mFederationtListener;
        ViewHolder(View itemView, postFederationListener ml) {

            super(itemView);
            name = (TextView) itemView.findViewById(R.id.participant_name_text);
            picture = (ImageView) itemView.findViewById(R.id.profile_icon);
            mFederationtListener = ml;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            FederationPresentation presentation = getFederation(getAdapterPosition());
            mFederationtListener.onPostClick(presentation);
            // The old row is refreshed before selectedPos is overwritten, so it rebinds as
            // unselected; the new position is refreshed afterwards so onBindViewHolder marks it
            // selected.
            notifyItemChanged(selectedPos);
            selectedPos = getLayoutPosition();
            notifyItemChanged(selectedPos);
        }
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fed_image_name, parent, false);
        return new ViewHolder(view, mFederationtListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Set on every bind because holders are recycled: a holder that showed the selected row
        // must be cleared when reused for another position.
        holder.itemView.setSelected(selectedPos == position);
        FederationPresentation presentation = mFederationPresentationList.get(position);
        holder.name.setText(presentation.getName());

        ImageView pictureView = holder.picture;
        String logo;

        // base URL without its trailing slash
        String header = LoginServiceGenerator.BASE_URL.substring(0, LoginServiceGenerator.BASE_URL.length() - 1);
        logo = presentation.getPicture().getPath();
        // An empty path falls back to the unknown_fed drawable, which also replaces any logo left
        // in a recycled holder.
        if (!logo.equals("")) {
            Glide.with(mContext).load(header + logo).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)).into(pictureView);
        } else {
            Glide.with(mContext).load(R.drawable.unknown_fed).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)).into(pictureView);
        }
    }

    @Override
    public int getItemCount() {
        return mFederationPresentationList.size();
    }

    /**
     * Looks up by adapter position, the same index onBindViewHolder uses for this list.
     */
    private FederationPresentation getFederation(int adapterPosition) {
        return mFederationPresentationList.get(adapterPosition);
    }
}
