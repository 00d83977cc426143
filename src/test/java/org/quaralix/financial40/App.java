package org.quaralix.financial40;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.models.budgetTracker.Fin40Budget;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import middleware.MiddlewareServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does, against the server stand-in, lets its requests finish and
 * reads what the screen shows. Shared by the tests and StartApp.
 */
public final class App {
    public static final String LINK = "https://financial40.quaralix.org/fin40/";

    private App() {
    }

    /** The last start, whose state a test may save. */
    public static ActivityController<Fin40Activity> last;

    /** A new start of the app, optionally from a deep link such as "story/1". */
    public static Fin40Activity start(String path) {
        return start(path, null);
    }

    /** A new start of the app in a new process, back on the screens saved in state, if any. */
    public static Fin40Activity start(String path, Bundle state) {
        MiddlewareServer.ensureStarted();
        // a new process: the data sources are built again from this start
        Fin40Activity.dataSourceFactory = null;
        // and so are the Retrofit client, which keeps the first token it was given, and the device id
        forget(org.quaralix.financial40.utils.RetrofitApis.class, "fin40", "authStr");
        forget(org.quaralix.financial40.managers.RestDataSource.class, "deviceId");
        // and it holds no Budget Tracker data cached for an earlier user
        org.quaralix.financial40.fragments.BudgetTrackerFragment.logout();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Fin40Activity.class);
        if (path != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(LINK + path));
        }
        last = Robolectric.buildActivity(Fin40Activity.class, intent);
        Fin40Activity activity = (null == state ? last.setup() : last.setup(state)).get();
        settle();
        return activity;
    }

    private static void forget(Class<?> holder, String... fields) {
        for (String field : fields) {
            try {
                java.lang.reflect.Field f = holder.getDeclaredField(field);
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the app at the Budget Tracker and logs in through its login screen, with "remember"
     * ticked or not. The server stand-in holds the user "demo" with the password "demo1234".
     */
    public static Fin40Activity login(String username, String password, boolean remember) {
        Fin40Activity activity = start("budget_tracker");
        set(activity, R.id.bt_username, username);
        set(activity, R.id.bt_password, password);
        ((android.widget.CheckBox) activity.findViewById(R.id.bt_remember)).setChecked(remember);
        tap(activity.findViewById(R.id.bt_auth_button));
        return activity;
    }

    /** Starts the app at the Budget Tracker and signs up a new user "Test User", password "secret1". */
    public static Fin40Activity signUp(String username) {
        Fin40Activity activity = start("budget_tracker");
        signUp(activity, username);
        return activity;
    }

    /** Signs up a new user from the shown login screen. */
    public static void signUp(Activity activity, String username) {
        tap(activity.findViewById(R.id.bt_register_button));
        String[] form = {"Test User", username + "@example.org", username, "secret1", "secret1"};
        int[] ids = {R.id.bt_name, R.id.bt_email, R.id.bt_username, R.id.bt_password, R.id.bt_confirm_password};
        for (int i = 0; i < ids.length; i++) {
            set(activity, ids[i], form[i]);
        }
        tap(activity.findViewById(R.id.bt_auth_button));
    }

    /** Offers an expense budget the server does not hold for this user, such as one removed elsewhere. */
    public static void addGoneBudget() {
        Fin40Budget gone = new Fin40Budget();
        gone.id = Long.MAX_VALUE;
        gone.label = "Gone";
        gone.budgetType = Fin40Budget.BudgetType.EXPENSE;
        gone.status = Fin40Budget.BudgetStatus.ACTIVE;
        org.quaralix.financial40.fragments.BudgetTrackerBaseFragment.addBudget(gone);
    }

    /** The screen shown in the content container. */
    public static Fragment shown(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Types the text into the field with the given id. */
    public static void set(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Runs the main looper until the app's request threads have finished and posted. */
    public static void settle() {
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = requestsRunning() ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean requestsRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().matches("Thread-\\d+|Retrofit-(?!Idle$).*")) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the shown text views, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The shown view whose text is the given one. */
    public static TextView withText(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.isShown() && ((TextView) v).getText().toString().equals(text)) {
                return (TextView) v;
            }
        }
        throw new AssertionError("no \"" + text + "\" on the screen: " + texts(activity));
    }

    /** Taps the view with the given text, or the nearest clickable parent, and settles. */
    public static void tap(Activity activity, String text) {
        tap(withText(activity, text));
    }

    public static void tap(View view) {
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        if (!target.performClick()) {
            target = view;
            // list rows are handled by their AdapterView
            while (!(target.getParent() instanceof android.widget.AdapterView)) {
                target = (View) target.getParent();
            }
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        }
        settle();
    }
}
