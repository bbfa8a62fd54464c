/*
 * Lists notification counts per name from a map of name to count, sorted alphabetically without
 * regard to case, and reports the clicked name to a postStuffListener. onBindViewHolder rebuilds
 * the sorted key list that the click handler later reads, so click positions match what was drawn.
 */
package link.bfast.openyourdive.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import link.bfast.openyourdive.R;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
    private HashMap<String, Integer> mStuffHM;
    private postStuffListener mStuffListener;
    private Context context;
    private ArrayList<String> items;

    public NotificationAdapter(Context c, HashMap<String, Integer> stuffHashMap, postStuffListener ml) {
        context =c;
        mStuffHM = stuffHashMap;
        mStuffListener = ml;
    }

    public interface postStuffListener {
        void onPostClick(String stuffId);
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
            String stuffId = getStuff(getAdapterPosition());
            mStuffListener.onPostClick(stuffId);
        }
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notif_item, parent, false);
        return new ViewHolder(view, mStuffListener);
    }



    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Rebuilt on each bind so map changes show up; with keys beta and Alpha, position 0 is
        // Alpha. Keys that differ only in case compare equal and keep their HashMap iteration
        // order, since the sort is stable.
        items = new ArrayList<String>(mStuffHM.keySet());
        Collections.sort(items, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });
        String stuff = items.get(position);
        int messages = mStuffHM.get(stuff);
        // The count for the name at this position is unboxed from the map and formatted together
        // with the name into nb_notifs.
        holder.name_text.setText(context.getResources().getString(R.string.nb_notifs, stuff, messages));
    }

    @Override
    public int getItemCount() {
        return mStuffHM.size();
    }

    private String getStuff(int adapterPosition) {
        // Reads the list left by the latest bind; a row can only be clicked once it has been
        // bound, so items is set by then.
        return items.get(adapterPosition);
    }
}
