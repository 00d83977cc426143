/*
 * Turns incoming Firebase data messages into a single app notification, and registers refreshed
 * device tokens with the backend. onMessageReceived needs title, body and URL keys. It adds each
 * alert as a line in a string set kept in the default shared preferences, and posts under one
 * fixed ID, so a new message replaces the previous notification. Once the stored set holds more
 * than one line, the notification becomes an inbox-style summary of them all. Both the tap action
 * and the Settings action open Fin40Activity with a deep-link URI under the configured host.
 */
package org.quaralix.financial40.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.managers.DataSource;
import org.quaralix.financial40.models.Fin40ContentStub;
import org.quaralix.financial40.models.Fin40Notification;
import org.quaralix.financial40.models.Fin40NotificationToken;
import org.quaralix.financial40.utils.DebugModeLogger;

public class Fin40GcmListenerService extends FirebaseMessagingService {

    public static final String TAG = "FIN40_GCM_LISTENER_SERVICE";

    public static final String KEY_TITLE = "alertTitle";
    public static final String KEY_CONTENT = "alertBody";
    public static final String KEY_URL = "alertUrl";

    public static final String KEY_CUR_ALERTS = "currentAlerts";

    public static final String CHANNEL = "Notifications";

    public static final int ID_NOTIFICATION = 0;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        DebugModeLogger.log(TAG, data.toString());
        String alertContent = data.get(KEY_CONTENT);
        String alertTitle = data.get(KEY_TITLE);
        String alertUrl = data.get(KEY_URL);

        // All three keys are needed to build the text and the tap URI. A message missing any of
        // them is dropped before preferences or the notification are touched.
        if (alertContent == null || alertTitle == null || alertUrl == null) {
            DebugModeLogger.log(TAG, "Malformed Alert Payload");
            return;
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Creating a channel whose ID already exists keeps the
        // existing one, so running this on each message still leaves a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Change your subscription settings in the app");
            manager.createNotificationChannel(channel);
        }

        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored set is copied before editing, so the instance returned by the preferences is
        // not changed in place.
        Set<String> alerts = new HashSet<>(appPrefs.getStringSet(KEY_CUR_ALERTS, new HashSet<String>()));

        String baseUrl = "https://" + getString(R.string.url_deeplink_host) + "/fin40/";
        Intent intentBase = new Intent(this, Fin40Activity.class);
        intentBase.setAction(Fin40Activity.NOTIFICATION_ACTION)
                .setData(Uri.parse(baseUrl + Fin40ContentStub.ContentType.NOTIFICATION_SETTINGS.getUrl()));

        PendingIntent intentSettings = PendingIntent.getActivity(this, 0, intentBase, PendingIntent.FLAG_UPDATE_CURRENT);

        // A HashSet ignores duplicates, so a repeated title and body pair adds no line and does
        // not raise the count.
        alerts.add(alertTitle + ": " + alertContent);
        appPrefs.edit().putStringSet(KEY_CUR_ALERTS, alerts).apply();

        NotificationCompat.Builder notif = new NotificationCompat.Builder(this, CHANNEL);
        notif.setSmallIcon(R.drawable.notification_icon)
                .setTicker(alertTitle + ": " + alertContent)
                .addAction(android.R.drawable.ic_menu_manage, "Settings", intentSettings);

        // With two or more stored alerts, the text switches to a generic summary and the tap URI
        // switches to the notification list. alertTitle is reassigned first, so the summary reads
        // "There is new content from Financial 4.0".
        if (alerts.size() > 1) {
            alertTitle = "Financial 4.0";
            alertContent = "There is new content from " + alertTitle;
            alertUrl = Fin40ContentStub.ContentType.NOTIFICATION.getUrl();
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            style.setSummaryText(alertContent)
                    .setBigContentTitle(alertTitle);
            for (String content : alerts) {
                style.addLine(content);
            }
            notif.setNumber(alerts.size()).setStyle(style);
        }

        // This intent differs from the settings intent only in its data URI. That keeps the two
        // pending intents distinct, even though both use request code 0.
        Intent intentActivity = new Intent(this, Fin40Activity.class);
        intentActivity.setAction(Fin40Activity.NOTIFICATION_ACTION)
                .setData(Uri.parse(baseUrl + alertUrl));


        notif.setContentText(alertContent)
                .setContentTitle(alertTitle)
                .setContentIntent(PendingIntent.getActivity(this,
                        ID_NOTIFICATION,
                        intentActivity,
                        0))
                .setAutoCancel(true);

        // Reusing ID_NOTIFICATION replaces any earlier notification posted by this service instead
        // of adding a second one.
        manager.notify(ID_NOTIFICATION, notif.build());
    }

    // Topic subscriptions are prefixed with the environment and brand.
    public static String getTopicPrefix(Context context) {
        // Example: with gcm_env "env" and gcm_brand "brand", this returns "/topics/env_brand_".
        return "/topics/" + context.getString(R.string.gcm_env) + "_" + context.getString(R.string.gcm_brand) + "_";
    }

    @Override
    public void onNewToken(final String token) {
        DebugModeLogger.log("NEW TOKEN", token);
        // The token upload runs on its own thread, so this callback returns without waiting for
        // it. It relies on Fin40Activity.dataSourceFactory already being set.
        new Thread(new Runnable() {
            @Override
            public void run() {

                DataSource tokenDataSource = Fin40Activity.dataSourceFactory.getForClass(Fin40NotificationToken.class);
                // The data source is obtained for the token class but pointed at the notification
                // endpoint, so the token is put to that endpoint.
                tokenDataSource.setEndpointClass(Fin40Notification.class);
                Fin40NotificationToken notificationToken = new Fin40NotificationToken();
                notificationToken.deviceToken = token;
                tokenDataSource.put(notificationToken);
            }
        }).start();

    }

}
