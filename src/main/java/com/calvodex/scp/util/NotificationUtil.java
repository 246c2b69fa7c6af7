/*
 * Static helpers that build download progress notifications and hand out notification ids.
 * initNotification takes getNotificationBuilder's title, text and icon, adds a pending intent from
 * getPendingIntent and sets an indeterminate progress bar. getServiceId supplies increasing ids
 * starting at 2000.
 */
package com.calvodex.scp.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.Vector;

public class NotificationUtil {
    public static int service_id = 2000;
    public static Vector<String> currentDownloads = new Vector<>();

    public static PendingIntent getPendingIntent(Context context, Intent intent) {
        // The current time, cut to an int, serves as the request code, so calls made at different
        // moments get different codes.
        int requestId = (int) System.currentTimeMillis();
        return PendingIntent.getActivity(context.getApplicationContext(),
                requestId, intent, 0);
    }

    public static NotificationCompat.Builder getNotificationBuilder(Context context, String downloadTitle,
                                                                    String downloadMsg, int notifyIcon) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(downloadTitle)
                .setContentText(downloadMsg)
                .setSmallIcon(notifyIcon);
        return mBuilder;
    }

    public static NotificationCompat.Builder initNotification(Context context,
                                                              int serviceId, String downloadTitle, String downloadMsg,
                                                              int notifyIcon) {

        NotificationCompat.Builder mBuilder = getNotificationBuilder(context, downloadTitle,
                downloadMsg, notifyIcon);
        Intent notificationIntent = new Intent();
        PendingIntent pendingIntent = getPendingIntent(context, notificationIntent);
        mBuilder.setContentIntent(pendingIntent);
        // A zero maximum and zero progress, together with the indeterminate flag, show an animated
        // bar without a percentage.
        mBuilder.setProgress(0, 0, true);

        return mBuilder;
    }


    /**
     * Synchronized so concurrent callers each get a distinct id: 2000, then 2001, and so on.
     */
    public static synchronized int getServiceId() {
        return service_id++;
    }
}
