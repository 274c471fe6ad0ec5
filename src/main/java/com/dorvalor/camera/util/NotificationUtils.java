/*
 * Builds and posts a system notification whose tap opens a given activity class on top of its
 * parent back stack. getNotificationUtils lazily creates one shared instance. makeNewNotification
 * sets the icons, title and text, then attaches a pending intent. It may apply one of three
 * expanded styles before posting under the caller's id.
 */
package com.dorvalor.camera.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

public class NotificationUtils {
    private static final String TAG = NotificationUtils.class.getSimpleName();
    private static NotificationUtils instance;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static NotificationUtils getNotificationUtils(){
        if (instance == null) {
            instance = new NotificationUtils();
        }
        return instance;
    }

    /**
     * bigContentStyle selects the expanded layout: 1 is inbox lines, 2 is a big picture and 3 is
     * big text. Any other value keeps only the collapsed title and text. Posting again with the
     * same notifyId replaces the earlier notification.
     */
    public void makeNewNotification(Context context, int resSmallIcon, Bitmap bitmapLargeIcon,
                                    String simpleTitle, String simpleContent,int bigContentStyle,
                                    String bigTilte,String[] inboxLine,Bitmap bigPicture,
                                    String bigContentText,int notifyId,Bundle bundle, Class clz){
        NotificationManager notifyManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        // Auto-cancel removes the notification once the user taps it.
        mBuilder.setAutoCancel(true)
                .setSmallIcon(resSmallIcon)
                .setLargeIcon(bitmapLargeIcon)
                .setContentTitle(simpleTitle)
                .setContentText(simpleContent);

        Intent resultIntent = new Intent(context, clz);
        if (bundle != null) {
            resultIntent.putExtras(bundle);
        }

        // addParentStack adds the activity's declared parent activities, so Back from the opened
        // screen returns to that parent instead of leaving the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(clz);
        stackBuilder.addNextIntent(resultIntent);
        // With request code 0 and FLAG_UPDATE_CURRENT, a later call for the same activity class
        // reuses the PendingIntent but replaces its extras with the newest bundle.
        mBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));


        switch (bigContentStyle){
            case 1:
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                mBuilder.setStyle(inboxStyle);
                if (!TextUtils.isEmpty(bigTilte)) {
                    inboxStyle.setBigContentTitle(bigTilte);
                }
                // Null entries are skipped, so an array like {"a", null, "b"} shows two lines.
                if (inboxLine != null && inboxLine.length > 0) {
                    for (int i = 0; i < inboxLine.length; i++) {
                        if (inboxLine[i] != null) {
                            inboxStyle.addLine(inboxLine[i]);
                        }
                    }
                }
                break;
            case 2:
                NotificationCompat.BigPictureStyle picStyle = new NotificationCompat.BigPictureStyle();
                mBuilder.setStyle(picStyle);
                if (bigPicture != null) {
                    picStyle.bigPicture(bigPicture);
                }
                if (!TextUtils.isEmpty(bigTilte)) {
                    picStyle.setBigContentTitle(bigTilte);
                }
                break;
            case 3:
                NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
                mBuilder.setStyle(textStyle);
                if (!TextUtils.isEmpty(bigContentText)) {
                    textStyle.bigText(bigContentText);
                }
                if (!TextUtils.isEmpty(bigTilte)) {
                    textStyle.setBigContentTitle(bigTilte);
                }
                break;
        }

        notifyManager.notify(notifyId, mBuilder.build());
    }

}
