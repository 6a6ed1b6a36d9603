package com.lanlera.screenshot;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.album.ScreenshotUtils;

import app.util.ScreenshotLog;

/**
 * Shows FCM notification payloads as a notification that opens MainActivity.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        ScreenshotLog.logDebug("FirebaseMessagingService", "From: " + remoteMessage.getFrom());

        Bundle bundle = null;
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            ScreenshotLog.logDebug("FirebaseMessagingService", "Message data payload: " + remoteMessage.getData());
            // Data-payload extras, including fromNotify, are passed on to MainActivity. With no
            // data payload the bundle stays null.
            bundle = new Bundle();
            bundle.putBoolean("fromNotify", true);
            if (remoteMessage.getData().containsKey("pkgName")) {
                String pkg = remoteMessage.getData().get("pkgName");
                bundle.putString("pkgName", pkg);
                // A message naming another package that is already installed is dropped entirely,
                // notification included.
                if (!pkg.equals(this.getPackageName())) {
                    if (ScreenshotUtils.isPackageInstalled(getApplicationContext(), pkg)) {
                        // Another app that is already installed: show nothing
                        return;
                    }
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            ScreenshotLog.logDebug("FirebaseMessagingService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            showNotification(remoteMessage.getNotification(), bundle);
        }

    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void showNotification(RemoteMessage.Notification notification, Bundle bundle) {
        Intent intent = new Intent(this, MainActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // FLAG_ONE_SHOT lets the pending intent fire only once. FLAG_UPDATE_CURRENT gives it this
        // message's extras. FLAG_IMMUTABLE is required from API 31.
        int flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this, /* Request code */
                        0,
                        intent,
                        flag);

        String msg = notification.getTitle();
        // Falls back to the update string when the title is empty or null.
        if (TextUtils.isEmpty(msg)) {
            msg = getString(R.string.update);
        }
        ScreenshotUtils.createNotificationChannel(this);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "channel1")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setColor(getResources().getColor(R.color.colorPrimary))
                        .setContentTitle(msg)
                        .setContentText(notification.getBody())
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The ID is fixed, so each message replaces the previous notification.
        notificationManager.notify(R.string.update /* ID of notification */, notificationBuilder.build());
    }
}
