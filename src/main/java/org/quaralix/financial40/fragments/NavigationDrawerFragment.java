package org.quaralix.financial40.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.utils.DebugModeLogger;

/**
 * Fragment used for managing interactions for and presentation of a 
 * navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * The first key stores the checked row in the saved-instance bundle. The second is a default
     * shared preference, so it persists across app launches.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * Starts at the first row. onCreate replaces it with the saved position when the fragment is
     * recreated.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * Set only when restoring from a bundle. setUp checks it so the first-run auto-open does not
     * repeat after recreation.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //has the user navigated this drawer before?
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read here so the flag is known before setUp decides whether to open the drawer
        // automatically.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

    }

    /**
     * Reselect the current item when returning to the activity
     */
    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the stored position. selectItem also closes the drawer once setUp has run.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mDrawerListView = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);

        // The host must be a Fin40Activity, otherwise this cast throws ClassCastException. Its
        // menu items and notification count feed the adapter below.
        final Fin40Activity activity = (Fin40Activity) getActivity();

        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is checked and the drawer closed before the host is told. The callback
                // is skipped once onDetach has cleared it.
                selectItem(position);
                if(mCallbacks != null)
                    mCallbacks.onNavigationDrawerItemSelected(position);
            }
        });
        mDrawerListView.setAdapter(new ArrayAdapter<String>(inflater.getContext(),
                R.layout.menu_item, R.id.menu_label,
                activity.getMenuItems()) {
            // Any title whose first char is at or above U+E000 loses that char. For example, an
            // icon char followed by "Play" returns "Play". selectItem(String) and the logger
            // therefore see plain titles.
            @Override
            public String getItem(int position) {
                String title = super.getItem(position);
                //if the first character is a Private Use Area codepoint (icon), cut it off
                if ('\uE000' <= title.charAt(0))
                    title = title.substring(1);
                return title;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View menuItem = super.getView(position, convertView, parent);
                // The raw item still carries the icon char. The cleaned getItem below is used for
                // the title comparison.
                String rawTitle = super.getItem(position);
                //Detect any glyph characters at the beginning of the title string
                String code = rawTitle.substring(0, 1);
                //if there is an icon character, set the icon glyph text for our icon TextView
                if('\uE000' <= code.charAt(0))
                    ((TextView)menuItem.findViewById(R.id.menu_icon)).setText(code);

                //Check if there are any notifications pending for this menu item
                //from the activity
                String menuTitle = getItem(position);
                // Hidden on every call because rows are recycled. A reused view could otherwise
                // keep another row's badge.
                TextView redCircle = (TextView) menuItem.findViewById(R.id.red_circle_text);
                redCircle.setVisibility(View.GONE);
                // The badge is matched by the icon-stripped title. A count of zero or less leaves
                // it hidden.
                if("Notifications".equals(menuTitle)) {
                    int number = activity.getNotificationCount();
                    if(number > 0) {
                        // Concatenation turns the count into text. setText(int) would treat the
                        // number as a resource id.
                        redCircle.setText(""+number);
                        redCircle.setVisibility(View.VISIBLE);
                    }
                }
                return menuItem;
            }
        });
        // Restores the checked row from the saved position when the list is first built.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        // Always false before setUp has supplied the layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     * @param toolbar      The Toolbar of the activity.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // Must run after the activity layout holding fragmentId is inflated. Open, close and
        // isDrawerOpen all act on this container view.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        //Set up our drawer toggle between toggling modes
        // ActionBarDrawerToggle ties together the the proper
        //interactions between the navigation drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment is detached, when getActivity()
                // returns null.
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                //Hide the search bar and the notifications bubble if the drawer is being moved
                Activity activity = getActivity();
                // Runs only while the drawer is dragging or settling. Idle states and hosts that
                // are not Fin40Activity are ignored.
                if(newState == DrawerLayout.STATE_IDLE || !(activity instanceof Fin40Activity))
                    return;
                Fin40Activity fin40Activity = (Fin40Activity) activity;
                fin40Activity.hideSearchBar();
                fin40Activity.hideToolbarNotification();
            }


            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    DebugModeLogger.log("ActionBarDrawerToggle", "NOT ADDED TO ACTIVITY");
                    return;
                }

                // The first manual open records the flag. After that, setUp never auto-opens the
                // drawer again.
                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);//ActionBar show left icon for navigation drawer open

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer,
        // per the navigation drawer design guidelines.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // This replaces any earlier listener. The toggle must be the listener for its indicator
        // and overrides to fire.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Compares against icon-stripped titles, and the first match wins. Returns false for a null or
     * unmatched title. Requires onCreateView to have run.
     */
    public boolean selectItem(String title) {
        if(title == null)
            return false;
        ListAdapter adapter = mDrawerListView.getAdapter();
        for(int i=0; i<adapter.getCount(); i++) {
            String checkTitle = (String) adapter.getItem(i);
            if(title.equals(checkTitle)) {
                selectItem(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Check the specific item in the drawer list (and close it)
     * @param position the list position to check
     */
    private void selectItem(int position) {
        // Stored even before views exist, so onCreateView and onSaveInstanceState still pick it
        // up.
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
            DebugModeLogger.log("Menu Item Selected", (String) mDrawerListView.getItemAtPosition(position));
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Hosts must implement NavigationDrawerCallbacks. The rethrown exception names the
            // missing interface.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    /**
     * Close all open drawers
     */
    public void closeDrawer() {
        // Requires setUp to have run first.
        mDrawerLayout.closeDrawers();
    }

    /**
     * Open the drawer using the regular open animation
     */
    public void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back on recreation.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
