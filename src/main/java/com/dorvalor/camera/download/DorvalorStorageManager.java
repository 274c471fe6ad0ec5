package com.dorvalor.camera.download;

import android.content.Context;
import android.os.Environment;

import com.dorvalor.camera.util.WaterMarkHelper;

import java.io.File;

/**
 * Where sticker packs are downloaded and whether there is room for them.
 */
public class DorvalorStorageManager {

    /** Download root, relative to the app's external files directory. */
    public static String DEFAULT_DOWNLOAD_DIR = "watermark/";

    /**
     * Throws StorageException 5 when the external storage is not mounted and 1 when the target
     * storage (internal files dir if internal is true, else the external files dir) has fewer than
     * bytes free.
     */
    public static void verifySpaceBeforeWritingToFile(boolean internal, Context context, int bytes)
            throws StorageException {
        File dir;
        if (internal) {
            dir = context.getFilesDir();
        } else {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                throw new StorageException(5, "sdcard is not mounted");
            }
            dir = context.getExternalFilesDir(null);
        }
        if (dir == null) {
            throw new StorageException(5, "sdcard is not mounted");
        }
        if (dir.getUsableSpace() < bytes) {
            throw new StorageException(1, "insufficient space");
        }
    }

    /**
     * The zip a pack is downloaded into before it is unzipped.
     */
    public static File getWorkDir(long id) {
        return new File(WaterMarkHelper.getWaterMarkUnzipFilePath() + id);
    }

    /**
     * The folder a downloaded pack is unzipped into (watermark/sticker_id).
     */
    public static File getDownloadDir(long id) {
        return new File(WaterMarkHelper.getWaterMarkCategoryFilePath(String.valueOf(id)));
    }
}
