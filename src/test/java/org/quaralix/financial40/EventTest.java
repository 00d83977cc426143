/*
 * Exercises the events list, an event's detail screen with its map link, and the registration
 * dialog. The dialog is checked for its own input checks, for a refusal from the server, and for
 * remembering the email. registerForm opens the dialog and fills it in; submit presses its
 * positive button and returns the dialog's error line. Because the dialog stays open after errors,
 * one dialog can be corrected and submitted again.
 */
package org.quaralix.financial40;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.fragments.EventFragment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventTest {
    /** Taps Register on the shown event and fills in the form it opens. */
    private static AlertDialog registerForm(Fin40Activity activity, String name, String email) {
        // Tapping Register opens the form as a dialog, which ShadowDialog reports as the latest
        // one.
        App.tap(activity, "Register");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.register_name)).setText(name);
        ((TextView) dialog.findViewById(R.id.register_email)).setText(email);
        // Returns the dialog still open, so the caller chooses when to submit.
        return dialog;
    }

    private static String submit(AlertDialog dialog) {
        App.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // The error is read after the tap, from the dialog itself, so the same dialog can be
        // reused for the next try.
        return ((TextView) dialog.findViewById(R.id.register_error)).getText().toString();
    }

    @Test
    public void eventsListsTheUpcomingEventsAndOpensTheTappedOne() {
        // The expected date is built from the device's clock and time zone, because the event's
        // start time is relative to the current day.
        Fin40Activity activity = App.start("events");
        // event 1 starts at 18:00 in five days and lasts two hours
        Date start = Date.from(LocalDate.now().plusDays(5).atTime(18, 0).atZone(ZoneId.systemDefault()).toInstant());
        List<String> texts = App.texts(activity);
        // Takes the six texts around the title: three before it (weekday, day of month, month and
        // year), the title itself, and two after it (description with location, then the time
        // range). For example, a title at index 10 gives subList(7, 13).
        assertEquals(Arrays.asList(new SimpleDateFormat("EEEE").format(start), new SimpleDateFormat("dd").format(start),
                new SimpleDateFormat("MMM yyyy").format(start), "First-Time Home Buyer Workshop",
                "Learn the steps to your first home\nMain Street Branch", "6:00 PM - 8:00 PM"),
                texts.subList(texts.indexOf("First-Time Home Buyer Workshop") - 3, texts.indexOf("First-Time Home Buyer Workshop") + 3));
        // Other upcoming events are listed as well.
        assertTrue(texts.contains("Budgeting for Teens"));

        App.tap(activity, "Budgeting for Teens");
        assertTrue(App.shown(activity) instanceof EventFragment);
        // The event's detail screen loads its own description after the tap.
        assertTrue(App.texts(activity).contains("Money skills for ages 13-18"));
    }

    @Test
    public void anEventShowsItsDescriptionPresentersAndLocationWhichOpensAMap() {
        Fin40Activity activity = App.start("event/1");
        List<String> texts = App.texts(activity);
        // One screen shows the title, description, each presenter with role and bio, and the
        // location name.
        assertTrue(texts.containsAll(Arrays.asList("First-Time Home Buyer Workshop", "Learn the steps to your first home",
                "Luis Ortega", "Loan Officer", "Luis helps members compare loans and understand their credit.",
                "Priya Nair", "Certified Financial Planner", "Main Street Branch")));
        // the description's HTML is rendered
        assertEquals("Mortgage basics, down payments and closing costs explained. Bring your questions.",
                ((TextView) activity.findViewById(R.id.event_desc)).getText().toString().trim());

        // The expected map link: a geo URI whose query is the location's URL-encoded street
        // address.
        Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=100+Main+Street%2C+Springfield"));
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "maps";
        maps.activityInfo.name = "Maps";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(map, maps);
        App.tap(activity, "Main Street Branch");
        // Compares only the data URI, because the action and other fields are not under test.
        assertEquals(map.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void registeringChecksTheFormPostsItAndRemembersTheEmail() {
        Fin40Activity activity = App.start("event/2");
        AlertDialog dialog = registerForm(activity, "", "");
        // Both empty fields are reported at once, one message per line.
        assertEquals("Please enter your name\nPlease enter your email address", submit(dialog));
        ((TextView) dialog.findViewById(R.id.register_email)).setText("not an email");
        // Once the email has content, its message changes from "missing" to "invalid". The name
        // error stays.
        assertEquals("Please enter your name\nPlease enter a valid email address", submit(dialog));

        // A unique email, so the server sees a new registration on every run.
        String email = "u" + System.nanoTime() + "@example.com";
        ((TextView) dialog.findViewById(R.id.register_name)).setText("Pat Lee");
        ((TextView) dialog.findViewById(R.id.register_email)).setText(email);
        ((CheckBox) dialog.findViewById(R.id.register_email_remember)).setChecked(true);
        submit(dialog);
        assertEquals("You have been registered", ShadowToast.getTextOfLatestToast());
        // A successful registration closes the dialog; the failed tries above did not.
        assertFalse(dialog.isShowing());

        // and on the next start, for another event
        App.tap(App.start("event/1"), "Register");
        // With remember checked, a later start of another event fills the email in from the saved
        // value.
        assertEquals(email, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.register_email)).getText().toString());
    }

    @Test
    public void aRefusedRegistrationShowsTheServersMessageInTheForm() {
        // event 3 is over
        AlertDialog dialog = registerForm(App.start("event/3"), "Pat Lee", "pat@example.com");
        // The server's reason for refusing the registration is shown in the form's own error line,
        // not in a toast.
        assertEquals("That event is over", submit(dialog));
        // A refused registration leaves the dialog open, so the user can change the form.
        assertTrue(dialog.isShowing());
    }
}
