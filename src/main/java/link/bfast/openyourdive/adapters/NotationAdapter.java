/*
 * Shows reviews in a RecyclerView, each with its comment, a reformatted creation date and a star
 * strip cropped to its rating. onBindViewHolder does all the per-row work, and addMark puts a new
 * review at the top of the list shared with the caller.
 */
package link.bfast.openyourdive.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.data.model.Review;

public class NotationAdapter extends RecyclerView.Adapter<NotationAdapter.ViewHolder> {

    private List<Review> mNotations;
    private Context mContext;

    public NotationAdapter(Context context, List<Review> list){
        mNotations = list;
        mContext = context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView star1;
        public ImageView star2;
        TextView notation_review_text;
        TextView notation_date_text;
        TextView review_label;
        ViewHolder(View itemView) {

            super(itemView);
            notation_review_text = (TextView) itemView.findViewById(R.id.notation_review_text);
            notation_date_text = (TextView) itemView.findViewById(R.id.notation_date_text);
            review_label = (TextView) itemView.findViewById(R.id.review_label);
            star1 = (ImageView) itemView.findViewById(R.id.star1);
            star2 = (ImageView) itemView.findViewById(R.id.star2);
        }

    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notation_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Review notation = mNotations.get(position);
        holder.notation_review_text.setText(notation.getComment());
        // Applied on every bind, taking the label's current typeface as the base.
        holder.review_label.setTypeface(holder.review_label.getTypeface(), Typeface.BOLD);

        TextView view = holder.notation_date_text;
        SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Strict parsing rejects out-of-range fields instead of rolling them over into the next
        // field.
        spf.setLenient(false);
        String format;
        // The output order follows the device's display language: dd/MM/yyyy when it equals the
        // locale_fr string, otherwise MM/dd/yyyy.
        if (Locale.getDefault().getDisplayLanguage().equals(mContext.getResources().getString(R.string.locale_fr))) {
            format = "dd/MM/yyyy";
        } else {
            format = "MM/dd/yyyy";
        }
        SimpleDateFormat spf2 = new SimpleDateFormat(format, Locale.getDefault());
        spf2.setLenient(false);
        Date date = null;
        try {
            date = spf.parse(notation.getCreatedAt());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date != null) {
            view.setText(spf2.format(date));
        } else {
            // When the creation date fails to parse, the stack trace is printed and the text is
            // cleared, so a recycled holder does not keep the previous row's date.
            view.setText("");
        }

        ImageView star1 = holder.star1;
        ImageView star2 = holder.star2;
        // Hidden first so a recycled holder whose new review has rating 0 shows no leftover stars.
        star2.setVisibility(View.INVISIBLE);

        int value = notation.getRating();

        if(value!=0)
        {
            // crop the five-star bitmap to the share matching the rating
            Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.etoile_jaunex5);

            int bmpWidth = star1.getDrawable().getIntrinsicWidth();
            int bmpHeigth = star1.getDrawable().getIntrinsicHeight();

            // Each rating point keeps a fifth of the width: with an intrinsic width of 200 px and
            // a rating of 3, 200*60/100 gives 120 px. Bitmap.createBitmap needs this width and the
            // height to fit inside the decoded bitmap.
            int bmpWidthFinal = (bmpWidth*(value*20))/100;

            Bitmap bmp2 = Bitmap.createBitmap(bmp, 0, 0, bmpWidthFinal, bmpHeigth);
            star2.setImageBitmap(bmp2);
            star2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mNotations.size();
    }

    public void addMark(Review notation) {
        mNotations.add(0,notation);
        // Rebinds every row, since all positions shift by one after the insert at index 0; the
        // caller's list changes too, as the adapter holds it by reference.
        notifyDataSetChanged();
    }
}
