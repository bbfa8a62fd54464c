/*
 * Hosts the main tabbed screen. After the location permission check, it builds a pager of up to
 * five pages linked to a tab bar, and it changes the toolbar, tab icons and an overlay depending
 * on whether the session token is empty. onCreate registers for push-subscription changes and then
 * calls askPermissionsBeforeContinue, which reaches myInit either directly or through
 * onRequestPermissionsResult. myInit must run before any method that uses viewPager, tabLayout or
 * toolbar_title. With an empty token, the disabletab overlay covers the tabs and opens the login
 * fragment on tap, and onBackPressed restores the toolbars, pager and overlay as fragments are
 * popped; with a token, the notification count is fetched, the tab icons and tab listener are
 * rebuilt from it, and push-id changes are sent to the server through putToken.
 */
package link.bfast.openyourdive;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonObject;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

import link.bfast.openyourdive.actions.account.myactivities.AccountMyActivitiesMenu;
import link.bfast.openyourdive.actions.account.myactivities.AccountMySuggestions;
import link.bfast.openyourdive.actions.login.LoginFragment;
import link.bfast.openyourdive.adapters.SimpleFragmentStatePagerAdapter;
import link.bfast.openyourdive.data.model.apiresults.MyResponseNotificationCount;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.FCViewPager;
import link.bfast.openyourdive.utils.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HomeActivity extends AppCompatActivity implements OSSubscriptionObserver {
    private FCViewPager viewPager;
    private TextView toolbar_title;
    private Toolbar toolbar_top;
    private TabLayout tabLayout;
    /**
     * Created by setupTabLayoutIcons each time the notification count arrives; it both moves the
     * pager and swaps the tab icons.
     */
    private TabLayout.ViewPagerOnTabSelectedListener listener;
    /**
     * Built in myInit with the location flag; the setOnSearchFrom methods set it to null just
     * before myInit builds a fresh one.
     */
    private SimpleFragmentStatePagerAdapter adapter;
    /**
     * Overlay over the tabs. It is looked up in activateDisabler and in the setOnSearchFrom
     * methods, so hideListener, clickDisabler and showListenerForRegistration need one of those to
     * have run first.
     */
    private FrameLayout disabletab;
    private SessionManager session;

    /**
     * Public so other code can change it; it is read whenever tab 3's icon is redrawn, to choose
     * between the active and the plain message icon.
     */
    public boolean hadUnreadMes = false;

    /**
     * Passed to the pager adapter in myInit. It is true only when both location permissions are
     * held, or when the platform predates runtime permissions.
     */
    private boolean locEnabled = false;

    /**
     * Request codes sorted out in onRequestPermissionsResult; only the location code leads on to
     * myInit.
     */
    public static final int REQUEST_ID_ACCESS_COURSE_FINE_LOCATION = 99;
    public static final int REQUEST_PHONE_CALL = 97;

    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 6385;

    /**
     * Last known notification count. It is written by setNotifIconNumber and by the count request,
     * and it picks tab 2's icon.
     */
    private int nbNotifications = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.tab_layout);
        // The session must exist before setObserver registers this activity, because the
        // subscription callback reads and writes it.
        session = new SessionManager(getApplicationContext());
        setObserver();
        // Pager setup waits on the permission flow: myInit runs either from here or only after the
        // user answers the permission dialog.
        askPermissionsBeforeContinue();

    }

    /**
     * Sets locEnabled and then either calls myInit once, or requests both location permissions and
     * leaves myInit to onRequestPermissionsResult. Below API 23, permissions are granted at
     * install, so location counts as enabled.
     */
    private void askPermissionsBeforeContinue() {
        int locPermCC;
        int locPermFL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            locPermCC = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION);

            locPermFL = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION);

            // If either permission is missing, both are requested, so the result array holds two
            // entries in this order.
            if (locPermCC != PackageManager.PERMISSION_GRANTED
                    || locPermFL != PackageManager.PERMISSION_GRANTED) {

                locEnabled = false;
                ActivityCompat.requestPermissions(
                        HomeActivity.this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                android.Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_ID_ACCESS_COURSE_FINE_LOCATION);

            } else {
                locEnabled = true;
                myInit();
            }

        } else {
            locEnabled = true;
            myInit();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // The phone-call and storage results only show a toast when granted; nothing else
            // waits on them.
            case REQUEST_PHONE_CALL:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_LONG).show();
                }
                break;

            case REQUEST_ID_ACCESS_COURSE_FINE_LOCATION:
                // Location is enabled only when both entries come back granted. A denial, or a
                // cancelled request with empty arrays, still goes on to myInit with location off,
                // so the screen is built either way.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    locEnabled = true;
                    Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_LONG).show();
                } else {
                    locEnabled = false;
                }
                myInit();
                break;

            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font settings to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {

        // The stack depth chooses the branch. With an empty token and at least one entry, the
        // visible tagged fragment decides which parts of the screen to restore before the pop;
        // otherwise a depth of 0 asks whether to exit, and deeper stacks simply pop.
        int backcount = getSupportFragmentManager().getBackStackEntryCount();

        if (session.getToken().equals("") && backcount >= 1) {
            Fragment fragmentlog = getSupportFragmentManager().findFragmentByTag("loginfragment");
            Fragment fragmentres = getSupportFragmentManager().findFragmentByTag("searchresults");
            Fragment fragmentreg = getSupportFragmentManager().findFragmentByTag("registrationfragment");


            // When search results are visible, the pager, toolbars and login overlay all come
            // back; the two depth cases differ only in call order.
            if (fragmentres != null && fragmentres.isVisible()) {
                if (backcount == 1) {
                    showViewPager();
                    showToolbars();
                    activateDisabler();
                } else {
                    showToolbars();
                    activateDisabler();
                    showViewPager();
                }
            }

            else if (fragmentreg != null && fragmentreg.isVisible()) {
                hideListener();
            }

            else if (fragmentlog != null && fragmentlog.isVisible()) {
                if (fragmentres == null) {
                    // login was opened without a list of results
                    showViewPager();
                    showToolbars();
                    activateDisabler();
                } else {
                    // login was opened over the list of results
                    showToolbars();
                    activateDisabler();
                }
            }
            // In every empty-token case the pop comes after the visibility changes, even when no
            // tagged fragment is visible.
            super.onBackPressed();

        } else {
            // Popping the last entry goes back to the pager, so the pager is shown first. With
            // nothing to pop, a confirmation dialog takes the place of the default finish.
            if (backcount == 1) {
                showViewPager();
            }
            if (backcount == 0) {
                new AlertDialog.Builder(this).setIcon(R.drawable.newlogobleu).setTitle(R.string.exit_title).setMessage(R.string.exit_app)
                        .setPositiveButton(R.string.yes_answer, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HomeActivity.this.finish();
                            }
                        }).setNegativeButton(R.string.no_answer, null).show();
            } else
                super.onBackPressed();

        }

    }

    /**
     * Animated switch; the selected tab follows because of the TabLayout link made in myInit.
     */
    public void setViewPagerPosition(int position){
        viewPager.setCurrentItem(position,true);
    }

    /**
     * Moves to page 2 and pushes two back-stack entries: the activities menu is added, and
     * suggestions replace the content of container_myactivities. Back then removes them one at a
     * time.
     */
    public void setOnSearchFromAdd()
    {
        viewPager.setCurrentItem(2,true);
        getSupportFragmentManager().beginTransaction().add(R.id.container_acc_menu,AccountMyActivitiesMenu.newInstance()).addToBackStack(null).commit();
        getSupportFragmentManager().beginTransaction().replace(R.id.container_myactivities, AccountMySuggestions.newInstance()).addToBackStack(null).commit();
    }

    /**
     * Resets the screen: it clears the back stack, hides the overlay, shows the toolbars and
     * pager, and rebuilds the tabs through myInit with a new adapter. adapter must be non-null
     * here, unlike in setOnSearchFromDisconnect.
     */
    public void setOnSearchFromLogin()
    {
        showToolbars();
        disabletab = (FrameLayout) findViewById(R.id.disabletab);
        disabletab.setVisibility(View.VISIBLE);
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack is asynchronous, so the entry count does not drop during the loop, and one
        // pop is queued per entry.
        for(int i = 0;i < fm.getBackStackEntryCount(); i++){
            fm.popBackStack();
        }
        hideListener();
        showViewPager();
        // The old adapter is notified and dropped before myInit puts in a new one built for the
        // current token and location flag.
        adapter.notifyDataSetChanged();
        adapter = null;
        myInit();
    }

    /**
     * Same reset as setOnSearchFromLogin, but it looks up the overlay and pager again first and
     * accepts a null adapter.
     */
    public void setOnSearchFromDisconnect()
    {

        showToolbars();
        disabletab = (FrameLayout) findViewById(R.id.disabletab);
        viewPager = (FCViewPager) findViewById(R.id.viewpager);

        FragmentManager fm = getSupportFragmentManager();
        for(int i = 0;i < fm.getBackStackEntryCount(); i++){
            fm.popBackStack();
        }
        hideListener();
        showViewPager();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        adapter = null;
        myInit();
    }

    /**
     * Clears the back stack and shows login over home_container under the loginfragment tag, which
     * onBackPressed looks for.
     */
    public void registratedGoesToLogin(){
        FragmentManager fm = getSupportFragmentManager();
        for(int i = 0;i < fm.getBackStackEntryCount(); i++){
            fm.popBackStack();
        }
        hideListener();
        getSupportFragmentManager().beginTransaction().add(R.id.home_container,LoginFragment.newInstance(),"loginfragment").addToBackStack(null).commit();
    }

    /**
     * Shows the overlay and makes a tap open login. If search results are visible, the tap first
     * goes through onBackPressed, which restores the toolbars and pops them.
     */
    public void activateDisabler()
    {
        disabletab = (FrameLayout) findViewById(R.id.disabletab);
        disabletab.setVisibility(View.VISIBLE);
        disabletab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragmentres = getSupportFragmentManager().findFragmentByTag("searchresults");
                if (fragmentres != null && fragmentres.isVisible())
                    onBackPressed();
                hideListener();
                getSupportFragmentManager().beginTransaction().add(R.id.home_container,LoginFragment.newInstance(),"loginfragment").addToBackStack(null).commit();
            }
        });
    }

    /**
     * Runs the overlay's current click handler, so the result depends on whether activateDisabler
     * or showListenerForRegistration set it last.
     */
    public void clickDisabler()
    {
        disabletab.performClick();
    }

    public void hideListener()
    {
        disabletab.setVisibility(View.GONE);
    }

    /**
     * Keeps the overlay visible but gives it an empty handler, so taps are swallowed instead of
     * opening login.
     */
    public void showListenerForRegistration()
    {
        disabletab.setVisibility(View.VISIBLE);
        disabletab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    public void hideViewPager()
    {
        // INVISIBLE rather than GONE, so the pager keeps its layout space while hidden.
        viewPager.setVisibility(View.INVISIBLE);
    }

    public void showViewPager()
    {
        if (viewPager.getVisibility() != View.VISIBLE)
            viewPager.setVisibility(View.VISIBLE);
    }

    public void showToolbars()
    {
        // The null checks let this run before myInit has looked up the toolbar and tabs.
        if (tabLayout != null)
            tabLayout.setVisibility(View.VISIBLE);

        if (toolbar_top != null)
            toolbar_top.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the whole tab screen and runs again to rebuild it. With a token, it keeps four
     * offscreen pages and fetches the notification count; without one, it keeps one, installs the
     * login overlay and preloads the registration background.
     */
    public void myInit() {
        // check the language
        String locale = Locale.getDefault().getDisplayLanguage();
        if (!locale.equals(getString(R.string.locale_fr)))
            session.setLang("en");
        else
            session.setLang("fr");

        if (!session.getToken().equals("")) {
             session.setLastConnection();
        }
        toolbar_top = (Toolbar) findViewById(R.id.toolbar_top);
        toolbar_title = (TextView) toolbar_top.findViewById(R.id.title);
        setSupportActionBar(toolbar_top);
        setToolbarTitle(getString(R.string.search_tb_title));

        viewPager = (FCViewPager) findViewById(R.id.viewpager);

        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);

        // With a limit of 4, all five pages stay alive at once; with 1, only the neighbours of the
        // current page are kept.
        if (!session.getToken().equals(""))
            viewPager.setOffscreenPageLimit(4);
        else
            viewPager.setOffscreenPageLimit(1);

        // With swiping off, pages change only through the tabs or setCurrentItem.
        viewPager.setEnableSwipe(false);

        if (session.getToken().equals("")) activateDisabler();

        adapter = new SimpleFragmentStatePagerAdapter(getSupportFragmentManager(),locEnabled);

        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Without a token, the toolbars show only on page 0 and the other pages get the
                // full screen; with a token this listener does nothing.
                if (session.getToken().equals("")){
                    if (viewPager.getCurrentItem() == 0){
                        tabLayout.setVisibility(View.VISIBLE);
                        toolbar_top.setVisibility(View.VISIBLE);
                    }else{
                        tabLayout.setVisibility(View.GONE);
                        toolbar_top.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        // setupWithViewPager creates one tab per adapter page, so the adapter's page count decides
        // which getTabAt calls below return non-null.
        tabLayout.setupWithViewPager(viewPager);

        if (tabLayout.getTabAt(0) != null)
            tabLayout.getTabAt(0).setIcon(R.drawable.footer_recherche_clic);
        if (tabLayout.getTabAt(1) != null)
            tabLayout.getTabAt(1).setIcon(R.drawable.footer_plus);
        if (tabLayout.getTabAt(2) != null)
            tabLayout.getTabAt(2).setIcon(R.drawable.footer_user);
        // Tab 3's icon comes from setUnreadIcon, so it reflects hadUnreadMes.
        if (tabLayout.getTabAt(3) != null)
            setUnreadIcon(hadUnreadMes);
        if (tabLayout.getTabAt(4) != null)
            tabLayout.getTabAt(4).setIcon(R.drawable.footer_reglages);

        // The titles are indexed by tab position, and the array has five entries, so the loop
        // needs the adapter to have at most five pages.
        int[] tabTitles = {R.string.search_tb_title, R.string.add_dive_tb_title, R.string.account_tb_title, R.string.messenger_tb_title, R.string.settings_tb_title};
        for (int i = 0; i < tabLayout.getTabCount(); i++)
            tabLayout.getTabAt(i).setText(tabTitles[i]);

        // One-shot flag: the pager opens on the messages tab once, and the flag is cleared.
        if (session.getLaunchonmessenger()) {
            setViewPagerPosition(3);
            session.setLaunchonmessenger(false);
        }

        // Get notification number
        if (!session.getToken().equals(""))
            getNotificationNumber();

        // preload the registration background at screen size
        if (session.getToken().equals("")) {
            // The display size in pixels becomes Glide's override size, so the cached image is
            // already scaled. For example, a 1080x1920 display preloads a 1080x1920 image.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            Glide.with(this)
                    .load(R.drawable.fond_inscription)
                    .apply(RequestOptions.overrideOf(width,height)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                    .preload();

        }
    }

    public void setToolbarTitle(String title)
    {
        toolbar_title.setText(title);
    }

    public String getToolbarTitle()
    {
        return toolbar_title.getText().toString();
    }

    /**
     * Stores the count and picks one of four icons for tab 2 from two tests: whether the tab is
     * selected, and whether the count is zero. For example, (true, 3) gives fonce1 and (false, 0)
     * gives footer_user. Tab 2 must exist.
     */
    public void setNotifIconNumber(Boolean active, int nbNotifs)
    {
        nbNotifications = nbNotifs;
        if (nbNotifs == 0)
        {
            if (active) {
                tabLayout.getTabAt(2).setIcon(R.drawable.footer_user_clic);
            }
            else
            {
                tabLayout.getTabAt(2).setIcon(R.drawable.footer_user);
            }
        }
        else
        {
            if (active)
            {
                tabLayout.getTabAt(2).setIcon(R.drawable.fonce1);
            }
            else
            {
                tabLayout.getTabAt(2).setIcon(R.drawable.notif1);
            }
        }
    }

    /**
     * Tab 3 must exist; true gives footer_message_active, false gives footer_message_clic.
     */
    public void setUnreadIcon(boolean hadUnread)
    {
        if (hadUnread)
            tabLayout.getTabAt(3).setIcon(R.drawable.footer_message_active);
        else
            tabLayout.getTabAt(3).setIcon(R.drawable.footer_message_clic);
    }

    /**
     * Fetches the count asynchronously with the bearer token. On success it stores the count,
     * updates the account label and rebuilds the tab icons and listener; a 401 logs out and resets
     * the screen, other HTTP errors are ignored, and network failures go to ErrorUtils.
     */
    public void getNotificationNumber()
    {
        APIService service = ServiceGenerator.createService(APIService.class);
        // A separate SessionManager is made on the activity context for the request and the
        // callback, apart from the field.
        final SessionManager session = new SessionManager(this);

        service.getNotificationNumber(
                "Bearer " + session.getToken(),
                "application/json")
                .enqueue(new Callback<MyResponseNotificationCount>() {
                    @Override
                    public void onResponse(Call<MyResponseNotificationCount> call, Response<MyResponseNotificationCount> response) {

                        Log.d("DEBUG", "response.raw" + response.raw());

                        if (response.isSuccessful()) {

                            nbNotifications = response.body().getCount();

                            // Saved before refreshAccountFragment because that method reads the
                            // count from the session, not from the field.
                            session.setNbNotif(nbNotifications);

                            refreshAccountFragment();

                            setupTabLayoutIcons();


                        } else {
                            if (response.code() == 401)
                            {
                                Toast.makeText(getApplicationContext(), R.string.session_expired, Toast.LENGTH_LONG).show();
                                NotAuthorizedGoesToLogin();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<MyResponseNotificationCount> call, Throwable t) {

                        ErrorUtils.onFailure(getApplicationContext(),t.getMessage());
                    }

    });

    }

    /**
     * Redraws tab 2 and tab 3 unselected from the current count and unread flag, then installs a
     * listener that drives the pager and icons. It needs viewPager and tabLayout, so it must
     * follow myInit.
     */
    public void setupTabLayoutIcons()
    {
        setNotifIconNumber(false,nbNotifications);
        setUnreadIcon(hadUnreadMes);

        listener = new TabLayout.ViewPagerOnTabSelectedListener(viewPager)
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Every selection clears the back stack first, so fragments stacked over a page
                // are removed before the pager moves.
                FragmentManager fm = getSupportFragmentManager();
                for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                    fm.popBackStack();
                }

                // super moves the pager to the tab's position, and the switch then sets the title
                // and the selected icon. Tabs 2 and 3 take their icons from the count and the
                // unread flag instead of a fixed drawable.
                super.onTabSelected(tab);
                switch (tab.getPosition())
                {
                    case 0 : {
                        setToolbarTitle(getString(R.string.search_tb_title));
                        tab.setIcon(R.drawable.footer_recherche_clic);
                        break;
                    }
                    case 1 : {
                        setToolbarTitle(getString(R.string.add_dive_tb_title));
                        tab.setIcon(R.drawable.footer_plus_clic);
                        break;
                    }
                    case 2 : {
                        setToolbarTitle(getString(R.string.account_tb_title));
                        setNotifIconNumber(true,nbNotifications);
                        break;
                    }
                    case 3: {
                        setToolbarTitle(getString(R.string.messenger_tb_title));
                        setUnreadIcon(hadUnreadMes);
                        break;
                    }
                    case 4 : {
                        setToolbarTitle(getString(R.string.settings_tb_title));
                        tab.setIcon(R.drawable.footer_reglages_clic);
                        break;
                    }
                    default: setToolbarTitle(getString(R.string.app_name_tb_title));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                // Unselecting restores the plain icon; positions outside 0 to 4 set the generic
                // title instead.
                switch (tab.getPosition()) {
                    case 0 : {
                        tab.setIcon(R.drawable.footer_recherche);
                        break;
                    }
                    case 1 : {
                        tab.setIcon(R.drawable.footer_plus);
                        break;
                    }
                    case 2 : {
                        setNotifIconNumber(false, nbNotifications);
                        break;
                    }
                    case 3: {
                        setUnreadIcon(hadUnreadMes);
                        break;
                    }
                    case 4 : {
                        tab.setIcon(R.drawable.footer_reglages);
                        break;
                    }
                    default: setToolbarTitle(getString(R.string.app_name_tb_title));
                }

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }

        };

        tabLayout.setOnTabSelectedListener(listener);

    }

    /**
     * Queues one pop per step; zero or a negative number does nothing.
     */
    public void popBackStack(int steps){
        for (int i = 0;i < steps;i++){
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Keeps the stored push id in step with OneSignal. When the subscription turns on with a new
     * id, that id is stored and, with a token, sent through putToken; any other change clears the
     * stored id and, with a token, sends an empty one.
     */
    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {

        // Guards against the callback arriving while the field is still null.
        if (session == null) session = new SessionManager(getApplicationContext());

        // When neither the old nor the new state has a user id or push token, the session is
        // logged out and the subscription is switched off.
        if (stateChanges.getFrom().getUserId() == null && stateChanges.getFrom().getPushToken() == null
                && stateChanges.getTo().getUserId() == null && stateChanges.getTo().getPushToken() == null){
            session.setNotifToken("");
            session.logoutUser();
            OneSignal.setSubscription(false);
        }

        if(!stateChanges.getFrom().getSubscribed() && stateChanges.getTo().getSubscribed()){
            String newid = stateChanges.getTo().getUserId();
            // Only a changed id is stored and sent, so repeated callbacks with the same id make no
            // request.
            if (!session.getNotifToken().equals(newid)) {
                session.setNotifToken(newid);
                if (!session.getToken().equals(""))
                    putToken(newid);
            }
        }else{
            session.setNotifToken("");
            if (!session.getToken().equals(""))
                putToken("");
        }
    }

    public void setObserver()
    {
        OneSignal.addSubscriptionObserver(this);
    }

    /**
     * Sends the id to updateMyself for the current user. Any unsuccessful reply shows a failure
     * toast, and a 401 also logs out and resets the screen.
     */
    public void putToken(String newid)
    {
        APIService service = ServiceGenerator.createService(APIService.class);
        // Gson builds the body, so the id is JSON-escaped; for example, id abc gives
        // {"notifToken":"abc"}.
        JsonObject gsonObject = new JsonObject();
        gsonObject.addProperty("notifToken", newid);
        String data = gsonObject.toString();

        service.updateMyself(
                session.getUserid(),
                "Bearer " + session.getToken(),
                "application/json", data).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Log.d("DEBUG", "response.raw" + response.raw());

                if (!response.isSuccessful())
                {
                    Toast.makeText(getApplicationContext(), R.string.put_token_req_fail,Toast.LENGTH_SHORT).show();
                    if (response.code() == 401)
                    {
                        Toast.makeText(getApplicationContext(), R.string.session_expired, Toast.LENGTH_LONG).show();
                        NotAuthorizedGoesToLogin();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                ErrorUtils.onFailure(getApplicationContext(),t.getMessage());
            }
        });
    }

    /**
     * If the session's push id differs from the stored one and is empty, or both are empty, the
     * OneSignal subscription is switched on. If they differ and the session has an id, that id is
     * sent with putToken.
     */
    public void compareNotifTokens(String stored){

        if (!session.getNotifToken().equals(stored)) {
            if (session.getNotifToken().equals("") && stored == null) {
                OneSignal.setSubscription(true);
            }
            else if (session.getNotifToken().equals(""))
            {
                OneSignal.setSubscription(true);
            }
            else
                putToken(session.getNotifToken());
        } else if (session.getNotifToken().equals("") && stored.equals(""))
        {
            OneSignal.setSubscription(true);
        }
    }

    /**
     * Logs out, shows a warning, and resets the screen through setOnSearchFromDisconnect, which
     * accepts a null adapter.
     */
    public void NotAuthorizedGoesToLogin()
    {
        session.logoutUser();
        Toast.makeText(getApplicationContext(),R.string.session_expired,Toast.LENGTH_LONG).show();
        setOnSearchFromDisconnect();
    }

    public void refreshAccountFragment()
    {
        if (viewPager != null) { // the pages are not its children in page order; only the account page holds notif_label
            TextView notif_label = (TextView)viewPager.findViewById(R.id.notif_label);
            if (notif_label != null) {
                // The plural word is used only above 1, so counts of 0 and 1 both use new_notif;
                // for example, 3 is formatted with new_notifs.
                if (session.getNbNotif() > 1)
                    notif_label.setText(getResources().getString(R.string.notification_new_number, getResources().getString(R.string.notifications), session.getNbNotif(), getResources().getString(R.string.new_notifs)));
                else
                    notif_label.setText(getResources().getString(R.string.notification_new_number, getResources().getString(R.string.notifications), session.getNbNotif(), getResources().getString(R.string.new_notif)));
            }
        }
    }
}
