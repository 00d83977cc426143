/*
 * Drives the challenge grid, challenge enrolment and the level screen through the UI under
 * Robolectric. Some tests use the demo account as it is; others sign up a new account named from
 * the nanosecond clock, so each run builds its own budget and spending. A budget is created and
 * spent against through the overview's forms, then a challenge is started from its detail screen.
 * Helpers choose a budget and press a button, and read the state glyph laid over a challenge's
 * tile.
 */
package org.quaralix.financial40;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.views.widgets.GridSpinner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {
    /**
     * A tile's text is the title and its points joined by a newline, so every lookup uses the
     * whole two-line string.
     */
    private static final String WEEK = "Budget Week\n50 points", NO_SPEND = "No-Spend Weekend\n30 points";

    /** Picks the first budget of the shown spinner and presses the given button. */
    private static void pickBudgetAndPress(Fin40Activity activity, int button) {
        ((Spinner) activity.findViewById(R.id.bt_transaction_category)).setSelection(1);
        // Settling lets the selection's effects, such as enabling the button, take place before
        // the check that follows.
        App.settle();
        // Fails early if picking a budget did not enable the button, rather than tapping a
        // disabled view.
        assertTrue(activity.findViewById(button).isEnabled());
        App.tap(activity.findViewById(button));
    }

    /** The glyph over a challenge's image in the grid, or null when none is shown. */
    private static TextView glyph(Fin40Activity activity, String title) {
        // Walks from the title's view up to its tile, then down to the failed marker, which is a
        // container whose first child is the glyph text. isShown is false when the marker or any
        // ancestor is hidden, so a tile with no state gives null.
        View failed = ((View) App.withText(activity, title).getParent()).findViewById(R.id.bt_challenge_failed);
        return failed.isShown() ? (TextView) ((ViewGroup) failed).getChildAt(0) : null;
    }

    private static void assertGlyph(Fin40Activity activity, String title, int glyph, int color) {
        TextView shown = glyph(activity, title);
        // Compares against the string and colour resources rather than literals, so the check
        // follows the app's own values.
        assertEquals(activity.getString(glyph), shown.getText().toString());
        assertEquals(activity.getResources().getColor(color), shown.getCurrentTextColor());
    }

    @Test
    public void challengesShowTheirImageTitleAndState() {
        // The demo account already has challenge data: three challenges, one of them passed.
        Fin40Activity activity = App.login("demo", "demo1234", false);
        App.tap(activity.findViewById(R.id.challenge_link));
        // The grid's adapter count, not the visible children, so tiles off screen still count.
        assertEquals(3, ((GridView) activity.findViewById(R.id.challenge_grid)).getCount());
        View week = (View) App.withText(activity, WEEK).getParent();
        assertNotNull(((ImageView) week.findViewById(R.id.bt_challenge_image)).getDrawable());
        // A challenge the account has not started has neither a glyph nor a progress bar.
        assertNull(glyph(activity, WEEK));
        assertFalse(week.findViewById(R.id.bt_challenge_progress_wrapper).isShown());
        // A passed challenge shows a check in the success colour.
        assertGlyph(activity, NO_SPEND, R.string.icon_check, R.color.dark_success);
    }

    @Test
    public void startingAChallengeReloadsItActiveOrFailedBySpending() {
        // an expense budget with $35.00 spent today, made through the overview's forms
        Fin40Activity activity = App.signUp("u" + System.nanoTime());
        App.tap(activity.findViewById(R.id.add_transaction_button));
        App.tap(activity.findViewById(R.id.bt_new_category));
        App.set(activity, R.id.bt_category_name, "Food");
        App.set(activity, R.id.bt_category_target, "$300.00");
        ((GridSpinner) activity.findViewById(R.id.bt_category_icon)).setSelection(0);
        ((GridSpinner) activity.findViewById(R.id.bt_category_color)).setSelection(0);
        // Saving the new budget returns to the transaction form, where the amount is entered next.
        App.tap(activity.findViewById(R.id.bt_category_save));
        App.set(activity, R.id.bt_transaction_amount, "$35.00");
        // Records $35.00 against the new budget. The challenge checks below are based on this
        // spending.
        pickBudgetAndPress(activity, R.id.bt_transaction_save);

        App.tap(activity.findViewById(R.id.challenge_link));
        App.tap(activity, WEEK);
        List<String> texts = App.texts(activity);
        assertTrue(texts.containsAll(Arrays.asList("Stay within your budget for a whole week", "50", "7 days",
                "How it works", "Rules", "Start Challenge")));
        assertTrue(texts.contains("Pick an expense budget. Keep spending under a week's share of its monthly target."));
        // Start stays disabled until a budget is picked.
        assertFalse(activity.findViewById(R.id.bt_challenge_button).isEnabled());
        // $35.00 of a week's $70.00 share of $300.00
        pickBudgetAndPress(activity, R.id.bt_challenge_button);
        // After a start succeeds, the detail screen reloads as the active challenge and shows the
        // budget's name and the full seven days.
        assertTrue(App.texts(activity).containsAll(Arrays.asList("YOU ARE TAKING THIS CHALLENGE", "Days Left:", "7", "Food")));
        // Progress is spending over the week's share: 35 / 70 = 0.5, shown as 50.
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.bt_challenge_progress)).getProgress());
        // An active challenge hides the enrol block, so it cannot be started twice.
        assertFalse(activity.findViewById(R.id.bt_challenge_enroll).isShown());

        // spending anything fails a no-spend challenge, which may be started again
        activity.onBackPressed();
        App.settle();
        App.tap(activity, NO_SPEND);
        // The budget already has $35.00 spent today, so the no-spend challenge fails as soon as it
        // starts.
        pickBudgetAndPress(activity, R.id.bt_challenge_button);
        assertTrue(App.texts(activity).contains("BETTER LUCK NEXT TIME.\nYou may restart this challenge to try again."));
        // The enrol block comes back after a failure, which is what allows a restart.
        assertTrue(activity.findViewById(R.id.bt_challenge_enroll).isShown());

        activity.onBackPressed();
        App.settle();
        View week = (View) App.withText(activity, WEEK).getParent();
        // Back on the grid, the active week challenge now shows its progress bar.
        assertTrue(week.findViewById(R.id.bt_challenge_progress_wrapper).isShown());
        // The failed no-spend challenge shows an X in the error colour.
        assertGlyph(activity, NO_SPEND, R.string.icon_x, R.color.dark_error);
    }

    @Test
    public void aRefusedStartShowsTheServersMessage() {
        Fin40Activity activity = App.signUp("u" + System.nanoTime());
        // Sets up a budget for this new account that the server refuses when it is used for the
        // challenge.
        App.addGoneBudget();
        App.tap(activity.findViewById(R.id.challenge_link));
        App.tap(activity, WEEK);
        pickBudgetAndPress(activity, R.id.bt_challenge_button);
        // The server's message is shown as a toast, word for word.
        assertEquals("Please choose an expense budget", ShadowToast.getTextOfLatestToast());
        // A refused start leaves the enrol block in place, so the user can pick another budget.
        assertTrue(activity.findViewById(R.id.bt_challenge_enroll).isShown());
    }

    @Test
    public void levelShowsPointsAndTheBadgesOfPassedChallenges() {
        Fin40Activity activity = App.login("demo", "demo1234", false);
        // The level image in the toolbar opens the level screen.
        App.tap(activity.findViewById(R.id.level_image));
        assertTrue(App.texts(activity).containsAll(Arrays.asList("Starter", "Points: 30", "Next rank at: 100",
                "Every saver starts here.", "Badges Earned")));
        assertTrue(activity.findViewById(R.id.bt_level_image).isShown());
        ViewGroup badges = (ViewGroup) activity.findViewById(R.id.bt_level_badges);
        // One badge, matching the single challenge the demo account shows as passed.
        assertEquals(1, badges.getChildCount());
        // Each badge is a container whose first child is the badge's image.
        assertTrue(((ViewGroup) badges.getChildAt(0)).getChildAt(0) instanceof ImageView);
    }
}
