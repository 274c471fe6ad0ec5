/*
 * Shows a web page whose title and URL come from the activityData extra, with a loading dialog
 * that stays until the page finishes. Downloads started by the page go to
 * MyWebViewDownLoadListener, which runs DownloaderTask. The task shows a progress dialog, fetches
 * the file in the background and writes it to the root of external storage through writeToSDCard.
 * It then opens the file with a viewer chosen by its extension. isInsideFolder checks the target
 * path in both the task and the writer. doInitData uses the WebView, so doInitSubViews must have
 * found it first.
 */
package com.dorvalor.camera;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalor.camera.entity.ActivityData;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.ToasterHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebActivity extends BaseActivity implements View.OnClickListener {
	private TextView titleView;
	private ImageView backButton;
	private WebView webView;
	private ActivityData activityData;
	/**
	 * True when the screen is opened with isfromad; back then starts CircleSwitchActivity before
	 * finishing.
	 */
	private boolean fromAd;

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_webactivity;
	}

	@Override
	public void doInitData() {
		activityData = (ActivityData) getIntent().getExtras().getSerializable(
				"activityData");
		fromAd = getIntent().getBooleanExtra("isfromad",false);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		// Uses a cached copy of a resource when one exists, even an expired one, and goes to the
		// network otherwise.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// Indeterminate dialog that onPageFinished dismisses; it can be cancelled, so a slow page
		// does not block the user.
		final ProgressDialog dialog = ProgressDialog.show(this, "", "Loading...",
				true);
		dialog.setCancelable(true);

		
		webView.setDownloadListener(new MyWebViewDownLoadListener());//设置下载监听
		webView.setWebViewClient(new WebViewClient(){
			 @Override    
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {    
	                // Returning false keeps link navigation inside this WebView.
	                return false;  
	            }    
	            @Override    
	            public void onPageFinished(WebView view, String url) {    

	            	if(dialog.isShowing() && dialog !=null){
						dialog.dismiss();
					}
	            }   
		});
		
		titleView.setText(activityData.title);
		webView.loadUrl(activityData.url);
		setStatusBarColor(R.color.titlebar_bg);
	}

	@Override
	public void doInitSubViews(View parent) {
		backButton = (ImageView) findViewById(R.id.back_btn);
		titleView = (TextView) findViewById(R.id.text_activityname);
		webView = (WebView) findViewById(R.id.web_view);
		super.addOnClickListener(backButton);
	}

	@Override
	public void onBackPressed() {
		if(fromAd){ //从广告页面进入时经引导页回到主页面
			ActivityHelper.startActivity(this, CircleSwitchActivity.class);
		}
		finish();
		this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.back_btn:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	
	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {

			// Downloads need mounted external storage; without it only a centred toast is shown
			// and nothing is fetched.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// 判断是否存在SD卡
				Toast toast = Toast.makeText(getBaseContext(),
						"需要SD卡。", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}else{
				new DownloaderTask().execute(url);//启动AsyncTask执行下载任务
			}
		}
	}
	/**
	 * The download dialog, or null when none is shown. Its dismiss listener resets the field, so
	 * after a cancel the next download can show a new dialog.
	 */
	ProgressDialog progressDialog;
	private void showProgressDialog(){
		// Only one dialog is shown at a time; a second download while one is visible reuses it.
		if(progressDialog == null){
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("正在下载中，请等待...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					progressDialog = null;
				}
			});
			progressDialog.show();
		}
	}
	
	private void closeProgressDialog(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog=null;
		}
	}
	
	/**
	 * 异步下载文件
	 */
	private class DownloaderTask extends AsyncTask<String, Void, String> {
		public DownloaderTask(){}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected String doInBackground(String... params) {
			// The file name is the URL's last path segment, URL-decoded; a URL ending in
			// /docs/report%201.pdf gives report 1.pdf. A URL ending in a slash yields an empty
			// name. That name resolves to the storage root itself and fails the folder check.
			String url = params[0];
			// 取文件名
			String fileName = url.substring(url.lastIndexOf("/") + 1);
			fileName = URLDecoder.decode(fileName);
			Log.i("tag", "fileName=" + fileName);
			InputStream is = null;
			HttpResponse httpResponse = null;
			File sdPath = Environment.getExternalStorageDirectory();

			File file = new File(sdPath, fileName);
			// Decoded names can contain separators or .., so the resolved file must stay under the
			// storage root; otherwise the task returns null.
			if (!isInsideFolder(sdPath, file)) {
				Log.i("tag", "Invalid file name.");
				return null;
			}
			// An existing file is not fetched again; its name is still returned, so onPostExecute
			// opens it.
			if (file.exists()) {// 文件如果已經存在，就不进行下载
				Log.i("tag", "The file has already exists.");
			} else {// 开始下载文件，得到一个输入流
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(url);

					httpResponse = httpClient.execute(httpGet);

					if (HttpStatus.SC_OK == httpResponse.getStatusLine()
							.getStatusCode()) {// 判断请求是否连接成功
						HttpEntity httpEntity = httpResponse.getEntity();
						is = httpEntity.getContent();
						writeToSDCard(fileName, is);// 直接把下载的数据保存到顶级目录下
						is.close();
						// writeToSDCard logs its errors instead of throwing, so a missing file is
						// the only sign here that writing failed.
						if (!file.exists()) {
							fileName = null;
						}
					} else {
						fileName = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					fileName = null;
				}
			}
			// Null tells onPostExecute that the download failed.
			return fileName;
		}

		@Override
		protected void onPostExecute(String fileName) {
			super.onPostExecute(fileName);
			closeProgressDialog();
			if (fileName == null) {
				ToasterHelper.showShort(getBaseContext(), "连接错误！请稍后再试！", android.R.drawable.ic_dialog_info);
			} else {
				ToasterHelper.showShort(getBaseContext(), "已保存到SD卡。", android.R.drawable.ic_dialog_info);
						 // 打开文件
						 File sdPath = Environment.getExternalStorageDirectory();
						 File file = new File(sdPath, fileName);
						 Log.i("tag", "Path=" + file.getAbsolutePath());
						 // startActivity throws when no app handles the type; the exception is
						 // caught and logged.
						 Intent i = getFileIntent(file);
						 try {
							 startActivity(i);
						 } catch (RuntimeException e) {
							 Log.i("tag", "Cannot open file: " + e);
						 }
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * 写数据到SD卡中
	 */
	public void writeToSDCard(String fileName, InputStream is) {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File sdPath = Environment.getExternalStorageDirectory();
			File file = new File(sdPath, fileName);
			if (!isInsideFolder(sdPath, file)) {
				Log.i("tag", "Invalid file name.");
				return;
			}
			FileOutputStream fileOutputStream = null;
			// 分次写入文件
			try {
				fileOutputStream = new FileOutputStream(file);
				byte[] buffer = new byte[2048];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					fileOutputStream.write(buffer, 0, len);
				}
				fileOutputStream.flush();
				fileOutputStream.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				file.delete();
			} finally {
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			Log.i("tag", "NO SDCard.");
		}
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links. A trailing separator is added
	 * so that a sibling sharing a prefix fails; for example, base /sdcard does not contain
	 * /sdcard2/a. Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 根据文件后缀名获得对应的MIME类型。
	 */
	private String getMIMEType(File file) {

		String type = "*/*";
		String fName = file.getName();
		/* 获取文件的后缀名 */
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();
		if (end.equals("pdf")) {
			type = "application/pdf";
		} else if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio/*";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video/*";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image/*";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*/*";
		}
		return type;
	}
	
	
	/**
	 * Builds a view intent for the saved file from a file URI and the MIME type chosen by
	 * getMIMEType, with the default category and the new-task flag set.
	 */
	public Intent getFileIntent(File file) {
		Uri uri = Uri.fromFile(file);
		String type = getMIMEType(file);
		Log.i("tag", "type=" + type);
		Intent intent_temp = new Intent();
		intent_temp.setAction(Intent.ACTION_VIEW);
		intent_temp.addCategory(Intent.CATEGORY_DEFAULT);
		intent_temp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent_temp.setDataAndType(uri, type);
		return intent_temp;
		
	}
	
	
}
