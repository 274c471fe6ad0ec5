/*
 * Abstract base for screens that sets up the content view and routes network results back to
 * subclasses. onCreate records network availability, then calls doBefore, inflates
 * doGetContentViewId, fills activity and context, and runs doInitSubViews and doInitData in that
 * order. sendRequest and sendPostRequeat add market=1 to the request and attach a callback that
 * hands each result to handMessage with the caller's messageType. It also reports page start and
 * end on resume and pause, and offers status bar tinting, full-screen toggling and toast helpers.
 */
package com.dorvalor.camera;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dorvalor.camera.http.AsyncHttpClient;
import com.dorvalor.camera.http.CacheRequest;
import com.dorvalor.camera.http.RequestParams;
import com.dorvalor.camera.interfaces.IActivityInterface;
import com.dorvalor.camera.util.NetType;
import com.dorvalor.camera.util.SystemBarTintManager;
import com.dorvalor.camera.util.ToasterHelper;
import com.dorvalor.camera.util.UmengAnalysisHelper;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class BaseActivity extends FragmentActivity implements
		IActivityInterface {

	/** 网络状态 */
	public boolean networkAvailable;

	/** context */
	public Context context;

	public Activity activity;

	/**
	 * Static, so one client instance is shared by every BaseActivity.
	 */
	public static AsyncHttpClient httpClient = new AsyncHttpClient();


	/**
	 * Written only by fullScreen and read back through getFullScreenState.
	 */
	private boolean fullScreenState = false;

	@Override
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		// 检查网络状态
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// This class sets the flag only here in onCreate, so it does not follow later connectivity
		// changes.
		if (networkInfo != null && networkInfo.isAvailable())
			networkAvailable = true;
		else
			networkAvailable = false;

		doBefore();

		// The layout is inflated with a null parent, so layout_* attributes on its root element
		// are not applied.
		View view = getLayoutInflater().inflate(doGetContentViewId(), null);
		setContentView(view);
		// init runs after setContentView but before doInitSubViews and doInitData, so activity and
		// context are still null inside doBefore.
		init();

		doInitSubViews(view);

		doInitData();
	}

	@Override
	public void onPause() {
		super.onPause();
		UmengAnalysisHelper.onPageEnd(this.getClass().getName());
		UmengAnalysisHelper.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		UmengAnalysisHelper.onPageStart(this.getClass().getName());
		UmengAnalysisHelper.onResume(this);
	}

	private void init() {
		activity = this;
		context = this;
	}

	public boolean sendPostRequeat(String host,final int messageType, RequestParams params,
			String urlString) {
		// A value of -1 from NetType.getNetworkType means no connection: the user sees a toast,
		// and false tells the caller that nothing was sent.
		if (NetType.getNetworkType(this) == -1) {
			ToasterHelper.showShort(this, "网络连接失败，请打开网络设备",
					android.R.drawable.ic_dialog_info);
			return false;
		}

		// This changes the caller's params object, so every POST carries market=1.
		params.put("market", 1);

		CacheRequest.ICacheRequestCallBack callBack = new BaseActivity$2(this, messageType);
		String UrlString = urlString;
		Log.e("tag","======"+host+"=="+urlString);
		CacheRequest request = new CacheRequest(host,UrlString, params, callBack);
		request.setHost(host);
		request.startPostRequest();
		Log.e("tag", "======" +  request.getUrlString());
		return true;
	}


	public boolean sendRequest(int host,final int messageType,String urlString) {
		// Unlike the POST path, this returns false with no toast.
		if (NetType.getNetworkType(this) == -1) {
			return false;
		}

		// Example: "list?page=2" becomes "list?page=2&market=1", and "list" becomes
		// "list?market=1".
		String UrlString = urlString.contains("?") ? urlString
				+ "&market=1"
				: urlString + "?market=1";


		CacheRequest.ICacheRequestCallBack callBack = new BaseActivity$1(this, messageType);
		// The map stays empty because every query value travels in UrlString.
		HashMap<String, String> parms = new HashMap<String, String>();
		
		CacheRequest request = new CacheRequest(UrlString, parms, callBack);
		// host is an index from 0 to 3 into fixed base URLs; for any other value setHost is never
		// called here.
		switch (host) {
		case 0:
			request.setHost("http://capi.comicapp.example/mhcapi/api/");
			break;
		case 1:
			request.setHost("http://pass.comicapp.example/passport/api/");
			break;
		case 2:
			request.setHost("https://api.weixin.qq.com/sns/");
			break;
		case 3:
			request.setHost("http://192.168.1.33:8080/mhcapi/api/");
			break;
		}

		request.startGetRequest();
		return true;

	}
	
	
	
	/**
	 * The status bar is made translucent only on API 19 (KitKat) and above, but the tint manager
	 * is set up on every version, and bgId is a resource id for the tint.
	 */
	public void setStatusBarColor(int bgId) {
		
		// 4.4及以上使用半透明状态栏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
		}

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(bgId);// 通知栏所需颜色

		tintManager.setStatusBarDarkMode(true, this);

	}

	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			// Only the translucent-status bit is set or cleared; the other window flags keep their
			// values.
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	

	/**
	 * 设置监听
	 * 
	 * @param buttonIds
	 */
	protected void addOnClickListener(View... buttonIds) {
		// The subclass must implement View.OnClickListener or this cast throws ClassCastException;
		// if activity is still null, because onCreate has not reached init, no listeners are set.
		View.OnClickListener listener = (View.OnClickListener) activity;
		if (listener != null) {
			for (int i = 0; i < buttonIds.length; i++) {
				buttonIds[i].setOnClickListener(listener);
			}
		}
	}


	protected void doUmengEventAnalysis(String eventId) {

		UmengAnalysisHelper.onEvent(activity, eventId);
	}

	protected void showToast(String content) {

		ToasterHelper
				.showShort(context, content, android.R.drawable.ic_dialog_info);
	}
	/**
	 * 请求过后的回调
	 */
	public void handMessage(int MessageCode, JSONObject object){
		
	}
	
	/**
	 * 初始化界面前做的事
	 */
	public void doBefore(){
		
	}
	
	/**
	 * FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS are always switched together, and fullScreenState
	 * is updated only after the window flags have been applied.
	 */
	protected void fullScreen(boolean state){
    	if(state){
    		WindowManager.LayoutParams params = getWindow().getAttributes();
        	params.flags |=WindowManager.LayoutParams.FLAG_FULLSCREEN;
        	getWindow().setAttributes(params);
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    	}else{
    		
    		WindowManager.LayoutParams params = getWindow().getAttributes();
        	params.flags &=(~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	getWindow().setAttributes(params);
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    	}
    	fullScreenState = state;
    }

    public boolean getFullScreenState() {
		return fullScreenState;
	}
}
