/*
 * Shows one buddy found by a search, looked up by the id passed to newInstance among the rows of
 * SearchFragment.getData(). onCreateView fills the picture, the name with the last-name initial,
 * the location, the age, a gender icon and a horizontal row of diving federations from that diver.
 * If no row matches, the views keep their layout defaults. The close button pops the back stack.
 * The profile button asks for a login when no session token exists, and otherwise stacks the
 * buddy's profile fragment on top.
 */
package link.bfast.openyourdive.actions.search.resultsfragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import link.bfast.openyourdive.HomeActivity;
import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.account.myactivities.profiles.Buddy;
import link.bfast.openyourdive.actions.search.SearchFragment;
import link.bfast.openyourdive.adapters.FederationAdapter;
import link.bfast.openyourdive.data.model.Picture;
import link.bfast.openyourdive.data.model.Row;
import link.bfast.openyourdive.data.model.diver.DiverAlt;
import link.bfast.openyourdive.data.model.federation.FederationPresentation;
import link.bfast.openyourdive.remote.LoginServiceGenerator;
import link.bfast.openyourdive.utils.SessionManager;

public class Buddy_Found extends Fragment implements View.OnClickListener
{

	public Buddy_Found()
	{
		// Required empty public constructor
	}

	private FragmentManager newFragmentManager;
	private Context context;
	/**
	 * Diver id from the "id" argument; "" when absent.
	 */
	private String id;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.buddy_found_fragment, container, false);

		if (v == null)
		{
			return null;
		}


		final ImageView buddy_picture = (ImageView) v.findViewById(R.id.buddy_image);
		final TextView buddy_name = (TextView) v.findViewById(R.id.buddy_name_text);
		final TextView buddy_loc = (TextView) v.findViewById(R.id.buddy_loc_text);
		final ImageView gender_icon = (ImageView) v.findViewById(R.id.gender_icon);
		final TextView age_text = (TextView) v.findViewById(R.id.age_text);
		final RecyclerView rv_answers = (RecyclerView) v.findViewById(R.id.rv_answers);
		final ImageView close_btn = (ImageView) v.findViewById(R.id.close_btn);
		final AppCompatButton profile_btn = (AppCompatButton) v.findViewById(R.id.profile_btn);

		buddy_name.setTypeface(buddy_name.getTypeface(), Typeface.BOLD);

		close_btn.setOnClickListener(this);
		profile_btn.setOnClickListener(this);


		List<Row> data = SearchFragment.getData();

		DiverAlt diver = null;
		// No break, so if several rows carry this diver id the last one wins; diver stays null
		// when none matches.
		for (int i = 0; i < data.size(); i++)
		{
			if (data.get(i).getDiver() != null)
			{
				if (data.get(i).getDiver().get_id().equals(id))
				{
					diver = data.get(i).getDiver();
				}
			}
		}

		List<FederationPresentation> list_federations = new ArrayList<>();

		// Drops the last character of BASE_URL before picture paths are appended to it.
		String baseUrl = LoginServiceGenerator.BASE_URL.substring(0, LoginServiceGenerator.BASE_URL.length() - 1);
		if (diver != null)
		{
			// Each diving level becomes one federation entry holding the federation name and its
			// picture path, or an empty path when the federation has no picture.
			for (int i = 0; i < diver.getDivingLevels().size(); i++)
			{
				String path = "";
				if (diver.getDivingLevels().get(i).getDivingFederation().getPicture() != null)
				{
					path = diver.getDivingLevels().get(i).getDivingFederation().getPicture().getPath();
				}

				if (!path.equals(""))
				{
					list_federations.add(new FederationPresentation(diver.getDivingLevels().get(i).getDivingFederation().getName(), new Picture(path), "", ""));
				}
				else
				{
					list_federations.add(new FederationPresentation(diver.getDivingLevels().get(i).getDivingFederation().getName(), new Picture(""), "", ""));
				}
			}
		}


		// Tapping a federation does nothing; the listener body is empty.
		final FederationAdapter mAdapter = new FederationAdapter(context, list_federations, new FederationAdapter.postFederationListener()
		{
			@Override
			public void onPostClick(FederationPresentation answer)
			{

			}
		});


		// Federations scroll horizontally, left to right.
		rv_answers.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
		rv_answers.setAdapter(mAdapter);


		String imageurl = "";
		if (diver != null)
		{
			if (diver.getPicture() != null)
			{
				imageurl = diver.getPicture().getPath();
			}
		}
		// A stored picture path loads from the server; otherwise a gender icon stands in, and with
		// no diver the image is left unchanged.
		if (!imageurl.equals(""))
		{
			Glide.with(this)
					.load(baseUrl + imageurl)
					.apply(new RequestOptions()
							.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
					.into(buddy_picture);
		}
		else
		{
			if (diver != null)
			{
				// Only gender "m" gets the male icon; every other value, including an empty one,
				// gets the female icon.
				if (diver.getGender().equals("m"))
				{
					Glide.with(this)
							.load(R.drawable.malicone)
							.apply(new RequestOptions()
									.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
							.into(buddy_picture);
				}
				else
				{
					Glide.with(this)
							.load(R.drawable.femalicone)
							.apply(new RequestOptions()
									.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
							.into(buddy_picture);
				}
			}
		}


		String name = "";
		if (diver != null)
		{
			// Shows the first name plus only the first letter of the last name, e.g. last name
			// "Smith" gives "S"; an empty last name passes "" so substring is not called on it.
			name = getResources()
					.getString(R.string.onespacebetween, diver.getFirstname(), diver.getLastname().isEmpty() ? "" : diver.getLastname()
							.substring(0, 1));


			buddy_name.setText(name);

			String loc = getResources().getString(R.string.onecommaonespacebetween,
					diver.getCity(),
					diver.getCountry());

			buddy_loc.setText(loc);

			// The age is turned into a string to fill the space_years_old format.
			String age = getResources().getString(R.string.space_years_old, String.valueOf(diver.getAge()));

			age_text.setText(age);

			if (diver.getGender().equals("m"))
			{
				gender_icon.setImageResource(R.drawable.icone_homme);
			}
			else
			{
				gender_icon.setImageResource(R.drawable.icone_femme);
			}
		}

		return v;
	}

	public static Buddy_Found newInstance(String _id)
	{

		Buddy_Found buddy_found = new Buddy_Found();
		Bundle args = new Bundle();
		args.putString("id", _id);
		buddy_found.setArguments(args);
		return buddy_found;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getArguments() is non-null here because newInstance always sets a Bundle.
		id = getArguments().getString("id", "");
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		newFragmentManager = getFragmentManager();
		this.context = context;
		super.onAttach(context);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.close_btn:
				newFragmentManager.popBackStack();
				break;
			case R.id.profile_btn:
			{
				final SessionManager sessionManager = new SessionManager(context);
				// An empty token means no user is logged in, so the profile is not opened and a
				// dialog offers to log in.
				if (sessionManager.getToken().equals(""))
				{
					new AlertDialog.Builder(context)
							.setIcon(R.drawable.newlogobleu)
							.setTitle(R.string.login_required_title)
							.setMessage(R.string.login_required_dialog)
							.setPositiveButton(R.string.yes_answer, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									((HomeActivity)context).activateDisabler();
									((HomeActivity)context).clickDisabler();
								}
							})
							.setNegativeButton(R.string.no_answer, null)
							.show();
				}
				else
				{
					// The profile is added over the transparentbg container with a back stack
					// entry, so back or close returns to this card.
					newFragmentManager.beginTransaction()
							.add(R.id.transparentbg, Buddy.newInstance(id))
							.addToBackStack(null)
							.commit();
				}
				break;
			}
		}
	}
}
