/*
 * Checks the home dashboard (unread badge, featured story, overlay image), then that each tile and
 * each drawer entry opens its screen. Back from each one must return to Home. Also checks that
 * links shared from the toolbar reopen the same screen. share taps the toolbar icon and unwraps
 * the chooser to return the ACTION_SEND intent. The last test feeds that intent's link text back
 * in as a deep link.
 */
package org.quaralix.financial40;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.fragments.*;
import org.quaralix.financial40.models.Fin40ContentStub;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Taps the toolbar icon and returns the ACTION_SEND intent of the chooser it starts. */
    static Intent share(Fin40Activity activity) {
        App.tap(activity.findViewById(R.id.toolbar_icon));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share action starts a chooser, and the real send intent travels inside it as
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void homeShowsTheDashboardAndEachTileOpensItsScreen() throws Exception {
        // a device the server has not seen yet has all three notifications unread
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "home" + System.nanoTime());
        // A null link starts the app on Home.
        Fin40Activity activity = App.start(null);
        TextView badge = (TextView) activity.findViewById(R.id.red_circle_text);
        assertTrue(badge.isShown());
        // The badge shows the count of unread notifications as text.
        assertEquals("3", badge.getText().toString());
        List<String> texts = App.texts(activity);
        assertTrue(texts.containsAll(Arrays.asList("Build an Emergency Fund", "Three months of expenses, one step at a time")));
        ImageView image = (ImageView) activity.findViewById(R.id.overlay_image);
        // The overlay image loads in the background, so this polls up to 100 times, 50 ms apart,
        // for about five seconds in all, settling the UI each time.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            App.settle();
        }
        assertNotNull(image.getDrawable());

        // The expected fragment for each tile, in the grid's reading order.
        List<Class<?>> opened = Arrays.asList(QuizFragment.class, EventFragment.class, TipFragment.class,
                WinFragment.class, StoryFragment.class, CommunityFragment.class, BudgetTrackerFragment.class,
                CalculatorFragment.class, AskFragment.class, GlossaryFragment.class, AboutUsFragment.class);
        for (int i = 0; i < opened.size(); i++) {
            // The grid is looked up again on every pass, after the back press of the previous one.
            ViewGroup grid = (ViewGroup) activity.findViewById(R.id.tile_grid);
            // The grid's rows hold two tiles each: row i / 2, column i % 2. For example, i = 5 is
            // row 2, column 1.
            View tile = ((ViewGroup) grid.getChildAt(i / 2)).getChildAt(i % 2);
            // Each tile's tag is the content stub it opens, which also gives the failure message
            // its content type.
            Fin40ContentStub stub = (Fin40ContentStub) tile.getTag();
            // the tip of the week sits in its own image tile
            assertEquals(stub.contentType == Fin40ContentStub.ContentType.TIP, tile instanceof ImageView);
            App.tap(tile);
            // The seventh tile (i == 6) is the Budget Tracker, which may show its login screen to
            // a user who is not logged in.
            assertTrue(stub.contentType + " opened " + App.shown(activity), opened.get(i).isInstance(App.shown(activity))
                    || i == 6 && App.shown(activity) instanceof BudgetTrackerLoginFragment);
            activity.onBackPressed();
            App.settle();
            // Back from each tile's screen must return to Home before the next tile is tapped.
            assertTrue(App.shown(activity) instanceof HomeFragment);
        }
        // The featured story's title is itself a link to the story.
        App.tap(activity, "Build an Emergency Fund");
        assertTrue(App.shown(activity) instanceof StoryFragment);
        assertTrue(App.texts(activity).contains("Why it matters"));
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndBackReturns() {
        Fin40Activity activity = App.start(null);
        ListView menu = (ListView) activity.findViewById(R.id.navigation_drawer);
        // Starts at 1 to skip entry 0, which is Home.
        for (int i = 1; i < menu.getCount(); i++) {
            menu.performItemClick(null, i, i);
            App.settle();
            // the entry names its fragment class; the Budget Tracker asks a new user to log in first
            String name = ((String) menu.getItemAtPosition(i)).replaceAll("\\W", "") + "Fragment";
            Fragment screen = App.shown(activity);
            // The expected class name is the entry's text with non-word characters removed, plus
            // "Fragment". For example, "Budget Tracker" gives BudgetTrackerFragment.
            assertTrue(name + " showed " + screen, name.equals(screen.getClass().getSimpleName())
                    || screen instanceof BudgetTrackerLoginFragment);
            // The drawer marks the entry just clicked as checked.
            assertEquals(i, menu.getCheckedItemPosition());
        }
        activity.onBackPressed();
        App.settle();
        // After one back press, Glossary is shown and the drawer's checked entry follows it.
        assertTrue(App.shown(activity) instanceof GlossaryFragment);
        assertEquals("Glossary", menu.getItemAtPosition(menu.getCheckedItemPosition()));
        menu.performItemClick(null, 0, 0);
        App.settle();
        // Entry 0 opens Home.
        assertTrue(App.shown(activity) instanceof HomeFragment);
    }

    @Test
    public void sharedLinksOpenTheSameScreen() {
        Intent home = share(App.start(null));
        // Sharing from Home sends the app's name as the subject and the bare link root as the
        // text.
        assertEquals("Financial 4.0", home.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(App.LINK, home.getStringExtra(Intent.EXTRA_TEXT));
        // An empty path after the link root opens Home, the same screen that was shared.
        assertTrue(App.shown(App.start("")) instanceof HomeFragment);

        Intent tip = share(App.start("tip/1"));
        assertEquals("Round Up Your Savings", tip.getStringExtra(Intent.EXTRA_SUBJECT));
        String link = tip.getStringExtra(Intent.EXTRA_TEXT);
        // A shared screen's link begins with the link root, and the rest of it is the deep-link
        // path.
        assertTrue(link, link.startsWith(App.LINK));
        Fin40Activity again = App.start(link.substring(App.LINK.length()));
        // Opening the shared path again gives a tip fragment whose TIP_ID argument is 1, the tip
        // that was shared.
        assertEquals(1, App.shown(again).getArguments().getLong("TIP_ID"));
        assertTrue(App.texts(again).contains("ROUND UP YOUR SAVINGS"));
    }
}
