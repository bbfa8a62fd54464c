/*
 * Supplies the rows of a spinner of federations, each with a logo fetched through Glide and a name
 * shortened when long. getView builds the row for a position, and getDropDownView returns the same
 * row, so the closed spinner and its open list look alike.
 */
package link.bfast.openyourdive.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.data.model.federation.FedItemData;
import link.bfast.openyourdive.remote.LoginServiceGenerator;

public class FedSpinnerAdapter extends ArrayAdapter<FedItemData> {

    private List<FedItemData> mList;
    private LayoutInflater inflater;
    private int mGroupid;
    private Context mContext;

    public FedSpinnerAdapter(Activity context, int groupid,
                                      int id,
                                      List<FedItemData> list) {
        super(context, id, list);
        mList = list;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mGroupid = groupid;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated from the layout id passed as groupid on every call; convertView
        // is not reused.
        View itemView = inflater.inflate(mGroupid, parent, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.spinner_logo);
        // An empty picture path skips the load and leaves the image view as the layout defines it;
        // any other path is appended to BASE_URL minus its last character.
        if (!mList.get(position).getPicturePath().equals("")) {
            Glide.with(mContext).load(LoginServiceGenerator.BASE_URL.substring(0, LoginServiceGenerator.BASE_URL.length() - 1) + mList.get(position).getPicturePath()).into(imageView);
        }

        TextView textView = (TextView) itemView.findViewById(R.id.spinner_text);
        // Names over 8 characters are cut to their first 7 and passed through the condensedstring
        // resource, so a 9-character name shows 7 characters while an 8-character name is shown
        // whole.
        if (mList.get(position).getmFedName().length() > 8) {
            textView.setText(mContext.getResources().getString(R.string.condensedstring, mList.get(position).getmFedName().substring(0, 7)));
        } else {
            textView.setText(mList.get(position).getmFedName());
        }

        return itemView;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
