// Stand-in for the handmark PullToRefresh library (not served): a small working pull-to-refresh container,
// written for this app with only the members its code calls. A drag down past a threshold while the view
// is at its start fires onPullDownToRefresh; a drag up at its end fires onPullUpToRefresh (when the mode
// allows it); onRefreshComplete() hides the indicator again.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Which ends may be pulled. The XML attribute ptrMode takes the same values in this order. */
	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final float PULL_RESISTANCE = 2f;

	private final T refreshableView;
	private final Indicator startIndicator;
	private final Indicator endIndicator;
	private final int touchSlop;
	private final int threshold;

	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> onRefreshListener2;
	private boolean refreshing;

	private float downY;
	private boolean pulling;
	private boolean pullingFromStart;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = (int) (60 * context.getResources().getDisplayMetrics().density);

		int ptrMode = context.getResources().getIdentifier("ptrMode", "attr", context.getPackageName());
		if (attrs != null && ptrMode != 0) {
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] { ptrMode });
			if (a.hasValue(0)) {
				mode = Mode.values()[a.getInt(0, Mode.PULL_FROM_START.ordinal())];
			}
			a.recycle();
		}

		refreshableView = createRefreshableView(context);
		startIndicator = new Indicator(context);
		endIndicator = new Indicator(context);
		addStartIndicator(startIndicator.layout);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(endIndicator.layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** The view that scrolls (a ListView for PullToRefreshListView). */
	protected abstract T createRefreshableView(Context context);

	/** Places the indicator shown while pulling from the start (a ListView puts it in a header row). */
	protected abstract void addStartIndicator(View indicator);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		onRefreshListener2 = listener;
	}

	/** Ends the running refresh and hides its indicator; harmless when none runs. */
	public final void onRefreshComplete() {
		refreshing = false;
		pulling = false;
		startIndicator.hide();
		endIndicator.hide();
	}

	/** Starts a refresh from the end, as a pull up would, when the mode allows it (a scroll to the end). */
	protected final void onReachedEnd() {
		if (!refreshing && isEnabled() && mode.permitsPullFromEnd()) {
			startRefresh(false);
		}
	}

	private void startRefresh(boolean fromStart) {
		refreshing = true;
		(fromStart ? startIndicator : endIndicator).showRefreshing();
		if (onRefreshListener2 != null) {
			if (fromStart) {
				onRefreshListener2.onPullDownToRefresh(this);
			} else {
				onRefreshListener2.onPullUpToRefresh(this);
			}
		}
	}

	/** Decides from the drag so far whether a pull begins here. */
	private boolean checkPullStart(float y) {
		float dy = y - downY;
		if (dy > touchSlop && mode.permitsPullFromStart() && isReadyForPullStart()) {
			pulling = true;
			pullingFromStart = true;
		} else if (dy < -touchSlop && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
			pulling = true;
			pullingFromStart = false;
		}
		return pulling;
	}

	private float pullDistance(float y) {
		return Math.abs(y - downY) / PULL_RESISTANCE;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isEnabled() || mode == Mode.DISABLED || refreshing) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!pulling) {
				checkPullStart(event.getY());
			}
			break;
		default:
			break;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || mode == Mode.DISABLED || refreshing) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			pulling = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pulling || checkPullStart(event.getY())) {
				(pullingFromStart ? startIndicator : endIndicator).showPull(pullingFromStart,
						pullDistance(event.getY()) >= threshold);
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulling) {
				pulling = false;
				if (event.getActionMasked() == MotionEvent.ACTION_UP && pullDistance(event.getY()) >= threshold) {
					startRefresh(pullingFromStart);
				} else {
					(pullingFromStart ? startIndicator : endIndicator).hide();
				}
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/** A row with a spinner and a label; it takes no room while hidden. */
	private static final class Indicator {
		final LinearLayout layout;
		final ProgressBar progress;
		final TextView label;

		Indicator(Context context) {
			layout = new LinearLayout(context);
			layout.setOrientation(HORIZONTAL);
			layout.setGravity(Gravity.CENTER);
			int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
			progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			label = new TextView(context);
			label.setPadding(pad, pad, pad, pad);
			layout.addView(progress);
			layout.addView(label);
			hide();
		}

		void showPull(boolean fromStart, boolean pastThreshold) {
			progress.setVisibility(GONE);
			label.setVisibility(VISIBLE);
			if (pastThreshold) {
				label.setText(fromStart ? "松开刷新" : "松开加载更多");
			} else {
				label.setText(fromStart ? "下拉刷新" : "上拉加载更多");
			}
		}

		void showRefreshing() {
			progress.setVisibility(VISIBLE);
			label.setVisibility(VISIBLE);
			label.setText("正在加载...");
		}

		void hide() {
			progress.setVisibility(GONE);
			label.setVisibility(GONE);
		}
	}
}
