/*
 * Shows a menu of three buttons and, when one is tapped, puts the matching screen (suggestions,
 * dives or buddies) into the container_myactivities view. The fragment manager is stored in
 * onAttach and used by onClick, so clicks depend on the fragment having been attached first. Each
 * swap is recorded on the back stack, so the back button returns to this menu.
 */
package link.bfast.openyourdive.actions.account.myactivities;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import link.bfast.openyourdive.R;

public class AccountMyActivitiesMenu extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach to the manager that holds this fragment; every transaction in onClick goes
     * through it.
     */
    private FragmentManager newFragmentManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_my_activities_menu, viewGroup, false);
        if (view == null) return null;
        RelativeLayout suggestionBtn = view.findViewById(R.id.suggestion_btn);
        RelativeLayout divesBtn = view.findViewById(R.id.dives_btn);
        RelativeLayout buddiesBtn = view.findViewById(R.id.buddies_btn);

        suggestionBtn.setOnClickListener(this);
        divesBtn.setOnClickListener(this);
        buddiesBtn.setOnClickListener(this);

        return view;
    }

    /**
     * The bundle is left empty, and nothing in this class reads arguments back.
     */
    public static AccountMyActivitiesMenu newInstance() {
        AccountMyActivitiesMenu fragment = new AccountMyActivitiesMenu();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        newFragmentManager = getFragmentManager();
        super.onAttach(context);
    }

    @Override
    public void onClick(View view) {
        // Each case replaces whatever fills container_myactivities with a new list fragment and
        // adds the step to the back stack; any other id does nothing.
        switch (view.getId()) {
            case R.id.suggestion_btn:
                newFragmentManager.beginTransaction().replace(R.id.container_myactivities, AccountMySuggestions.newInstance()).addToBackStack(null).commit();
                break;
            case R.id.dives_btn:
                newFragmentManager.beginTransaction().replace(R.id.container_myactivities, AccountMyDives.newInstance()).addToBackStack(null).commit();
                break;
            case R.id.buddies_btn:
                newFragmentManager.beginTransaction().replace(R.id.container_myactivities, AccountMyBuddies.newInstance()).addToBackStack(null).commit();
                break;
            default:
                break;
        }
    }
}
