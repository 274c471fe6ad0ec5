package com.dorvalor.camera.view.waterfall;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvalor.camera.R;

/**
 * Multi-column list of the square feeds. The caller's adapter items are laid out in rows of
 * plaColumnNumber columns (2 by default, plaLandscapeColumnNumber in landscape). Pulling down at
 * the top shows the xlistview_header and, released far enough, calls onRefresh; scrolling to the
 * bottom, pulling up there or tapping the xlistview_footer calls onLoadMore while load-more is
 * enabled. Positions given to setSelection and smoothScrollToPosition are item indexes of the
 * caller's adapter.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** Pull distance is divided by this, so the header follows the finger at a damped pace. */
	private static final float OFFSET_RADIO = 1.8f;
	private static final int SCROLL_DURATION = 300;

	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_REFRESHING = 2;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private int columnNumber = 2;
	private int columnPaddingLeft;
	private int columnPaddingRight;

	private View headerView;
	private View headerContent;
	private ImageView headerArrow;
	private ProgressBar headerProgress;
	private TextView headerHint;
	private TextView headerTime;
	private int headerContentHeight;
	private int headerState = STATE_NORMAL;

	private View footerContent;
	private ProgressBar footerProgress;
	private TextView footerHint;

	private boolean enablePullLoad = false;
	private boolean refreshing = false;
	private boolean loading = false;
	private boolean pulledUp = false;
	private float lastY = -1;
	private int scrollState = SCROLL_STATE_IDLE;
	private ValueAnimator headerAnimator;
	private RowAdapter rowAdapter;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinterestLikeAdapterView);
		int portrait = a.getInt(R.styleable.PinterestLikeAdapterView_plaColumnNumber, 2);
		int landscape = a.getInt(R.styleable.PinterestLikeAdapterView_plaLandscapeColumnNumber, portrait);
		columnPaddingLeft = a.getDimensionPixelSize(R.styleable.PinterestLikeAdapterView_plaColumnPaddingLeft, 0);
		columnPaddingRight = a.getDimensionPixelSize(R.styleable.PinterestLikeAdapterView_plaColumnPaddingRight, 0);
		a.recycle();
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		columnNumber = Math.max(1, isLandscape ? landscape : portrait);

		LayoutInflater inflater = LayoutInflater.from(context);
		// The header sits in a wrapping LinearLayout so that a height of 0 hides it.
		LinearLayout headerWrapper = new LinearLayout(context);
		headerView = inflater.inflate(R.layout.xlistview_header, headerWrapper, false);
		headerWrapper.addView(headerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		headerContent = headerView.findViewById(R.id.xlistview_header_content);
		headerArrow = (ImageView) headerView.findViewById(R.id.xlistview_header_arrow);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
		ViewGroup.LayoutParams contentParams = headerContent.getLayoutParams();
		headerContentHeight = contentParams != null && contentParams.height > 0 ? contentParams.height
				: (int) (60 * getResources().getDisplayMetrics().density);
		addHeaderView(headerWrapper, null, false);

		LinearLayout footerWrapper = new LinearLayout(context);
		View footerView = inflater.inflate(R.layout.xlistview_footer, footerWrapper, false);
		footerWrapper.addView(footerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		footerContent.setVisibility(View.GONE);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (enablePullLoad) {
					startLoadMore();
				}
			}
		});
		addFooterView(footerWrapper, null, false);

		super.setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	/** Wraps the caller's adapter so that its items are shown columnNumber to a row. */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (rowAdapter != null) {
			rowAdapter.release();
		}
		rowAdapter = adapter == null ? null : new RowAdapter(adapter);
		super.setAdapter(rowAdapter);
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		if (enable) {
			loading = false;
			footerContent.setVisibility(View.VISIBLE);
			footerProgress.setVisibility(View.GONE);
			footerHint.setVisibility(View.VISIBLE);
			footerHint.setText(R.string.xlistview_footer_hint_normal);
		} else {
			footerContent.setVisibility(View.GONE);
		}
	}

	/** Shows the "no more data" line in the footer; load-more stays as setPullLoadEnable left it. */
	public void setNotHaveMoreData() {
		footerContent.setVisibility(View.VISIBLE);
		footerProgress.setVisibility(View.GONE);
		footerHint.setVisibility(View.VISIBLE);
		footerHint.setText(R.string.xlistview_footer_nothavemoredata);
	}

	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
			headerTime.setText(DateFormat.format("MM-dd kk:mm", System.currentTimeMillis()));
		}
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

	@Override
	public void setSelection(int position) {
		super.setSelection(toListPosition(position));
	}

	@Override
	public void smoothScrollToPosition(int position) {
		super.smoothScrollToPosition(toListPosition(position));
	}

	private int toListPosition(int itemPosition) {
		return getHeaderViewsCount() + Math.max(0, itemPosition) / columnNumber;
	}

	private boolean hasItems() {
		return rowAdapter != null && !rowAdapter.isEmpty();
	}

	private void startRefresh() {
		refreshing = true;
		setHeaderState(STATE_REFRESHING);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (loading || refreshing || !hasItems()) {
			return;
		}
		loading = true;
		footerContent.setVisibility(View.VISIBLE);
		footerProgress.setVisibility(View.VISIBLE);
		footerHint.setText(R.string.xlistview_header_hint_loading);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	private int getHeaderHeight() {
		return headerView.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		lp.height = Math.max(0, height);
		headerView.setLayoutParams(lp);
	}

	private void animateHeaderTo(int target) {
		if (headerAnimator != null) {
			headerAnimator.cancel();
		}
		int from = getHeaderHeight();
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

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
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
			if (!refreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				if (headerAnimator != null) {
					headerAnimator.cancel();
				}
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
				setHeaderState(getHeaderHeight() > headerContentHeight ? STATE_READY : STATE_NORMAL);
			} else if (deltaY < 0 && getLastVisiblePosition() == getCount() - 1) {
				pulledUp = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (!refreshing && getHeaderHeight() > 0) {
				if (getHeaderHeight() > headerContentHeight) {
					startRefresh();
					animateHeaderTo(headerContentHeight);
				} else {
					setHeaderState(STATE_NORMAL);
					animateHeaderTo(0);
				}
			}
			if (pulledUp && enablePullLoad && getLastVisiblePosition() == getCount() - 1) {
				startLoadMore();
			}
			pulledUp = false;
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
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

	/** Presents the caller's adapter as rows of columnNumber cells. */
	private class RowAdapter extends BaseAdapter {
		private final ListAdapter items;
		private final DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		};

		RowAdapter(ListAdapter items) {
			this.items = items;
			items.registerDataSetObserver(observer);
		}

		void release() {
			items.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return (items.getCount() + columnNumber - 1) / columnNumber;
		}

		@Override
		public boolean isEmpty() {
			return items.isEmpty();
		}

		@Override
		public Object getItem(int row) {
			return items.getItem(row * columnNumber);
		}

		@Override
		public long getItemId(int row) {
			return row;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int row) {
			// The cells handle their own clicks.
			return false;
		}

		@Override
		public View getView(int row, View convertView, ViewGroup parent) {
			LinearLayout rowView = (LinearLayout) convertView;
			if (rowView == null) {
				rowView = new LinearLayout(getContext());
				rowView.setOrientation(LinearLayout.HORIZONTAL);
				for (int i = 0; i < columnNumber; i++) {
					FrameLayout cell = new FrameLayout(getContext());
					cell.setPadding(columnPaddingLeft, columnPaddingLeft, columnPaddingRight, 0);
					rowView.addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
				}
			}
			int count = items.getCount();
			for (int i = 0; i < columnNumber; i++) {
				FrameLayout cell = (FrameLayout) rowView.getChildAt(i);
				int position = row * columnNumber + i;
				if (position >= count) {
					cell.setVisibility(View.INVISIBLE);
					continue;
				}
				cell.setVisibility(View.VISIBLE);
				int type = items.getItemViewType(position);
				View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
				if (old != null && !Integer.valueOf(type).equals(cell.getTag())) {
					old = null;
				}
				View item = items.getView(position, old, cell);
				if (item != cell.getChildAt(0)) {
					cell.removeAllViews();
					cell.addView(item, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
				}
				cell.setTag(type);
			}
			return rowView;
		}
	}
}
