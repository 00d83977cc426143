/*
 * Robolectric tests of the notification features against the middleware server: the alerts list
 * and its unread badges, the per-device topic switches and their save, the push listener's posting
 * and summarising of notifications, and the keeping of a new push token. Each server-facing test
 * first calls newDevice, which writes a fresh ANDROID_ID into the secure settings, so App.start
 * sees a device with no read alerts or saved topics. The drawer helpers find rows by the
 * Notifications menu index, and the settings helpers index the visible rows of the settings list,
 * so the assertions compare rows in screen order.
 */
package org.quaralix.financial40;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.fragments.NotificationsFragment;
import org.quaralix.financial40.fragments.QuizFragment;
import org.quaralix.financial40.models.Fin40Subscription;
import org.quaralix.financial40.services.Fin40GcmListenerService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import middleware.MiddlewareServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives this test a device (ANDROID_ID) the server has not seen; App.start reads it. */
    private static String newDevice() {
        // System.nanoTime makes the id differ on each call in a run, so state the server keeps per
        // device from an earlier test is not seen here.
        String id = "i10-" + System.nanoTime();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
        return id;
    }


    /**
     * Returns the background colour of the list row holding the title. It climbs from the text
     * view until the parent is an AdapterView, so row ends as the row view itself. That row's
     * background must be a ColorDrawable, because read and unread rows are told apart by this
     * colour alone.
     */
    private static int background(Fin40Activity activity, String title) {
        View row = App.withText(activity, title);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        return ((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor();
    }

    private static int notificationsEntry() {
        // The entry is found by exact match in the menu_items string array, so its index there is
        // its drawer position; if the text is absent, indexOf gives -1.
        return Arrays.asList(app().getResources().getStringArray(R.array.menu_items)).indexOf("\uE00DNotifications");
    }

    private static void openNotificationsFromDrawer(Fin40Activity activity) {
        ListView menu = (ListView) activity.findViewById(R.id.navigation_drawer);
        int entry = notificationsEntry();
        // Both the position and the id passed are the array index, and the view argument is null.
        menu.performItemClick(null, entry, entry);
        App.settle();
    }

    /** The unread count on the drawer's Notifications row. */
    private static TextView drawerCount(Fin40Activity activity) {
        ListView menu = (ListView) activity.findViewById(R.id.navigation_drawer);
        // getChildAt takes an index among the rows on screen, so the position is offset by the
        // first visible one: with the first visible at 0 and the entry at 4, child 4 is read. The
        // row must be on screen, which is why the test that uses this raises the screen height.
        return (TextView) menu.getChildAt(notificationsEntry() - menu.getFirstVisiblePosition()).findViewById(R.id.red_circle_text);
    }

    @Test
    @Config(qualifiers = "h1000dp") // the drawer's rows all on screen
    public void notificationsListTheDevicesAlertsAndOpenThem() throws Exception {
        // On a fresh device the server reports all three of its alerts as unread.
        newDevice();
        Fin40Activity activity = App.start(null);
        TextView badge = (TextView) activity.findViewById(R.id.red_circle_text);
        // Before the list is opened, the toolbar badge and the drawer row both show 3.
        assertEquals("3", badge.getText().toString());
        assertEquals("3", drawerCount(activity).getText().toString());
        openNotificationsFromDrawer(activity);
        assertTrue(App.shown(activity) instanceof NotificationsFragment);
        // Opening the list marks the alerts seen: the badge is hidden with its text reset to 0,
        // and the drawer count is hidden as well.
        assertFalse(badge.isShown());
        assertEquals("0", badge.getText().toString());
        assertFalse(drawerCount(activity).isShown());
        // Unread rows are drawn on white; light_gray marks a row once its alert has been opened.
        int unread = ContextCompat.getColor(activity, R.color.white);
        for (String title : new String[]{"Understanding Your Credit Score", "First-Time Home Buyer Workshop", "Budgeting Basics"}) {
            assertEquals(title, unread, background(activity, title));
        }
        // Tapping an alert follows its link, and this one opens a quiz.
        App.tap(activity, "Budgeting Basics");
        assertTrue(App.shown(activity) instanceof QuizFragment);
        // the server now counts it read for this device
        openNotificationsFromDrawer(activity);
        // Reopening from the drawer reloads the list, so only the tapped alert turns gray while
        // the others keep the unread colour.
        assertEquals(ContextCompat.getColor(activity, R.color.light_gray), background(activity, "Budgeting Basics"));
        assertEquals(unread, background(activity, "Understanding Your Credit Score"));
    }

    private static boolean[] switches(Fin40Activity activity) {
        // The array has one entry per child of the list, so only rows laid out on screen are read,
        // in screen order.
        ListView list = (ListView) activity.findViewById(R.id.settings_list);
        boolean[] states = new boolean[list.getChildCount()];
        for (int i = 0; i < states.length; i++) {
            states[i] = ((Switch) list.getChildAt(i).findViewById(R.id.notification_button)).isChecked();
        }
        return states;
    }

    private static void toggle(Fin40Activity activity, int row) {
        // The row index is a child index among the visible rows, not an adapter position.
        Switch s = (Switch) ((ListView) activity.findViewById(R.id.settings_list)).getChildAt(row).findViewById(R.id.notification_button);
        s.setChecked(!s.isChecked());
    }

    @Test
    public void savedTopicsAreReadBackFromTheServer() throws Exception {
        newDevice();
        Fin40Activity activity = App.start("notification_settings");
        // For a fresh device the server returns these three topics with the first two switched on.
        assertTrue(App.texts(activity).containsAll(Arrays.asList("Budget & Savings", "Events", "Contests")));
        assertArrayEquals(new boolean[]{true, true, false}, switches(activity));
        View save = activity.findViewById(R.id.save_button);
        // Save starts disabled and is enabled once a switch has been changed.
        assertFalse(save.isEnabled());
        // Rows 1 and 2 turn {true, true, false} into {true, false, true}, the state that is saved
        // next.
        toggle(activity, 1);
        toggle(activity, 2);
        assertTrue(save.isEnabled());
        App.tap(save);
        assertArrayEquals(new boolean[]{true, false, true}, switches(activity));
        // a new start of the app on the same device shows the saved choices
        activity = App.start("notification_settings");
        assertArrayEquals(new boolean[]{true, false, true}, switches(activity));
    }

    @Test
    public void aRefusedSaveShowsTheServersMessageAndKeepsTheTopics() throws Exception {
        newDevice();
        // The first row's model is changed in place through the adapter, so the save request
        // carries id 999, which the server refuses.
        Fin40Activity activity = App.start("notification_settings");
        // a topic the server has withdrawn since the list was read
        ListView list = (ListView) activity.findViewById(R.id.settings_list);
        ((Fin40Subscription) list.getItemAtPosition(0)).id = 999;
        // Row 2 is flipped so the save has a change to send.
        toggle(activity, 2);
        App.tap(activity.findViewById(R.id.save_button));
        // The toast text is the server's own message, and after the refusal row 2 is back off,
        // matching the list as first loaded.
        assertEquals("That topic is no longer offered", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new boolean[]{true, true, false}, switches(activity));
    }

    private static RemoteMessage push(String title, String body, String url) {
        // The message carries title, content and url under the listener's own key names; a null
        // argument is stored as a null value.
        Bundle data = new Bundle();
        data.putString(Fin40GcmListenerService.KEY_TITLE, title);
        data.putString(Fin40GcmListenerService.KEY_CONTENT, body);
        data.putString(Fin40GcmListenerService.KEY_URL, url);
        return new RemoteMessage(data);
    }

    @Test
    public void aPushPostsANotificationAndLaterOnesAnInboxSummary() {
        Fin40GcmListenerService service = Robolectric.buildService(Fin40GcmListenerService.class).create().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        // each of the three keys is needed
        service.onMessageReceived(push(null, "Body", "story/1"));
        service.onMessageReceived(push("Title", null, "story/1"));
        service.onMessageReceived(push("Title", "Body", null));
        // Each of the three messages lacks one value, and none of them posts a notification.
        assertEquals(0, notifications.size());

        service.onMessageReceived(push("New event", "Home Buyer Workshop", "event/1"));
        // The first complete push posts a single notification built from that message.
        Notification n = notifications.getNotification(0);
        assertEquals(Fin40GcmListenerService.CHANNEL, n.getChannelId());
        assertEquals("New event", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Home Buyer Workshop", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Both intents are read back through the shadow PendingIntent: the content intent opens
        // App.LINK plus the pushed url, and the one action opens the notification settings link.
        assertEquals(App.LINK + "event/1", shadowOf(n.contentIntent).getSavedIntent().getDataString());
        assertEquals("Settings", n.actions[0].title.toString());
        assertEquals(App.LINK + "notification_settings", shadowOf(n.actions[0].actionIntent).getSavedIntent().getDataString());

        service.onMessageReceived(push("New quiz", "Budgeting Basics", "play/1"));
        // The second push replaces the first rather than adding another, so there is still a
        // single notification.
        assertEquals(1, notifications.size());
        n = notifications.getNotification(0);
        // number counts the alerts now summarised, here 2, and the title becomes the app name.
        assertEquals(2, n.number);
        assertEquals("Financial 4.0", n.extras.getString(Notification.EXTRA_TITLE));
        String lines = Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        // Each inbox line joins a pushed title and body with ": ".
        assertTrue(lines, lines.contains("New event: Home Buyer Workshop") && lines.contains("New quiz: Budgeting Basics"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The summary opens the Notifications screen link instead of either pushed url.
        assertEquals(App.LINK + "notification", open.getDataString());
        // tapping the summary opens the app on the Notifications screen and clears the alerts
        MiddlewareServer.ensureStarted();
        // dataSourceFactory is a static field of the activity; it is set to null before the
        // activity is built from the summary's intent.
        Fin40Activity.dataSourceFactory = null;
        // setup takes the activity through creation with the summary's intent, as a tap on the
        // summary would deliver it.
        Fin40Activity activity = Robolectric.buildActivity(Fin40Activity.class, open).setup().get();
        App.settle();
        assertTrue(App.shown(activity) instanceof NotificationsFragment);
        // Opening that screen cancels the posted notification and removes the stored set of
        // current alerts, which the null default shows.
        assertEquals(0, notifications.size());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getStringSet(Fin40GcmListenerService.KEY_CUR_ALERTS, null));
    }

    @Test
    public void aNewTokenIsKeptForThisDevice() throws Exception {
        String device = newDevice();
        App.start(null);
        // nanoTime keeps the token unique, so a match below can only come from this call.
        String token = "token" + System.nanoTime();
        // The service is built and created directly, and onNewToken is called as Firebase
        // Messaging would call it on a token change; settle runs before the server's state is
        // read.
        Robolectric.buildService(Fin40GcmListenerService.class).create().get().onNewToken(token);
        App.settle();
        // the stand-in keeps devices in memory; read them where it runs in this JVM
        Class<?> server = MiddlewareServer.class;
        // Reflection reads MiddlewareServer's private static fields; "server" is non-null only
        // when it runs in this JVM, as the assertion message says.
        Field running = server.getDeclaredField("server");
        running.setAccessible(true);
        assertNotNull("the server stand-in runs in another process", running.get(null));
        Field devices = server.getDeclaredField("devices");
        devices.setAccessible(true);
        // devices maps an ANDROID_ID to the kept device record, whose private pushToken field must
        // equal the token sent.
        Object kept = ((Map<?, ?>) devices.get(null)).get(device);
        Field pushToken = kept.getClass().getDeclaredField("pushToken");
        pushToken.setAccessible(true);
        assertEquals(token, pushToken.get(kept));
    }
}
