/*
 * IntentService runs onHandleIntent on a worker thread, one intent at a time. Each message is
 * shown as a notification and then rebroadcast inside the process. iconRes, titleNotification and
 * classToLaunch are read at that point, so they must already be set.
 */
package com.norrelin.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Receives the push service's messages (the text under "message"): shows a notification that
 * opens classToLaunch, and broadcasts the text locally as RECEIVED_MESSAGE.
 * The brand sets the statics before any message arrives.
 */
public class MyGcmListenerService extends IntentService {

    private static final String TAG = "MyGcmListenerService";
    public static int iconRes;
    public static String titleNotification = "";
    public static Class<?> classToLaunch;

    public MyGcmListenerService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String message = intent.getStringExtra("message");
        // Intents without the extra are dropped: no notification and no broadcast.
        if (message == null)
            return;
        sendNotification(message);
        // The action and the extra key are both RECEIVED_MESSAGE.
        Intent received = new Intent(QuickstartPreferences.RECEIVED_MESSAGE);
        received.putExtra(QuickstartPreferences.RECEIVED_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(received);
    }

    private void sendNotification(String message) {
        Intent intent = new Intent(this, classToLaunch);
        // An existing classToLaunch activity is brought forward with those above it cleared, not
        // stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the tap fire once; request code 0 reuses the same slot for every
        // message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is TAG; creating it again with the same id only updates its name.
            manager.createNotificationChannel(new NotificationChannel(TAG, titleNotification, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, TAG);
        } else
            builder = new Notification.Builder(this);
        builder.setSmallIcon(iconRes)
                .setContentTitle(titleNotification)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Id 0 every time, so a new message replaces the one already shown.
        manager.notify(0, builder.build());
    }
}
