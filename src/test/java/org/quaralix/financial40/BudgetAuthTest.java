/*
 * Drives the Budget Tracker's login and sign-up screens through App and checks three things: when
 * the shared submit button is enabled, which server refusals show up as toasts, and what a fresh
 * start keeps. Each App.start acts as a new process, so a second start within a test shows whether
 * the login token was kept. The tests make new usernames from System.nanoTime so that they never
 * collide with users created by earlier runs. The preset login is "demo" with "demo1234".
 */
package org.quaralix.financial40;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.fragments.BudgetTrackerFragment;
import org.quaralix.financial40.fragments.BudgetTrackerLoginFragment;
import org.quaralix.financial40.fragments.BudgetTrackerSignupFragment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BudgetAuthTest {


    /**
     * Both the login and sign-up forms submit through bt_auth_button, so this reads the state of
     * whichever form is shown.
     */
    private static boolean canSubmit(Fin40Activity activity) {
        return activity.findViewById(R.id.bt_auth_button).isEnabled();
    }

    @Test
    public void budgetTrackerWithoutLoginOpensTheLoginScreen() {
        Fin40Activity activity = App.start("budget_tracker");
        assertTrue(App.shown(activity) instanceof BudgetTrackerLoginFragment);
        // Submit stays disabled until both the username and the password hold text.
        assertFalse(canSubmit(activity));
        App.set(activity, R.id.bt_username, "demo");
        assertFalse(canSubmit(activity));
        App.set(activity, R.id.bt_password, "demo1234");
        assertTrue(canSubmit(activity));
    }

    @Test
    public void signUpChecksTheFormThenLogsTheNewUserIn() {
        Fin40Activity activity = App.start("budget_tracker");
        App.tap(activity.findViewById(R.id.bt_register_button));
        assertTrue(App.shown(activity) instanceof BudgetTrackerSignupFragment);
        App.set(activity, R.id.bt_name, "Test User");
        App.set(activity, R.id.bt_email, "not-an-email");
        App.set(activity, R.id.bt_username, "demo");
        App.set(activity, R.id.bt_password, "secret1");
        assertFalse(canSubmit(activity));
        // Fields are checked as they change. Once every field holds text, the bad email address is
        // reported first. After it is corrected, the mismatched confirmation is reported.
        App.set(activity, R.id.bt_confirm_password, "secret2");
        assertTrue(App.texts(activity).contains("Invalid email address"));
        App.set(activity, R.id.bt_email, "test@example.org");
        assertTrue(App.texts(activity).contains("Passwords do not match"));
        assertFalse(canSubmit(activity));
        App.set(activity, R.id.bt_confirm_password, "secret1");
        // With every field valid, the error line is hidden as well as the button enabled.
        assertFalse(activity.findViewById(R.id.register_error).isShown());
        assertTrue(canSubmit(activity));

        // the server refuses a taken username with its own message
        App.tap(activity.findViewById(R.id.bt_auth_button));
        assertEquals("That username is already taken", ShadowToast.getTextOfLatestToast());
        // A refused sign-up stores no token on the activity.
        assertNull(activity.authToken);

        // A nanoTime-based username is new to the server, so this second submit succeeds and opens
        // the overview.
        App.set(activity, R.id.bt_username, "u" + System.nanoTime());
        App.tap(activity.findViewById(R.id.bt_auth_button));
        assertTrue(App.shown(activity) instanceof BudgetTrackerFragment);
        assertTrue(App.texts(activity).contains("Welcome Test User"));
    }

    @Test
    public void logInShowsTheServersRefusalAndIsRememberedOnlyWhenTicked() {
        Fin40Activity activity = App.login("demo", "wrong", true);
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        // The refusal leaves the login form in place, even with "remember" ticked.
        assertTrue(App.shown(activity) instanceof BudgetTrackerLoginFragment);

        activity = App.login("demo", "demo1234", false);
        assertTrue(App.texts(activity).contains("Welcome Demo User"));
        // A fresh start after an unticked login shows the login screen again, so the token was not
        // kept.
        assertTrue(App.shown(App.start("budget_tracker")) instanceof BudgetTrackerLoginFragment);

        App.login("demo", "demo1234", true);
        // After a ticked login, a fresh start goes straight to the signed-in overview.
        assertTrue(App.texts(App.start("budget_tracker")).contains("Welcome Demo User"));
    }

    @Test
    public void logOutDropsTheTokenAndWhatWasLoadedForTheUser() {
        Fin40Activity activity = App.login("demo", "demo1234", true);
        // Opening the challenges screen loads demo's challenges, so that the next user's check
        // below means something.
        App.tap(activity.findViewById(R.id.challenge_link));
        activity.onBackPressed();
        App.settle();
        // The level image leads to the screen that offers "Log Out".
        App.tap(activity.findViewById(R.id.level_image));
        App.tap(activity, "Log Out");
        assertNull(activity.authToken);
        assertTrue(App.shown(activity) instanceof BudgetTrackerLoginFragment);

        // the next user of this run does not see demo's passed challenge
        App.signUp(activity, "u" + System.nanoTime());
        // nor demo's list toggle on the empty overview
        assertFalse(activity.findViewById(R.id.toolbar_icon).isShown());
        App.tap(activity.findViewById(R.id.challenge_link));
        // A challenge row's text puts its name and points on two lines; its parent row holds the
        // failed marker.
        View passed = (View) App.withText(activity, "No-Spend Weekend\n30 points").getParent();
        assertFalse(passed.findViewById(R.id.bt_challenge_failed).isShown());
        // Logging out also dropped the remembered token, so a fresh start asks for a login.
        assertTrue(App.shown(App.start("budget_tracker")) instanceof BudgetTrackerLoginFragment);
    }
}
