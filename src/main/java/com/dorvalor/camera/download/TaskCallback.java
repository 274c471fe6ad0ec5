package com.dorvalor.camera.download;

/**
 * Lifecycle of a ConsumeAndDownloadTask, reported to the service that runs it.
 */
public interface TaskCallback {

    void taskStarted(ConsumeAndDownloadTask task);

    void taskDownloading(ConsumeAndDownloadTask task);

    void taskFinished(ConsumeAndDownloadTask task);

    void taskFailed(ConsumeAndDownloadTask task);

    void taskCanceled(ConsumeAndDownloadTask task);

    void taskStartFailed(ConsumeAndDownloadTask task);
}
