/*
 * Shows one user's system notification messages as a paged list, with pull-down to reload and
 * pull-up to load more. doBefore resolves the user from intent extras or the local userinfo table.
 * onResume and the refresh listener call getNotificationMessageListData, which sends a request
 * tagged 37. handMessage sends responses tagged 37 or 38 to displayNotificationMessageListData,
 * which replaces or extends the messages list and passes it to the inner adapter. pageNumber and
 * hasMore are shared by the refresh callbacks, the request builder and the response parser, and
 * tapping a row opens a watermark detail screen or a web page depending on its cosType.
 */
package com.dorvalor.camera;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.ActivityData;
import com.dorvalor.camera.entity.MessageData;
import com.dorvalor.camera.entity.UserData;
import com.dorvalor.camera.entity.WaterMarkConfigInfo;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DateUtil;
import com.dorvalor.camera.util.ToasterHelper;
import com.dorvalor.camera.view.AlwaysMarqueeTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMessageSystemNotificationActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String logTag = MyMessageSystemNotificationActivity.class
			.getSimpleName();

	private ImageView backButton;

	protected ProgressBar loadingBar;
	protected View retryButton;
	protected View retryContainer;
	protected TextView netErrorTip;
	protected ImageView retryImage;

	PullToRefreshListView listView;

	private MessageNotificationListAdapter adapter;

	private ArrayList<MessageData> messages;

	private UserData user = null;

	private int userId = 0;

	/**
	 * One-based page to request. It is reset to 1 on resume and on pull-down, raised on pull-up
	 * only while hasMore is true, and lowered again when a send fails.
	 */
	int pageNumber = 1;

	/**
	 * Copies the "next" flag of the latest parsed response and decides whether pull-up requests
	 * another page.
	 */
	boolean hasMore = false;

	/**
	 * 延迟关闭刷新
	 */
	final void delayFewer() {
		// Closes the pull-to-refresh indicator one second later through a Handler on the calling
		// thread's looper. It is called after a tag-37 response, when there is nothing more to
		// load and when a send fails.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.onRefreshComplete();
			}
		}, 1000);

	}

	/**
	 * 历史，通知消息
	 */
	public void displayNotificationMessageListData(JSONObject data) {
		try {
			// Only code 101 is acted on. Any other code leaves the list and the views unchanged,
			// and a JSON error is only printed.
			int code = data.getInt("code");
			switch (code) {
			case 101:
				showContent();
				JSONObject dataobj = data.getJSONObject("data");
				hasMore = dataobj.getBoolean("next");
				JSONArray listjo = dataobj.getJSONArray("list");
				ArrayList<MessageData> list = MessageData.parseMessageDataInfoList(listjo);
				// Page 1 clears the old list and then replaces the reference with the parsed page,
				// showing the empty tip if that page has no items. Later pages append, so 20 items
				// on page 1 plus 20 on page 2 gives 40 rows.
				if (1 == pageNumber) {
					messages.clear();
					messages = list;
					if (messages.size() == 0) {
						showNoMessageTip();
					}
				} else {
					messages.addAll(list);
				}

				// The adapter is given the same list object, so later appends to messages change
				// the adapter's data as well.
				adapter.setData(messages);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void doBefore() {
		super.doBefore();
		// A pagesource of 1 takes a serialized UserData from the extras, and 0 reads the first row
		// of the userinfo table.
		int pageSource = getIntent().getExtras().getInt("pagesource");
		if (pageSource == 1) {
			user = (UserData) getIntent().getExtras().getSerializable("userData");
		} else if (pageSource == 0) {
			Cursor authorCursor = DbService.query(getApplicationContext(),
					"userinfo", null, null, null, null);
			if (authorCursor != null && authorCursor.moveToFirst()) {
				user = UserData.parseUserDataCursor(authorCursor);
			}
			// The cursor is closed whether or not it had a row.
			if (authorCursor != null) {
				authorCursor.close();
			}
		}
		userId = user.id;
	}

	@Override
	public int doGetContentViewId() {

		return R.layout.activity_my_message_system_notification;
	}

	@Override
	public void doInitData() {

		messages = new ArrayList<MessageData>();
		adapter = new MessageNotificationListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		setStatusBarColor(R.color.titlebar_bg);
	}

	@Override
	public void doInitSubViews(View layout) {
		backButton = (ImageView) findViewById(R.id.back_btn);

		loadingBar = (ProgressBar) layout.findViewById(R.id.loading);
		retryContainer = layout.findViewById(R.id.retry_container);
		retryButton = layout.findViewById(R.id.retry_btn);
		netErrorTip = (TextView) layout.findViewById(R.id.net_error_tip);
		retryImage = (ImageView) layout.findViewById(R.id.retry_image);

		listView = (PullToRefreshListView) findViewById(R.id.list_my_message_notification);
		// BOTH enables pull-down refresh and pull-up loading on the same list.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				pageNumber = 1;
				getNotificationMessageListData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up advances the page only when the last response reported a next page.
				// Otherwise it just closes the indicator and shows a "no more data" toast.
				if (hasMore) {
					pageNumber++;
					getNotificationMessageListData();
				} else {
					delayFewer();
					ToasterHelper.showShort(MyMessageSystemNotificationActivity.this, "没有更多数据了",
							android.R.drawable.ic_dialog_info);
				}
			}
		});
		addOnClickListener(backButton);

	}

	public void getNotificationMessageListData() {
		// The type is fixed at 0. For example, userId 5 and page 2 give
		// "/message?userId=5&type=0&page=2".
		String url = String.format("/message?userId=%1$s&type=%2$s&page=%3$s", userId, 0,
				pageNumber);
		Log.e(logTag, url);
		boolean sendstatus = sendRequest(0, 37, url);
		if (!sendstatus) {
			// On a failed send the page is rolled back, so the next pull-up asks for the same page
			// again. Page 1 is never lowered.
			if (pageNumber > 1) {
				pageNumber--;
			}
			delayFewer();
			ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
		}
	}

	@Override
	public void handMessage(int responseFrom, JSONObject data) {
		// A null response is ignored, and the refresh indicator is not closed on this path.
		if (data == null) {
			return;
		}
		Log.e(logTag, data.toString());
		switch (responseFrom) {
		// Tag 37 closes the refresh indicator after showing the data, while tag 38 shows the data
		// without closing it.
		case 37:
			displayNotificationMessageListData(data);
			delayFewer();
			break;
		case 38:
			displayNotificationMessageListData(data);
			break;
		}

	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			onBackPressed();

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Type "1" opens the watermark detail for the category whose id is targetId, and type "2"
		// opens WebActivity with the message's url and title. Other types only log.
		MessageData data = (MessageData) parent.getAdapter().getItem(position);
		Intent intent = new Intent();
		Log.e(logTag, "onItemClick=======");
		if (data.cosType.equals("1")) {// 进入水印详情
			WaterMarkConfigInfo.WaterMarkCategoryInfo categoryInfo = new WaterMarkConfigInfo.WaterMarkCategoryInfo();
			categoryInfo.id = data.targetId + "";
			intent.putExtra("waterMarkCategoryInfo", categoryInfo);
			intent.setClass(this, SourceLibarayWaterMarkDetailActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		} else if (data.cosType.equals("2")) {// 打开webview地址页面
			ActivityData activity = new ActivityData();
			activity.url = data.url;
			activity.title = data.urlTitle;
			Bundle activityData = new Bundle();
			activityData.putSerializable("activityData", activity);
			ActivityHelper.startActivity(this, WebActivity.class, activityData);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume requests page 1 again, which replaces the list.
		pageNumber = 1;
		getNotificationMessageListData();
	}

	/**
	 * Each view-state helper shows exactly one of the retry container, the loading bar and the
	 * list.
	 */
	public void showContent() {
		retryContainer.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	public void showLoading() {
		retryContainer.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	/**
	 * Reuses the retry container as an empty-state message, with the retry button hidden.
	 */
	public void showNoMessageTip() {
		retryContainer.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		netErrorTip.setText("暂时还没有通知哦");
		retryButton.setVisibility(View.GONE);
		retryImage.setImageResource(R.drawable.img_myaccount_default_user_cover);
	}

	public void showRetry() {
		retryContainer.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		netErrorTip.setText("发生错误，请重试");
		retryButton.setVisibility(View.VISIBLE);
		retryImage.setImageResource(R.drawable.img_retrysorry_medium);

	}

	class MessageNotificationListAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<MessageData> data;

		public MessageNotificationListAdapter(Context context) {
			this.context = context;

			// The adapter starts with an empty list, so the list shows no rows until the first
			// response arrives.
			data = new ArrayList<MessageData>();
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return data != null ? data.size() : 0;
		}

		@Override
		public MessageData getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the item id.
			return position;
		}

		/**
		 * Holds one row's views so that recycled rows skip findViewById.
		 */
		class holderView {
			TextView timeView;
			AlwaysMarqueeTextView contentView;
			TextView detailView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			holderView holder = null;
			// A new row is inflated without a parent and keeps its holder as a tag, and a recycled
			// row reads the holder back from that tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.layout_my_message_notification_list_item, null);
				holder = new holderView();
				holder.timeView = (TextView) convertView.findViewById(R.id.tv_my_message_notification_time);
				holder.contentView = (AlwaysMarqueeTextView) convertView.findViewById(R.id.tv_my_message_notification_content);
				holder.detailView = (TextView) convertView.findViewById(R.id.tv_my_message_notification_detail);
				convertView.setTag(holder);
			} else {
				holder = (holderView) convertView.getTag();
			}

			MessageData messageData = getItem(position);
			// createTime is turned into a string before DateUtil formats it as a relative time.
			holder.timeView.setText(DateUtil.getBeforeDateTwo(String.valueOf(messageData.createTime)));
			holder.contentView.setText(messageData.content);

			// The detail marker appears only for types "1" and "2", the same types that
			// onItemClick opens.
			if (messageData.cosType.equals("1") || messageData.cosType.equals("2")) {
				holder.detailView.setVisibility(View.VISIBLE);
			} else {
				holder.detailView.setVisibility(View.GONE);
			}

			return convertView;
		}

		public void setData(ArrayList<MessageData> data) {
			// Keeps the caller's list itself rather than a copy, then redraws the rows.
			this.data = data;
			notifyDataSetChanged();
		}

	}

}
