/*
 * Downloads one watermark category archive over HTTP, resumes from the bytes already on disk,
 * unzips it, and records each state change in the category content provider. run builds a
 * DownloadItem from categoryInfo and calls downloadEpisode, which sends the request through
 * excuteDownload, copies the body in transferData and completes in handleEndOfStream. A failure
 * arrives as a StopRequestException, a StorageException or any other Throwable, and its handler
 * turns it into a stored state, toasts or broadcasts, and callbacks. Other threads steer a running
 * task only through the volatile canceled and networkState fields, which the copy loop checks
 * after every chunk.
 */
package com.dorvalor.camera.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Process;
import android.widget.Toast;

import com.dorvalor.camera.db.WaterMarkCategoryInfoProvider;
import com.dorvalor.camera.entity.WaterMarkConfigInfo;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.FileUtils;
import com.dorvalor.camera.util.PrefsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class ConsumeAndDownloadTask implements Runnable {
    private static final String TAG = ConsumeAndDownloadTask.class.getSimpleName();
    /**
     * Read on the worker thread in run and by every provider update, where its id selects the row
     * that is written.
     */
    public volatile WaterMarkConfigInfo.WaterMarkCategoryInfo categoryInfo;
    Context context;
    /**
     * Created in run from categoryInfo and null before that, so the private helpers assume run has
     * already started.
     */
    private DownloadItem downloadItem;
    /**
     * One ContentValues shared by both provider updates; each clears it first so fields from the
     * previous write are not written again.
     */
    private final ContentValues values = new ContentValues();
    private TaskCallback callback;
    /**
     * Bookkeeping for reportProgress; because lastReportTime starts at 0, the first chunk always
     * triggers a progress write.
     */
    private long lastReportedBytes = 0;
    private long lastReportTime = 0;
    /**
     * Set by cancelDownload or pauseDownload from another thread and polled after each chunk; both
     * end the download as canceled.
     */
    private volatile boolean canceled = false;
    /**
     * Replaced by checkConnectivity before each request and by networkChanged during the copy; the
     * starting value trips neither branch of checkNetworkChange.
     */
    private volatile int networkState = 99;
    private Handler handler;

    public ConsumeAndDownloadTask(WaterMarkConfigInfo.WaterMarkCategoryInfo episodeInfo, Context context, TaskCallback callback, Handler handler) {
        this.categoryInfo = episodeInfo;
        this.context = context;
        this.callback = callback;
        this.handler = handler;
    }

    /**
     * With currentSize 1000 the header is "bytes=1000-", which asks only for the rest of the file;
     * at 0 no Range is sent and the whole file is requested.
     */
    private void addRequestHeaders(HttpGet request) {
        request.addHeader("Charset", "UTF-8");
        if (downloadItem.currentSize > 0) {
            request.addHeader("Range", "bytes=" + downloadItem.currentSize + "-");
        }
        request.addHeader("Connection", "Keep-Alive");
    }

    /**
     * Returns the code from checkCanUseNetwork and throws for 102, or for 101 when mobile
     * downloads are off. When 101 is allowed, the toast is posted through handler, and setting
     * DownloadService.isRunning stops it from showing again while the flag stays true.
     */
    private int checkConnectivity() throws StopRequestException {
        int connectivity = downloadItem.checkCanUseNetwork(context);
        if (connectivity == 102) {
            throw new StopRequestException(102, "network isnot available");
        } else if (connectivity == 101) {
            if (!PrefsUtil.isDownloadWhenMobile()) {
                throw new StopRequestException(101, "network is not wifi");
            } else if (!DownloadService.isRunning) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "下载将通过第三方移动商，请注意您的流量,您可以在个人中心里面设置是否允许非WIFI下载.", Toast.LENGTH_SHORT).show();

                    }
                });
                DownloadService.isRunning = true;
            }
        }
        return connectivity;
    }

    /**
     * Applies the same rules as checkConnectivity to the networkState pushed by networkChanged, so
     * a network switch during the copy stops it at the next chunk, without a toast.
     */
    private void checkNetworkChange() throws StopRequestException, Exception {
        if (networkState == 102) {
            throw new StopRequestException(102, "network isnot available");
        } else if (networkState == 101) {
            if (!PrefsUtil.isDownloadWhenMobile()) {
                throw new StopRequestException(101, "network is not wifi");
            }
        }
    }


    /**
     * Status 200 is recorded by handleStopRequestException as canceled, with taskCanceled instead
     * of taskFailed.
     */
    private void checkPausedOrCanceled() throws StopRequestException {
        synchronized (downloadItem) {
            if (canceled) {
                throw new StopRequestException(200, "cancle download");
            }
        }
    }

    /**
     * Close errors are ignored; this runs in downloadEpisode's finally and before a file is
     * truncated on a 200 restart.
     */
    private void closeDestination() {
        try {
            if (downloadItem.outputStream != null) {
                downloadItem.outputStream.close();
            }
        } catch (Exception e) {
        }
    }

    private void downloadEpisode() {
        if (downloadItem == null) {
            DebugUtil.logVerbose(TAG, "download item is null,download failed");
            return;
        }
        // State 1 and taskDownloading come before any network work, so listeners see the task as
        // active even when it fails at once.
        downloadItem.downloadState = 1;
        updateDownloadStatus();
        callback.taskDownloading(this);
        boolean needRetry = false;
        AndroidHttpClient httpClient = null;
        try {
            httpClient = AndroidHttpClient.newInstance("ExampleDownloader", context);
            do {
                needRetry = false;
                HttpGet request = new HttpGet(downloadItem.downloadLink);
                httpClient.getParams().setIntParameter("http.socket.timeout", 30000);
                httpClient.getParams().setIntParameter("http.connection.timeout", 30000);
                try {
                    excuteDownload(httpClient, request);
                } finally {
                    // Aborting in finally releases the connection whether excuteDownload returned
                    // or threw.
                    request.abort();
                }
            } while (needRetry);
        } catch (StopRequestException sre) {
            DebugUtil.logVerbose(TAG, sre.getMessage());
            handleStopRequestException(sre);
        } catch (StorageException se) {
            DebugUtil.logError(TAG, "storageException", se);
            handleStorageException(se);
        } catch (Throwable t) {
            DebugUtil.logError(TAG, "downloadError", t);
            handleException();
        } finally {
            // Runs on every exit path, so the client and the output file are closed after success,
            // stop or error alike.
            if (httpClient != null) {
                httpClient.close();
            }
            closeDestination();
        }
    }

    private void excuteDownload(AndroidHttpClient httpClient, HttpGet request) throws StopRequestException, StorageException, Exception {
        downloadItem.initFos(context);
        byte data[] = new byte[4096];
        File saveFile = new File(downloadItem.savePath);
        // The file length on disk overrides the stored count, so the Range header asks for exactly
        // the missing bytes; a stored 5000 with 4096 on disk resumes at 4096. This must come
        // before addRequestHeaders.
        if (saveFile.length() != downloadItem.currentSize) {
            downloadItem.currentSize = saveFile.length();
        }
        addRequestHeaders(request);
        // Connectivity is checked before each request, and the result seeds networkState for the
        // copy loop.
        networkState = checkConnectivity();
        HttpResponse response = sendRequest(httpClient, request);
        int statusCode = response.getStatusLine().getStatusCode();
        DebugUtil.logVerbose(TAG, "statusCode --- >" + statusCode);
        // 301, 302, 303 redirect
        if (statusCode == 301 || statusCode == 302 || statusCode == 303) {
            // Only one redirect is followed; a second 3xx fails the next check as network error
            // 103.
            response = handleRedirect(httpClient, response, request);
            statusCode = response.getStatusLine().getStatusCode();
        }
        if (statusCode != 200 && statusCode != 206) {
            throw new StopRequestException(103, "network Error");
        }
        // A 200 means the server ignored Range and is sending the whole file, so the partial file
        // is truncated and the count reset; appending would duplicate the start.
        if (statusCode == 200 && downloadItem.currentSize > 0) {
            closeDestination();
            downloadItem.outputStream = new FileOutputStream(downloadItem.savePath, false);
            downloadItem.currentSize = 0;
        }
        // Must follow the reset above so that the total is built from the corrected currentSize.
        readResponseHeaders(response);
        // Append mode is used only when no stream is open yet, so a 206 continues after the bytes
        // already on disk.
        if (downloadItem.outputStream == null)
            downloadItem.outputStream = new FileOutputStream(downloadItem.savePath, true);
        InputStream entityStream = response.getEntity().getContent();
        transferData(data, entityStream);

    }

    /**
     * The stream is closed and cleared before unzipping so the archive at savePath is complete on
     * disk. State 5 and taskFinished follow only a successful unzip; an unzip failure reaches
     * handleException instead.
     */
    private void handleEndOfStream() throws Exception {
        if (downloadItem.outputStream != null) {
            try {
                downloadItem.outputStream.close();
            } catch (IOException ex) {
            }
            downloadItem.outputStream = null;
        }
        unzipFile();
        downloadItem.downloadState = 5;
        updateDownloadStatus();
        callback.taskFinished(this);
    }

    private void handleException() {
        downloadItem.downloadState = 4;
        updateDownloadStatus();
        callback.taskFailed(this);
    }

    /**
     * Follows Location with a fresh GET that carries the same headers, Range included; the request
     * passed in is not reused.
     */
    private HttpResponse handleRedirect(AndroidHttpClient httpClient, HttpResponse response, HttpGet request) throws Exception {
        Header header = response.getFirstHeader("Location");
        request = new HttpGet(header.getValue());
        addRequestHeaders(request);
        return sendRequest(httpClient, request);
    }

    /**
     * flag keeps the raw status. 101, 102 and 103 store state 4, post a toast and call taskFailed;
     * 200 stores state 3 and calls taskCanceled; 201 only deletes the files at externalPath, with
     * no state change or callback.
     */
    private void handleStopRequestException(StopRequestException stopException) {
        downloadItem.flag = stopException.finalStatus;
        switch (stopException.finalStatus) {
            case 101:
                downloadItem.downloadState = 4;
                updateDownloadStatus();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                    }
                });
                callback.taskFailed(this);
                break;
            case 102:
                downloadItem.downloadState = 4;
                updateDownloadStatus();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "下载失败，无网络连接!!!,请检查你的网络设置.", Toast.LENGTH_SHORT).show();
                    }
                });
                callback.taskFailed(this);
                break;
            case 103:
                downloadItem.downloadState = 4;
                updateDownloadStatus();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "下载失败，网络错误!!!", Toast.LENGTH_SHORT).show();
                    }
                });
                callback.taskFailed(this);
                break;
            case 200:
                downloadItem.downloadState = 3;
                updateDownloadStatus();
                callback.taskCanceled(this);
                break;
            case 201:
                FileUtils.deleteByPath(downloadItem.externalPath());
                break;
            default:
                break;
        }
        if (stopException.finalStatus == 101) {
        }
    }

    /**
     * Always stores state 4; codes 1 and 5 also broadcast the insufficient-storage or
     * unmounted-storage action. No TaskCallback call is made here.
     */
    private void handleStorageException(StorageException se) {
        downloadItem.downloadState = 4;
        updateDownloadStatus();
        switch (se.errorCode) {
            case 1:
                sendBrodcast("com.dorvalor.rocket.storage.insufficient");
                break;
            case 5:
                sendBrodcast("com.dorvalor.rocket.storage.unmounted");
                break;
            default:
                break;
        }
    }

    /**
     * downloadedSize holds the expected total: the resume offset plus the body length. Resuming at
     * 1000 with a Content-Length of 4000 gives 5000; without that header the earlier value is
     * kept.
     */
    private void readResponseHeaders(HttpResponse response) {
        DebugUtil.logVerbose(TAG, "response header response code=" + response.getStatusLine().getStatusCode());
        if (response.getFirstHeader("Content-Length") != null) {
            downloadItem.downloadedSize = downloadItem.currentSize + response.getEntity().getContentLength();
        }
        DebugUtil.logVerbose(TAG, "totalBytes-->" + downloadItem.downloadedSize);
    }

    /**
     * Writes progress when the total is reached, when more than 2 s have passed, or when more than
     * 8192 bytes have arrived since the last write. With 4096-byte chunks the byte rule fires on
     * every third chunk: 12288 exceeds 8192, but 8192 does not.
     */
    private void reportProgress() throws Exception {
        long now = System.currentTimeMillis();
        if (downloadItem.currentSize == downloadItem.downloadedSize || now - lastReportTime > 2000L
                || downloadItem.currentSize - lastReportedBytes > 8192L) {
            updateDownloadProgress();
            lastReportTime = now;
            lastReportedBytes = downloadItem.currentSize;
        }
    }

    private void sendBrodcast(String action) {
        Intent intent = new Intent(action);
        context.sendBroadcast(intent);
    }

    /**
     * Any execute failure, timeouts included, becomes network error 103 so it takes the
     * toast-and-fail path rather than the generic one.
     */
    private HttpResponse sendRequest(AndroidHttpClient httpClient, HttpGet request) throws StopRequestException {
        try {
            return httpClient.execute(request);
        } catch (Exception ex) {
            DebugUtil.logError(TAG, "sending request occurs logError", ex);
            throw new StopRequestException(103, "network Error");
        }
    }

    /**
     * Each chunk is written and counted first, then progress is reported, then cancel, network and
     * interrupt are checked. A stop request therefore takes effect only between chunks, after up
     * to 4096 more bytes are written. An interrupt throws a plain Exception, which downloadEpisode
     * treats as a failure, not a cancel.
     */
    private void transferData(byte[] data, InputStream entityStream) throws Exception {
        for (; ; ) {
            int bytesRead = entityStream.read(data);
            if (bytesRead == -1) {
                handleEndOfStream();
                return;
            }
            writeDataToDestination(data, bytesRead);
            downloadItem.currentSize += bytesRead;
            reportProgress();
            checkPausedOrCanceled();
            checkNetworkChange();
            if (Thread.currentThread().isInterrupted()) {
                throw new Exception("thread is interrupted");
            }
        }
    }

    /**
     * Extracts into externalPath and then deletes the downloaded archive, so only the unpacked
     * files remain.
     */
    private void unzipFile() throws Exception {
        File unTargetFile = new File(downloadItem.externalPath());
        unTargetFile.deleteOnExit();
        ZipUtil.unzip(new File(downloadItem.savePath), unTargetFile);
        FileUtils.deleteByPath(downloadItem.savePath);
    }

    /**
     * Only currentSize is stored; categoryInfo.id picks the row.
     */
    private void updateDownloadProgress() throws Exception {
        values.clear();
        downloadItem.speed = lastReportedBytes;
        values.put("currentSize", downloadItem.currentSize);
        context.getContentResolver().update(WaterMarkCategoryInfoProvider.contentUri, values, "id=?", new String[]{String.valueOf(categoryInfo.id)});
    }

    /**
     * State 5 also stamps the download time and sets waterMarkCategoryLocalStatus to 2 in the same
     * update.
     */
    private void updateDownloadStatus() {
        values.clear();
        values.put("downloadState", downloadItem.downloadState);
        if (downloadItem.downloadState == 5){
            values.put("downloadTime", System.currentTimeMillis());
            values.put("waterMarkCategoryLocalStatus", 2);
        }
        context.getContentResolver().update(WaterMarkCategoryInfoProvider.contentUri, values, "id=?", new String[]{String.valueOf(categoryInfo.id)});
    }

    /**
     * Free space is checked before every chunk, and any exception it raises ends the download
     * before that chunk is written.
     */
    private void writeDataToDestination(byte[] data, int bytesRead) throws StopRequestException, StorageException, Exception {
        DorvalorStorageManager.verifySpaceBeforeWritingToFile(false, context, bytesRead);
        downloadItem.outputStream.write(data, 0, bytesRead);
    }

    /**
     * Only sets the flag; a running copy stops after its current chunk.
     */
    public synchronized void cancelDownload() {
        DebugUtil.logVerbose(TAG, "cancelDownload");
        canceled = true;
    }

    /**
     * Tasks with a categoryInfo are equal when their categories are equal, and hashCode matches,
     * so two tasks for one category count as one in sets.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEquals = false;
        if (categoryInfo == null) {
            isEquals = super.equals(o);
        } else {
            if (o != null && o instanceof ConsumeAndDownloadTask) {
                isEquals = categoryInfo.equals(((ConsumeAndDownloadTask) o).categoryInfo);
            }
        }
        return isEquals;
    }

    @Override
    public int hashCode() {
        return categoryInfo == null ? super.hashCode() : categoryInfo.hashCode();
    }

    /**
     * Called from another thread with a connectivity code; 101 and 102 are treated as in
     * checkConnectivity.
     */
    public void networkChanged(int i) {
        networkState = i;
    }

    /**
     * Has the same effect as cancelDownload, so a paused task is stored as canceled, not as a
     * separate paused state.
     */
    public synchronized void pauseDownload() {
        DebugUtil.logVerbose(TAG, "cancelDownload");
        canceled = true;
    }

    @Override
    public void run() {
        DebugUtil.logVerbose(TAG, "run");
        // taskStarted is reported before any check, so a listener sees a start even when
        // taskStartFailed follows.
        callback.taskStarted(this);
        LightedGreenRoom.s_enter();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        if (categoryInfo == null) {
            DebugUtil.logVerbose(TAG, "download fail cause episode is null");
            callback.taskStartFailed(this);
            return;
        } else {
            // Integer.parseInt throws on a non-numeric id, and the exception leaves run with no
            // failure callback.
            downloadItem = new DownloadItem(Integer.parseInt(categoryInfo.id), categoryInfo.downloadLink, categoryInfo.downloadState, categoryInfo.downloadedSize, categoryInfo.currentSize);
            if (downloadItem == null) {
                DebugUtil.logVerbose(TAG, "download fail cause download item is null");
                callback.taskStartFailed(this);
                return;
            }
            downloadEpisode();
        }
    }

    @Override
    public String toString() {
        return categoryInfo == null ? super.toString() : "Task for episode id==" + categoryInfo.id;
    }
}
