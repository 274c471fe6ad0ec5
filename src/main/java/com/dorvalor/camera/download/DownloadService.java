/*
 * Runs category downloads for an Android started service: intents sent to onStartCommand add,
 * resume or pause ConsumeAndDownloadTask instances, which run one at a time on a single-thread
 * executor. Three shared collections track each task: futureHashMap holds its Future, pendingTasks
 * holds it from submit until it ends or is cancelled, and runningTasks holds it once it has called
 * taskStarted. The TaskCallback methods clear those entries, broadcast the outcome, and stop the
 * service once pendingTasks is empty. Queue and pause states are written to the downloadState
 * column, and connectivity changes are forwarded to running tasks.
 */
package com.dorvalor.camera.download;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dorvalor.camera.R;
import com.dorvalor.camera.db.DatabaseHelper;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.db.WaterMarkCategoryInfoProvider;
import com.dorvalor.camera.entity.WaterMarkConfigInfo;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.ToasterHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service implements TaskCallback {

    public static volatile boolean isRunning = false;
    private NetworkConnectivityListener networkListener;

    /**
     * Maps each submitted task to its executor Future. Every add and pause path looks it up with a
     * freshly built task, so it finds the stored entry only when ConsumeAndDownloadTask equality
     * treats tasks for the same category info as equal.
     */
    volatile ConcurrentHashMap<Runnable, Future> futureHashMap = new ConcurrentHashMap<Runnable, Future>();
    private static final String logTag = DownloadService.class.getSimpleName();
    /**
     * Holds every submitted task, queued or running, until a terminal callback or a pause before
     * start removes it. stopServiceIfNecessary stops the service only when this list is empty.
     */
    volatile CopyOnWriteArrayList<Runnable> pendingTasks = new CopyOnWriteArrayList<Runnable>();
    /**
     * Subset of pendingTasks that have called taskStarted. Pause paths use it to tell a running
     * task, which is asked to pause itself, from a queued one, whose Future is cancelled instead.
     */
    private volatile CopyOnWriteArrayList<Runnable> runningTasks = new CopyOnWriteArrayList<Runnable>();
    private Handler mainHandler;
    private NotificationService notificationService;
    private Handler networkHandler;

    private LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Core and maximum size are both 1 and the queue is unbounded, so tasks run one at a time in
     * submit order and later submits wait in workQueue. The zero keep-alive has no effect because
     * no thread ever exceeds the core size.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.NANOSECONDS, workQueue);
    private StorageReceiver storageReceiver;

    public DownloadService() {
    }

    /**
     * Linear search of idInIds for id. For example, id 5 with the group 3, 5 returns true at the
     * second element, and an empty group returns false. Each element is unboxed into an int, so a
     * null element throws NullPointerException.
     */
    public static boolean hasIdInGroup(int id, Integer... idInIds) {
        boolean hasIt = false;
        for (int i : idInIds) {
            if (id == i) {
                hasIt = true;
                break;
            }
        }
        return hasIt;
    }

    /**
     * Pauses one category named by the pause_task_episode extra and does nothing if the extra is
     * absent. A running task is paused through the instance stored in runningTasks, because the
     * task built here is only a lookup key. A queued task is dropped from pendingTasks, its Future
     * is cancelled with interrupt, and its row is set to downloadState 3 directly.
     */
    private void pauseATask(Intent intent) {
        WaterMarkConfigInfo.WaterMarkCategoryInfo episodeInfo = (WaterMarkConfigInfo.WaterMarkCategoryInfo) intent.getSerializableExtra("pause_task_episode");
        if (episodeInfo != null) {
            ConsumeAndDownloadTask task = new ConsumeAndDownloadTask(episodeInfo, getApplicationContext(), this,
                    mainHandler);
            if (runningTasks.contains(task)) {
                ConsumeAndDownloadTask ctask = (ConsumeAndDownloadTask) runningTasks.get(runningTasks.indexOf(task));
                ctask.pauseDownload();
            } else {
                final boolean pendingFlag = pendingTasks.contains(task);
                if (pendingFlag) {
                    pendingTasks.remove(task);
                }
                if (futureHashMap.containsKey(task)) {
                    DebugUtil.logVerbose(logTag, "future hash map contains");
                    Future fu = futureHashMap.get(task);
                    futureHashMap.remove(task);
                    if (fu != null) {
                        fu.cancel(true);
                    }
                }
                ContentValues values = new ContentValues();
                values.put("downloadState", 3);
                DownloadService.this.getContentResolver().update(WaterMarkCategoryInfoProvider.contentUri, values, "id=" + task.categoryInfo.id, null);
            }
        }
    }

    /**
     * The receiver is kept in a field so that onDestroy can unregister the same instance that is
     * registered here.
     */
    private void registerStorageReceiver() {
        storageReceiver = new StorageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorvalor.rocket.storage.unmounted");
        filter.addAction("com.dorvalor.rocket.storage.insufficient");
        registerReceiver(storageReceiver, filter);

    }

    /**
     * Returns null, so the service can only be started through onStartCommand and not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugUtil.logVerbose(logTag, "onCreate");
        // setup must run before the client registers. Each terminal task callback calls s_leave,
        // and onDestroy unregisters the client.
        LightedGreenRoom.setup(getApplicationContext());
        LightedGreenRoom.s_registerClient();
        mainHandler = new Handler();
        // Any message delivered to this handler, whatever its what value, triggers networkChange
        // on the thread that created it, which is the main thread because onCreate runs there.
        networkHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                networkChange();
            }
        };
        networkListener = NetworkConnectivityListener.getNetWorkListener();
        networkListener.startListening(getApplicationContext());
        // Registered with the value 1 so that connectivity changes reach running tasks through
        // networkHandler. onDestroy unregisters it before clearing the field.
        networkListener.registerHandler(networkHandler, 1);

        notificationService = NotificationService.getInstance();
        registerStorageReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugUtil.logVerbose(logTag, "onDestroy");
        // shutdown refuses new submits but lets already queued tasks run. StopAllTask then cancels
        // the Futures of tasks that have not started and marks their rows, on a background thread.
        executor.shutdown();
        new StopAllTask().execute();
        LightedGreenRoom.s_unRegisterClient();
        networkListener.unregisterHandler(networkHandler);
        networkHandler = null;
        unregisterReceiver(storageReceiver);
        storageReceiver = null;
		Log.e("DownloadService", "DownloadService====ondestory");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		 Log.e("DownloadService", "DownloadService====onStartCommand");
        String action = intent.getAction();

        // Adds a single category from add_task_episode_array on the calling thread. If a Future
        // already exists for an equal task, the method returns early without touching the database
        // or the queue.
        if ("com.dorvalor.camera.add.multiple.task".equals(action)
                || "com.dorvalor.camera.resume.multiple.task".equals(action)) {
            WaterMarkConfigInfo.WaterMarkCategoryInfo episodeInfoArray = (WaterMarkConfigInfo.WaterMarkCategoryInfo) intent.getSerializableExtra("add_task_episode_array");
            ConsumeAndDownloadTask task;
            SQLiteDatabase db = null;
            try {
                task = new ConsumeAndDownloadTask(episodeInfoArray, getApplicationContext(), this,
                        mainHandler);
                Future future = futureHashMap.get(task);
                if (future == null) {
                    // The downloadState write itself goes through the content resolver in
                    // paddingEpisode. This transaction is opened on the helper's writable database
                    // and is always ended in the finally block.
                    db = DatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
                    db.beginTransaction();
                    paddingEpisode(episodeInfoArray);
                    db.setTransactionSuccessful();
                } else {
                    return START_REDELIVER_INTENT;
                }

                // The task is submitted first so that its Future exists before it is stored.
                // putIfAbsent and addIfAbsent leave any existing entry for an equal task
                // unchanged.
                future = executor.submit(task);
                futureHashMap.putIfAbsent(task, future);
                pendingTasks.addIfAbsent(task);
                sendBroadcast(task, "com.dorvalor.rocket.receiver.task.padding");
                ToasterHelper.showShort(getApplicationContext(), getString(R.string.download_added), android.R.drawable.ic_dialog_info);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }

        } else if ("com.dorvalor.camera.pause.task".equals(action)) {
            //检测pending队列，pending的话，修改cursorWrapper
            //running 发送更新broadcast
            pauseATask(intent);

        } else if ("com.dorvalor.camera.resume.task".equals(action)
                || "com.dorvalor.camera.add.task".equals(action)) {
            // 检测pendingTask队列，
            // 不在 更新cursor 加入pending队列
            final WaterMarkConfigInfo.WaterMarkCategoryInfo episodeInfo = (WaterMarkConfigInfo.WaterMarkCategoryInfo) intent.getSerializableExtra("add_task_episode_array");
            final ConsumeAndDownloadTask task = new ConsumeAndDownloadTask(episodeInfo, getApplicationContext(), this,
                    mainHandler);
			 Log.e("DownloadService", "futureHashMap.size()====" + futureHashMap.size());
            Future future = futureHashMap.get(task);
            // addIfAbsent in the condition both checks for and claims the slot. A second add
            // intent for the same category that arrives before onPostExecute is therefore ignored
            // rather than queued twice.
            if (future == null && pendingTasks.addIfAbsent(task)) {
                // The task is listed in pendingTasks first. The state update runs on a background
                // thread. The submit and the rest of the bookkeeping then run in onPostExecute on
                // the main thread, in the same order as the branch above.
                new AsyncTask<Void, Void, Void>() {


                    @Override
                    protected Void doInBackground(Void... params) {
                        paddingEpisode(episodeInfo);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        Future future = executor.submit(task);
                        futureHashMap.putIfAbsent(task, future);
                        pendingTasks.addIfAbsent(task);
                        sendBroadcast(task, "com.dorvalor.rocket.receiver.task.padding");
                    }
                }.execute();
            }
		
        } else if ("com.dorvalor.camera.cancel.task".equals(action)) {

        } else if ("com.dorvalor.camera.pause.all.task".equals(action)) {
            // The pause_task_album list is copied into an Integer array so it can be passed as the
            // AsyncTask varargs.
            ArrayList<Integer> episodeIntegers = intent.getIntegerArrayListExtra("pause_task_album");
            Integer[] integers = new Integer[episodeIntegers.size()];
            episodeIntegers.toArray(integers);
            PauseAlbumsAsyncTask pauseAlbumsAsyncTask = new PauseAlbumsAsyncTask();
            pauseAlbumsAsyncTask.execute(integers);

        } else if ("com.dorvalor.camera.check.database.action".equals(action)) {
            new CheckDataBaseTask().execute();
        }
        // Returned for every action, as in the early return above, so the system redelivers the
        // last intent if the process is killed before the service stops.
        return START_REDELIVER_INTENT;
    }

    /**
     * Writes downloadState 2 to the category row matched by id, and writes nothing for a null
     * info. Both add paths call it before submitting; the single-add path calls it on a background
     * thread.
     */
    public void paddingEpisode(WaterMarkConfigInfo.WaterMarkCategoryInfo infos) {
        if (infos != null) {
            ContentValues values = new ContentValues();
            values.put("downloadState", 2);
            DownloadService.this.getContentResolver().update(WaterMarkCategoryInfoProvider.contentUri, values, "id=" + infos.id, null);
        }
    }


    /**
     * All four terminal callbacks follow one pattern. Each removes the task from all three
     * collections and calls s_leave, then broadcasts the outcome with the category id. It then
     * reports the album if no row for it remains with downloadState 1 or 2, and stops the service
     * if nothing is pending.
     */
    @Override
    public void taskCanceled(ConsumeAndDownloadTask task) {
        futureHashMap.remove(task);
        pendingTasks.remove(task);
        runningTasks.remove(task);
        LightedGreenRoom.s_leave();
        sendBroadcast(task, "com.dorvalor.rocket.receiver.task.paused");
        broadcastNotRunning(Integer.parseInt(task.categoryInfo.id));
        stopServiceIfNecessary();

    }

    @Override
    public void taskDownloading(ConsumeAndDownloadTask task) {


        sendBroadcast(task, "com.dorvalor.rocket.receiver.task.downloading");
    }

    /**
     * Used by every per-task event. The intent carries only the category id under album_id_extra,
     * as the String held in categoryInfo.id.
     */
    private void sendBroadcast(ConsumeAndDownloadTask task, String action) {

        Intent intent = new Intent(action);
        intent.putExtra("album_id_extra", task.categoryInfo.id);
        sendBroadcast(intent);
    }

    @Override
    public void taskFailed(ConsumeAndDownloadTask task) {
        futureHashMap.remove(task);
        pendingTasks.remove(task);
        runningTasks.remove(task);

        LightedGreenRoom.s_leave();
        sendBroadcast(task, "com.dorvalor.rocket.receiver.task.failed");
        broadcastNotRunning(Integer.parseInt(task.categoryInfo.id));
        stopServiceIfNecessary();
    }

    /**
     * Only pendingTasks is checked. Running tasks stay in it until their terminal callback, so the
     * service is not stopped while one is still executing.
     */
    private void stopServiceIfNecessary() {
        if (pendingTasks.size() == 0)
            stopSelf();
    }

    @Override
    public void taskFinished(ConsumeAndDownloadTask task) {
        futureHashMap.remove(task);
        pendingTasks.remove(task);
        runningTasks.remove(task);

        LightedGreenRoom.s_leave();
        sendBroadcast(task, "com.dorvalor.rocket.receiver.task.finished");
        // The finished notification is shown only when no row for this id is left with
        // downloadState 1 or 2, which is exactly when broadcastNotRunning has just sent the album
        // status.
        if (broadcastNotRunning(Integer.parseInt(task.categoryInfo.id)))
            notificationForDownloadFinished(task.categoryInfo);
        stopServiceIfNecessary();
    }

    @Override
    public void taskStartFailed(ConsumeAndDownloadTask task) {
        futureHashMap.remove(task);
        pendingTasks.remove(task);
        runningTasks.remove(task);
        LightedGreenRoom.s_leave();
        sendBroadcast(task, "com.dorvalor.rocket.receiver.task.start.failed");
        broadcastNotRunning(Integer.parseInt(task.categoryInfo.id));
        stopServiceIfNecessary();
    }

    /**
     * Queries the id's row for downloadState 1 or 2. With no match, it broadcasts
     * com.dorvalor.camera.album.status with album_state 1 and returns true. For example, album 7
     * whose row holds downloadState 3 gives an empty cursor, so the broadcast is sent and true is
     * returned. The cursor is closed on both branches.
     */
    public boolean broadcastNotRunning(int albumId) {

        Cursor cursor = DbService.query(getApplicationContext(), "watermark_configinfo", null,
                "id=" + albumId + " and ( downloadState=2 or downloadState=1 )", null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            Intent intent = new Intent("com.dorvalor.camera.album.status");
            intent.putExtra("album_id", albumId);
            intent.putExtra("album_state", 1);
            sendBroadcast(intent);
            return true;
        } else {
            cursor.close();
        }
        return false;
    }

    @Override
    public void taskStarted(ConsumeAndDownloadTask task) {
        DebugUtil.logVerbose(logTag, task.toString() + " running");
        // The task also stays in pendingTasks. Being in both lists marks it as running, while
        // being in pendingTasks alone marks it as queued.
        runningTasks.add(task);
    }


    /**
     * Only tasks in runningTasks that still have a Future are told; queued tasks are not notified.
     * The code follows the listener: 102 when it is not connected or the network info is null or
     * unavailable, 101 for mobile, 100 for Wi-Fi and 98 for any other type.
     */
    protected void networkChange() {
        for (Runnable task : runningTasks) {
            ConsumeAndDownloadTask cTask = (ConsumeAndDownloadTask) task;
            if (futureHashMap.containsKey(cTask)) {
                if (networkListener.getState() == NetworkConnectivityListener.State.NOT_CONNECTED) {
                    cTask.networkChanged(102);
                } else {
                    NetworkInfo networkInfo = networkListener.getNetworkInfo();
                    if (networkInfo != null && networkInfo.isAvailable()) {
                        switch (networkInfo.getType()) {
                            case ConnectivityManager.TYPE_MOBILE:
                                cTask.networkChanged(101);
                                break;
                            case ConnectivityManager.TYPE_WIFI:
                                cTask.networkChanged(100);
                                break;
                            default:
                                cTask.networkChanged(98);
                                break;
                        }
                    } else {
                        cTask.networkChanged(102);
                    }
                }
            }
        }
    }


    /**
     * Builds the title and a content string that includes the category name, and passes an empty
     * bundle. A null info shows nothing.
     */
    protected void notificationForDownloadFinished(final WaterMarkConfigInfo.WaterMarkCategoryInfo infoArray) {
        if (infoArray != null) {
            String title = getString(R.string.downloaded_title_content);
            String content = getString(R.string.downloaded_tip_content, infoArray.name);
            Bundle bundle = new Bundle();
            notificationService.makeNotificationDownloadFinished(getApplicationContext(), R.drawable.ic_launcher,
                    title, content, bundle);
        }

    }

    protected void notificationForNewDownload(String content, int categoryId, int categorySize) {

    }

    /**
     * Pauses a group of categories by id on a background thread, then calls stopServiceIfNecessary
     * from the main thread in onPostExecute.
     */
    public class PauseAlbumsAsyncTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... episodeIds) {
            // An id with no matching task in pendingTasks gets downloadState 3 written straight
            // away, so its row does not stay in another state with no task behind it.
            for (Integer episodeId : episodeIds) {
                boolean isRunning = false;
                for (Runnable task : pendingTasks) {
                    ConsumeAndDownloadTask cTask = (ConsumeAndDownloadTask) task;
                    if (Integer.parseInt(cTask.categoryInfo.id) == episodeId) {
                        isRunning = true;
                        break;
                    }
                }

                if (!isRunning) {
                    DebugUtil.logVerbose(logTag, "episode id==" + episodeId + " status is wrong,not running now");
                    ContentValues values = new ContentValues();
                    values.put("downloadState", 3);
                    DownloadService.this.getContentResolver().update(WaterMarkCategoryInfoProvider.contentUri, values, "id=" + episodeId, null);
                }
            }

            ArrayList<Runnable> toBeRemovedTasks = new ArrayList<Runnable>();
            // Iterating a CopyOnWriteArrayList walks a snapshot, so removals are collected in
            // toBeRemovedTasks and applied after the loop. Only tasks still queued, meaning not
            // running and with a Future, are cancelled and marked with downloadState 3.
            for (Runnable task : pendingTasks) {
                ConsumeAndDownloadTask cTask = (ConsumeAndDownloadTask) task;
                if (hasIdInGroup(Integer.parseInt(cTask.categoryInfo.id), episodeIds)) {
                    //检测runningQueue
                    if (!runningTasks.contains(cTask) && futureHashMap.containsKey(cTask)) {
                        DebugUtil.logVerbose(logTag, "future hash map contains");
                        final Future fu = futureHashMap.get(cTask);
                        futureHashMap.remove(cTask);
                        if (fu != null) {
                            fu.cancel(true);
                        }
                        toBeRemovedTasks.add(cTask);
                        ContentValues values = new ContentValues();
                        values.put("downloadState", 3);
                        DownloadService.this.getContentResolver().update(WaterMarkCategoryInfoProvider.contentUri, values, "id=" + cTask.categoryInfo.id, null);
                    }

                }
            }
            // Running tasks in the group are asked to pause themselves and are not removed from
            // any collection here.
            for (Runnable task : runningTasks) {
                ConsumeAndDownloadTask cTask = (ConsumeAndDownloadTask) task;
                if (hasIdInGroup(Integer.parseInt(cTask.categoryInfo.id), episodeIds)) {
                    cTask.pauseDownload();
                }
            }
            pendingTasks.removeAll(toBeRemovedTasks);
            Intent intent = new Intent("com.dorvalor.rocket.receiver.task.paused");
            // album_ids_extra carries the Integer array of every requested id, including ids that
            // had no task.
            intent.putExtra("album_ids_extra", episodeIds);
            sendBroadcast(intent);
            for (Integer id : episodeIds) {
                broadcastNotRunning(id);
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            stopServiceIfNecessary();
        }
    }

    /**
     * Cancels every queued task that has not started, marks its row with downloadState 3 and
     * broadcasts the paused ids; running tasks are not touched. The HashSet keeps each id once,
     * both in the broadcast and in the broadcastNotRunning calls.
     */
    public class StopAllTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            ArrayList<Runnable> toBeRemovedTasks = new ArrayList<Runnable>();
            HashSet<Integer> idSet = new HashSet<Integer>();
            for (Runnable task : pendingTasks) {
                ConsumeAndDownloadTask cTask = (ConsumeAndDownloadTask) task;
                if (!runningTasks.contains(cTask) && futureHashMap.containsKey(cTask)) {
                    Future future = futureHashMap.get(cTask);
                    futureHashMap.remove(cTask);
                    if (future != null) {
                        future.cancel(true);
                    }
                    toBeRemovedTasks.add(cTask);
                    idSet.add(Integer.parseInt(cTask.categoryInfo.id));
                    ContentValues values = new ContentValues();
                    values.put("downloadState", 3);
                    DownloadService.this.getContentResolver().update(WaterMarkCategoryInfoProvider.contentUri, values, "id=" + cTask.categoryInfo.id, null);
                }
            }
            pendingTasks.removeAll(toBeRemovedTasks);
            Intent intent = new Intent("com.dorvalor.rocket.receiver.task.paused");
            // idSet.toArray() yields an Object array, unlike the Integer array that
            // PauseAlbumsAsyncTask puts under the same key.
            intent.putExtra("album_ids_extra", idSet.toArray());
            sendBroadcast(intent);
            for (Integer id : idSet) {
                broadcastNotRunning(id);
            }
            return null;
        }


    }

    /**
     * Writes downloadState 3 in one transaction directly on the helper's database, bypassing the
     * content provider, then stops the service if nothing is pending. The where clause names the
     * same condition twice, so it matches only rows whose downloadState is 2.
     */
    public class CheckDataBaseTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            DebugUtil.logVerbose(logTag, "CheckDataBaseTask");
            SQLiteDatabase db = null;
            try {
                db = DatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
                db.beginTransaction();
                ContentValues values = new ContentValues();
                values.put("downloadState", 3);
                db.update("watermark_configinfo", values,
                        "downloadState=2 or downloadState=2", null);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                return null;
            } finally {
                // Runs after both success and SQLException, because the return in the catch block
                // does not skip the finally block.
                db.endTransaction();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            stopServiceIfNecessary();
        }


    }

}
