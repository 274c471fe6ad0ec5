package com.dorvalor.camera.view.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

import com.dorvalor.camera.R;

/**
 * ExpandableListView with a pull-to-refresh header (my_xlistview_header) and a load-more footer
 * (xlistview_footer), see PullHeaderFooter. Refresh can be turned off.
 */
public class EXListview extends ExpandableListView {

	public interface IXListViewListener extends PullHeaderFooter.Listener {
	}

	private final PullHeaderFooter pull;

	public EXListview(Context context, AttributeSet attrs) {
		super(context, attrs);
		pull = new PullHeaderFooter(this, R.layout.my_xlistview_header);
	}

	public void setXListViewListener(IXListViewListener listener) {
		pull.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pull.enablePullRefresh = enable;
		if (!enable) {
			pull.setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		pull.setPullLoadEnable(enable);
	}

	/** Shows the "no more data" line in the footer. */
	public void setNotHaveMoreData() {
		pull.showFooterText(R.string.xlistview_footer_nothavemoredata);
	}

	/** Shows the "nothing here yet" line in the footer. */
	public void setEmptyDataTips() {
		pull.showFooterText(R.string.xlistview_footer_emptytips);
	}

	public void stopRefresh() {
		pull.stopRefresh();
	}

	public void stopLoadMore() {
		pull.stopLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		pull.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
}
