package com.dorvalor.camera.view.pageindicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The circle indicator under the first-run picture pager; it behaves as CirclePageIndicator.
 */
public class AutoScrollViewPagerCirclePageIndicator extends CirclePageIndicator {

	public AutoScrollViewPagerCirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
