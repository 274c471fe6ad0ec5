/*
 * Gives fragments a shared way to send POST and GET requests through CacheRequest and to receive
 * their results in one place. onCreate records whether an active network exists. Each send method
 * checks the network type again, adds a market value of 1 to the request, and builds a callback.
 * That callback passes the caller's requestCode to handMessage, with the JSON response on success
 * or null on failure. Subclasses override handMessage to act on results and tell requests apart by
 * that code.
 */
package com.dorvalor.camera.fragment;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.dorvalor.camera.http.AsyncHttpClient;
import com.dorvalor.camera.http.CacheRequest;
import com.dorvalor.camera.http.RequestParams;
import com.dorvalor.camera.util.NetType;
import com.dorvalor.camera.util.ToasterHelper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 异步基类
 */
public abstract class BaseFragment extends Fragment
{

	/**
	 * Static, so every instance of every subclass shares this one client object.
	 */
	public static AsyncHttpClient httpClient = new AsyncHttpClient();

	/** 网络是否可用 */
	public boolean networkAvailable;

	/**
	 * Called from the request callbacks with the request code and either the response or a null
	 * json when the request failed; the default does nothing.
	 */
	public void handMessage(int status, JSONObject json)
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 判断网络是否可用
		ConnectivityManager conManager = (ConnectivityManager) getActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		// False when there is no active network or it is not available; it is set only here in
		// onCreate, so it does not follow later network changes.
		networkAvailable = networkInfo != null && networkInfo.isAvailable();

	}

	/**
	 * 发送 POST 请求，无网络时提示并返回 false
	 */
	public boolean sendPostRequeat(final String host, final int requestCode, final RequestParams requestParams, String url)
	{
		boolean repeat = true;

		// A network type of -1 is treated as no connection: the user is warned and nothing is
		// sent.
		if (NetType.getNetworkType(getActivity()) == -1)
		{
			ToasterHelper.showShort(getActivity(), "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
			repeat = false;
		}
		else
		{
			// Writes market=1 into the caller's own params object, so a RequestParams reused for
			// another call already holds the entry.
			requestParams.put("market", 1);

			final CacheRequest.ICacheRequestCallBack callBack = new CacheRequest.ICacheRequestCallBack()
			{
				@Override
				public void onSuccess(int statusCode, JSONObject response)
				{
					super.onSuccess(statusCode, response);
					handMessage(requestCode, response);
				}

				@Override
				public void onFail(int statusCode, int what, String errorStr)
				{
					super.onFail(statusCode, what, errorStr);
					Log.e("tag", "失败=====" + errorStr);
					handMessage(requestCode, null);
				}

			};
			Log.e("tag", "======" + host + "==" + url);
			CacheRequest cacheRequest = new CacheRequest(host, url, requestParams, callBack);
			cacheRequest.setHost(host);
			cacheRequest.startPostRequest();
			Log.e("tag", "======" + cacheRequest.getUrlString());
		}

		// True only means a request was started; its outcome arrives later through handMessage.
		return repeat;
	}

	public boolean sendRequest(final int requestType, final int requestCode, String url)
	{
		boolean repeat = true;
		// Unlike the POST path, no message is shown to the user when offline.
		if (NetType.getNetworkType(getActivity()) == -1)
		{
			repeat = false;
		}
		else
		{
			// Appends market=1 as a query parameter: list?page=2 becomes list?page=2&market=1,
			// while list becomes list?market=1.
			if (url.contains("?"))
			{
				url = url + "&market=1";
			}
			else
			{
				url = url + "?market=1";
			}

			final CacheRequest.ICacheRequestCallBack callBack = new CacheRequest.ICacheRequestCallBack()
			{
				@Override
				public void onSuccess(int statusCode, JSONObject response)
				{
					super.onSuccess(statusCode, response);
					Log.e("tag", "成功=====" + response);
					handMessage(requestCode, response);
				}

				@Override
				public void onFail(int statusCode, int what, String errorStr)
				{
					super.onFail(statusCode, what, errorStr);
					Log.e("tag", "失败=====" + errorStr);
					handMessage(requestCode, null);
				}

			};

			HashMap<String, String> params = new HashMap<String, String>();

			CacheRequest cacheRequest = new CacheRequest(url, params, callBack);
			// requestType 0 to 3 picks the base host; any other value skips setHost entirely.
			switch (requestType)
			{
			case 0:
				cacheRequest.setHost("http://capi.comics.example/mhcapi/api/");
				break;
			case 1:
				cacheRequest.setHost("http://pass.comics.example/passport/api/");
				break;
			case 2:
				cacheRequest.setHost("https://api.weixin.qq.com/sns/");
				break;
			case 3:
				cacheRequest.setHost("http://192.168.1.33:8080/mhcapi/api/");
				break;
			default:
				break;
			}
			cacheRequest.startGetRequest();
		}

		return repeat;
	}

}
