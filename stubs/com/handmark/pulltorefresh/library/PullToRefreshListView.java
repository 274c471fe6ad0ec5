// Stand-in for the handmark PullToRefresh library (not served): the ListView flavour of PullToRefreshBase,
// written for this app with only the members its code calls. The pull-from-start indicator is the list's
// one header row, so item positions passed to an OnItemClickListener count that row (items start at 1).
// Besides a drag up at the end, a scroll by the user that comes to rest on the last row starts a pull-up
// refresh when the mode allows it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private boolean scrolledByUser;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState != SCROLL_STATE_IDLE) {
					scrolledByUser = true;
				} else if (scrolledByUser) {
					scrolledByUser = false;
					if (isLastItemVisible()) {
						onReachedEnd();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new ListView(context);
	}

	@Override
	protected void addStartIndicator(View indicator) {
		getRefreshableView().addHeaderView(indicator, null, false);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView list = getRefreshableView();
		if (list.getChildCount() == 0) {
			return true;
		}
		// position 0 is the indicator row: having no height, it may be laid out off the top
		return list.getFirstVisiblePosition() <= 1 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView list = getRefreshableView();
		if (list.getChildCount() == 0) {
			return true;
		}
		View last = list.getChildAt(list.getChildCount() - 1);
		return isLastItemVisible() && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}

	private boolean isLastItemVisible() {
		ListView list = getRefreshableView();
		return list.getLastVisiblePosition() >= list.getCount() - 1;
	}
}
