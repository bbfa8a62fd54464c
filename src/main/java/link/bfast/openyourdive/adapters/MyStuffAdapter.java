/*
 * Lists names in a RecyclerView and reports the id of a clicked row to a postStuffListener. Two
 * parallel lists are kept, names for display and ids for clicks, matched by position.
 */
package link.bfast.openyourdive.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import link.bfast.openyourdive.R;

public class MyStuffAdapter extends RecyclerView.Adapter<MyStuffAdapter.ViewHolder> {

    private List<String> mStuffList;
    /**
     * Ids aligned index for index with mStuffList; it needs at least as many entries as
     * mStuffList, since getItemCount counts names while clicks index into this list.
     */
    private List<String> mIds;
    private postStuffListener mStuffListener;

    public MyStuffAdapter(List<String> list, List<String> idList, postStuffListener ml) {
        mStuffList = list;
        mIds = idList;
        mStuffListener = ml;
    }

    public interface postStuffListener {
        void onPostClick(String stuff);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name_text;
        postStuffListener mStuffListener;
        ViewHolder(View itemView, postStuffListener ml) {

            super(itemView);
            name_text = (TextView) itemView.findViewById(R.id.name_text);
            mStuffListener = ml;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener gets the id at the clicked position, not the displayed name: clicking
            // row 2 sends element 2 of mIds.
            String stuffId = getStuff(getAdapterPosition());
            mStuffListener.onPostClick(stuffId);
        }
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mystuff_item, parent, false);
        return new ViewHolder(view, mStuffListener);
    }



    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String stuff = mStuffList.get(position);
        holder.name_text.setText(stuff);
    }

    @Override
    public int getItemCount() {
        // The row count comes from the names alone, so any extra ids are never reached.
        return mStuffList.size();
    }

    private String getStuff(int adapterPosition) {
        return mIds.get(adapterPosition);
    }
}
