/*
 * Collects a star rating from 1 to 5 and a non-empty review text, and hands both to the
 * `SendReviewCallback` supplied by its creator. The five star images act as one control: tapping
 * star n colors stars 1 to n, greys the rest and stores n in `rating`. The rating starts at 5 with
 * every star tagged colored. The callback must be set through `setCustomCallbackData` before the
 * validate button is pressed, since `Note` never checks it for null and never closes itself.
 */
package link.bfast.openyourdive.actions.account.notation;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.account.SendReviewCallback;

public class Note extends Fragment implements View.OnClickListener {

    private Context context;
    private ImageView star1, star2, star3, star4, star5;
    private EditText review_text;
    /**
     * The default of 5 matches the colored tag set on every star in `onCreateView`.
     */
    private int rating = 5;
    /**
     * Held only in this field, not in the arguments bundle.
     */
    private SendReviewCallback sendReviewCallback;

    /**
     * Must be called before the user can press validate; `NotationFragment` calls it right after
     * `newInstance`.
     */
    public void setCustomCallbackData(SendReviewCallback callback) {
        this.sendReviewCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.note_fragment, container, false);
        if(view == null) {
            return null;
        }
        AppCompatButton validate = view.findViewById(R.id.validate_btn);
        review_text = view.findViewById(R.id.review_text);
        TextView label = view.findViewById(R.id.review_label);
        star1 = view.findViewById(R.id.star1);
        star2 = view.findViewById(R.id.star2);
        star3 = view.findViewById(R.id.star3);
        star4 = view.findViewById(R.id.star4);
        star5 = view.findViewById(R.id.star5);

        // Keeps the label's current typeface family and only makes it bold.
        label.setTypeface(label.getTypeface(), Typeface.BOLD);

        //Listeners
        validate.setOnClickListener(this);
        star1.setOnClickListener(this);
        star2.setOnClickListener(this);
        star3.setOnClickListener(this);
        star4.setOnClickListener(this);
        star5.setOnClickListener(this);

        //Star colored
        star1.setTag(R.drawable.etoile_couleur);
        star2.setTag(R.drawable.etoile_couleur);
        star3.setTag(R.drawable.etoile_couleur);
        star4.setTag(R.drawable.etoile_couleur);
        star5.setTag(R.drawable.etoile_couleur);

        return view;
    }



    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.validate_btn:
                // Only an exactly empty string is rejected; text made of spaces is passed on.
                if (review_text.getText().toString().equals(""))
                {
                    Toast.makeText(context, R.string.review_empty, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Sends the current `rating`; removing this fragment is left to the callback.
                    sendReviewCallback.onSendReview(rating, review_text.getText().toString());
                }
                break;

            /*
                Manage color of star
             */
            case R.id.star1:
                setColored(star1);
                setGreyed(star2);
                setGreyed(star3);
                setGreyed(star4);
                setGreyed(star5);
                rating = 1;
                break;

            case R.id.star2:
                setColored(star1);
                setColored(star2);
                setGreyed(star3);
                setGreyed(star4);
                setGreyed(star5);
                rating = 2;
                break;

            case R.id.star3:
                setColored(star1);
                setColored(star2);
                setColored(star3);
                setGreyed(star4);
                setGreyed(star5);
                rating = 3;
                break;

            case R.id.star4:
                setColored(star1);
                setColored(star2);
                setColored(star3);
                setColored(star4);
                setGreyed(star5);
                rating = 4;
                break;

            // As the last case in the switch, it needs no `break`.
            case R.id.star5:
                setColored(star1);
                setColored(star2);
                setColored(star3);
                setColored(star4);
                setColored(star5);
                rating = 5;
        }
    }
    /**
     * Shows the colored star and records its drawable id in the tag.
     */
    public void setColored(ImageView star) {
        star.setImageResource(R.drawable.etoile_couleur);
        star.setTag(R.drawable.etoile_couleur);}

    /**
     * Shows the grey star and records its drawable id in the tag.
     */
    public void setGreyed(ImageView star) {
        star.setImageResource(R.drawable.etoile_grise);
        star.setTag(R.drawable.etoile_grise);}

    @Override
    public void onAttach(Context context) {
        // Stored for the empty-review toast in `onClick`.
        this.context = context;
        super.onAttach(context);
    }

    /**
     * The bundle is empty; the callback is not part of the arguments and has to be set separately
     * on the returned instance.
     */
    public static Note newInstance() {
        Note fragment = new Note();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
