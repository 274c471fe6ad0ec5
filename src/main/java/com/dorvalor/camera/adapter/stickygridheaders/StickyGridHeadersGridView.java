package com.dorvalor.camera.adapter.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView that shows a StickyGridHeadersSimpleAdapter with its section headers: each section
 * starts on a new row whose first cell is the header, and the header of the section at the top
 * stays pinned there while the grid scrolls. Set the column count (android:numColumns) to a
 * number, not auto_fit.
 */
public class StickyGridHeadersGridView extends GridView {

	/** No initializer: GridView's constructor sets it through setNumColumns. */
	private int requestedColumns;
	private HeadersAdapter headersAdapter;
	private View stickyHeader;

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setNumColumns(int numColumns) {
		requestedColumns = numColumns;
		super.setNumColumns(numColumns);
		if (headersAdapter != null) {
			headersAdapter.rebuild();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (headersAdapter != null) {
			headersAdapter.release();
			headersAdapter = null;
		}
		stickyHeader = null;
		if (adapter instanceof StickyGridHeadersSimpleAdapter) {
			headersAdapter = new HeadersAdapter((StickyGridHeadersSimpleAdapter) adapter);
			super.setAdapter(headersAdapter);
		} else {
			super.setAdapter(adapter);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headersAdapter == null || getChildCount() == 0 || headersAdapter.getCount() == 0) {
			return;
		}
		int first = getFirstVisiblePosition();
		int position = headersAdapter.positions.get(first);
		stickyHeader = headersAdapter.delegate.getHeaderView(position, stickyHeader, this);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		stickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = stickyHeader.getMeasuredHeight();
		stickyHeader.layout(0, 0, width, height);

		// The next section's header pushes the pinned one up as it reaches the top.
		int top = getPaddingTop();
		int columns = headersAdapter.columns;
		for (int i = columns - (first % columns); i < getChildCount(); i += columns) {
			if (headersAdapter.kinds.get(first + i) == HeadersAdapter.HEADER) {
				int nextTop = getChildAt(i).getTop();
				if (nextTop < top + height) {
					top = nextTop - height;
				}
				break;
			}
		}
		canvas.save();
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getHeight() - getPaddingBottom());
		canvas.translate(getPaddingLeft(), top);
		stickyHeader.draw(canvas);
		canvas.restore();
	}

	/**
	 * Lays the sections out in cells: a header row (the header, then invisible copies of it so the
	 * row has its height), the items, and invisible copies of the last item to close its row.
	 */
	private class HeadersAdapter extends BaseAdapter {

		static final int HEADER = 0;
		static final int HEADER_FILLER = 1;
		static final int ITEM = 2;
		static final int ITEM_FILLER = 3;

		final StickyGridHeadersSimpleAdapter delegate;
		/** Per cell: its kind, and the delegate position it shows (for headers, the section's first item). */
		final ArrayList<Integer> kinds = new ArrayList<Integer>();
		final ArrayList<Integer> positions = new ArrayList<Integer>();
		int columns = 1;

		private final DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				rebuild();
			}

			@Override
			public void onInvalidated() {
				rebuild();
				notifyDataSetInvalidated();
			}
		};

		HeadersAdapter(StickyGridHeadersSimpleAdapter delegate) {
			this.delegate = delegate;
			delegate.registerDataSetObserver(observer);
			build();
		}

		void release() {
			delegate.unregisterDataSetObserver(observer);
		}

		void rebuild() {
			build();
			notifyDataSetChanged();
		}

		private void build() {
			kinds.clear();
			positions.clear();
			columns = requestedColumns > 0 ? requestedColumns : 1;
			int count = delegate.getCount();
			for (int i = 0; i < count; i++) {
				if (i == 0 || delegate.getHeaderId(i) != delegate.getHeaderId(i - 1)) {
					if (i > 0) {
						fillRow(ITEM_FILLER, i - 1);
					}
					add(HEADER, i);
					fillRow(HEADER_FILLER, i);
				}
				add(ITEM, i);
			}
			if (count > 0) {
				fillRow(ITEM_FILLER, count - 1);
			}
		}

		private void fillRow(int kind, int position) {
			while (kinds.size() % columns != 0) {
				add(kind, position);
			}
		}

		private void add(int kind, int position) {
			kinds.add(kind);
			positions.add(position);
		}

		@Override
		public int getCount() {
			return kinds.size();
		}

		@Override
		public Object getItem(int position) {
			return kinds.get(position) == ITEM ? delegate.getItem(positions.get(position)) : null;
		}

		@Override
		public long getItemId(int position) {
			return kinds.get(position) == ITEM ? delegate.getItemId(positions.get(position)) : -1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return kinds.get(position) == ITEM && delegate.isEnabled(positions.get(position));
		}

		/** Headers take the type after the delegate's own types. */
		@Override
		public int getViewTypeCount() {
			return delegate.getViewTypeCount() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			int kind = kinds.get(position);
			if (kind == HEADER || kind == HEADER_FILLER) {
				return delegate.getViewTypeCount();
			}
			return delegate.getItemViewType(positions.get(position));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int kind = kinds.get(position);
			View view;
			if (kind == HEADER || kind == HEADER_FILLER) {
				view = delegate.getHeaderView(positions.get(position), convertView, parent);
			} else {
				view = delegate.getView(positions.get(position), convertView, parent);
			}
			view.setVisibility(kind == HEADER || kind == ITEM ? View.VISIBLE : View.INVISIBLE);
			return view;
		}
	}
}
