/*
 * Opens each content screen by deep link or from Home and checks its text, its HTML rendering and
 * the images it loads from the server. loaded polls the main looper until each image view is both
 * shown and drawn. On failure it reports the view by its resource name. The glossary test needs a
 * tall screen and relies on only one definition being open at a time. The ask tests cover the
 * form's checks, the remembered email, and a refusal from the server.
 */
package org.quaralix.financial40;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.views.widgets.ImageOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Community, tip, about us, authors, glossary and ask the expert. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    /** Waits until Picasso has put the server's image into each view and it is shown. */
    private static void loaded(ImageView... views) {
        for (ImageView v : views) {
            // Up to 100 rounds of 250 ms of simulated time, about 25 seconds, for each view. The
            // loop stops early once the view is shown and has a drawable.
            for (int i = 0; i < 100 && !(v.isShown() && v.getDrawable() != null); i++) {
                // Picasso hands loaded images over in batches after a delay
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                App.settle();
            }
            // The view's resource entry name goes into the assertion messages, so a failure says
            // which image did not load.
            String name = v.getResources().getResourceEntryName(v.getId());
            assertTrue(name + " shown", v.isShown());
            assertNotNull(name + " drawn", v.getDrawable());
        }
    }

    /** The definition part of a glossary term's row. */
    private static View definition(Fin40Activity a, String term) {
        // The term's view sits two levels below its row, and the row also holds the definition
        // block.
        return ((View) App.withText(a, term).getParent().getParent()).findViewById(R.id.glossary_extra);
    }

    @Test
    public void communityShowsTitleBodyAndImage() {
        Fin40Activity a = App.start("community_story");
        assertTrue(App.texts(a).containsAll(Arrays.asList("Giving Back in Springfield",
                "Our staff volunteered 1,200 hours this year teaching money skills in local schools.")));
        // The community image comes from the server, so the test waits for it before checking.
        loaded((ImageView) a.findViewById(R.id.community_image));
    }

    @Test
    public void tipTileShowsTitleFirstSegmentAndRelated() {
        Fin40Activity a = App.start(null);
        // The tip of the week is opened from its image tile on Home.
        App.tap(a.findViewById(R.id.tow_image));
        List<String> t = App.texts(a);
        assertTrue(t.contains("ROUND UP YOUR SAVINGS"));
        // The first segment's HTML paragraph renders with two trailing newlines, as Html.fromHtml
        // ends a paragraph.
        assertTrue(t.contains("Round every purchase up to the next dollar and move the difference into savings.\n\n"));
        // No raw tags are left in any shown text.
        assertFalse(t.toString().contains("<p>"));
        assertTrue(t.containsAll(Arrays.asList("Related", "Build an Emergency Fund")));
        // ImageOverlay exposes its inner image view as a field, and that is what gets waited on.
        loaded(((ImageOverlay) a.findViewById(R.id.tip_overlay)).imageView);
        App.tap(a, "Build an Emergency Fund");
        // Related stories open a fragment tagged with the content type and its id.
        assertEquals("Story_1", App.shown(a).getTag());
    }

    @Test
    public void aboutUsShowsTitleTextImageAndBothLogos() {
        Fin40Activity a = App.start("about_us");
        assertTrue(App.texts(a).containsAll(Arrays.asList("About Your Credit Union",
                "We are a member-owned, not-for-profit credit union serving Springfield since 1952.")));
        // About us waits on three images: the screen's own image, the credit union's logo and the
        // NCUA logo.
        loaded((ImageView) a.findViewById(R.id.aboutus_image), (ImageView) a.findViewById(R.id.cu_logo),
                (ImageView) a.findViewById(R.id.aboutus_ncua));
    }

    @Test
    public void authorsShowBylineAndHtmlBio() {
        Fin40Activity a = App.start("authors");
        List<String> t = App.texts(a);
        assertTrue(t.containsAll(Arrays.asList("Maya Chen", "Financial Educator", "Luis Ortega", "Loan Officer",
                "Priya Nair", "Certified Financial Planner")));
        assertTrue(t.contains("Luis helps members compare loans and understand their credit.\n\n"));
        assertFalse(t.toString().contains("<p>"));
        // The author's photo is found through the row, two levels above the name's text view.
        loaded((ImageView) ((View) App.withText(a, "Priya Nair").getParent().getParent()).findViewById(R.id.by_image));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void glossaryHasLetterHeadersAndOpensOneTermAtATime() {
        Fin40Activity a = App.start("glossary");
        // Elements 3 to 13 run as a letter header, then each term followed by its "+" marker,
        // under its letter.
        assertEquals(Arrays.asList("A", "APR", "+", "APY", "+", "B", "Budget", "+", "C", "Certificate", "+"),
                App.texts(a).subList(3, 14));
        App.tap(a, "Credit Score");
        assertTrue(App.texts(a).contains("A number that sums up how reliably you repay debt."));
        // Opening a term also loads its image from the server.
        loaded((ImageView) definition(a, "Credit Score").findViewById(R.id.glossary_image));
        App.tap(a, "APR");
        assertTrue(App.texts(a).contains("Annual percentage rate: the yearly cost of a loan, with fees."));
        // Opening another term closes the one that was open.
        assertFalse(definition(a, "Credit Score").isShown());
        App.tap(a, "APR");
        // Tapping an open term again closes it.
        assertFalse(definition(a, "APR").isShown());
    }

    @Test
    public void askChecksTheFormPostsAndRemembersTheEmail() {
        Fin40Activity a = App.start("ask");
        loaded((ImageView) a.findViewById(R.id.molly_background), (ImageView) a.findViewById(R.id.professor_day_background));
        TextView email = a.findViewById(R.id.email);
        View submit = a.findViewById(R.id.submit);
        // Submit starts disabled, and stays disabled until there is both a question and a valid
        // email.
        assertFalse(submit.isEnabled());
        ((TextView) a.findViewById(R.id.question)).setText("How big should my emergency fund be?");
        assertFalse(submit.isEnabled());
        email.setText("asker@example");
        assertFalse(submit.isEnabled());
        // An invalid email turns the field's background to the error colour.
        assertEquals(a.getResources().getColor(R.color.light_error), ((ColorDrawable) email.getBackground()).getColor());
        email.setText("asker@example.com");
        // A valid email restores the normal background and enables submit.
        assertEquals(a.getResources().getColor(R.color.light_gray), ((ColorDrawable) email.getBackground()).getColor());
        assertTrue(submit.isEnabled());
        ((CheckBox) a.findViewById(R.id.remember_me)).setChecked(true);
        App.tap(submit);
        assertTrue(App.texts(a).containsAll(Arrays.asList(a.getString(R.string.ask_box_after), "Your question was sent.")));
        // A successful send replaces the form with the sent message, so the email field is gone.
        assertNull(a.findViewById(R.id.email));

        a = App.start("ask");
        // With remember checked, the next start fills in the email and ticks the box again.
        assertEquals("asker@example.com", ((TextView) a.findViewById(R.id.email)).getText().toString());
        assertTrue(((CheckBox) a.findViewById(R.id.remember_me)).isChecked());
    }

    @Test
    public void askFailureShowsTheServersMessageAndKeepsTheForm() {
        Fin40Activity a = App.start("ask");
        ((TextView) a.findViewById(R.id.email)).setText("asker@example.com");
        ((TextView) a.findViewById(R.id.question)).setText("   ");
        App.tap(a.findViewById(R.id.submit));
        assertEquals("Please enter a question", ShadowToast.getTextOfLatestToast());
        // After a refusal the form stays as it was, with the email kept and the text shown before
        // sending.
        assertEquals("asker@example.com", ((TextView) a.findViewById(R.id.email)).getText().toString());
        assertTrue(App.texts(a).contains(a.getString(R.string.ask_box_before)));
    }
}
