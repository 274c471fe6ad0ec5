/*
 * Shows one user's follow messages in a paged pull-to-refresh list and lets them mark messages
 * read, one at a time or all together. doBefore picks the user, doInitSubViews wires the views and
 * the refresh gestures using that user, and doInitData attaches the adapter to the list built
 * there. Each request goes out through sendRequest with a type number (37 list, 38 read one, 50
 * read all), and handMessage routes each JSON reply by the same number. pageIndex and hasNextPage
 * carry paging state between gestures and replies, and the messages list is handed to the adapter
 * by reference. Every successful read change lowers the user's unread count and posts the user on
 * the event bus.
 */
package com.dorvalor.camera;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.MessageData;
import com.dorvalor.camera.entity.UserData;
import com.dorvalor.camera.eventbus.BasePostEvent;
import com.dorvalor.camera.eventbus.EventBus;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DateUtil;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.util.ToasterHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: MyMessageFollowActivity
 * @Description: 我的消息-关注页方法
 * 
 */
public class MyMessageFollowActivity extends BaseActivity implements View.OnClickListener,
			AdapterView.OnItemClickListener {
	private static final String TAG = MyMessageFollowActivity.class.getSimpleName();
	private Button readAllButton;
	private UserData user = null;
	private int userId = 0;
	private TextView selectedTipView;
	/**
	 * Set when a row is tapped and read again when that read request's reply arrives, so the reply
	 * always updates the most recently tapped row and its text view.
	 */
	private MessageData selectedItem;
	PullToRefreshListView listView;
	private MessageFollowListAdapter adapter;
	private ImageView backButton;
	private ArrayList<MessageData> messages;
	protected View retryContainer;
	protected ProgressBar loadingView;
	protected View retryButton;
	protected TextView errorTipView;
	protected ImageView retryImage;
	/**
	 * One-based number of the page last requested; it is rolled back when a request for a later
	 * page fails, so the next pull-up asks for the same page again.
	 */
	int pageIndex = 1;
	/**
	 * Taken from the reply's "next" flag; pull-up only requests another page while this is true.
	 */
	boolean hasNextPage = false;

	/**
	 * Ends the pull-to-refresh spinner one second later; it runs after every list reply and after
	 * every failed or skipped request, because otherwise the spinner would keep showing.
	 */
	final void delayFewer() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.onRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void doBefore() {
		super.doBefore();
		// A value of 1 takes the user passed in the intent; 0 reads the first row of the local
		// userinfo table through a cursor.
		int pageSource = getIntent().getExtras().getInt("pagesource");
		if (pageSource == 1) {
			user = (UserData) getIntent().getExtras().getSerializable("userData");
		} else if (pageSource == 0) {
			Cursor cursor = DbService.query(getApplicationContext(),
					"userinfo", null, null, null, null);
			if (null != cursor && cursor.moveToFirst()) {
				user = UserData.parseUserDataCursor(cursor);
			}
			// Closed whether or not a row was found, so the cursor is released in both branches.
			if (null != cursor) {
				cursor.close();
			}
		}
		// userId is copied once here and later used by onClick and setAllMessageRead, while the
		// list path reads user.id directly.
		userId = user.id;
	}

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_my_message_follow_me;
	}

	@Override
	public void doInitData() {
		messages = new ArrayList<MessageData>();
		adapter = new MessageFollowListAdapter(MyMessageFollowActivity.this);
		// listView must already be assigned, which happens in doInitSubViews.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		setStatusBarColor(R.color.titlebar_bg);
	}

	@Override
	public void doInitSubViews(View root) {
		backButton = (ImageView) this.findViewById(R.id.back_btn);
		readAllButton = (Button) this.findViewById(R.id.btn_mymessage_allread);
		// The read-all button is shown only while the user has unread follow messages; the read
		// replies update it later.
		if(user.unreadFollowCount>0){
			readAllButton.setVisibility(View.VISIBLE);
		}else{
			readAllButton.setVisibility(View.GONE);
		}
		loadingView = (ProgressBar) root.findViewById(R.id.loading);
		retryContainer = root.findViewById(R.id.retry_container);
		retryButton = root.findViewById(R.id.retry_btn);
		errorTipView = (TextView) root.findViewById(R.id.net_error_tip);
		retryImage = (ImageView) root.findViewById(R.id.retry_image);
		listView = (PullToRefreshListView) findViewById(R.id.list_my_message_follow);
		// BOTH enables pull-down (reload page 1) and pull-up (load the next page).
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				pageIndex = 1;
				getFollowMessageListData();

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// When there is no next page, no request is sent, so the spinner is stopped
				// manually and a no-more-data toast is shown.
				if (hasNextPage) {
					pageIndex++;
					getFollowMessageListData();
				} else {
					delayFewer();
					ToasterHelper
							.showShort(
									MyMessageFollowActivity.this,
									"没有更多数据了",
									android.R.drawable.ic_dialog_info);
				}
			}
		});
		addOnClickListener(backButton, readAllButton);
	}

	/**
	 * 获取关注页面数据
	 * 
	 */
	public void getFollowMessageListData() {
		// The query carries the user, a fixed type of 2 and the current page; the reply arrives in
		// handMessage under type 37.
		String path = String.format("/message?userId=%1$s&type=%2$s&page=%3$s", user.id,
				2, pageIndex);
		Log.e(TAG, path);
		Boolean isHttpRequstSucess = sendRequest(0,
				37, path);
		// A false result means the request did not go out. For example, on page 2 a pull-up raises
		// pageIndex to 3, this fails, and pageIndex goes back to 2.
		if (!isHttpRequstSucess) {
			if (pageIndex > 1) {
				pageIndex--;
			}
			delayFewer();
			ToasterHelper.showShort(MyMessageFollowActivity.this, "网络连接失败，请打开网络设备",
					android.R.drawable.ic_dialog_info);
		}
	}

	@Override
	public void handMessage(int type, JSONObject resultJSONObject) {
		if (resultJSONObject != null) {
			Log.e(TAG, resultJSONObject.toString());
			// Null replies are ignored entirely, so the spinner is not stopped for them here.
			switch (type) {
			case 37:
				displayFollowMessageListData(resultJSONObject);
				delayFewer();
				break;
			case 38:
				readMessageCallbackHandle(resultJSONObject);
				break;
			case 50:
				try {
					int reCode = resultJSONObject.getInt("code");
					if (101 == reCode) {
						readAllButton.setVisibility(View.GONE);
						// The local list is marked read in place instead of being reloaded; only
						// unread items (status 0) change.
						for (MessageData item : messages) {
							if (item.status == 0) {
								item.status = 1;
							}
						}
						adapter.setData(messages);
						// Zeroing the count and posting the user keeps any subscriber to event 36
						// in step with the screen.
						user.unreadFollowCount = 0;
						Bundle bundle = new Bundle();
						bundle.putSerializable("userData", user);
						EventBus.getEventBus().post(
								new BasePostEvent(36, bundle));
					} else {
						ToasterHelper.showShort(MyMessageFollowActivity.this,
								resultJSONObject.getString("message"),
								android.R.drawable.ic_dialog_info);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		MyMessageFollowActivity.this.finish();
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		Bundle bundle = new Bundle();
		if (null != tag) {
			// Only the row icons carry a map tag (set in getView), so a tapped icon opens the home
			// page of that message's operator.
			@SuppressWarnings("unchecked")
			HashMap<Integer, MessageData> map = (HashMap<Integer, MessageData>) tag;
			if (map.containsKey(1)) {
				// Tapping your own icon opens the page with source 0; anyone else's passes source
				// 1 along with both ids.
				if (map.get(1).operatorId == userId) {
					bundle.putInt("PAGESOURCE", 0);
				} else {
					bundle.putInt("PAGESOURCE", 1);
					bundle.putInt("customerId", userId);
					bundle.putInt("userId", map.get(1).operatorId);
				}
				ActivityHelper.startActivity(MyMessageFollowActivity.this, HomePageActivity.class, bundle);
			}
		}
		// The id switch runs after the tag check, independently of it.
		switch (v.getId()) {
		case R.id.back_btn:
			onBackPressed();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			break;
		case R.id.btn_mymessage_allread:
			setAllMessageRead();
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reading through the parent's adapter resolves the position against whatever adapter the
		// ListView holds, which can differ from the field.
		MessageData item = (MessageData) parent.getAdapter().getItem(position);
		selectedTipView = (TextView) view.findViewById(R.id.tv_my_message_follow);
		selectedItem = item;
		// Only unread messages trigger a read request; tapping a read one merely records the
		// selection.
		if (item.status == 0) {
			readMessageCallback(item.id);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the first, so the list loads here and not in doInitData.
		// It starts again from page 1, which replaces the list.
		pageIndex = 1;
		getFollowMessageListData();
	}

	/**
	 * 将指定消息设为已读
	 * 
	 * @param messageId
	 */
	public void readMessageCallback(int messageId) {
		// The reply arrives in handMessage under type 38 and is handled by
		// readMessageCallbackHandle.
		String path = String.format("/message/read?messageId=%1$s", messageId);
		Log.e(TAG, path);
		Boolean isHttpRequstSucess = sendRequest(0,
				38, path);
		if (!isHttpRequstSucess) {
			ToasterHelper.showShort(MyMessageFollowActivity.this, "网络连接失败，请打开网络设备",
					android.R.drawable.ic_dialog_info);
		}
	}

	public void readMessageCallbackHandle(JSONObject resultJSONObject) {
		try {
			int reCode = resultJSONObject.getInt("code");
			if (101 == reCode) {
				// Success is reply code 101. The item and its text colour change in place without
				// refreshing the adapter.
				selectedItem.status = 1;
				selectedTipView.setTextColor(getResources().getColor(
						R.color.photoedit_menutext_color));
				// For example, 3 unread becomes 2 and the button stays; 1 becomes 0 and the button
				// is hidden.
				user.unreadFollowCount -- ;
				if(user.unreadFollowCount>0){
					readAllButton.setVisibility(View.VISIBLE);
				}else{
					readAllButton.setVisibility(View.GONE);
				}
				Bundle bundle = new Bundle();
				bundle.putSerializable("userData", user);
				EventBus.getEventBus().post(
						new BasePostEvent(36, bundle));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将指定用户所有消息设为已读
	 */
	public void setAllMessageRead() {
		// The reply arrives under type 50; it uses the same fixed type 2 as the list request.
		String path = String.format("/message/read/all?userId=%1$s&type=%2$s", userId,
				2);
		Log.e(TAG, path);
		Boolean isHttpRequstSucess = sendRequest(0,
				50, path);
		if (!isHttpRequstSucess) {
			ToasterHelper.showShort(MyMessageFollowActivity.this, "网络连接失败，请打开网络设备",
					android.R.drawable.ic_dialog_info);
		}
	}

	/**
	 * 
	 * @ClassName: MessageFollowListAdapter
	 * @Description: 消息列表adapter
	 * 
	 */
	class MessageFollowListAdapter extends BaseAdapter {

		/**
		 * Caches the row's child views in the row's tag so recycled rows skip findViewById.
		 */
		class holderView {
			ImageView icon;

			TextView nickName;

			TextView time;

			TextView signature;

			TextView status;
		}

		private Context context;

		private ArrayList<MessageData> items = null;

		private DisplayImageOptions displayOptions = null;

		public MessageFollowListAdapter(Context c) {
			context = c;
			displayOptions = DisplayImageOptionsHelper.getDefaultUserIconDisplayImageOptions();
			items = new ArrayList<MessageData>();
		}

		@Override
		public int getCount() {
			// Guards against setData having been given null.
			return items != null ? items.size() : 0;
		}

		@Override
		public MessageData getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			holderView holder;
			// A null convertView means a new row must be inflated; otherwise the holder is taken
			// from the recycled row's tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.layout_my_message_follow_list_item, null);
				holder = new holderView();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.img_my_message_follow_user_icon);
				holder.nickName = (TextView) convertView
						.findViewById(R.id.tv_my_message_follow_nick_name);
				holder.time = (TextView) convertView.findViewById(R.id.tv_my_message_follow_time);
				holder.signature = (TextView) convertView
						.findViewById(R.id.tv_my_message_follow_signature);
				holder.status = (TextView) convertView.findViewById(R.id.tv_my_message_follow);
				convertView.setTag(holder);
			} else {
				holder = (holderView) convertView.getTag();
			}

			MessageData item = getItem(position);
			ImageLoader.getInstance().displayImage(item.operatorPic, holder.icon, displayOptions);
			holder.nickName.setText(item.operatorName);
			holder.time.setText(DateUtil.getBeforeDateTwo(String.valueOf(item.createTime)));
			if (item.operatorSignature != null && !item.operatorSignature.equals("")) {
				holder.signature.setText(item.operatorSignature);
			} else {
				// A placeholder text stands in for a null or empty signature.
				holder.signature.setText("这家伙很懒，什么都没有留下");
			}
			// Status 0 is drawn red and 1 in the menu text colour; any other value keeps the
			// colour the recycled row already had.
			if (item.status == 0) {
				holder.status.setTextColor(getResources().getColor(R.color.red));
			} else if (item.status == 1) {
				holder.status.setTextColor(getResources().getColor(R.color.photoedit_menutext_color));
			}
			// The item is wrapped under key 1 because onClick looks up exactly that key.
			HashMap<Integer, MessageData> map = new HashMap<Integer, MessageData>();
			map.put(1, item);
			holder.icon.setTag(map);
			holder.icon.setOnClickListener(MyMessageFollowActivity.this);
			return convertView;
		}

		/**
		 * The adapter keeps the caller's list itself, so later changes to messages are shown after
		 * the next notify.
		 */
		public void setData(ArrayList<MessageData> data) {
			this.items = data;
			this.notifyDataSetChanged();
		}
	}

	/**
	 * 显示关注消息列表数据
	 * 
	 * @param resultJSONObject
	 */
	public void displayFollowMessageListData(JSONObject resultJSONObject) {
		try {
			int reCode = resultJSONObject.getInt("code");
			if (101 == reCode) {
				showContent();
				JSONObject data = resultJSONObject.getJSONObject("data");
				// The reply carries "data.next" as the paging flag and "data.list" as the page of
				// messages.
				hasNextPage = data.getBoolean("next");
				JSONArray vips = data.getJSONArray("list");
				ArrayList<MessageData> items = MessageData.parseMessageDataInfoList(vips);
				// Page 1 replaces the list with the parsed page and shows the empty tip if it has
				// nothing; later pages are appended.
				if (1 == pageIndex) {
					messages.clear();
					messages = items;
					if (messages.size() == 0) {
						showNoMessageTip();
					}
				} else {
					messages.addAll(items);
				}
				adapter.setData(messages);
			} else if (pageIndex > 1) {
				pageIndex--;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each of these four methods sets the loading view, the retry area and the list together, so
	 * exactly one of those states shows at a time.
	 */
	public void showLoading() {
		retryContainer.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	public void showRetry() {
		retryContainer.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		errorTipView.setText("发生错误，请重试");
		retryButton.setVisibility(View.VISIBLE);
		retryImage.setImageResource(R.drawable.img_retrysorry_medium);
	}

	public void showContent() {
		retryContainer.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * Reuses the retry area for the empty state, with its button hidden and a different image.
	 */
	public void showNoMessageTip() {
		retryContainer.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		errorTipView.setText("暂时还没有消息哦");
		retryButton.setVisibility(View.GONE);
		retryImage.setImageResource(R.drawable.img_myaccount_default_user_cover);
	}
}
