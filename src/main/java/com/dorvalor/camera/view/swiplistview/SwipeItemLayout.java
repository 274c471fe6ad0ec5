package com.dorvalor.camera.view.swiplistview;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AbsListView;

/**
 * List row made of a content view and a menu view hidden past its right edge. SwipeListView moves
 * both to the left to reveal the menu; the interpolators (null for the default) shape the close
 * and open animations.
 */
public class SwipeItemLayout extends ViewGroup {

	private final View contentView;
	private final View menuView;
	private final Interpolator closeInterpolator;
	private final Interpolator openInterpolator;
	private ValueAnimator animator;
	/** How far the row is moved to the left, from 0 (closed) to the menu's width (open). */
	private int offset = 0;

	public SwipeItemLayout(View contentView, View menuView, Interpolator closeInterpolator,
			Interpolator openInterpolator) {
		super(contentView.getContext());
		this.contentView = contentView;
		this.menuView = menuView;
		this.closeInterpolator = closeInterpolator;
		this.openInterpolator = openInterpolator;
		setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(contentView);
		addView(menuView);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
		int height = contentView.getMeasuredHeight();
		menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		contentView.layout(0, 0, width, height);
		menuView.layout(width, 0, width + menuView.getMeasuredWidth(), height);
		applyOffset();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	int getMenuWidth() {
		return menuView.getMeasuredWidth();
	}

	int getOffset() {
		return offset;
	}

	boolean isOpen() {
		return offset > 0;
	}

	/** Moves the row to the given offset, kept between closed and fully open. */
	void setOffset(int newOffset) {
		offset = Math.max(0, Math.min(newOffset, getMenuWidth()));
		applyOffset();
	}

	private void applyOffset() {
		contentView.setTranslationX(-offset);
		menuView.setTranslationX(-offset);
	}

	void smoothOpen() {
		animateTo(getMenuWidth(), openInterpolator);
	}

	void smoothClose() {
		animateTo(0, closeInterpolator);
	}

	/** Closes at once, for a row that is about to show another item. */
	void close() {
		if (animator != null) {
			animator.cancel();
		}
		setOffset(0);
	}

	private void animateTo(int target, Interpolator interpolator) {
		if (animator != null) {
			animator.cancel();
		}
		animator = ValueAnimator.ofInt(offset, target);
		animator.setDuration(250);
		if (interpolator != null) {
			animator.setInterpolator(interpolator);
		}
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Integer) animation.getAnimatedValue());
			}
		});
		animator.start();
	}
}
