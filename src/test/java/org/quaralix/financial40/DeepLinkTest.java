/*
 * Checks that deep-link paths open the matching screen, and that back from there leads Home. Also
 * checks that a push message becomes a notification whose tap opens its link. The first test goes
 * through a table of links, starting a new activity for each one. The second sends a message to
 * the listener service, takes the intent saved in the notification's PendingIntent, and builds the
 * activity from it. That launch must also clear the stored alerts and cancel the notification.
 */
package org.quaralix.financial40;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.fragments.*;
import org.quaralix.financial40.services.Fin40GcmListenerService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import middleware.MiddlewareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void linksOpenTheirScreenAndBackOpensHome() {
        // Each row holds a path, the fragment class expected for it, and a text that screen must
        // show. The last two rows expect Home for an unknown type and for an empty path.
        Object[][] links = {
                {"story/1", StoryFragment.class, "Build an Emergency Fund"},
                {"play/1", QuizFragment.class, "Budgeting Basics"},
                {"play", PlayFragment.class, "Credit Check-Up"},
                // a calculator is named by its normalized question
                {"calculators/how_much_loan_can_i_afford", CalculatorFragment.class, "How much loan can I afford?"},
                {"events", EventsFragment.class, "First-Time Home Buyer Workshop"},
                {"event/3", EventFragment.class, "Retirement Planning 101"},
                {"tip/1", TipFragment.class, "ROUND UP YOUR SAVINGS"},
                {"win", WinFragment.class, "Save More Sweepstakes"},
                {"learn", LearnFragment.class, "Build an Emergency Fund"},
                {"about_us", AboutUsFragment.class, "About Your Credit Union"},
                {"glossary", GlossaryFragment.class, "APR"},
                // an unknown type, or none, falls back to Home
                {"bogus/1", HomeFragment.class, "Budgeting Basics"},
                {"", HomeFragment.class, "Budgeting Basics"},
        };
        for (Object[] link : links) {
            Fin40Activity activity = App.start((String) link[0]);
            // The failure message names the fragment that was actually shown, so a wrong route is
            // easy to spot.
            assertTrue(link[0] + " showed " + App.shown(activity), ((Class<?>) link[1]).isInstance(App.shown(activity)));
            assertTrue(link[0] + ": " + App.texts(activity), App.texts(activity).contains(link[2]));
            // Back from any linked screen lands on Home, even though Home was never on the stack
            // before the link.
            activity.onBackPressed();
            App.settle();
            assertTrue(link[0] + " back showed " + App.shown(activity), App.shown(activity) instanceof HomeFragment);
        }
        // Home picked in the drawer after a link is shown, and back returns to the linked screen
        Fin40Activity activity = App.start("story/1");
        ((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(null, 0, 0);
        // After Home is picked from the drawer, it sits above the linked story in the back stack.
        App.settle();
        assertTrue(App.shown(activity) instanceof HomeFragment);
        activity.onBackPressed();
        App.settle();
        // One back press returns to the story the link opened. Home picked in the drawer does not
        // replace it.
        assertTrue(App.shown(activity) instanceof StoryFragment);
    }

    @Test
    public void notificationLinkOpensItsScreenAndClearsStoredAlerts() {
        Bundle data = new Bundle();
        // The three keys are the ones the service reads: title and content for the notification
        // text, and the URL for the link it opens.
        data.putString(Fin40GcmListenerService.KEY_TITLE, "New event");
        data.putString(Fin40GcmListenerService.KEY_CONTENT, "Budgeting for Teens");
        data.putString(Fin40GcmListenerService.KEY_URL, "event/2");
        Fin40GcmListenerService service = Robolectric.buildService(Fin40GcmListenerService.class).create().get();
        // RemoteMessage is built straight from the Bundle, just as a message arrives from the
        // messaging service.
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the service's fixed ID, which is also how it is looked
        // up again below.
        Notification notification = shadowOf(manager).getNotification(Fin40GcmListenerService.ID_NOTIFICATION);
        // Receiving a message stores it in the default shared preferences under KEY_CUR_ALERTS.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(service).contains(Fin40GcmListenerService.KEY_CUR_ALERTS));

        // the user taps the notification
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        MiddlewareServer.ensureStarted();
        // dataSourceFactory is a static field, so it is reset here so that a value left by an
        // earlier test does not carry into this launch.
        Fin40Activity.dataSourceFactory = null;
        // setup() runs the activity through create, start and resume with the intent saved in the
        // notification.
        Fin40Activity activity = Robolectric.buildActivity(Fin40Activity.class, tapped).setup().get();
        App.settle();
        assertTrue(App.shown(activity) instanceof EventFragment);
        assertTrue(App.texts(activity).contains("Budgeting for Teens"));
        // Opening the activity from the notification removes the stored alerts.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(service).contains(Fin40GcmListenerService.KEY_CUR_ALERTS));
        // Opening it also cancels the notification it came from.
        assertNull(shadowOf(manager).getNotification(Fin40GcmListenerService.ID_NOTIFICATION));
    }
}
