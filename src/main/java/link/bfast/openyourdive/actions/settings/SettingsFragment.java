/*
 * Settings menu with three rows: preferences, contact and legal. Each tap adds the matching page
 * on top of this menu inside container_settings and puts it on the back stack, so the back button
 * returns to the menu. The contact and legal rows share one web page fragment and differ only in
 * the page name passed to it.
 */
package link.bfast.openyourdive.actions.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import link.bfast.openyourdive.R;

public class SettingsFragment extends Fragment implements
		android.view.View.OnClickListener {

	/**
	 * Cached in onAttach. onClick uses it for every transaction, so taps rely on the fragment
	 * being attached.
	 */
	private FragmentManager newFragmentManager;

	public SettingsFragment() {
	}

	public static SettingsFragment newInstance() {
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        setUserVisibleHint(false);
		super.onCreate(savedInstanceState);
	}

	public void onAttach(Context context) {
		newFragmentManager = getFragmentManager();

		super.onAttach(context);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View settingsView = inflater.inflate(R.layout.settings_fragment,
				container, false);

		if (settingsView == null) {
			return null;
		}

		RelativeLayout pref_btn = (RelativeLayout) settingsView
				.findViewById(R.id.pref_btn);
		RelativeLayout contact_btn = (RelativeLayout) settingsView
				.findViewById(R.id.contact_btn);
		RelativeLayout legal_btn = (RelativeLayout) settingsView
				.findViewById(R.id.legal_btn);

		pref_btn.setOnClickListener(this);
		contact_btn.setOnClickListener(this);
		legal_btn.setOnClickListener(this);

		return settingsView;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.pref_btn:
			// Each page is added, not swapped in, so the menu stays beneath it. addToBackStack
			// lets one back press remove just that page.
			newFragmentManager
					.beginTransaction()
					.add(R.id.container_settings,
							SettingsPreferences.newInstance()).addToBackStack(null)
					.commit();
			break;

		case R.id.contact_btn:
			newFragmentManager
					.beginTransaction()
					.add(R.id.container_settings,
                            SettingsContact.newInstance("contact"))
					.addToBackStack(null).commit();
			break;

		case R.id.legal_btn:
			newFragmentManager
					.beginTransaction()
					.add(R.id.container_settings,
                            SettingsContact.newInstance("legal"))
					.addToBackStack(null).commit();
			break;
		}
	}
}
