package com.dorvalor.camera.view.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The area stickers are pasted on. Other children are laid out as in a RelativeLayout (filling
 * the area when added without layout params); each
 * WaterMarkView is placed around its own centre point (a new one starts in the middle), so a
 * sticker keeps its place whenever the area is laid out again. Drawing the area draws the
 * picture together with its stickers, but not a tag layer (MyTagView): tags are overlays placed
 * by their x/y and stay out of the picture. The screen draws this area, which has no background,
 * through dispatchDraw, so the tags show there.
 */
public class PasterViewGroup extends RelativeLayout {
	/** True while draw runs, that is while the area is drawn into a picture. */
	private boolean drawingPicture = false;

	public PasterViewGroup(Context context) {
		super(context);
	}

	public PasterViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PasterViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A view added without layout params (a camera preview, a tag layer) covers the whole area.
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	public void draw(Canvas canvas) {
		drawingPicture = true;
		super.draw(canvas);
		drawingPicture = false;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		return !(drawingPicture && child instanceof MyTagView) && super.drawChild(canvas, child, drawingTime);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof WaterMarkView && child.getVisibility() != View.GONE) {
				WaterMarkView waterView = (WaterMarkView) child;
				waterView.placeInitialCenter(getWidth(), getHeight());
				int width = waterView.getMeasuredWidth();
				int height = waterView.getMeasuredHeight();
				int left = Math.round(waterView.getCenterPoint().x - width / 2f);
				int top = Math.round(waterView.getCenterPoint().y - height / 2f);
				waterView.layout(left, top, left + width, top + height);
			}
		}
	}
}
