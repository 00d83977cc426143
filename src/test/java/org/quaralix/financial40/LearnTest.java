/*
 * Checks the Learn screen: newest stories first with their counters, then categories, then search,
 * and like and share from the list. Only categories with stories are shown. Search results appear
 * under a header, and a reused row keeps its quote block correct. Like and share need a login and
 * are kept by the server, so each test starts Learn again to read the stored values. count and
 * icon read the first view with an id, which is the newest story's row.
 */
package org.quaralix.financial40;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.fragments.BudgetTrackerLoginFragment;
import org.quaralix.financial40.models.Fin40StoryPreview;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LearnTest {
    /**
     * The newest story's title, which is also the first row on Learn.
     */
    static final String FIRST = "Build an Emergency Fund";

    /** Lets the like animations end (the like flips when they do) and their requests come back. */
    static void animate() {
        // Ten idle steps of 100 ms, one second of simulated time, let the like animation finish
        // and its request's reply be handled.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        App.settle();
    }

    /** The number shown by the first view with this id (the first story's row on Learn). */
    static int count(Activity a, int id) {
        // The counter's text must be a plain integer, or parseInt throws.
        return Integer.parseInt(((TextView) a.findViewById(id)).getText().toString());
    }

    static int icon(Activity a, int id) {
        // Gives the drawable's source resource id, so the filled and outline icons can be told
        // apart.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void newListsStoriesNewestFirstAndCategoriesWithStoriesOpenTheirStories() {
        Fin40Activity a = App.start("learn");
        // The story list is the first child of the list container.
        Adapter stories = ((ListView) ((ViewGroup) a.findViewById(R.id.list_container)).getChildAt(0)).getAdapter();
        for (int i = 1; i < stories.getCount(); i++) {
            // Each publishDate is no greater than the one before it, which is newest first; equal
            // dates pass.
            assertTrue(((Fin40StoryPreview) stories.getItem(i - 1)).publishDate >= ((Fin40StoryPreview) stories.getItem(i)).publishDate);
        }
        // The oldest story comes last.
        assertEquals("Paying Off Student Loans", ((Fin40StoryPreview) stories.getItem(stories.getCount() - 1)).title);
        Fin40StoryPreview first = (Fin40StoryPreview) stories.getItem(0);
        List<String> t = App.texts(a);
        // the newest story's row: title, subtitle, date, then its likes, shares and comments
        int row = t.indexOf(FIRST);
        // publishDate is in seconds, so it is multiplied by 1000 to get the milliseconds Date
        // expects.
        assertEquals(new SimpleDateFormat("MMM d, yyyy").format(new Date(first.publishDate * 1000)), t.get(row + 2));
        // The three counters follow the title, subtitle and date in the row's text order.
        assertEquals(Arrays.asList("" + first.ttl_likes, "" + first.ttl_shares, "" + first.ttl_comments), t.subList(row + 3, row + 6));

        App.tap(a, "Categories");
        t = App.texts(a);
        assertTrue(t.contains("Saving") && t.contains("Borrowing") && t.contains("Budgeting"));
        // the server's category without stories is left off
        assertFalse(t.contains("Retirement"));
        // Opening a category lists only that category's stories.
        App.tap(a, "Borrowing");
        t = App.texts(a);
        assertTrue(t.contains("Understanding Your Credit Score") && t.contains("Paying Off Student Loans"));
        assertFalse(t.contains(FIRST));
    }

    private static void search(Fin40Activity a, String term) {
        App.tap(a.findViewById(R.id.search_icon));
        // mSearchText is the activity's search field, opened by the search icon.
        a.mSearchText.setText(term);
        // Simulates the keyboard's search key, which runs the search.
        a.mSearchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        App.settle();
    }

    @Test
    public void searchListsTheMatchingStoriesUnderAResultsHeader() {
        Fin40Activity a = App.start("learn");
        // the results replace the categories grid
        App.tap(a, "Categories");
        search(a, "emergency");
        List<String> t = App.texts(a);
        // The header shows the term and the number of matches.
        assertTrue(t.contains("Search results for: emergency (1)"));
        assertTrue(t.contains(FIRST));
        // Matching rows also show a snippet of the story's text.
        assertTrue(t.stream().anyMatch(s -> s.contains("An emergency fund keeps you")));
        assertFalse(t.contains("The 50/30/20 Budget"));

        // a result's row reused for one with a quote shows the quote
        search(a, "paycheck");
        // The header's parent is the results list.
        ListView list = (ListView) App.withText(a, "Search results for: paycheck (2)").getParent();
        // The list adapter is unwrapped past the header, so positions 0 and 1 are results, not the
        // header.
        ListAdapter results = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Result 1 has no quote, so its quote block is hidden. The row is not attached to a
        // window, so isShown is false here in any case.
        View row = results.getView(1, null, list);
        assertFalse(row.findViewById(R.id.story_search_block).isShown());
        row = results.getView(0, row, list);
        // Result 0 is bound into the same recycled row, and its quote block must be made visible
        // again; getVisibility is checked because the row is detached.
        assertEquals(View.VISIBLE, row.findViewById(R.id.story_search_block).getVisibility());

        search(a, "zzqx");
        t = App.texts(a);
        // A search with no matches still shows the header, with a count of 0.
        assertTrue(t.contains("Search results for: zzqx (0)"));
        assertFalse(t.contains(FIRST));
    }

    @Test
    public void likeFromTheListAsksToLogInOrIsKeptByTheServer() {
        Fin40Activity a = App.start("learn");
        App.tap(a.findViewById(R.id.like_group));
        // Liking without a login shows a prompt instead of changing the like.
        assertTrue(App.texts(a).contains("You must be logged in"));
        App.tap(a, "LOGIN");
        assertTrue(App.shown(a) instanceof BudgetTrackerLoginFragment);

        // Logs in as the demo account, then starts Learn again so the list reflects that user.
        App.login("demo", "demo1234", true);
        a = App.start("learn");
        int likes = count(a, R.id.likes_counter);
        // Works from the current state, because earlier runs may have left the story liked or not.
        boolean liked = R.drawable.vector_like_filled == icon(a, R.id.likes_icon);
        App.tap(a.findViewById(R.id.like_group));
        animate();
        // A like toggles: when the story was already liked the count drops by one, otherwise it
        // rises by one. For example, 4 liked gives 3.
        int now = likes + (liked ? -1 : 1);
        assertEquals(now, count(a, R.id.likes_counter));
        // A new start reads the counters from the server again, so this checks that the change was
        // stored.
        a = App.start("learn");
        assertEquals(now, count(a, R.id.likes_counter));
        // The icon shows the opposite state to the one before the tap.
        assertEquals(liked ? R.drawable.vector_like : R.drawable.vector_like_filled, icon(a, R.id.likes_icon));
    }

    @Test
    public void shareFromTheListSendsTheStoryLinkAndIsCounted() {
        App.login("demo", "demo1234", true);
        Fin40Activity a = App.start("learn");
        int shares = count(a, R.id.shares_counter);
        App.tap(a.findViewById(R.id.share_group));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the link root followed by the story's path with a trailing slash.
        assertEquals(App.LINK + "story/1/", send.getStringExtra(Intent.EXTRA_TEXT));
        a = App.start("learn");
        // The server counts each share, so a reload shows one more.
        assertEquals(shares + 1, count(a, R.id.shares_counter));
        // Once the user has shared, the share icon turns green.
        assertEquals(R.drawable.vector_share_green, icon(a, R.id.shares_icon));
    }
}
