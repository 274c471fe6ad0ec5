package com.dorvalor.camera.download;

import android.content.Context;
import android.os.Bundle;

import com.dorvalor.camera.SourceLibarayDownloadedActivity;
import com.dorvalor.camera.util.NotificationUtils;

/**
 * Notifications of the download service. Tapping one opens the list of downloaded packs.
 */
public class NotificationService {

    private static final int DOWNLOAD_FINISHED_NOTIFY_ID = 1001;
    private static NotificationService instance;

    public static synchronized NotificationService getInstance() {
        if (instance == null) {
            instance = new NotificationService();
        }
        return instance;
    }

    /**
     * One notification for all finished downloads: a newer one replaces the one shown.
     */
    public void makeNotificationDownloadFinished(Context context, int icon, String title, String content, Bundle bundle) {
        NotificationUtils.getNotificationUtils().makeNewNotification(context, icon, null, title, content,
                0, null, null, null, null, DOWNLOAD_FINISHED_NOTIFY_ID, bundle,
                SourceLibarayDownloadedActivity.class);
    }
}
