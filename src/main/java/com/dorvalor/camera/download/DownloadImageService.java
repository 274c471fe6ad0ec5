/*
 * Downloads one image over HTTP into a .tmp file beside the target path, then renames it to .png
 * and posts progress and completion events on the app event bus. A bound client calls
 * MyBinder.startDownload, which runs downloadFile on a new thread. downloadFile requests bytes
 * from the temp file's current length onward and, depending on the response code, either rewrites
 * the file from the start or appends to it. Both copy loops write the service's shared fields,
 * which sendMsg then reads.
 */
package com.dorvalor.camera.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.dorvalor.camera.eventbus.BasePostEvent;
import com.dorvalor.camera.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImageService extends Service {

	/**
	 * When true, each request asks for a byte range starting at the temp file's current length, so
	 * a partial file left on disk can be continued.
	 */
	private boolean resumeEnabled = true;
	private int percent;
	private int downloadSpeed;
	private int contentLength;
	private int downloadedSize;
	private File tempFile;
	private String targetPath;
	/**
	 * Set to the HTTP status when the response is neither 200 nor 206.
	 */
	private int errorCode = 0;

	private static int MSG_PROGRESS = 0;
	private static int MSG_FINISHED = 1;

	private boolean cancelled;

	/**
	 * MSG_PROGRESS posts event 13 carrying percent, and MSG_FINISHED posts event 14 with
	 * tempFile's path and name. For the finished case, tempFile must already point at the renamed
	 * file. Any other value posts nothing.
	 */
	private void sendMsg(int what) {
		if (what == MSG_FINISHED) {
			Bundle data = new Bundle();
			data.putString("save_file_path", tempFile.getPath());
			data.putString("save_file_name", tempFile.getName());
			BasePostEvent event = new BasePostEvent(14, data);
			EventBus.getEventBus().post(event);
		} else if (what == MSG_PROGRESS) {
			Bundle data = new Bundle();
			data.putInt("percent", percent);
			BasePostEvent event = new BasePostEvent(13, data);
			EventBus.getEventBus().post(event);
		}
	}

	/**
	 * Used for a 206 response: it writes from startPos in the random-access file, so the bytes
	 * already on disk are kept.
	 */
	private void readFromInputStream(BufferedInputStream input,
			RandomAccessFile out, int startPos) throws IOException {
		byte[] buffer = new byte[1024 * 512];
		int bytesRead;
		long times = System.currentTimeMillis();
		out.seek(startPos);
		int tempPercent = 0;
		int tempByte = 0;

		while ((bytesRead = input.read(buffer)) != -1 && !cancelled) {
			out.write(buffer, 0, bytesRead);
			startPos += bytesRead;
			tempByte += bytesRead;
			// startPos counts every byte in the file, so 300 of 1200 gives 25.
			percent = (int) (((double) startPos / contentLength) * 100);
			long now = System.currentTimeMillis();
			// Reports only when the percent has risen since the previous chunk and more than a
			// second has passed since the last report.
			if ((percent - tempPercent) > 0 && (now - times) > 1000) {
				// The shift applies after the product, giving bytes*1000/1024 per elapsed ms,
				// which is KiB per second: 1,048,576 bytes over 2000 ms gives 1,024,000 / 2000 =
				// 512.
				downloadSpeed = (int) (((long) tempByte * 1000 >> 10) / (now - times));
				tempByte = 0;
				downloadedSize = startPos;
				sendMsg(MSG_PROGRESS);
				times = now;
			}
			tempPercent = percent;
		}

		// Turns .tmp back into .png unless a cancel stopped the copy before the full length.
		if (!cancelled || startPos == contentLength) {
			File newFile = new File(
					tempFile.getAbsolutePath().replace(".tmp", ".png"));
			tempFile.renameTo(newFile);
			tempFile = newFile;
			sendMsg(MSG_FINISHED);
		}
	}

	/**
	 * Used for a 200 response: copies from byte 0 and keeps its own count in size. Here percent
	 * changes only when a report is sent.
	 */
	private void readFromInputStream(BufferedInputStream inputStream,
			BufferedOutputStream outputStream) throws IOException {
		byte[] buffer = new byte[1024 * 512];
		int len;
		int lastPercent = 0;
		int size = 0;
		int tempByte = 0;
		long times = System.currentTimeMillis();
		while ((len = inputStream.read(buffer)) != -1 && !cancelled) {
			outputStream.write(buffer, 0, len);
			size += len;
			tempByte += len;
			int targetPercent = (int) (((double) size / contentLength) * 100);
			long now = System.currentTimeMillis();
			if ((targetPercent - lastPercent) > 0 && (now - times) > 1000) {
				downloadSpeed = (int) (((long) tempByte * 1000 >> 10) / (now - times));
				tempByte = 0;
				downloadedSize = size;
				percent = targetPercent;
				sendMsg(MSG_PROGRESS);
				times = now;
			}
			lastPercent = targetPercent;
		}
		// Flushes before the rename so that buffered bytes reach the file.
		outputStream.flush();
		if (!cancelled || size == contentLength) {
			File newFile = new File(
					tempFile.getAbsolutePath().replace(".tmp", ".png"));
			tempFile.renameTo(newFile);
			tempFile = newFile;
			sendMsg(MSG_FINISHED);
		}
	}

	public void downloadFile(String urlPath, String targetPath)
			throws IOException {
		URL url = new URL(urlPath);
		this.targetPath = targetPath;
		// Every ".png" in the target path becomes ".tmp", and the resulting file's length is the
		// resume offset.
		tempFile = new File(this.targetPath.replace(".png", ".tmp"));
		if (!tempFile.getParentFile().exists()) {
			tempFile.getParentFile().mkdirs();
		}

		BufferedInputStream inputStream = null;
		BufferedOutputStream outputStream = null;
		try {
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			if (resumeEnabled) {
				con.setAllowUserInteraction(true);
				con.setRequestProperty("Range", "bytes=" + tempFile.length()
						+ "-");
			}
			int resCode = con.getResponseCode();
			switch (resCode) {
			case HttpURLConnection.HTTP_OK:
				// A 200 carries the whole body, so any partial temp file is replaced by an empty
				// one.
				if (tempFile.exists()) {
					tempFile.delete();
					tempFile.createNewFile();
				}

				inputStream = new BufferedInputStream(con.getInputStream(),
						1024 * 512);
				outputStream = new BufferedOutputStream(new FileOutputStream(
						tempFile), 1024 * 512);
				contentLength = con.getContentLength();
				readFromInputStream(inputStream, outputStream);
				break;

			case HttpURLConnection.HTTP_PARTIAL:
				inputStream = new BufferedInputStream(con.getInputStream(),
						1024 * 512);
				RandomAccessFile out = new RandomAccessFile(tempFile, "rw");
				try {
					int startPos = (int) tempFile.length();
					// A 206 length covers only the remaining bytes; adding startPos gives the full
					// size that percentages and the completion check use.
					contentLength = con.getContentLength() + startPos;
					readFromInputStream(inputStream, out,
							(int) tempFile.length());
				} finally {
					out.close();
				}
				break;

			default:
				errorCode = resCode;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Close errors are printed rather than rethrown, so an exception from the copy still
			// propagates.
			try {
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private MyBinder binder = new MyBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

	}

	public class MyBinder extends Binder {
		/**
		 * Each call starts its own thread, and exceptions from downloadFile are printed there.
		 */
		public void startDownload(final String url, final String target) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						downloadFile(url, target);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}
	}

}
