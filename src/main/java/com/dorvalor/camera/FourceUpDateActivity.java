/*
 * Downloads an APK from the downloadUrl intent extra to a fixed file under external storage, then
 * opens the system installer on it. The confirm button calls startDownload, which shows the
 * progress area, disables the button and runs downloadRunnable on a new thread. That thread
 * updates downloadedBytes, totalBytes and downloadPercent and posts message 1 for progress, 2 when
 * done and 3 on error. The handler applies these on the main thread: message 2 calls installApk
 * and message 3 re-enables the button. Back presses are ignored.
 */
package com.dorvalor.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvalor.camera.util.ToasterHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FourceUpDateActivity extends Activity{
	ProgressBar progressBar;
	Button confirmButton;
	private Thread downloadThread;
	TextView currentSizeTextView, totalSizeTextView;
	String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
			+ "Android/data/com.dorvalor.camera/file/";
	String apkPath = downloadDir + "anzhuangbao.apk";
	int downloadedBytes, totalBytes, downloadPercent;
	String downloadUrl = "";
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressBar.setProgress(downloadPercent);
				try {
					// Splits bytes into whole MB and hundredths: 1572864 bytes gives 1, and
					// 524288*100/1048576 = 50, shown as 1.50MB.
					int currentMB = downloadedBytes / 1024 / 1024;
					int currentHundredths = (downloadedBytes % (1024 * 1024)) * 100 / (1024 * 1024);
					int totalMB = totalBytes / 1024 / 1024;
					int totalHundredths = (totalBytes % (1024 * 1024)) * 100 / (1024 * 1024);
					currentSizeTextView.setText(String.format("%d.%02dMB", currentMB, currentHundredths));
					totalSizeTextView.setText(String.format("/%d.%02dMB", totalMB, totalHundredths));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				confirmButton.setText("下载完成");
				installApk();
				break;
			case 3:
				ToasterHelper.showShort(getApplicationContext(), "请检查您的SD卡是否可用！", android.R.drawable.ic_dialog_info);
				confirmButton.setText("重新下载");
				confirmButton.setClickable(true);
				break;
			default:
				break;
			}

		}
	};
	private LinearLayout downloadContainer;
	private Runnable downloadRunnable = new Runnable() {
		@Override
		public void run() {
			FileOutputStream fos = null;
			InputStream is = null;
			HttpURLConnection conn = null;
			try {
				File dir = new File(downloadDir);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File file = new File(apkPath);
				fos = new FileOutputStream(file);
				URL url = new URL(downloadUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// Is -1 when the server sends no length; the percent then stays unchanged and
				// completion is signalled after the loop instead.
				totalBytes = conn.getContentLength();
				System.out.println();
				is = conn.getInputStream();
				int len = 0;
				downloadedBytes = 0;
				byte[] buffer = new byte[1024];
				while ((len = is.read(buffer)) != -1) {

					downloadedBytes += len;
					if (totalBytes > 0) {
						// Example: 512000 of 2048000 bytes gives 25.
						downloadPercent = (int) (((float) downloadedBytes / totalBytes) * 100);
					}
					// A progress message is posted for every chunk of up to 1024 bytes, before
					// that chunk is written.
					handler.sendEmptyMessage(1);
					fos.write(buffer, 0, len);
					// With a known length, completion is sent as soon as the count reaches it.
					if (downloadedBytes == totalBytes) {
						handler.sendEmptyMessage(2);
						break;
					}
				}
				fos.close();
				is.close();
				if (totalBytes <= 0) {
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				// Any failure, from creating the folder to reading the stream, posts message 3 so
				// the user can retry.
				handler.sendEmptyMessage(3);
			} finally {
				// Closes a second time after the normal path, and errors from that second close
				// are ignored.
				try {
					if (fos != null) fos.close();
				} catch (Exception e) {
				}
				try {
					if (is != null) is.close();
				} catch (Exception e) {
				}
				if (conn != null) conn.disconnect();
			}
		}
	};

	private void downloadApk() {
		downloadThread = new Thread(downloadRunnable);
		downloadThread.start();
	}

	final void startDownload() {
		downloadContainer.setVisibility(View.VISIBLE);
		confirmButton.setText("下载中");
		downloadApk();
		// The button stays disabled while the thread runs and is re-enabled only by message 3, so
		// a second download cannot start alongside the first.
		confirmButton.setClickable(false);
	}

	final void installApk() {
		File apkfile = new File(apkPath);
		if (!apkfile.exists()) {
			return;
		}
		downloadContainer.setVisibility(View.GONE);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		startActivity(i);
	}

	/**
	 * Left empty so the back key cannot close this screen.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fource_update);
		downloadUrl = getIntent().getStringExtra("downloadUrl");
		confirmButton = (Button) findViewById(R.id.btn_confirmdown);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startDownload();
			}
		});
		currentSizeTextView = (TextView) findViewById(R.id.updateCurrentTextView);
		totalSizeTextView = (TextView) findViewById(R.id.updateTotalTextView);
		downloadContainer = (LinearLayout) findViewById(R.id.download_container);
		progressBar = (ProgressBar) findViewById(R.id.pb_download);
	}
}
