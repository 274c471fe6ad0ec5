package com.dorvalor.camera.util;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Colours the status bar of a screen whose window has a translucent status bar: a view of the
 * status bar's height is laid over the top of the window's decor view, and the content view is
 * kept below it.
 */
public class SystemBarTintManager {

	private final View statusBarTintView;

	public SystemBarTintManager(Activity activity) {
		Window window = activity.getWindow();
		boolean translucent = (window.getAttributes().flags
				& WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
		if (translucent) {
			ViewGroup decorView = (ViewGroup) window.getDecorView();
			int height = getStatusBarHeight(activity);
			window.findViewById(android.R.id.content).setPadding(0, height, 0, 0);
			statusBarTintView = new View(activity);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, height);
			params.gravity = Gravity.TOP;
			statusBarTintView.setLayoutParams(params);
			statusBarTintView.setVisibility(View.GONE);
			decorView.addView(statusBarTintView);
		} else {
			statusBarTintView = null;
		}
	}

	private static int getStatusBarHeight(Activity activity) {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		if (statusBarTintView != null) {
			statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}

	/** res is a colour or drawable resource. */
	public void setStatusBarTintResource(int res) {
		if (statusBarTintView != null) {
			statusBarTintView.setBackgroundResource(res);
		}
	}

	/**
	 * Dark status bar icons (for a light tint) when darkMode is true. Done with the system's
	 * light-status-bar flag, which exists from Android 6.0; older systems keep light icons.
	 */
	public void setStatusBarDarkMode(boolean darkMode, Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			View decorView = activity.getWindow().getDecorView();
			int flags = decorView.getSystemUiVisibility();
			if (darkMode) {
				flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			} else {
				flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			}
			decorView.setSystemUiVisibility(flags);
		}
	}
}
