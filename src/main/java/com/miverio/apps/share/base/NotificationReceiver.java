/*
 * Turns broadcasts that carry a title and a message into a short toast and a status-bar
 * notification. A notification sound may also play, depending on the user's settings. Tapping the
 * notification opens PMain with extras that mark it as started from a notification.
 */
package com.miverio.apps.share.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.miverio.apps.nlai.pages.PMain;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.util.ShareUtils;

public class NotificationReceiver extends BroadcastReceiver {

    public static void showNotification(Context context, String title, String message) {
        Intent i = new Intent(context, PMain.class);
        i.putExtra("notification", true);
        i.putExtra("newMessage", true);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the newest extras are used.
        PendingIntent intent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, new Notification.Builder(context).setContentTitle(title).setContentText(message).setSmallIcon(R.drawable.icon_notification).setAutoCancel(true).setWhen(System.currentTimeMillis()).setTicker(title).setContentIntent(intent).getNotification());
    }

    /**
     * Both the toast and the notification depend on the "notificationRec" setting, and the sound
     * also depends on "ringNotification". Each setting defaults to true when it was never stored.
     * A broadcast missing either string is ignored, and any exception, such as one caused by null
     * extras, is swallowed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            String title = bundle.getString("title");
            String message = bundle.getString("message");
            if (title != null && message != null) {
                if (context.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("notificationRec", true)) {
                    Toast.makeText(context, title + ", " + message, Toast.LENGTH_SHORT).show();
                    showNotification(context, title, message);
                    if (context.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("ringNotification", true)) {
                        ShareUtils.playSound(context);
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
