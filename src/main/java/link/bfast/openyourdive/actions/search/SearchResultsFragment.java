/*
 * Shows search results as an expandable list, either all results split into buddies, dives and
 * dive centers, or one of those kinds narrowed to a list of ids. onCreate reads the "type" and
 * "IDList" arguments. onCreateView then calls the matching prepare method, which fills the headers
 * and the header-to-rows map from SearchFragment.getData(). It wraps them in an adapter and
 * attaches that adapter to the list. Only one group can be open at a time, and the map button pops
 * the back stack.
 */
package link.bfast.openyourdive.actions.search;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.adapters.ExpandableUniqueListAdapter;
import link.bfast.openyourdive.data.model.Row;
import link.bfast.openyourdive.utils.SessionManager;

public class SearchResultsFragment extends Fragment implements View.OnClickListener
{

	private static final String TAG = "SearchResultsFragment";

	public SearchResultsFragment()
	{
	}

	private ExpandableListAdapter listAdapter;
	private ExpandableListView expListView;
	/**
	 * Group titles in display order; each title is also the key of its rows in listDataChild, so
	 * both are rebuilt together by every prepare method.
	 */
	private List<String> listDataHeader;
	private HashMap<String, List<Row>> listDataChild;
	private FragmentManager newFragmentManager;
	private Context context;
	/**
	 * Empty means the combined three-group view; "buddy", "divecenter" and "divesession" select a
	 * single filtered group.
	 */
	private String type = "";
	private List<Row> buddies_list;
	private List<Row> divecenter_list;
	private List<Row> divesession_list;
	/**
	 * Ids of the rows to keep in filtered mode; the inner loops of the prepare methods match row
	 * ids against it.
	 */
	private ArrayList<String> IDList;
	/**
	 * Index of the open group, or -1 before any group has been expanded.
	 */
	private int lastExpandedPosition = -1;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.fragment_search_results, container, false);

		if (v == null)
		{
			return null;
		}
		expListView = (ExpandableListView) v.findViewById(R.id.list);
		ImageView mapBtn = (ImageView) v.findViewById(R.id.result_map_btn);
		mapBtn.setOnClickListener(this);
		// Collapses the previously open group whenever another opens, so at most one is expanded:
		// opening group 2 while 0 is open collapses 0 and records 2.
		expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
		{
			@Override
			public void onGroupExpand(int groupPosition)
			{
				if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition)
				{
					expListView.collapseGroup(lastExpandedPosition);
				}
				lastExpandedPosition = groupPosition;
			}
		});

		// The no-argument factory stores no "IDList", so getStringArrayList gives null; an empty
		// list makes the filtered loops run zero times instead.
		if (IDList == null)
		{
			IDList = new ArrayList<>();
		}

		// Each case builds the header list and map before the adapter is created, because the
		// adapter is given those fields directly.
		switch (type)
		{
			case "buddy":
				prepareBuddies();
				listAdapter = new ExpandableUniqueListAdapter(context, listDataHeader, listDataChild, type);
				break;
			case "divecenter":
				prepareDiveCenters();
				listAdapter = new ExpandableUniqueListAdapter(context, listDataHeader, listDataChild, type);
				break;
			case "divesession":
				prepareDiveSessions();
				listAdapter = new ExpandableUniqueListAdapter(context, listDataHeader, listDataChild, type);
				break;
			case "":
				prepareListData();
				listAdapter = new link.bfast.openyourdive.adapters.ExpandableListAdapter(context, listDataHeader, listDataChild);
				break;
		}

		if (expListView != null)
		{
			expListView.setAdapter(listAdapter);
			// Filtered views have exactly one group, so index 0 is that group and it opens at
			// once; the combined view starts collapsed.
			if (!type.equals(""))
			{
				expListView.expandGroup(0);
			}
		}

		return v;
	}

	/**
	 * An empty Bundle keeps getArguments() non-null in onCreate, giving type "" and a null IDList.
	 */
	public static SearchResultsFragment newInstance()
	{
		SearchResultsFragment searchResultsFragment = new SearchResultsFragment();
		Bundle args = new Bundle();
		searchResultsFragment.setArguments(args);
		return searchResultsFragment;
	}

	public static SearchResultsFragment newInstance(String _type, ArrayList<String> _IDList)
	{
		SearchResultsFragment searchResultsFragment = new SearchResultsFragment();
		Bundle args = new Bundle();
		args.putString("type", _type);
		args.putStringArrayList("IDList", _IDList);
		searchResultsFragment.setArguments(args);
		return searchResultsFragment;
	}

	/**
	 * Runs before onCreateView, so type and IDList are set by the time the switch reads them.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		IDList = getArguments().getStringArrayList("IDList");
		type = getArguments().getString("type", "");
	}

	private void prepareListData()
	{
		List<Row> data = SearchFragment.getData();
		final SessionManager sessionManager = new SessionManager(context);

		// Drops the first row whose diver id equals the logged-in user's id, so the user is not
		// listed among the results; the break right after remove stops the for-each before it
		// steps over the changed list.
		for (Row row : data)
		{
			if (row.getDiverId() != null)
			{
				if (row.getDiverId().equals(sessionManager.getUserid()))
				{
					data.remove(row);
					break;
				}
			}
		}


		listDataHeader = new ArrayList<>();
		listDataChild = new HashMap<>();

		// This order fixes the group order: buddies, dives, then dive centers.
		listDataHeader.add(getString(R.string.list_title_buddies));
		listDataHeader.add(getString(R.string.list_title_dives));
		listDataHeader.add(getString(R.string.list_title_divecenters));

		// The row lists are kept as fields and cleared instead of replaced when the view is
		// created again.
		if (buddies_list == null)
		{
			buddies_list = new ArrayList<>();
		}
		else
		{
			buddies_list.clear();
		}

		if (divecenter_list == null)
		{
			divecenter_list = new ArrayList<>();
		}
		else
		{
			divecenter_list.clear();
		}

		if (divesession_list == null)
		{
			divesession_list = new ArrayList<>();
		}
		else
		{
			divesession_list.clear();
		}

		// Each row lands in at most one list, tested in the order diver, center, session; a row
		// with both a diver and a session goes only to buddies.
		for (int i = 0; i < data.size(); i++)
		{
			if (data.get(i).getDiver() != null)
			{
				buddies_list.add(data.get(i));
			}
			else if (data.get(i).getDivingCenter() != null)
			{
				divecenter_list.add(data.get(i));
			}
			else if (data.get(i).getDivingSession() != null)
			{
				divesession_list.add(data.get(i));
			}
		}

		// Sessions are mapped under the second title, matching the header order above.
		listDataChild.put(listDataHeader.get(0), buddies_list);
		listDataChild.put(listDataHeader.get(1), divesession_list);
		listDataChild.put(listDataHeader.get(2), divecenter_list);
	}

	/**
	 * Builds the single buddies group from rows whose diver id is in IDList, after dropping the
	 * current user's row the same way prepareListData does.
	 */
	private void prepareBuddies()
	{
		List<Row> data = SearchFragment.getData();
		final SessionManager sessionManager = new SessionManager(context);

		for (Row row : data)
		{
			if (row.getDiverId() != null)
			{
				if (row.getDiverId().equals(sessionManager.getUserid()))
				{
					data.remove(row);
					break;
				}
			}
		}

		listDataHeader = new ArrayList<>();
		listDataChild = new HashMap<>();

		listDataHeader.add(getString(R.string.list_title_buddies));


		if (buddies_list == null)
		{
			buddies_list = new ArrayList<>();
		}
		else
		{
			buddies_list.clear();
		}

		// The outer loop runs over IDList, so results follow IDList order: ids [b, a] give row b
		// then row a, and an id listed twice adds its row twice.
		for (int i = 0; i < IDList.size(); i++)
		{
			for (int j = 0; j < data.size(); j++)
			{
				if (data.get(j).getDiver() != null && data.get(j).getDiver().get_id().equals(IDList.get(i)))
				{
					buddies_list.add(data.get(j));
				}
			}
		}

		listDataChild.put(listDataHeader.get(0), buddies_list);
	}

	/**
	 * Same id matching as prepareBuddies but on diving sessions, with no removal of the current
	 * user.
	 */
	private void prepareDiveSessions()
	{

		List<Row> data = SearchFragment.getData();

		listDataHeader = new ArrayList<>();
		listDataChild = new HashMap<>();

		listDataHeader.add(getString(R.string.list_title_dives));


		if (divesession_list == null)
		{
			divesession_list = new ArrayList<>();
		}
		else
		{
			divesession_list.clear();
		}

		for (int i = 0; i < IDList.size(); i++)
		{
			for (int j = 0; j < data.size(); j++)
			{
				if (data.get(j).getDivingSession() != null && data.get(j).getDivingSession().get_id().equals(IDList.get(i)))
				{
					divesession_list.add(data.get(j));
				}
			}
		}

		listDataChild.put(listDataHeader.get(0), divesession_list);
	}

	/**
	 * Same id matching on diving centers, again without the current-user filter.
	 */
	private void prepareDiveCenters()
	{

		List<Row> data = SearchFragment.getData();

		listDataHeader = new ArrayList<>();
		listDataChild = new HashMap<>();

		listDataHeader.add(getString(R.string.list_title_divecenters));


		if (divecenter_list == null)
		{
			divecenter_list = new ArrayList<>();
		}
		else
		{
			divecenter_list.clear();
		}

		for (int i = 0; i < IDList.size(); i++)
		{
			for (int j = 0; j < data.size(); j++)
			{
				if (data.get(j).getDivingCenter() != null && data.get(j).getDivingCenter().get_id().equals(IDList.get(i)))
				{
					divecenter_list.add(data.get(j));
				}
			}
		}

		listDataChild.put(listDataHeader.get(0), divecenter_list);
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		// The fragment manager and context are kept for onClick and for the prepare methods and
		// adapters, which run after attachment.
		newFragmentManager = getFragmentManager();
		this.context = context;
		super.onAttach(context);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// The map button leaves the results by popping the back stack to the previous screen.
			case R.id.result_map_btn:
			{
				newFragmentManager.popBackStack();
				break;
			}
		}
	}
}
