/*
 * Deletes the on-disk files of watermark categories and resets their provider rows to not
 * downloaded, given either album ids or single episode ids, then reports back through
 * DeleteServiceCallback. Album ids are looked up in the watermark_configinfo table, and each
 * matching row has its work and download directories removed and its downloadState and currentSize
 * set to 0. The interrupt flag is checked before each id, so a cancel stops between items and
 * reports deleteCanceled instead of deleteFinished. At most one callback fires per run, after
 * which callback is set to null.
 */
package com.dorvalor.camera.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Process;

import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.db.WaterMarkCategoryInfoProvider;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.FileUtils;

import java.io.File;
import java.util.HashSet;

public class DeleteTask implements Runnable {
    private static final String TAG = DeleteTask.class.getSimpleName();
    private final ContentValues values = new ContentValues();
    /**
     * Taken from the first id the set yields, and HashSet order is not insertion order; 0 means it
     * has not been read yet.
     */
    private long firstEpisodeId;
    private HashSet<Integer> albumIds;
    private HashSet<Integer> episodeIds;
    private Context context;
    private DeleteServiceCallback callback;

    public DeleteTask(HashSet<Integer> albumIds, HashSet<Integer> episodeIds, Context context, DeleteServiceCallback callback) {
        this.albumIds = albumIds;
        this.episodeIds = episodeIds;
        this.context = context;
        this.callback = callback;
    }

    /**
     * Removes both directories that DorvalorStorageManager gives for this id.
     */
    public synchronized void deleteEpisodeFile(long episodeId) {
        File targetWorkFile = DorvalorStorageManager.getWorkDir(episodeId);
        FileUtils.deleteByPath(targetWorkFile.getAbsolutePath());
        File targetDownLoadFile = DorvalorStorageManager.getDownloadDir(episodeId);
        FileUtils.deleteByPath(targetDownLoadFile.getAbsolutePath());
    }

    @Override
    public void run() {
        DebugUtil.logVerbose(TAG, "run");
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // With nothing to delete it returns before s_enter and without any callback.
        if ((albumIds == null || albumIds.size() <= 0) && (episodeIds == null || episodeIds.size() == 0)) {
            DebugUtil.logVerbose(TAG, "error....");
            return;
        }
        LightedGreenRoom.s_enter();
        if (albumIds != null && albumIds.size() > 0) {
            for (Integer albumId : albumIds) {
                if (Thread.currentThread().isInterrupted()) {
                    DebugUtil.logVerbose(TAG, "interrupted....");
                    callback.deleteCanceled();
                    callback = null;
                    return;
                }
                // The query may match several rows, and each one is processed.
                Cursor cursor = DbService.query(context, "watermark_configinfo", null, "id=" + albumId, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long episodeId = cursor.getLong(cursor.getColumnIndex("id"));
                    DebugUtil.logVerbose(TAG, "delete episodeId==" + episodeId);
                    deleteEpisodeFile(episodeId);
                    updateEpisode(episodeId);
                    cursor.moveToNext();
                }
                cursor.close();
                updateAlbumNoLocal(albumId);
            }
            callback.deleteFinished();
            callback = null;
        } else {
            for (Integer episodeId : episodeIds) {
                // Looked up only once, on the first pass.
                if (firstEpisodeId == 0) {
                    Cursor cursor = DbService.query(context, "watermark_configinfo", null, "id=" + episodeId, null, null);
                    cursor.moveToFirst();
                    firstEpisodeId = cursor.getLong(cursor.getColumnIndex("id"));
                    cursor.close();
                }
                if (Thread.currentThread().isInterrupted()) {
                    DebugUtil.logVerbose(TAG, "interrupted....");
                    callback.deleteCanceled();
                    callback = null;
                    return;
                }
                long id = episodeId.longValue();
                DebugUtil.logVerbose(TAG, "delete episodeId==" + id);
                deleteEpisodeFile(id);
                updateEpisode(id);
            }
            // Once all deletions are done, checks whether the firstEpisodeId row still has
            // downloadState 5 and calls updateAlbumNoLocal when none does.
            Cursor cursor = DbService.query(context, "watermark_configinfo", null, "id=? and downloadState=?", new String[]{String.valueOf(firstEpisodeId), String.valueOf(5)}, null);
            if (cursor.getCount() == 0) {
                updateAlbumNoLocal(firstEpisodeId);
            }
            cursor.close();

            callback.deleteFinished();
            callback = null;
        }
    }

    public void updateAlbumNoLocal(long albumId) {
        values.clear();
    }

    /**
     * A size of 0 makes the next download start fresh, since ConsumeAndDownloadTask sends a Range
     * header only when currentSize is above 0.
     */
    public void updateEpisode(long episodeId) {
        values.clear();
        values.put("downloadState", 0);
        values.put("currentSize", 0);
        context.getContentResolver().update(WaterMarkCategoryInfoProvider.contentUri, values, "id=" + episodeId, null);
    }
}
