/*
 * Hosts the app's one screen: a toolbar with a two-part title, a notification badge, a context
 * icon and a search bar, a navigation drawer, and a container whose content fragments are swapped
 * in and out. onCreate restores the auth token, wires the toolbar views, then either opens content
 * named by a deep-link or notification intent or shows the home fragment. Drawer selections and
 * most content stubs end in showFragment, which replaces the container and decides by tag whether
 * to push a back stack entry. Fragments call the public methods to set titles, the toolbar icon,
 * search, loading and error views, sharing and logout. The title and data source factory are
 * static, so they carry over when the activity is recreated.
 */
package org.quaralix.financial40.activities;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.util.CollectionUtils;

import java.text.NumberFormat;
import java.util.List;

import org.quaralix.financial40.BuildConfig;
import org.quaralix.financial40.R;
import org.quaralix.financial40.fragments.AboutUsFragment;
import org.quaralix.financial40.fragments.AskFragment;
import org.quaralix.financial40.fragments.AuthorsFragment;
import org.quaralix.financial40.fragments.BudgetTrackerFragment;
import org.quaralix.financial40.fragments.CalculatorsFragment;
import org.quaralix.financial40.fragments.CommunityFragment;
import org.quaralix.financial40.fragments.EventFragment;
import org.quaralix.financial40.fragments.EventsFragment;
import org.quaralix.financial40.fragments.Fin40Fragment;
import org.quaralix.financial40.fragments.GlossaryFragment;
import org.quaralix.financial40.fragments.HomeFragment;
import org.quaralix.financial40.fragments.LearnFragment;
import org.quaralix.financial40.fragments.NavigationDrawerFragment;
import org.quaralix.financial40.fragments.NotificationsFragment;
import org.quaralix.financial40.fragments.PlayFragment;
import org.quaralix.financial40.fragments.QuizFragment;
import org.quaralix.financial40.fragments.StoryFragment;
import org.quaralix.financial40.fragments.TipFragment;
import org.quaralix.financial40.fragments.WinFragment;
import org.quaralix.financial40.managers.CachedDataSourceFactory;
import org.quaralix.financial40.models.Fin40Community;
import org.quaralix.financial40.models.Fin40ContentStub;
import org.quaralix.financial40.models.MediaModel;
import org.quaralix.financial40.models.calculators.Fin40Calculator;
import org.quaralix.financial40.services.Fin40GcmListenerService;
import org.quaralix.financial40.utils.DebugModeLogger;

public class Fin40Activity extends AppCompatActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * onCreate restores this from saved state first and reads preferences only if that gave null;
	 * logout and invalidateAuthToken clear it, and onSaveInstanceState writes it back.
	 */
	public String authToken = null;
	public final static String KEY_AUTHTOKEN = "AuthToken";
	public final static String KEY_HOMESHOWN = "HomeShown";
	public final static String GCM_SUB_KEY = "GcmSubscriptions";
	public final static String GCM_TOKEN_KEY = "GcmToken";
	public final static String NOTIFICATION_ACTION = "org.quaralix.financial40.ACTION_NOTIFY";

	/**
	 * defaultTitle is built once from resources; titleText keeps the last title set, so onCreate
	 * reapplies it when the activity is recreated.
	 */
	private static Pair<String, String> defaultTitle;
	private static Pair<String, String> titleText;

    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * navigation drawer.
     */
    protected NavigationDrawerFragment mNavigationDrawerFragment;

    private Toolbar toolbar;

    public String url_media;

	public NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();

	private TextView titleText1;
	private TextView titleText2;
	private TextView registeredTrademark;

	/**
	 * Restored from saved state and set once a HomeFragment passes through showFragment; nothing
	 * here resets it to false. onBackPressed and the "MenuHome" duplicate check read it.
	 */
	private boolean homeIsShown = false;
	/**
	 * Set before deep-linked content is shown so that its fragment is not pushed on the back
	 * stack; showFragment clears it after each transaction that it commits.
	 */
	private boolean ignoreNextBackStack = false;
    private int notificationCount = 0;
	private TextView toolbarNotificationCount = null;
	/**
	 * Once true, no code here sets it back, so the badge stays hidden even when the count later
	 * rises.
	 */
	private boolean hideToolbarNotification = false;

	protected FrameLayout contentTarget;
	/**
	 * True from onCreate or onStart until onStop, so callers can check whether views may still be
	 * touched.
	 */
	private boolean canUi;

	private LayoutInflater inflater;

	/**
	 * Caches the inflater from the first call and returns the same instance afterwards.
	 */
	@Override
	@NonNull
	public LayoutInflater getLayoutInflater() {
		if (inflater == null) {
			inflater = super.getLayoutInflater();
		}
		return inflater;
	}

	/**
	 * Needs onCreate to have run, since the badge view is looked up there.
	 */
	public void hideToolbarNotification(){
		hideToolbarNotification = true;
		toolbarNotificationCount.setVisibility(View.GONE);
	}

	public int getNotificationCount() {
		return notificationCount;
	}

	/**
	 * Negative counts are clamped, so -3 is stored as 0 and the badge hides. The view update is
	 * posted with runOnUiThread, so this may be called from a background thread.
	 */
	public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount < 0 ? 0 : notificationCount;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Concatenating with "" turns the int into text; TextView.setText(int) would treat
                // the number as a resource id.
                toolbarNotificationCount.setText("" + Fin40Activity.this.notificationCount);
                if (!hideToolbarNotification && Fin40Activity.this.notificationCount > 0) {
                    toolbarNotificationCount.setVisibility(View.VISIBLE);
                }
                else {
                    toolbarNotificationCount.setVisibility(View.GONE);
                }
                // The drawer reads the count when its rows are drawn, so they are redrawn here.
                ((ListView) mNavigationDrawerFragment.getView()).invalidateViews();
            }
        });
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	/**
	 * Shared by all instances and created only by the first onCreate that finds it null.
	 */
	public static CachedDataSourceFactory dataSourceFactory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Built before super.onCreate so it already exists when the superclass recreates saved
		// fragments.
		if (null == dataSourceFactory){
			dataSourceFactory = BuildConfig.FACTORY_MANAGER.getDataSourceFactory(this);
		}
        super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			authToken = savedInstanceState.getString(KEY_AUTHTOKEN, null);
			homeIsShown = savedInstanceState.getBoolean(KEY_HOMESHOWN, false);
		}
		if (authToken == null) {
			authToken = getPrefs().getString(KEY_AUTHTOKEN, null);
			if (authToken != null) {
				DebugModeLogger.log("Auth Token", "Loaded saved Auth Token");
			}
		}
		// Runs on every launch; its result is not used here.
		migratePreferences();

		setContentView(R.layout.activity_main);
		canUi = true;

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Looked up before setToolbarIconListener below, which hides the search button and needs
		// it non-null.
		searchButton = toolbar.findViewById(R.id.search_icon);
		searchProgress = (ProgressBar) toolbar.findViewById(R.id.search_progress);
		url_media = getResources().getString(R.string.url_media);
        MediaModel.url_base = url_media;
		Fin40Community.mediaBase = getResources().getString(R.string.url_community);
        // Found through the framework fragment manager, while content fragments go through the
        // support manager.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
				getFragmentManager().findFragmentById(R.id.navigation_drawer);

		// set up the drawer
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		titleText1 = (TextView) toolbar.findViewById(R.id.toolbar_text1);
		titleText2 = (TextView) toolbar.findViewById(R.id.toolbar_text2);
		registeredTrademark = (TextView) toolbar.findViewById(R.id.registered_trademark);
		if (titleText == null) {
			if (defaultTitle == null) {
				defaultTitle = new Pair<>(getString(R.string.title1), getString(R.string.title2));
			}
			titleText = defaultTitle;
		}
		setTitleText(titleText);
		// toolbarIcon must be set before setToolbarIconListener, which otherwise returns early
		// without updating the icon.
		toolbarIcon = (TextView) toolbar.findViewById(R.id.toolbar_icon);
		setToolbarIconListener(iconListener);
		mNavigationDrawerFragment.setUp(
				R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout),
				toolbar);
        toolbarNotificationCount = (TextView)findViewById(R.id.red_circle_text);
		toolbarNotificationCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mNavigationDrawerFragment.openDrawer();
			}
		});

		mSearchText = (EditText)findViewById(R.id.search_text);
		// The search action runs the current fragment's search and then calls toggleSearch, which
		// closes the bar because it is open while typing; the event is consumed by returning true.
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (EditorInfo.IME_ACTION_SEARCH == actionId){
					if (null != searchingFragment){
						searchingFragment.doSearch();
					}
					toggleSearch(searchButton);
					return true;
				}
				return false;
			}
		});
		contentTarget = (FrameLayout)findViewById(R.id.container);

        // Only on a fresh start: when the support manager already holds restored fragments,
        // neither home nor deep-linked content is added again.
        if (CollectionUtils.isEmpty(getSupportFragmentManager().getFragments())){

            Fragment initialFragment = new HomeFragment();
            try{
                Intent listenTo = getIntent();
                String act = listenTo.getAction();
                // Path segment 1 names the content and an optional segment 2 gives its id.
                // Segments [a, b, 42] give chunk "b/42" and id 42. A non-numeric segment 2 leaves
                // id 0; if the chunk is the calculator url, it gains "/0" and that segment becomes
                // the title.
                if (Intent.ACTION_VIEW.equals(act) ||
                    NOTIFICATION_ACTION.equals(act)){
                    Uri uri = listenTo.getData();
                    if (uri != null){
                        List<String> segments = uri.getPathSegments();
                        DebugModeLogger.log("Deeplink", uri.toString());
                        Fin40ContentStub stub = new Fin40ContentStub();
                        String chunk = segments.get(1);
                        if (segments.size() > 2){
                            try{
                                stub.id = Long.parseLong(segments.get(2));
                                chunk += ("/" + stub.id);
                            } catch (NumberFormatException e){
                                stub.id = 0;
                                if (Fin40ContentStub.ContentType.CALCULATOR.getUrl().equals(chunk)){
                                    chunk += ("/0");
                                    stub.title = segments.get(2);
                                }
                            }
                        }
                        DebugModeLogger.log("Deeplink", chunk);
                        stub.contentType = Fin40ContentStub.ContentType.getByUrl(chunk);
                        // When opened from a notification, the stored alerts are dropped and the
                        // shown notification is cancelled.
                        if (NOTIFICATION_ACTION.equals(act)){
                            getPrefs().edit().remove(Fin40GcmListenerService.KEY_CUR_ALERTS).apply();
                            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(Fin40GcmListenerService.ID_NOTIFICATION);
                        }
                        DebugModeLogger.log("Deeplink Stuff", uri + " " + chunk + " " + stub.contentType.name());
                        if (stub.contentType != null) {
                            // The early return skips the home fragment; the back stack flag makes
                            // Back from this content go to Home through onBackPressed.
                            ignoreNextBackStack = true;
                            showContent(stub);
                            return;
                        }
                    }
                }
            } catch (Exception e){
				DebugModeLogger.stacktrace(e);
            }
            // Untagged, so Home is never added to the back stack.
            showFragment(initialFragment, null);
        }
    }

	/**
	 * Copies string entries from the activity-private preferences into the default shared
	 * preferences, clearing the old file only after the copy is committed, so a failed copy leaves
	 * the originals for the next launch. Returns true when there was nothing to move or both
	 * commits succeed. A non-string value makes getString throw before anything is committed, and
	 * false is returned.
	 */
	private boolean migratePreferences(){
		boolean migrated = false;
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		try{
			if (!sp.getAll().keySet().isEmpty()) {
				SharedPreferences.Editor spe = getPrefs().edit();
				for (String key : sp.getAll().keySet()) {
					String val = sp.getString(key, null);
					if (val != null) {
						spe.putString(key, val);
					}
				}
				if (spe.commit()) {
					if (sp.edit().clear().commit()) {
						migrated = true;
					}
				}
				return migrated;
			}
			return true;
		} catch (Exception e){
			DebugModeLogger.stacktrace(e);
			return false;
		}
	}

	public SharedPreferences getPrefs(){
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Returns true only when Play services report SUCCESS; for a user-resolvable error it shows
	 * the library's dialog with request code 9000, otherwise it just logs.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, 9000)
						.show();
			} else {
				DebugModeLogger.log("APK API", "This device is not supported. No push alerts");
			}
			return false;
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_AUTHTOKEN, authToken);
		outState.putBoolean(KEY_HOMESHOWN, homeIsShown);
	}

	public boolean canUi() {
		return canUi;
	}

	@Override
	protected void onStart() {
		super.onStart();
		canUi = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		canUi = false;
	}

	private String currentMenuItem;

	/**
	 * The selected menu string loses its first character, its non-word characters are stripped,
	 * and "Fragment" is appended to form a class name in the fragments package. "xAbout Us"
	 * becomes AboutUsFragment. A missing class, a non-Fin40Fragment class or a failed constructor
	 * shows a toast. The back stack tag keeps the unstripped name, e.g. "MenuAbout Us".
	 */
	@Override
    public void onNavigationDrawerItemSelected(int position) {
		currentMenuItem = getMenuItems()[position].substring(1);
		DebugModeLogger.log("MENU", currentMenuItem);

		// Menu entries map by name to fragment classes in the fragments package
		Fin40Fragment thisFrag = null;
		try {
			String pack = Fin40Fragment.class.getPackage().getName();
			String menuItem = currentMenuItem.replaceAll("\\W", "");
			String className = menuItem + "Fragment";
			String fullClassName = pack + '.' + className;
			Class<?> fragmentClass = this.getClassLoader().loadClass(fullClassName);
			thisFrag = (Fin40Fragment)fragmentClass.newInstance();
        } catch (Exception e) {
			showMessage("Feature Coming Soon!");
			DebugModeLogger.stacktrace(e);
		}
		if (thisFrag != null) {
			showFragment(thisFrag, "Menu" + currentMenuItem);
		}
    }

	/**
	 * Checks in order: close the drawer, close the search bar, show Home if it has never been
	 * shown and the back stack is empty, and only then the default back behaviour.
	 */
	@Override
	public void onBackPressed() {

		if (mNavigationDrawerFragment.isDrawerOpen()) {
			mNavigationDrawerFragment.closeDrawer();
		} else if (isSearchBarVisible()) {
			hideSearchBar();
		} else if (!homeIsShown && getSupportFragmentManager().getBackStackEntryCount() == 0){
			showFragment(new HomeFragment(), null);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * currentMenuItem becomes null when the drawer has no matching item to select.
	 */
	public void setMenuItem(String menuItem){
		if (mNavigationDrawerFragment.selectItem(menuItem)){
			this.currentMenuItem = menuItem;
		}
		else {
			this.currentMenuItem = null;
		}
	}

	/**
	 * homeWasShown is read before the update, so the first request for Home is not skipped as a
	 * duplicate. With two entries topped by "MenuLearn", another "MenuLearn" returns before the
	 * icon reset and before the back stack flag is cleared.
	 */
	public void showFragment(Fragment newFragment, String tag) {
		boolean homeWasShown = homeIsShown;
		if (newFragment instanceof HomeFragment) {
			homeIsShown = true;
		}
		FragmentManager manager = getSupportFragmentManager();
		int backStack = manager.getBackStackEntryCount();
		if (tag != null) {
			// A tag equal to the current top of the back stack is not added again. With an empty
			// stack, "MenuHome" counts as already shown once Home has been shown. Untagged
			// fragments always replace the content.
			if (backStack == 0 && homeWasShown && tag.equals("MenuHome") ||
					backStack > 0 && tag.equals(manager.getBackStackEntryAt(backStack - 1).getName())){
				DebugModeLogger.log("FRAGMENT", "Not re-adding " + tag);
				return;
			}
		}
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.replace(R.id.container, newFragment, tag);
		if (tag != null && !ignoreNextBackStack) {
			transaction.addToBackStack(tag);
		}
		transaction.commit();
		// Each new fragment starts with no toolbar icon and must register its own listener.
		setToolbarIconListener(null);
		ignoreNextBackStack = false;
	}

	public void setTitleText(Pair<String, String> text){
		setTitleText(text, true);
	}

	/**
	 * A null title falls back to the default. The title is stored even before the views exist; the
	 * trademark view is used unconditionally, so this needs onCreate to have run.
	 */
	public void setTitleText(Pair<String, String> text, boolean trademark){
		text = text == null ? defaultTitle : text;
		titleText = text;
		if (titleText1 != null){
			titleText1.setText(text.first);
			titleText2.setText(text.second);
		}
		if (trademark) {
			registeredTrademark.setVisibility(View.VISIBLE);
		}
		else{
			registeredTrademark.setVisibility(View.GONE);
		}

    }

	private View loadingView = null;
	/**
	 * Keeps at most one loading overlay, placed on top of the container content; calling this
	 * twice replaces the first overlay.
	 */
	public void showLoading(){
		hideLoading();
		loadingView = getLayoutInflater().inflate(R.layout.fragment_loading, contentTarget, false);
		contentTarget.addView(loadingView);
	}

	public void hideLoading(){
		if (loadingView != null){
			contentTarget.removeView(loadingView);
			loadingView = null;
		}
	}

    public String[] getMenuItems(){
        return getResources().getStringArray(R.array.menu_items);
    }

	public boolean isSearchBarVisible(){
		View v = findViewById(R.id.search_wrapper);
		return v.getVisibility() == View.VISIBLE;
	}

	public EditText mSearchText;
	private View searchButton;
	Fin40Fragment searchingFragment;
	/**
	 * The listener calls toggleSearch again with the same view, so each tap flips the button
	 * between the search and close icons and opens or closes the bar. searchingFragment is passed
	 * back so the owning fragment stays recorded.
	 */
	public void toggleSearch(final View view){
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSearch(view);
			}
		};
		if (isSearchBarVisible()){
			changeToolbarIcon(searchingFragment, getResources().getDrawable(R.drawable.vector_search), listener);
			hideSearchBar();
		}
		else{
			changeToolbarIcon(searchingFragment, getResources().getDrawable(R.drawable.vector_x), listener);
			showSearchBar();
		}
	}

	/**
	 * Does nothing if the bar is already visible. The drawers are closed, the box slides from -200
	 * to 0 while the overlay fades to 0.75 over 200 ms, and the text field takes focus with the
	 * keyboard shown.
	 */
	public void showSearchBar(){
		ViewGroup searchWrapper = (ViewGroup)findViewById(R.id.search_wrapper);
		if (searchWrapper.getVisibility() == View.VISIBLE){
			return;
		}
		((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawers();

		ObjectAnimator.ofFloat(findViewById(R.id.search_box), "translationY", -200, 0).setDuration(200).start();
		ObjectAnimator.ofFloat(findViewById(R.id.search_overlay), "alpha", 0, 0.75f).setDuration(200).start();
		searchWrapper.setVisibility(View.VISIBLE);
		mSearchText.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mSearchText, InputMethodManager.SHOW_IMPLICIT);
	}

	public void hideSearchBar(){
		final View searchWrapper = findViewById(R.id.search_wrapper);
		if (searchWrapper.getVisibility() != View.VISIBLE){
			return;
		}
		// The wrapper is hidden only when the slide is past 0.99 of its run, so the box stays
		// visible while it moves away.
		ValueAnimator animator = ObjectAnimator.ofFloat(searchWrapper.findViewById(R.id.search_box), "translationY", -200);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (0.99 < animation.getAnimatedFraction()){
					searchWrapper.setVisibility(View.GONE);
				}
			}
		});
		animator.setDuration(200).start();
		ObjectAnimator.ofFloat(findViewById(R.id.search_overlay), "alpha", 0).setDuration(200).start();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
	}

	/**
	 * Posted to the UI thread, so background work may call it.
	 */
	public void showMessage(final String message){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Fin40Activity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Removes everything in the container, fragment views and loading overlay included, and shows
	 * the message in their place.
	 */
	public void showError(final String message){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				contentTarget.removeAllViews();
				TextView tv = (TextView)getLayoutInflater().inflate(R.layout.view_error, contentTarget, false);
				tv.setText(message);
				contentTarget.addView(tv);
			}
		});
	}

	private TextView toolbarIcon;

	/**
	 * Forwards a tap to the current listener and ignores it when none is set.
	 */
	public void iconClicked(View view){
		if (iconListener != null) {
			iconListener.onToolbarIconClicked();
		}
	}

	private ToolbarIconListener iconListener = null;
	/**
	 * Always hides the search button. The listener's icon is a string resource shown as text in
	 * its color; a null listener or a missing resource leaves the icon hidden with empty text.
	 */
	public void setToolbarIconListener(ToolbarIconListener listener){
		searchButton.setVisibility(View.GONE);
		iconListener = listener;
		if (toolbarIcon == null){
			return;
		}
		String text = "";
		int vis = View.GONE;
		if (iconListener != null){
			try{
				text = getString(iconListener.getToolbarIcon());
				toolbarIcon.setTextColor(iconListener.getToolbarIconColor());
				vis = View.VISIBLE;
			} catch (Resources.NotFoundException e){
				DebugModeLogger.stacktrace(e);
			}
		}
		toolbarIcon.setText(text);
		toolbarIcon.setVisibility(vis);
	}

	/**
	 * A stub without a type is treated as a story. Only story, event and quiz go through those
	 * fragments' own helpers; the others go through showFragment with a fixed tag, or "Tip_7" for
	 * tip 7.
	 */
	public void showContent(Fin40ContentStub stub) {
		if (stub.contentType == null){
			stub.contentType = Fin40ContentStub.ContentType.STORY;
		}
		switch (stub.contentType) {
			case STORY:
				StoryFragment.showStory(this, stub.id);
				break;
			case EVENT:
				EventFragment.showEvent(this, stub.id);
				break;
			case QUIZ:
				QuizFragment.showQuiz(this, stub.id);
				break;
			case CONTEST:
				showFragment(new WinFragment(),"MenuWin");
				break;
			case TIP:
				Fin40Fragment fragment = new TipFragment();
				Bundle args = new Bundle();
				args.putLong("TIP_ID", stub.id);
				fragment.setArguments(args);
				showFragment(fragment, "Tip_" + stub.id);
				break;
			case COMMUNITY:
				showFragment(new CommunityFragment(), "MenuCommunity");
				break;
			case BUDGET_TRACKER:
				showFragment(new BudgetTrackerFragment(), "MenuBudgetTracker");
				break;
			case EVENT_LIST:
				showFragment(new EventsFragment(), "MenuEvents");
				break;
			case CALCULATOR:
				// A positive id is tried first, then the title. If neither finds a calculator
				// there is no break, so control falls into CALCULATOR_LIST and the calculator list
				// is shown.
				Fin40Calculator calc = null;
				if (stub.id > 0){
					calc = CalculatorsFragment.getCalc("" + stub.id);
				}
				if (calc == null){
					calc = CalculatorsFragment.getCalc(stub.title);
				}
				if (calc != null) {
					CalculatorsFragment.showCalc(this, calc);
					break;
				}
			case CALCULATOR_LIST:
				showFragment(new CalculatorsFragment(), "MenuCalculators");
				break;
			case QUIZ_LIST:
				showFragment(new PlayFragment(), "MenuPlay");
				break;
			case STORY_LIST:
				showFragment(new LearnFragment(), "MenuLearn");
				break;
			case ASK_EXPERT:
				showFragment(new AskFragment(), "MenuAsk");
				break;
			case ABOUT_US:
				showFragment(new AboutUsFragment(), "MenuAboutUs");
				break;
			case GLOSSARY:
				showFragment(new GlossaryFragment(), "MenuGlossary");
				break;
			case AUTHOR:
				showFragment(new AuthorsFragment(), "MenuAuthors");
				break;
			case NOTIFICATION:
				showFragment(new NotificationsFragment(), "MenuNotifications");
				break;
			case NOTIFICATION_SETTINGS:
				Fin40Fragment notificationsFragment = new NotificationsFragment();
				Bundle subargs = new Bundle();
				subargs.putBoolean(NotificationsFragment.KEY_SUB_LIST, true);
				notificationsFragment.setArguments(subargs);
				showFragment(notificationsFragment, "MenuNotifications");
				break;
			default:
				DebugModeLogger.log("Bad Type: ", stub.contentType.name());
				showMessage("Not Found");
				break;
		}
	}

	public void shareContent(final Fin40ContentStub stub) {
		shareUrl(stub.getRelativeUrl(), stub.title);
	}

	/**
	 * The link is the protocol, host, '/', path and the given url joined in that order, with
	 * nothing inserted between path and url.
	 */
	public void shareUrl(String url, String title){
		StringBuilder url_builder = new StringBuilder(getString(R.string.deeplink_protocol));
		url_builder.append(getString(R.string.url_deeplink_host))
				.append('/').append(getString(R.string.deeplink_path))
				.append(url);
		shareText(url_builder.toString(), title);
	}

	/**
	 * Sends the text with the title as subject through the system chooser, whose heading quotes
	 * the title.
	 */
	public void shareText(String text, String title) {
		DebugModeLogger.log(text, title);
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "Share \"" + title +"\""));
	}

	/**
	 * The stored token is removed with a synchronous commit before the budget tracker is logged
	 * out.
	 */
	public void logout(){
		authToken = null;
		getPrefs().edit().remove(KEY_AUTHTOKEN).commit();
		BudgetTrackerFragment.logout();
	}

	/**
	 * Call to bring up the keyboard
	 */
	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}

	/**
	 * Call to hide the keyboard
	 *
	 */
	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private ProgressBar searchProgress;

	/**
	 * Records the fragment that owns the search, then clears the toolbar icon listener. The search
	 * button is made visible last because setToolbarIconListener hides it.
	 */
	public void changeToolbarIcon(Fin40Fragment frag, Drawable icon, View.OnClickListener listener){
		searchingFragment = frag;
		setToolbarIconListener(null);
		searchButton.setOnClickListener(null);
		searchButton.setOnClickListener(listener);
		searchButton.setBackgroundDrawable(icon);
		searchButton.setVisibility(View.VISIBLE);
	}

	public void showSearchProgress(){
		searchProgress.setVisibility(View.VISIBLE);
	}

	public void hideSearchProgress(){
		searchProgress.setVisibility(View.GONE);
	}

	/**
	 * getToolbarIcon returns a string resource id shown as text, and getToolbarIconColor a color
	 * value passed to setTextColor.
	 */
	public interface ToolbarIconListener{
		int getToolbarIcon();
		int getToolbarIconColor();
		void onToolbarIconClicked();
	}

	/**
	 * Clears only the in-memory token; unlike logout, the copy in preferences is kept, so the next
	 * fresh onCreate reads it back. The snackbar is shown on the given fragment only when asked.
	 */
	public void invalidateAuthToken(Boolean showLoginSnackbar, Fin40Fragment fragment, ViewGroup root) {
		authToken = null;
		if (showLoginSnackbar) {
			fragment.showLoginSnackbar(root);
		}
	}

}
