/*
 * Shows one diving session found by a search, looked up by id among the rows of
 * SearchFragment.getData(). The organizer is the session's diver, or its diving center when the
 * session has no diver. onCreateView shows the organizer's picture and name, the session details
 * and name, and an icon for the dive type. The close button pops the back stack. The dive button
 * asks for a login without a session token, and otherwise stacks the full dive fragment on top.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import link.bfast.openyourdive.HomeActivity;
import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.account.myactivities.profiles.Dive;
import link.bfast.openyourdive.actions.search.SearchFragment;
import link.bfast.openyourdive.data.model.Row;
import link.bfast.openyourdive.data.model.apiresults.DivingCenter;
import link.bfast.openyourdive.data.model.apiresults.DivingSession;
import link.bfast.openyourdive.data.model.diver.DiverAlt;
import link.bfast.openyourdive.remote.LoginServiceGenerator;
import link.bfast.openyourdive.utils.SessionManager;

public class Dive_Found extends Fragment implements View.OnClickListener
{

	public Dive_Found()
	{
		// Required empty public constructor
	}

	private FragmentManager newFragmentManager;
	private Context context;

	/**
	 * Session id from the "id" argument; "" when absent.
	 */
	private String id;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.dive_found_fragment, container, false);

		if (v == null)
		{
			return null;
		}


		final ImageView orga_type = (ImageView) v.findViewById(R.id.orga_icon);
		final TextView orga_name = (TextView) v.findViewById(R.id.orga_name_text);
		final TextView orga_details = (TextView) v.findViewById(R.id.details_text);
		final TextView orga_label = (TextView) v.findViewById(R.id.organizer_label);
		final TextView desc_label = (TextView) v.findViewById(R.id.description_label);
		final TextView dive_name = (TextView) v.findViewById(R.id.dive_name_text);
		final ImageView dive_type = (ImageView) v.findViewById(R.id.divetype1);
		final ImageView close_btn = (ImageView) v.findViewById(R.id.close_btn);
		final AppCompatButton dive_btn = (AppCompatButton) v.findViewById(R.id.dive_btn);

		orga_name.setTypeface(orga_name.getTypeface(), Typeface.BOLD);
		orga_label.setTypeface(orga_label.getTypeface(), Typeface.BOLD);
		desc_label.setTypeface(desc_label.getTypeface(), Typeface.BOLD);
		dive_name.setTypeface(dive_name.getTypeface(), Typeface.BOLD);

		close_btn.setOnClickListener(this);
		dive_btn.setOnClickListener(this);

		List<Row> data = SearchFragment.getData();

		DiverAlt diver = null;
		DivingCenter dc = null;
		DivingSession ds = null;
		// Keeps the last session whose id matches; dc is read only when that session has no diver,
		// so at most one of diver and dc is set.
		for (int i = 0; i < data.size(); i++)
		{
			if (data.get(i).getDivingSession() != null)
			{
				if (data.get(i).getDivingSession().get_id().equals(id))
				{
					ds = data.get(i).getDivingSession();
					diver = data.get(i).getDivingSession().getDiver();
					if (diver == null)
					{
						dc = data.get(i).getDivingSession().getDivingCenter();
					}
				}
			}
		}

		String picture = "";


		// BASE_URL without its last character, to which picture paths are appended.
		String picture_link = LoginServiceGenerator.BASE_URL.substring(0, LoginServiceGenerator.BASE_URL.length() - 1);
		if (dc != null)
		{
			// Takes the path of the first non-null picture and stops there; with no pictures, or
			// only null ones, picture stays "" and the default icon is shown.
			for (int i = 0; i < dc.getPictures().size(); i++)
			{
				if (dc.getPictures().get(i) != null)
				{
					picture = dc.getPictures().get(i).getPath();
					break;
				}
			}

			if (!picture.equals(""))
			{
				Glide.with(this)
						.load(picture_link + picture)
						.apply(new RequestOptions()
								.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
						.into(orga_type);
			}
			else
			{
				Glide.with(this)
						.load(R.drawable.ic_account_black_48dp)
						.apply(new RequestOptions()
								.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
						.into(orga_type);
			}

			// Only the center's name is shown for a center organizer, with no initial trimming.
			orga_name.setText(dc.getName());
		}
		else
		{
			// With neither a center nor a diver, the organizer picture and name keep their layout
			// defaults.
			if (diver != null)
			{
				if (diver.getPicture() != null)
				{
					picture = diver.getPicture().getPath();
				}

				if (!picture.equals(""))
				{
					Glide.with(this)
							.load(picture_link + picture)
							.apply(new RequestOptions()
									.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
							.into(orga_type);
				}
				else
				{
					// Only gender "m" gets the male icon; any other value falls to the female
					// icon.
					if (diver.getGender().equals("m"))
					{
						Glide.with(this)
								.load(R.drawable.malicone)
								.apply(new RequestOptions()
										.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
								.into(orga_type);
					}
					else
					{
						Glide.with(this)
								.load(R.drawable.femalicone)
								.apply(new RequestOptions()
										.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
								.into(orga_type);
					}
				}

				// First name plus the first letter of the last name, with "" when the last name is
				// empty.
				String name = getResources()
						.getString(R.string.onespacebetween, diver.getFirstname(), diver.getLastname().isEmpty() ? "" : diver.getLastname()
								.substring(0, 1));

				orga_name.setText(name);
			}
		}

		// Without a matching session the details, title and type icon stay as laid out.
		if (ds != null)
		{
			orga_details.setText(ds.getDetails());
			dive_name.setText(ds.getName());
			// "all" shows the combined icon, the two bottle types share the bottle icon, and any
			// other type shows the mask.
			switch (ds.getDivingType())
			{
				case "all":
				{
					Glide.with(this)
							.load(R.drawable.both_type)
							.apply(new RequestOptions()
									.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
							.into(dive_type);
					break;
				}
				case "bouteille-encadr\u00e9e":
				case "bouteille-autonome":
				{
					Glide.with(this)
							.load(R.drawable.icone_bouteille)
							.apply(new RequestOptions()
									.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
							.into(dive_type);
					break;
				}
				default:
				{
					Glide.with(this)
							.load(R.drawable.masque)
							.apply(new RequestOptions()
									.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
							.into(dive_type);
					break;
				}
			}
		}


		return v;
	}

	public static Dive_Found newInstance(String _id)
	{
		Dive_Found dive_found = new Dive_Found();
		Bundle args = new Bundle();
		args.putString("id", _id);
		dive_found.setArguments(args);
		return dive_found;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Safe to read because newInstance always attaches a Bundle.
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
			case R.id.dive_btn:
			{
				final SessionManager sessionManager = new SessionManager(context);
				// An empty token means no user is logged in; the dialog's yes button hands off to
				// HomeActivity.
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
					// Opens the dive over the transparentbg container with a back stack entry, so
					// back or close returns to this card.
					newFragmentManager.beginTransaction()
							.add(R.id.transparentbg, Dive.newInstance(id))
							.addToBackStack(null)
							.commit();
				}
				break;
			}
		}
	}
}
