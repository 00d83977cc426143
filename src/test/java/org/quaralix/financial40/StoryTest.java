/*
 * Robolectric tests of the story screen: its segments and video, threaded comments, related
 * stories and author link, and the posting, liking and reporting of comments by a logged-in demo
 * user. The helpers find a comment's view from its text and decide nesting by walking up the view
 * tree, so a reply is judged by where it is drawn. Tests that change server state post a comment
 * with a unique text, then reload story 4 with App.start to check that the change was kept.
 */
package org.quaralix.financial40;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.fragments.AuthorsFragment;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.quaralix.financial40.LearnTest.animate;
import static org.quaralix.financial40.LearnTest.count;

@RunWith(RobolectricTestRunner.class)
public class StoryTest {
    /** The view of the comment whose text this is. */
    private static View comment(Fin40Activity a, String text) {
        // The comment view is the direct parent of the TextView that holds the text.
        return (View) App.withText(a, text).getParent();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Whether the view with this text sits in the replies of the given comment. */
    private static boolean repliedTo(Fin40Activity a, String text, View parent) {
        // Climbs from the text's view to the first comment_replies_container above it and compares
        // that container's parent with the given comment. A reply nested a level deeper finds its
        // own container first and gives false. A view under no container also gives false, once
        // the walk leaves the view tree.
        for (View v = App.withText(a, text); v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getId() == R.id.comment_replies_container) {
                return v.getParent() == parent;
            }
        }
        return false;
    }

    /** Logs in as the demo user, opens story 4 and posts a new comment there. */
    private static Fin40Activity postComment(String text) {
        // Logs in before opening the story, because liking while logged out only shows a login
        // message.
        App.login("demo", "demo1234", true);
        Fin40Activity a = App.start("story/4");
        App.tap(a.findViewById(R.id.comments_icon));
        ((TextView) a.findViewById(R.id.comment_field)).setText(text);
        App.tap(a.findViewById(R.id.submit_comment_button));
        return a;
    }

    @Test
    public void storyShowsSegmentsVideoThreadedCommentsRelatedAndAuthor() {
        Fin40Activity a = App.start("story/1");
        List<String> t = App.texts(a);
        assertTrue(t.containsAll(Arrays.asList("Build an Emergency Fund", "Three months of expenses, one step at a time",
                "By Maya Chen", "Financial Educator", "Why it matters", "Surprises cost money", "Getting started")));
        // The date is shown as a capitalised month name, a one- or two-digit day and a four-digit
        // year.
        assertTrue(t.stream().anyMatch(s -> s.matches("[A-Z][a-z]+ \\d{1,2}, \\d{4}")));
        assertTrue(t.stream().anyMatch(s -> s.startsWith("A car repair or a lost paycheck")));
        // only the second segment has a video
        assertFalse(((View) App.withText(a, "Why it matters").getParent()).findViewById(R.id.play_button).isShown());
        View video = (View) App.withText(a, "Getting started").getParent();
        assertTrue(video.findViewById(R.id.play_button).isShown());
        // Before the tap, the segment shows its image with a play button; tapping the image brings
        // up the video view.
        assertTrue(video.findViewById(R.id.segment_image).isShown());
        App.tap(video.findViewById(R.id.segment_image));
        assertTrue(video.findViewById(R.id.segment_video).isShown());
        // comment 2 answers Sam's comment 1 and is nested under it
        View sam = comment(a, "I started with $10 a week and it added up fast.");
        // The reply is drawn inside Sam's replies container and carries an "in reply to Sam"
        // label.
        assertTrue(repliedTo(a, "Great start, Sam! Consistency matters most.", sam));
        assertTrue(t.contains("in reply to Sam"));
        // A top-level comment is not nested under Sam's.
        assertFalse(repliedTo(a, "Where should I keep the fund?", sam));

        App.tap(a.findViewById(R.id.likes_icon));
        // Liking while logged out shows the login message.
        assertTrue(App.texts(a).contains("You must be logged in"));

        App.tap(a, "Understanding Your Credit Score");
        // A related story opens a fragment tagged with its id, Story_2.
        assertEquals("Story_2", App.shown(a).getTag());
        assertTrue(App.texts(a).contains("What lenders see \u2014 and how to improve it"));
        // The story is opened again to reach its byline, because the related story now fills the
        // screen.
        a = App.start("story/1");
        App.tap(a.findViewById(R.id.story_byline));
        assertTrue(App.shown(a) instanceof AuthorsFragment);
        assertTrue(App.texts(a).contains("Luis Ortega"));
    }

    @Test
    public void commentAndAReplyToItArePostedAndKept() {
        // nanoTime makes the text unique, so comment finds only the one posted in this run.
        String text = "Comment " + System.nanoTime();
        Fin40Activity a = postComment(text);
        View posted = comment(a, text);
        // The new comment is shown under the logged-in user's display name.
        assertEquals("Demo User", text(posted, R.id.comment_user));
        // a reply the server refuses is taken off the screen again
        App.tap(posted.findViewById(R.id.comment_reply_container));
        ((TextView) posted.findViewById(R.id.comment_reply_field)).setText(" ");
        App.tap(posted.findViewById(R.id.submit_reply_button));
        // A blank reply is refused by the server and its view removed, leaving the replies
        // container empty.
        assertEquals(0, ((ViewGroup) posted.findViewById(R.id.comment_replies_container)).getChildCount());
        // replying to a comment of this visit needs the id the server gave it
        App.tap(posted.findViewById(R.id.comment_reply_container));
        ((TextView) posted.findViewById(R.id.comment_reply_field)).setText("Re: " + text);
        App.tap(posted.findViewById(R.id.submit_reply_button));
        // The accepted reply is nested under the comment just posted.
        assertTrue(repliedTo(a, "Re: " + text, posted));

        a = App.start("story/4");
        // After a fresh start, both are read back from the server, with the reply still nested and
        // labelled with the author it answers.
        assertTrue(repliedTo(a, "Re: " + text, comment(a, text)));
        assertTrue(App.texts(a).contains("in reply to Demo User"));
    }

    @Test
    public void storyAndCommentLikesToggleAndAReportedCommentAwaitsReview() {
        String text = "Comment " + System.nanoTime();
        Fin40Activity a = postComment(text);
        int likes = count(a, R.id.likes_counter);
        // Whether the story is already liked is read from the icon, because earlier runs may have
        // liked story 4 as the demo user.
        boolean liked = R.drawable.vector_like_filled == LearnTest.icon(a, R.id.likes_icon);
        App.tap(a.findViewById(R.id.likes_icon));
        animate();
        // The expected count moves one step against that state: from 5 likes and not liked, a tap
        // gives 6; from 5 likes and liked, it gives 4.
        int now = likes + (liked ? -1 : 1);
        assertEquals(now, count(a, R.id.likes_counter));
        View posted = comment(a, text);
        App.tap(posted.findViewById(R.id.comment_like_container));
        animate();
        // The new comment had no likes, so one tap flips the label to Unlike and the counter to 1.
        assertEquals("Unlike", text(posted, R.id.comment_like));
        assertEquals("1", text(posted, R.id.comment_like_counter));

        a = App.start("story/4");
        // A fresh start shows the same story count and the comment still liked, so both were
        // saved.
        assertEquals(now, count(a, R.id.likes_counter));
        posted = comment(a, text);
        assertEquals("Unlike", text(posted, R.id.comment_like));
        App.tap(posted.findViewById(R.id.comment_report_container));
        // Reporting replaces the comment's text on screen with the pending notice.
        assertEquals("This comment is pending review.", text(posted, R.id.comment));
        a = App.start("story/4");
        // Once the story is reloaded, the reported comment's text is no longer shown.
        assertFalse(App.texts(a).contains(text));
    }
}
