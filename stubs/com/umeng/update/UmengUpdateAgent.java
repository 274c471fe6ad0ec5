// Stand-in for the Umeng auto-update SDK (not served): the check always finds no newer version,
// so no update dialog is shown and nothing is downloaded.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

	public static void update(Context context) {
		Log.d("UmengUpdateAgent", "update check: no newer version");
	}
}
