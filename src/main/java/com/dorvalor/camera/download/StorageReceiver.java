package com.dorvalor.camera.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvalor.camera.util.ToasterHelper;

/**
 * Tells the user why a download stopped when the download task reports a storage problem.
 */
public class StorageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dorvalor.rocket.storage.unmounted".equals(action)) {
            ToasterHelper.showShort(context, "下载失败，存储卡不可用", android.R.drawable.ic_dialog_info);
        } else if ("com.dorvalor.rocket.storage.insufficient".equals(action)) {
            ToasterHelper.showShort(context, "下载失败，存储空间不足", android.R.drawable.ic_dialog_info);
        }
    }
}
