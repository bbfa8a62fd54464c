/*
 * Shows the detail card for one diving center picked from the search results. The center is found
 * by id among the rows the search screen already holds, and its name, picture, federations and
 * star rating are drawn from that row. The close button pops this card off the back stack. The
 * form button opens the center's profile page when a session token exists, and otherwise asks the
 * user to log in.
 */
package link.bfast.openyourdive.actions.search.resultsfragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import link.bfast.openyourdive.HomeActivity;
import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.account.myactivities.profiles.DiveCenter;
import link.bfast.openyourdive.actions.search.SearchFragment;
import link.bfast.openyourdive.adapters.FederationAdapter;
import link.bfast.openyourdive.data.model.Picture;
import link.bfast.openyourdive.data.model.Row;
import link.bfast.openyourdive.data.model.apiresults.DivingCenter;
import link.bfast.openyourdive.data.model.federation.FederationPresentation;
import link.bfast.openyourdive.remote.LoginServiceGenerator;
import link.bfast.openyourdive.utils.SessionManager;

public class Divecenter_Found extends Fragment implements View.OnClickListener {

	/**
	 * Id of the center to show, read from the "id" argument in onCreate. It is empty when the
	 * argument is absent, and then no row matches it.
	 */
	private String id;
	/**
	 * Cached in onAttach. onClick uses it both to pop this card and to push the profile page, so
	 * clicks rely on onAttach having run first.
	 */
	private FragmentManager newFragmentManager;
	private Context context;

    public Divecenter_Found() {   }

	/**
	 * Stores the center id under "id", the same key onCreate reads back.
	 */
	public static Divecenter_Found newInstance(String dc) {
		Divecenter_Found fragment = new Divecenter_Found();
		Bundle args = new Bundle();

		args.putString("id", dc);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id = getArguments().getString("id", "");
	}

	public void onAttach(Context context) {
		newFragmentManager = getFragmentManager();
		this.context = context;
		super.onAttach(context);
	}


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View divecenterfoundView = inflater.inflate(R.layout.divecenter_found_fragment, container, false);

        if (divecenterfoundView == null) {
            return null;
        }
//		recuperation des widgets de styles

		ImageView star1 = (ImageView) divecenterfoundView.findViewById(R.id.star1);
		ImageView star2 = (ImageView) divecenterfoundView.findViewById(R.id.star2);
		TextView nameText = (TextView) divecenterfoundView.findViewById(R.id.divecenter_name_text);
		ImageView buddyImage = (ImageView) divecenterfoundView.findViewById(R.id.buddy_image);
        RecyclerView answersRV = (RecyclerView) divecenterfoundView.findViewById(R.id.rv_answers);
		ImageView closebtn = (ImageView) divecenterfoundView.findViewById(R.id.close_btn);
		AppCompatButton instructionFormBtn = (AppCompatButton) divecenterfoundView.findViewById(R.id.form_btn);

		nameText.setTypeface(nameText.getTypeface(), Typeface.BOLD);
		closebtn.setOnClickListener(this);
		instructionFormBtn.setOnClickListener(this);


		// Screen position of the first star. It is read here and later used as the top-left corner
		// of the crop taken from the five-star bitmap.
		final int[] screenLocation = new int[2];
		star1.getLocationOnScreen(screenLocation);

		DivingCenter centerData = null;
		List<Row> centersdatas;
		// Looks the center up in the search screen's rows instead of fetching it again. Rows
		// without a diving center are skipped, and because the loop never breaks, the last row
		// whose id matches wins.
		centersdatas = SearchFragment.getData();

		for (int u = 0; u < centersdatas.size(); u++) {
			if ((centersdatas.get(u).getDivingCenter() != null)
                && ((centersdatas.get(u).getDivingCenter().get_id().equals(id))))
				{
				centerData = centersdatas.get(u).getDivingCenter();
			}
		}

        List<FederationPresentation> myFederations = new ArrayList<>();

		// Drops the last character of BASE_URL; picture paths are appended to this trimmed value.
		String baseUrl = LoginServiceGenerator.BASE_URL.substring(0, LoginServiceGenerator.BASE_URL.length() - 1);
        String picturePath = "";

		// Each federation becomes one presentation item carrying its name and picture path. A
		// federation without a picture gets an empty path, so the list still holds one entry per
		// federation.
		if ((centerData != null) && (centerData.getDivingFederations() != null)) {
			for (int j = 0; j < centerData.getDivingFederations().size(); j++) {
                String path = "";
                if (centerData.getDivingFederations().get(j).getPicture() != null) {
                    path = centerData.getDivingFederations().get(j).getPicture().getPath();
                }
				if (!path.equals(""))
					myFederations
							.add(new FederationPresentation(centerData
									.getDivingFederations().get(j).getName(),
									new Picture(path), "", ""));
				else {
					myFederations
							.add(new FederationPresentation(centerData
									.getDivingFederations().get(j).getName(),
									new Picture(""), "", ""));
				}
			}
		}

        FederationAdapter formationAdapter = new FederationAdapter(context, myFederations, new FederationAdapter.postFederationListener() {
            @Override
            public void onPostClick(FederationPresentation item) {

            }
        });

        // The federations scroll sideways in a single row.
        answersRV.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        answersRV.setAdapter(formationAdapter);


        // Only one picture is shown, and it is the last non-null entry in the list, since each
        // later entry overwrites the path.
        if (centerData != null) {
			for (int j = 0; j < centerData.getPictures().size(); j++) {
                if (centerData.getPictures().get(j) != null) {
                    picturePath = centerData.getPictures().get(j).getPath();
                }
			}
		}

        // The image stays hidden unless a picture path was found, so a center without pictures
        // leaves no empty frame.
        buddyImage.setVisibility(View.GONE);
        if (!picturePath.equals("")) {
            buddyImage.setVisibility(View.VISIBLE);
            Glide.with(this).load(baseUrl + picturePath).into(buddyImage);
        }

        if (centerData != null) {
            nameText.setText(centerData.getName());

            Double rate = centerData.getRating();
            // With a rating of zero the partial star strip is hidden entirely.
            if (rate == 0) {
                star2.setVisibility(View.INVISIBLE);
            } else {
                // Rating out of 5 as a percentage of the star strip width
                int rateInt = Double.valueOf(rate * 20).intValue();

                int widthFirstStar = star1.getDrawable().getIntrinsicWidth();
                int heightFirstStar = star1.getDrawable().getIntrinsicHeight();
                // The crop width is that percentage of the first star's width. For a rating of
                // 3.5, rateInt is 70, and a 200-pixel star gives 140 pixels. The int conversion
                // truncates, so a rating of 3.49 gives 69.
                int newWidthSecondStar = widthFirstStar * rateInt / 100;

                Bitmap stars = BitmapFactory.decodeResource(
                        getResources(), R.drawable.etoile_jaunex5);

                // Cuts a strip of that width, at the first star's height, out of the five-star
                // image at screenLocation. That strip becomes star2's image, so its visible length
                // follows the rating.
                Bitmap secondStar = Bitmap.createBitmap(stars,
                        screenLocation[0], screenLocation[1], newWidthSecondStar,
                        heightFirstStar);
                star2.setImageBitmap(secondStar);
            }
        }

        return divecenterfoundView;
    }

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.close_btn:
				// The card was added with addToBackStack, so popping returns to the results
				// underneath.
				newFragmentManager.popBackStack();
				break;
			case R.id.form_btn:
				// An empty session token means no logged-in user. In that case the profile page is
				// not opened, and the dialog offers the login flow through HomeActivity instead.
				if (new SessionManager(context).getToken().equals("")) {
					new AlertDialog.Builder(context)
							.setIcon(R.drawable.newlogobleu)
							.setTitle(R.string.login_required_title)
							.setMessage(R.string.login_required_dialog)
							.setPositiveButton(R.string.yes_answer, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
                                    ((HomeActivity) context).activateDisabler();
                                    ((HomeActivity) context).clickDisabler();
                                }

							})
							.setNegativeButton(R.string.no_answer, null)
							.show();
				} else {
					// Adds the profile for the same id on top of the card instead of replacing it.
					// Because it is on the back stack, going back returns here.
					newFragmentManager.beginTransaction()
							.add(R.id.transparentbg,
									DiveCenter.newInstance(id))
							.addToBackStack(null).commit();

				}
				break;
		}
	}
}
