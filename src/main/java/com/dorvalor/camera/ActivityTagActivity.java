/*
 * Shows the detail of one ActivityData received in the "activityData" extra, choosing among three
 * outcomes. If topicUrl is usable, it loads that page in a WebView. Otherwise, if url is set, it
 * shows that image in a scroll view. Otherwise it forwards straight to SquareTagActivity with a
 * tag built from targetId and title. Files the page offers for download go to a background task
 * that saves them in the external storage root and then opens them with a matching viewer.
 * showProgressDialog and closeProgressDialog share the progressDialog field.
 */
package com.dorvalor.camera;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.entity.ActivityData;
import com.dorvalor.camera.entity.TagEntity;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.util.ToasterHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ActivityTagActivity extends BaseActivity implements View.OnClickListener{
	//返回
	private ImageView backButton;
	//话题文字
	private TextView titleView;
	private Button joinButton;
	private WebView webView;
	private DisplayImageOptions displayOptions = null;
	private ImageView descImage;
	ScrollView scrollView;
	/**
	 * Set from the intent in doInitSubViews; doInitData and the join button both read it, so
	 * doInitSubViews must run before them.
	 */
	ActivityData activityData;
	ProgressDialog progressDialog;	

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_tagactivity;
	}

	@Override
	public void doInitData() {
		setStatusBarColor(R.color.titlebar_bg);
		// Treats both an empty value and the literal text "null" as no topic URL.
		if(!TextUtils.isEmpty(activityData.topicUrl)&&!activityData.topicUrl.equals("null")){
			Log.e("tag", "activityData.topicUrl!=null");
			WebSettings webSettings = webView.getSettings();
	        webSettings.setJavaScriptEnabled(true);
	        webSettings.setBuiltInZoomControls(true);
	        // Uses any cached copy even if it is stale and goes to the network only when nothing
	        // is cached.
	        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	        // Cancelable, so the user can dismiss the spinner before onPageFinished fires.
	        final ProgressDialog dialog = ProgressDialog.show(this, "", "Loading...", true);
			dialog.setCancelable(true);
			webView.setDownloadListener(new MyWebViewDownLoadListener());
	        webView.setWebViewClient(new WebViewClient() {
	            @Override
	            // 网页加载结束时候,取消Loading页面
	            public void onPageFinished(WebView view, String url) {
	                if (dialog.isShowing() && dialog != null) {
	                    dialog.dismiss();
	                }
	            }

	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                // 在当前的webview中跳转到新的url
	                return false;
	            }
	        });
	        webView.loadUrl(activityData.topicUrl);
	        scrollView.setVisibility(View.GONE);
		}else if(TextUtils.isEmpty(activityData.topicUrl)||activityData.topicUrl.equals("null")){
			if(!TextUtils.isEmpty(activityData.url)){
				Log.e("tag", "activityData.topicUrl==null");
				scrollView.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage(activityData.url, descImage, displayOptions);
			}else{
				Log.e("tag", "all==null");
				TagEntity tagEntity=new TagEntity();
				tagEntity.id=activityData.targetId;
			    tagEntity.name=activityData.title;
			    Bundle bundle=new Bundle();
			    bundle.putSerializable("tagEntity",tagEntity);
				ActivityHelper.startActivity(this, SquareTagActivity.class, bundle);
				// Finishing after the forward removes this screen, so back from the tag screen
				// does not return to an empty page.
				finish();
			}
		}
	  
	}
	@Override
	public void doInitSubViews(View view) {
		displayOptions = DisplayImageOptionsHelper.getDefaultUserIconDisplayImageOptions();
		// Callers must supply a serialized ActivityData under "activityData"; getExtras returns
		// null when the intent has no extras.
		activityData=(ActivityData) this.getIntent().getExtras().getSerializable("activityData");
		backButton = (ImageView) findViewById(R.id.back_btn);
		titleView = (TextView) findViewById(R.id.text_tagactivity_name);
		titleView.setText(activityData.title);
		joinButton = (Button) findViewById(R.id.btn_jointag);
		webView = (WebView) findViewById(R.id.web_view);
		descImage = (ImageView) findViewById(R.id.img_activity_description);
		scrollView=(ScrollView)findViewById(R.id.scrollview_imgae);
		this.addOnClickListener(backButton, joinButton);
	}

	@Override
	public void onBackPressed() {
		this.finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			this.onBackPressed();
			break;
		case R.id.btn_jointag:
			// Builds the same tag as the forwarding path in doInitData, but this screen stays open
			// underneath.
			TagEntity tagEntity=new TagEntity();
			tagEntity.id=activityData.targetId;
		    tagEntity.name=activityData.title;
		    Bundle bundle=new Bundle();
		    bundle.putSerializable("tagEntity",tagEntity);
			ActivityHelper.startActivity(this, SquareTagActivity.class, bundle);  
			break;

		default:
			break;
		}
	}
	
	/**
	 * Returns the file name relative to the external storage root on success, or null on any
	 * failure; onPostExecute turns that into a toast and, on success, a viewer launch.
	 */
	private class DownloaderTask extends AsyncTask<String, Void, String> {
		public DownloaderTask() {
		}
		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			// The name is the last path segment, URL-decoded; for example, a URL ending in
			// "/docs/My%20File.pdf" gives "My File.pdf".
			String path=url.substring(url.lastIndexOf("/") + 1);
			path=URLDecoder.decode(path);
			Log.i("tag","fileName="+path);
			File file=Environment.getExternalStorageDirectory();
			File mFile=new File(file,path);
			// A decoded name containing something like "../" can resolve outside the storage root;
			// such names are refused before anything is written.
			if(!isWithinFolder(file, mFile)){
				Log.i("tag","File name outside storage folder.");
				return null;
			}
			// An existing file of the same name is reused without downloading, and it is still
			// opened afterwards.
			if(mFile.exists()){
				Log.i("tag","The file has already exists.");
				return path;
			}else {
				HttpClient httpclient = new DefaultHttpClient();  
				try
		        {
		            // 将要下载的文件URL传给HttpGet对象
		            HttpGet httpRequest = new HttpGet(url);  
		            // 发出HTTP请求
		            HttpResponse httpResponse = httpclient.execute(httpRequest);
		            // 调用getStatusCode()得到响应代码。再判断是否等于HttpStatus.SC_OK
		            if (httpResponse.getStatusLine().getStatusCode() == 200)
		            {
		                // 获取HttpEntity对象
		                HttpEntity httpEntity = httpResponse.getEntity();
		                // 从HttpEntity对象中获取输入流
		                InputStream inputStream = httpEntity.getContent();
		                writeToSDCard(path, inputStream);
		                inputStream.close();
		                // writeToSDCard can return without writing (no mounted card, a name
		                // outside the root, a failed open), so success is judged by whether the
		                // file now exists.
		                if (!mFile.exists())
		                {
		                    return null;
		                }
		                return path;
		            }else {
		            	return null;
					}  
		        }catch (Exception e)
		        {
		            e.printStackTrace();
		            return null;
		        }finally
		        {
		            // Runs on every exit from the try, including the early returns, so the
		            // client's connections are always released.
		            httpclient.getConnectionManager().shutdown();
		        }
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so the dialog is closed and toasts are shown directly.
			closeProgressDialog();
			if (result == null) {
				ToasterHelper.showShort(getBaseContext(),"连接错误！请稍后再试！", android.R.drawable.ic_dialog_info);
			}else {
				ToasterHelper.showShort(getBaseContext(),"已保存到SD卡。", android.R.drawable.ic_dialog_info);
				File file=Environment.getExternalStorageDirectory();
				File filesPath=new File(file,result);
				Log.i("tag","Path="+filesPath.getAbsolutePath());
				// Opens the saved file with whatever app handles its guessed MIME type.
				Intent intent=getFileIntent(filesPath);
				startActivity(intent);
			}	
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the spinner on the UI thread before the background download starts.
			showProgressDialog();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
		
	}
	
	/**
	 * Copies the stream to a new file in the external storage root in 2048-byte chunks,
	 * overwriting any existing file of that name. On an IOException during the copy, the partial
	 * file is deleted. FileNotFoundException is caught first, and that path deletes nothing. The
	 * caller closes inputStream.
	 */
	public void writeToSDCard(String fileName, InputStream inputStream) {
		// 判断SD卡是否存在
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		// 将下载的文件存放到SD卡里面
		if (sdCardExist)
		{
		    // 获取SD卡的路径
		    File file = Environment.getExternalStorageDirectory();
		    // 将从网络上获取的文件流存放到新建的空文件中
		    File newFile = new File(file, fileName);
		    if (!isWithinFolder(file, newFile))
		    {
		        Log.i("tag","File name outside storage folder.");
		        return;
		    }
		    FileOutputStream fos = null;
		    try
		    {
		        fos = new FileOutputStream(newFile);
		        byte[] b = new byte[2048];
		        int j = 0;
		        while ((j = inputStream.read(b)) != -1)
		        {
		            fos.write(b, 0, j);
		        }
		        fos.flush();
		        fos.close();
		      
		    }catch (FileNotFoundException e)
		    {
		        e.printStackTrace();
		    
		    }catch (IOException e)
		    {
		        e.printStackTrace();
		        newFile.delete();
		       
		    }
		    finally
		    {
		        if (fos != null)
		        {
		            try
		            {
		                fos.close();
		            }catch (IOException e)
		            {
		                e.printStackTrace();
		            }
		        }
		    }
		}
		else
		{
		    Log.i("tag","NO SDCard.");
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The appended separator
	 * stops "/storage" from matching "/storage2/x". Any IOException counts as outside.
	 */
	private static boolean isWithinFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	public Intent getFileIntent(File file) {  
        // 取得文件Uri  
        Uri uri = Uri.fromFile(file);  
        String type = getMIMEType(file);  
        Log.i("tag", "type=" + type);  
        // The same action and category strings as Intent.ACTION_VIEW and Intent.CATEGORY_DEFAULT.
        Intent intent = new Intent("android.intent.action.VIEW");  
        intent.addCategory("android.intent.category.DEFAULT");  
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        intent.setDataAndType(uri, type);  
        return intent;  
    } 
	
	 private String getMIMEType(File file) {  
	        String type = "";  
	        String fileName = file.getName();  
	        // 取得扩展名  
	        String end = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();  
	        if (end.equals("pdf"))  
	            type = "application/pdf";  
	        else if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") || end.equals("xmf") || end.equals("ogg") || end.equals("wav"))  
	            type = "audio/*";  
	        else if (end.equals("3gp") || end.equals("mp4"))  
	            type = "video/*";  
	        else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") || end.equals("bmp"))  
	            type = "image/*";  
	        // 如果你添加了其它文件格式请补充  
	        else if (end.equals("apk"))  
	            type = "application/vnd.android.package-archive";  
	        else  
	            type = "*/*";  
	        return type;  
	    }  
	 
	 private void showProgressDialog() {
			// Only one dialog exists at a time; a call while one is showing does nothing.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("正在下载中，请等待...");
				progressDialog.setIndeterminate(false);
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Clearing the field when the user cancels lets the next download create a
						// fresh dialog.
						progressDialog = null;
					}
				});
				progressDialog.show();
			}
		}
	 private void closeProgressDialog() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
	}
	
	@SuppressWarnings("deprecation")
	private class MyWebViewDownLoadListener implements DownloadListener {  
		  
        @Override  
        public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,long contentLength) {  
    		// Only the URL is used; no task starts unless external storage is mounted.
    		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    		if(!sdCardExist){
    			Toast toast = Toast.makeText(getBaseContext(), "需要SD卡。", Toast.LENGTH_LONG);
    			toast.setGravity(Gravity.CENTER, 0, 0);
    			toast.show();
    		}else{
    			DownloaderTask downloaderTask = new DownloaderTask();
    			// Each download event starts its own task, and each task shows or reuses the
    			// shared dialog.
    			downloaderTask.execute(new String[]{url});
    		}
        }  
		  
    }
	
}
