/*
 * Resizes an Activity's content view so it fits above the soft keyboard. The constructor takes the
 * first child of android.R.id.content, keeps its FrameLayout parameters and registers a
 * global-layout listener. On every layout pass the listener compares the window's visible height
 * with the last one seen; when it differs, it sets the child's height and requests a new layout.
 */
package com.dorvalor.camera.util;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {
	
	// To use this class, simply invoke assistActivity() on an Activity that already has its content view set.
	
	public static void assistActivity (Activity activity) {
		new AndroidBug5497Workaround(activity);
	}
	
	private View contentChild;
	private FrameLayout.LayoutParams contentLayoutParams;
	/**
	 * Starts at 0, so the first layout pass always counts as a change and sets the height.
	 */
	public int usableHeightPrevious;
	
	private AndroidBug5497Workaround(Activity activity) {
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		
		contentChild = content.getChildAt(0);
		contentChild.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				possiblyResizeChildOfContent();
			}
		});
		
		contentLayoutParams = (FrameLayout.LayoutParams) contentChild.getLayoutParams();
	}

	private int computeUsableHeight() {
		Rect r = new Rect();
		contentChild.getWindowVisibleDisplayFrame(r);
		
		return (r.bottom - r.top);
	}
	
	final void possiblyResizeChildOfContent() {
		int usableHeightNow = computeUsableHeight();
		if (usableHeightNow != usableHeightPrevious) {
			int rootViewHeight = contentChild.getRootView().getHeight();
			int heightDifference = rootViewHeight - usableHeightNow;
			
			//if keyboard is open, shrink to the visible area, otherwise use the full height
			if(heightDifference > (rootViewHeight / 4)){
				contentLayoutParams.height = rootViewHeight - heightDifference;
			} else {
				contentLayoutParams.height = rootViewHeight;
			}			
			contentChild.requestLayout();
			usableHeightPrevious = usableHeightNow;
			
			Log.e("tag", "usableHeightPrevious======"+usableHeightPrevious);
		}
	}
}
