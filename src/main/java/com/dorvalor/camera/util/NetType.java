/*
 * Queries Android system services for the Wi-Fi switch state and for the type of the active
 * network.
 */
package com.dorvalor.camera.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetType {

	/**
	 * True only when the adapter reports WIFI_STATE_ENABLED; a missing service or any exception
	 * leaves the result false.
	 */
	public static boolean isStartWifi(Context context){
		boolean state = false;
		try {
			WifiManager wifuManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if (wifuManager != null) {
				state = (WifiManager.WIFI_STATE_ENABLED ==wifuManager.getWifiState()) ? true: false;
			}
		} catch (Exception e) {

		}
		return state;
	}

	public static int getNetworkType(Context context) {

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 检查网络连接，如果无网络可用，就不需要进行连网操作等
		NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
		// No active network, or one that is not available, gives -1, which differs from the
		// non-negative ConnectivityManager type constants.
		if (netInfo == null || !netInfo.isAvailable()) {
			return -1;
		}
		return netInfo.getType();
	}
}
