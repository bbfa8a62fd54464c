/*
 * Shows the account menu and turns each row tap into an action. Four rows add their own screen
 * into container_acc_menu on the back stack, and the invite row opens the system share sheet
 * instead. The fragment manager and context are captured in onAttach and used later by onClick.
 */
package link.bfast.openyourdive.actions.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.account.myactivities.AccountMyActivitiesMenu;

public class AccountFragment extends Fragment implements View.OnClickListener {
    /**
     * Taken in onAttach; onClick needs it to start the transactions for each menu row.
     */
    private FragmentManager newFragmentManager;
    private Context context;

    public AccountFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.account_menu, container, false);

        if(rootView != null) {
            RelativeLayout notif_btn = (RelativeLayout) rootView.findViewById(R.id.notif_btn);
            RelativeLayout invfriend_btn = (RelativeLayout) rootView.findViewById(R.id.invfriend_btn);
            RelativeLayout editprofile_btn = (RelativeLayout) rootView.findViewById(R.id.editprofile_btn);
            RelativeLayout stats_btn = (RelativeLayout) rootView.findViewById(R.id.stats_btn);
            RelativeLayout myactivities_btn = (RelativeLayout) rootView.findViewById(R.id.myactivities_btn);

            notif_btn.setOnClickListener(this);
            invfriend_btn.setOnClickListener(this);
            editprofile_btn.setOnClickListener(this);
            stats_btn.setOnClickListener(this);
            myactivities_btn.setOnClickListener(this);
        }else return null;

        return rootView;
    }

    public static AccountFragment newInstance(){
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context){
        // Stored before the view exists, so the click handler can reach the manager that holds
        // this fragment.
        newFragmentManager = getFragmentManager(); //Initialize the FragmentManager for the menu stuff
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.notif_btn:
                // Uses add rather than replace, so the new screen is stacked on top of this menu
                // inside container_acc_menu, and Back removes it to show the menu again.
                newFragmentManager.beginTransaction().add(R.id.container_acc_menu, AccountNotifications.newInstance()).addToBackStack(null).commit();
                break;

            case R.id.invfriend_btn:
                // Does not change screens; it only opens the share sheet.
                inviteFromDevice();
                break;

            case R.id.editprofile_btn:
                newFragmentManager.beginTransaction().add(R.id.container_acc_menu, AccountEditProfile.newInstance()).addToBackStack(null).commit();
                break;

            case R.id.stats_btn:
                newFragmentManager.beginTransaction().add(R.id.container_acc_menu, AccountStatistics.newInstance()).addToBackStack(null).commit();
                break;

            case R.id.myactivities_btn:
                newFragmentManager.beginTransaction().add(R.id.container_acc_menu, AccountMyActivitiesMenu.newInstance()).addToBackStack(null).commit();
                break;
        }

    }

    /**
     * Allows to share an invitation from the device (message, etc.)
     */
    public void inviteFromDevice() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invitation_title));
        // The invitation text and link come from string resources and are joined with one space;
        // for example, a text "Join me" and a link "L" give "Join me L".
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invitation_content) + " " + getString(R.string.invitation_content_link));
        // Wraps the intent in a chooser titled from resources, so the user picks the sending app
        // each time.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.invitation_shareby)));
    }
}
