/*
 * Queues the file and record deletions that intents request and runs them one at a time on a
 * single background thread. Each submitted task's Future is added to futures in order, and because
 * the executor finishes tasks in that same order, deleteFinished and deleteCanceled remove the
 * head, which is the task now ending. A cancel intent interrupts that head task, and DeleteTask
 * checks for this between items. LightedGreenRoom is registered for the service's lifetime, and
 * each callback's s_leave pairs with s_enter in DeleteTask.run.
 */
package com.dorvalor.camera.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorvalor.camera.util.DebugUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

public class DeleteDownloadService extends Service implements DeleteServiceCallback {
    private static final String TAG = DeleteDownloadService.class.getSimpleName();
    /**
     * A single thread keeps tasks in submission order, which the head removal in the callbacks
     * depends on.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    //the future of executor executed
    private final LinkedBlockingQueue<Future> futures = new LinkedBlockingQueue<Future>();

    private void cancelDelete() {
        DebugUtil.logVerbose(TAG, "cancelDelete");
        // Cancels only the head of the queue. Nothing is done when nothing is queued.
        Future future = futures.peek();
        if (future == null) {
            return;
        }
        // Passing true interrupts the task if it is running; a task that has not started yet never
        // runs.
        future.cancel(true);
    }


    private void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }


    @Override
    public void deleteCanceled() {
        DebugUtil.logVerbose(TAG, "deleteCanceled()");
        LightedGreenRoom.s_leave();
        sendBroadcast("delete_canceled_action");
        futures.remove();
    }

    @Override
    public void deleteFinished() {
        DebugUtil.logVerbose(TAG, "deleteFinished");
        LightedGreenRoom.s_leave();
        sendBroadcast("delete_finished_action");
        futures.remove();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugUtil.logVerbose(TAG, "onCreate");
        LightedGreenRoom.setup(getApplicationContext());
        LightedGreenRoom.s_registerClient();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugUtil.logVerbose(TAG, "onDestroy");
        LightedGreenRoom.s_unRegisterClient();
        // shutdown still lets already queued deletions run, but no new ones are accepted.
        executor.shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        String action = intent.getAction();
        DebugUtil.logVerbose(TAG, "onStartCommand action==" + action);
        if ("com.dorvalor.rocket.delete.album".equals(action)) {
            // Copying into a HashSet drops duplicate ids before the task sees them.
            HashSet<Integer> albumIds = new HashSet<Integer>();
            ArrayList<Integer> albumIdsList = intent.getIntegerArrayListExtra("album_id_extra");
            for (Integer i : albumIdsList) {
                albumIds.add(i);
            }
            DeleteTask task = new DeleteTask(albumIds, null, getApplicationContext(), this);
            Future future = executor.submit(task);
            futures.add(future);
        } else if ("com.dorvalor.rocket.delete.episodes".equals(action)) {
            ArrayList<Integer> results = intent.getIntegerArrayListExtra("episodes_extra");
            HashSet<Integer> episodeIds = new HashSet<Integer>();
            for (Integer i : results) {
                episodeIds.add(i);
            }
            DeleteTask task = new DeleteTask(null, episodeIds, getApplicationContext(), this);
            Future future = executor.submit(task);
            futures.add(future);
        } else if ("com.dorvalor.rocket.cancel.delete".equals(action)) {
            cancelDelete();
        }
        // The system does not recreate the service after its process is killed, so queued
        // deletions are not resumed.
        return START_NOT_STICKY;
    }
}
