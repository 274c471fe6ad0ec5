/*
 * Touch events enter through onTouchEvent, which grows or shrinks the header by changing its
 * layout height. On release, the header either starts a refresh and animates to
 * headerContentHeight, or animates back to 0. Load-more has three triggers: the footer click, a
 * pull-up on release, and onScroll at the end of the list. All three go through startLoadMore,
 * which is guarded by the shared loading and refreshing flags. The owner must call stopRefresh and
 * stopLoadMore when its work ends, because until then no further refresh or load can begin.
 */
package com.dorvalor.camera.view.listview;

import android.animation.ValueAnimator;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvalor.camera.R;

/**
 * The pull-to-refresh header and load-more footer (xlistview_footer) of EXListview and XListView.
 * Pulling down at the top, released far enough, calls onRefresh while refresh is enabled; scrolling
 * to the bottom, pulling up there or tapping the footer calls onLoadMore while load-more is enabled
 * and canLoadMore answers true. The list hands its touch events to onTouchEvent.
 */
public class PullHeaderFooter implements AbsListView.OnScrollListener {

	/** Pull distance is divided by this, so the header follows the finger at a damped pace. */
	private static final float OFFSET_RADIO = 1.8f;
	/**
	 * Length in milliseconds of each header height animation in animateHeaderTo.
	 */
	private static final int SCROLL_DURATION = 300;

	/**
	 * NORMAL shows the arrow unrotated, READY turns it 180 degrees once the header is taller than
	 * headerContentHeight, and REFRESHING swaps the arrow for the progress bar.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_REFRESHING = 2;

	/** The lists' IXListViewListener. */
	public interface Listener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * May stay null; startRefresh and startLoadMore check for null before calling it.
	 */
	public Listener listener;
	/**
	 * Set directly by EXListview, which also collapses the header when refresh is turned off.
	 */
	boolean enablePullRefresh = true;

	private final ListView list;
	private View headerView;
	private ImageView headerArrow;
	private ProgressBar headerProgress;
	private TextView headerHint;
	private TextView headerTime;
	/**
	 * Height that turns a pull into READY and that the header settles at while refreshing. It
	 * comes from the content's layout height, else 60 dp, for example 120 px at density 2.
	 */
	private int headerContentHeight;
	private int headerState = STATE_NORMAL;

	private View footerContent;
	private ProgressBar footerProgress;
	private TextView footerHint;

	private boolean enablePullLoad = false;
	/**
	 * Set by startRefresh and cleared only by stopRefresh; while true, the header ignores drags
	 * and startLoadMore does nothing.
	 */
	private boolean refreshing = false;
	/**
	 * Set by startLoadMore and cleared by stopLoadMore or setPullLoadEnable(true).
	 */
	private boolean loading = false;
	private boolean pulledUp = false;
	/**
	 * -1 means no gesture is being tracked; it is reset on up and cancel.
	 */
	private float lastY = -1;
	/**
	 * Last value from onScrollStateChanged, read by onScroll to tell user scrolls from layout
	 * passes.
	 */
	private int scrollState = SCROLL_STATE_IDLE;
	/**
	 * At most one runs at a time; it is cancelled before a new one starts and whenever the finger
	 * drags the header.
	 */
	private ValueAnimator headerAnimator;

	/** Adds the header (headerLayout) and the footer to list and listens to its scrolling. */
	public PullHeaderFooter(ListView list, int headerLayout) {
		this.list = list;
		LayoutInflater inflater = LayoutInflater.from(list.getContext());
		// The header sits in a wrapping LinearLayout so that a height of 0 hides it.
		LinearLayout headerWrapper = new LinearLayout(list.getContext());
		headerView = inflater.inflate(headerLayout, headerWrapper, false);
		// The header starts at height 0, so it is hidden until pulled.
		headerWrapper.addView(headerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		View headerContent = headerView.findViewById(R.id.xlistview_header_content);
		headerArrow = (ImageView) headerView.findViewById(R.id.xlistview_header_arrow);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
		ViewGroup.LayoutParams contentParams = headerContent.getLayoutParams();
		headerContentHeight = contentParams != null && contentParams.height > 0 ? contentParams.height
				: (int) (60 * list.getResources().getDisplayMetrics().density);
		list.addHeaderView(headerWrapper, null, false);

		LinearLayout footerWrapper = new LinearLayout(list.getContext());
		View footerView = inflater.inflate(R.layout.xlistview_footer, footerWrapper, false);
		footerWrapper.addView(footerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		// The footer stays hidden until setPullLoadEnable(true) or showFooterText shows it.
		footerContent.setVisibility(View.GONE);
		footerContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (enablePullLoad) {
					startLoadMore();
				}
			}
		});
		list.addFooterView(footerWrapper, null, false);

		// AbsListView keeps a single scroll listener, so a later setOnScrollListener on the list
		// replaces this one and stops scroll-triggered loading.
		list.setOnScrollListener(this);
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		if (enable) {
			// Enabling clears loading, so an earlier unfinished load no longer blocks
			// startLoadMore.
			loading = false;
			showFooterText(R.string.xlistview_footer_hint_normal);
		} else {
			footerContent.setVisibility(View.GONE);
		}
	}

	/** Shows textId in the footer; load-more stays as setPullLoadEnable left it. */
	public void showFooterText(int textId) {
		// The loading flag is left alone, so a running load stays running with its progress bar
		// hidden.
		footerContent.setVisibility(View.VISIBLE);
		footerProgress.setVisibility(View.GONE);
		footerHint.setVisibility(View.VISIBLE);
		footerHint.setText(textId);
	}

	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
			// The time is updated only when a refresh was actually running; kk gives the hour as 1
			// to 24.
			headerTime.setText(DateFormat.format("MM-dd kk:mm", System.currentTimeMillis()));
		}
		// This runs even without a refresh, so it also collapses a partly pulled header.
		setHeaderState(STATE_NORMAL);
		animateHeaderTo(0);
	}

	public void stopLoadMore() {
		if (loading) {
			loading = false;
			footerProgress.setVisibility(View.GONE);
			footerHint.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	/** Whether a load-more may start now (besides being enabled and not loading or refreshing). */
	protected boolean canLoadMore() {
		return true;
	}

	private void startRefresh() {
		refreshing = true;
		setHeaderState(STATE_REFRESHING);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (loading || refreshing || !canLoadMore()) {
			return;
		}
		loading = true;
		footerContent.setVisibility(View.VISIBLE);
		footerProgress.setVisibility(View.VISIBLE);
		// Reuses the header's loading text for the footer.
		footerHint.setText(R.string.xlistview_header_hint_loading);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	private int getHeaderHeight() {
		return headerView.getLayoutParams().height;
	}

	void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		// Clamped so an upward drag past closed leaves the header at 0, not negative.
		lp.height = Math.max(0, height);
		headerView.setLayoutParams(lp);
	}

	private void animateHeaderTo(int target) {
		if (headerAnimator != null) {
			headerAnimator.cancel();
		}
		int from = getHeaderHeight();
		// The old animation was already cancelled above, so the header simply stays at its current
		// height.
		if (from == target) {
			return;
		}
		headerAnimator = ValueAnimator.ofInt(from, target);
		headerAnimator.setDuration(SCROLL_DURATION);
		headerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeaderHeight((Integer) animation.getAnimatedValue());
			}
		});
		headerAnimator.start();
	}

	private void setHeaderState(int state) {
		// Skipping an unchanged state keeps every move event from resetting the arrow and text.
		if (state == headerState) {
			return;
		}
		headerState = state;
		if (state == STATE_REFRESHING) {
			headerArrow.setVisibility(View.INVISIBLE);
			headerProgress.setVisibility(View.VISIBLE);
			headerHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			headerArrow.setVisibility(View.VISIBLE);
			headerArrow.setRotation(state == STATE_READY ? 180 : 0);
			headerProgress.setVisibility(View.INVISIBLE);
			headerHint.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
	}

	/** The list's touch event, before the list handles it. */
	public void onTouchEvent(MotionEvent ev) {
		// When a gesture reaches here without ACTION_DOWN, the first event seeds lastY, so its
		// deltaY is 0.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			pulledUp = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header follows the finger only at the top and when not refreshing. Once it is
			// open, upward moves shrink it again. For example, a finger move of 90 px down grows
			// the header by 50 px (90 / 1.8).
			if (enablePullRefresh && !refreshing && list.getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				if (headerAnimator != null) {
					headerAnimator.cancel();
				}
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
				setHeaderState(getHeaderHeight() > headerContentHeight ? STATE_READY : STATE_NORMAL);
			} else if (deltaY < 0 && list.getLastVisiblePosition() == list.getCount() - 1) {
				pulledUp = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (!refreshing && getHeaderHeight() > 0) {
				// With headerContentHeight 120, a header released at 130 starts a refresh and
				// shrinks to 120, while one released at 100 closes to 0.
				if (enablePullRefresh && getHeaderHeight() > headerContentHeight) {
					startRefresh();
					animateHeaderTo(headerContentHeight);
				} else {
					setHeaderState(STATE_NORMAL);
					animateHeaderTo(0);
				}
			}
			// The last row must still be visible at release, not just during the drag.
			if (pulledUp && enablePullLoad && list.getLastVisiblePosition() == list.getCount() - 1) {
				startLoadMore();
			}
			pulledUp = false;
			break;
		default:
			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only a scroll made by the user loads the next page, not the layout of a short list.
		if (scrollState != SCROLL_STATE_IDLE && enablePullLoad
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			startLoadMore();
		}
	}
}
