/*
 * Callbacks a DeleteTask uses to report that it finished or was canceled.
 */
package com.dorvalor.camera.download;

public interface DeleteServiceCallback {
	public void deleteFinished();


	public void deleteCanceled();
}
