/*
 * Shows the caller's ListAdapter as rows of several columns by wrapping it in a RowAdapter, and
 * passes every touch to a PullHeaderFooter that runs the pull-to-refresh header and the load-more
 * footer. The column count is read once in the constructor, from styled attributes and the
 * orientation at that moment. The row adapter listens to the caller's adapter and relays its
 * change notices, and setAdapter detaches the previous wrapper first. Load-more is allowed only
 * while the wrapped adapter has items. Item indexes passed to setSelection and
 * smoothScrollToPosition are turned into row positions after the header views.
 */
package com.dorvalor.camera.view.waterfall;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorvalor.camera.R;
import com.dorvalor.camera.view.listview.PullHeaderFooter;

/**
 * Multi-column list of the square feeds. The caller's adapter items are laid out in rows of
 * plaColumnNumber columns (2 by default, plaLandscapeColumnNumber in landscape). The
 * xlistview_header and footer work as PullHeaderFooter says; load-more waits for items. Positions
 * given to setSelection and smoothScrollToPosition are item indexes of the caller's adapter.
 */
public class XListView extends ListView {

	/**
	 * Adds nothing to PullHeaderFooter.Listener; it is the type callers pass to
	 * setXListViewListener.
	 */
	public interface IXListViewListener extends PullHeaderFooter.Listener {
	}

	/**
	 * Set in the constructor to at least 1, so the divisions in toListPosition and getCount never
	 * divide by zero.
	 */
	private int columnNumber = 2;
	/**
	 * Used in getView as both the left and the top padding of each cell.
	 */
	private int columnPaddingLeft;
	private int columnPaddingRight;
	/**
	 * Null until an adapter is set, and again after setAdapter(null); canLoadMore checks for that.
	 */
	private RowAdapter rowAdapter;
	private final PullHeaderFooter pull;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinterestLikeAdapterView);
		int portrait = a.getInt(R.styleable.PinterestLikeAdapterView_plaColumnNumber, 2);
		// With no landscape attribute, landscape uses the portrait count.
		int landscape = a.getInt(R.styleable.PinterestLikeAdapterView_plaLandscapeColumnNumber, portrait);
		columnPaddingLeft = a.getDimensionPixelSize(R.styleable.PinterestLikeAdapterView_plaColumnPaddingLeft, 0);
		columnPaddingRight = a.getDimensionPixelSize(R.styleable.PinterestLikeAdapterView_plaColumnPaddingRight, 0);
		a.recycle();
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Read only at construction, so the count changes only if the view is built again. A
		// configured 0 becomes 1 here.
		columnNumber = Math.max(1, isLandscape ? landscape : portrait);

		pull = new PullHeaderFooter(this, R.layout.xlistview_header) {
			@Override
			protected boolean canLoadMore() {
				// Goes through RowAdapter.isEmpty, which asks the wrapped adapter, so a single
				// item is enough to allow load-more.
				return rowAdapter != null && !rowAdapter.isEmpty();
			}
		};
	}

	public void setXListViewListener(IXListViewListener listener) {
		pull.listener = listener;
	}

	/** Wraps the caller's adapter so that its items are shown columnNumber to a row. */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (rowAdapter != null) {
			// Unregisters the old wrapper's observer, so the previous adapter's changes stop
			// refreshing this list.
			rowAdapter.release();
		}
		// A null adapter reaches ListView as null and is not wrapped.
		rowAdapter = adapter == null ? null : new RowAdapter(adapter);
		super.setAdapter(rowAdapter);
	}

	public void setPullLoadEnable(boolean enable) {
		pull.setPullLoadEnable(enable);
	}

	/** Shows the "no more data" line in the footer; load-more stays as setPullLoadEnable left it. */
	public void setNotHaveMoreData() {
		pull.showFooterText(R.string.xlistview_footer_nothavemoredata);
	}

	public void stopRefresh() {
		pull.stopRefresh();
	}

	public void stopLoadMore() {
		pull.stopLoadMore();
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
		// Example: with 1 header and 2 columns, item 5 maps to 1 + 5 / 2 = 3, the row holding
		// items 4 and 5. A negative index is clamped to the first row after the headers.
		return getHeaderViewsCount() + Math.max(0, itemPosition) / columnNumber;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The pull helper sees every event before ListView scrolls. Its result is ignored, and
		// ListView's result is returned.
		pull.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	/** Presents the caller's adapter as rows of columnNumber cells. */
	private class RowAdapter extends BaseAdapter {
		private final ListAdapter items;
		/**
		 * Passes the wrapped adapter's change and invalidate notices to this adapter's own
		 * observers, so the ListView rebuilds its rows.
		 */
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
			// Ceiling division: 5 items in 2 columns give 3 rows, and 0 items give 0 rows.
			return (items.getCount() + columnNumber - 1) / columnNumber;
		}

		@Override
		public boolean isEmpty() {
			return items.isEmpty();
		}

		@Override
		public Object getItem(int row) {
			// A row's item is the item in its first cell.
			return items.getItem(row * columnNumber);
		}

		@Override
		public long getItemId(int row) {
			return row;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Matches isEnabled, which returns false for every row.
			return false;
		}

		@Override
		public boolean isEnabled(int row) {
			// The cells handle their own clicks.
			return false;
		}

		@Override
		public View getView(int row, View convertView, ViewGroup parent) {
			// Only views built below come back as convertView, so the cast holds for a recycled
			// row.
			LinearLayout rowView = (LinearLayout) convertView;
			if (rowView == null) {
				rowView = new LinearLayout(getContext());
				rowView.setOrientation(LinearLayout.HORIZONTAL);
				// Equal weight 1 with width 0 splits the row width evenly across the columns.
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
				// Cells past the last item are made INVISIBLE, not GONE, so they keep their share
				// of the width. Example: 5 items in 2 columns, row 2 shows item 4 and hides the
				// cell for position 5.
				if (position >= count) {
					cell.setVisibility(View.INVISIBLE);
					continue;
				}
				cell.setVisibility(View.VISIBLE);
				int type = items.getItemViewType(position);
				View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
				// The cell's tag holds the view type of its current child, so a child of another
				// type is never handed back to the wrapped adapter as convertView.
				if (old != null && !Integer.valueOf(type).equals(cell.getTag())) {
					old = null;
				}
				View item = items.getView(position, old, cell);
				// The cell's child is replaced only when the wrapped adapter returned a different
				// view than the one it was given.
				if (item != cell.getChildAt(0)) {
					cell.removeAllViews();
					cell.addView(item, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
				}
				// Records the type for the next reuse check.
				cell.setTag(type);
			}
			return rowView;
		}
	}
}
