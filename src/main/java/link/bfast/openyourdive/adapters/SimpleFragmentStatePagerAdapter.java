/*
 * Feeds a five-page pager with fragments built by newInstance: search, add, account, messenger and
 * settings, in that order. The location flag from the constructor goes only to the search page,
 * and getItemPosition decides which existing fragments are dropped when the pager is notified of a
 * change.
 */
package link.bfast.openyourdive.adapters;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import link.bfast.openyourdive.actions.account.AccountFragment;
import link.bfast.openyourdive.actions.add.AddFragment;
import link.bfast.openyourdive.actions.login.LoginFragment;
import link.bfast.openyourdive.actions.messenger.MessengerFragment;
import link.bfast.openyourdive.actions.search.SearchFragment;
import link.bfast.openyourdive.actions.settings.SettingsFragment;

public class SimpleFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Fixed once the constructor ends; getItemPosition only looks up indexes in it, so its
         * answers never change.
         */
        private final ArrayList<String> titles = new ArrayList<>();
        private boolean locEnabled;

            public SimpleFragmentStatePagerAdapter(FragmentManager fm, boolean loc) {
                super(fm);
                // The value kept in the end is the constructor's loc argument.
                locEnabled = false;
                titles.add("SearchTitle");
                titles.add("LoginTitle");
                titles.add("LoginTitle");
                titles.add("LoginTitle");
                titles.add("LoginTitle");
                locEnabled = loc;
            }

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return SearchFragment.newInstance(locEnabled);

                    case 1:
                        return AddFragment.newInstance();

                    case 2:
                        return AccountFragment.newInstance();

                    case 3:
                        return MessengerFragment.newInstance();

                    case 4:
                        return SettingsFragment.newInstance();
                    }
                // Reached only for positions outside 0 to 4, which getCount keeps the pager from
                // requesting.
                return null;
            }

            @Override
            public int getItemPosition(@NonNull Object item) {
                if (item instanceof SearchFragment) {
                    SearchFragment st = (SearchFragment) item;
                    if (st != null) {
                        // SearchTitle sits at index 0, which is not above 0, so search fragments
                        // always report POSITION_UNCHANGED and survive a notifyDataSetChanged.
                        int position = titles.indexOf("SearchTitle");
                        if (position > 0) {
                            return POSITION_NONE;
                        } else {
                            return POSITION_UNCHANGED;
                        }
                    }
                }
                if (item instanceof LoginFragment) {
                    LoginFragment lft = (LoginFragment) item;
                    if (lft != null) {
                        // LoginTitle first appears at index 1, so a LoginFragment always reports
                        // POSITION_NONE and is removed and recreated on notifyDataSetChanged.
                        int position = titles.indexOf("LoginTitle");
                        if (position > 0) {
                            return POSITION_NONE;
                        } else {
                            return POSITION_UNCHANGED;
                        }
                    }
                }
                // Every other fragment keeps its position.
                return POSITION_UNCHANGED;
            }

            @Override
            public int getCount() {
                // Must match the cases in getItem; a larger count would reach the null return.
                return 5;
            }

        }
