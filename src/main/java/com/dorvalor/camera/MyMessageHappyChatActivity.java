/*
 * Shows the signed-in user's private chat conversations as a swipeable list, loaded from the
 * personal-message-relationship content provider through a support CursorLoader. doBefore resolves
 * the user id, and the loader query filters on that id. doInitData relies on doInitSubViews having
 * already bound swipeListView; it starts loader 0 and attaches MessageFollowListAdapter.
 * onLoadFinished parses the cursor into entities, hands them to the adapter and switches between
 * the list and an empty-state panel. Tapping a row resets its unread count and opens
 * HappyChatActivity, while the swipe-revealed delete button removes that conversation and its
 * messages from both providers.
 */
package com.dorvalor.camera;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.db.PersonalMessageProvider;
import com.dorvalor.camera.db.PersonalMessageRelationshipProvider;
import com.dorvalor.camera.entity.MessageData;
import com.dorvalor.camera.entity.PersonalMessageEntity;
import com.dorvalor.camera.entity.PersonalMessageRelationshipEntity;
import com.dorvalor.camera.entity.UserData;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DateUtil;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.view.BadgeView;
import com.dorvalor.camera.view.swiplistview.SwipeItemLayout;
import com.dorvalor.camera.view.swiplistview.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MyMessageHappyChatActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener {

	private final static String TAG = MyMessageHappyChatActivity.class
			.getSimpleName();

	private ImageView backButton;
	/**
	 * Set once in doBefore, either from the intent extras or from the local userinfo table.
	 */
	private UserData user = null;
	protected View retryContainer;
	protected ProgressBar loadingBar;
	protected View retryButton;
	protected TextView netErrorTip;
	protected ImageView retryImage;
	private SwipeListView swipeListView;
	/**
	 * Replaced by a freshly parsed list on every non-empty load, and the same object is then
	 * handed to the adapter.
	 */
	private ArrayList<PersonalMessageRelationshipEntity> relationshipEntities;

	private MessageFollowListAdapter messageAdapter;
	/**
	 * Used as the speakerId filter for the loader and compared with a message's operatorId in
	 * onClick.
	 */
	private int userId = 0;
	private int pageIndex = 1;
	private boolean loaded = false;

	@Override
	public void doBefore() {
		super.doBefore();
		// 获取用户登录信息
		int pageSource = this.getIntent().getExtras()
				.getInt("pagesource");
		// 获取传入的userData参数
		if (pageSource == 1) {
			// pagesource 1 means the caller passed a serialized UserData; pagesource 0 means the
			// user is read from the first row of the userinfo table.
			user = (UserData) this.getIntent().getExtras()
					.getSerializable("userData");
		} else if (pageSource == 0) {
			// The whole userinfo table is queried, but only its first row is parsed.
			Cursor cursor = DbService.query(getApplicationContext(),
					"userinfo", null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				user = UserData.parseUserDataCursor(cursor);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		userId = user.id;
	}

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_my_message_happychat;
	}

	@Override
	public void doInitData() {

		relationshipEntities = new ArrayList<PersonalMessageRelationshipEntity>();

		// Loader id 0 uses this activity as callbacks: onCreateLoader builds the query and
		// onLoadFinished receives the rows.
		getSupportLoaderManager().initLoader(0, null, this);

		messageAdapter = new MessageFollowListAdapter(this);
		swipeListView.setAdapter(messageAdapter);
		swipeListView.setOnItemClickListener(this);

		setStatusBarColor(R.color.titlebar_bg);

	}

	@Override
	public void doInitSubViews(View view) {

		backButton = (ImageView) findViewById(R.id.back_btn);
		loadingBar = (ProgressBar) view.findViewById(R.id.loading);
		retryContainer = view.findViewById(R.id.retry_container);
		retryButton = view.findViewById(R.id.retry_btn);
		netErrorTip = (TextView) view.findViewById(R.id.net_error_tip);
		retryImage = (ImageView) view.findViewById(R.id.retry_image);
		swipeListView = (SwipeListView) findViewById(R.id.list_my_message_follow);

		addOnClickListener(backButton);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View view) {
		// Views tagged with a map carry a MessageData under key 1. An untagged view such as the
		// back button skips straight to the id switch.
		Object obj = view.getTag();
		Bundle bundle = new Bundle();
		if (obj != null) {
			@SuppressWarnings("unchecked")
			Map<Integer, MessageData> map = (HashMap<Integer, MessageData>) obj;
			Set<Integer> sets = map.keySet();
			if(sets.contains(1)){
				MessageData data = map.get(1);
				// If the operator is the current user, the own home page opens with PAGESOURCE 0.
				// Otherwise it opens with PAGESOURCE 1 for the other person, e.g. userId 7 and
				// operatorId 9 give customerId 7 and userId 9.
				if(data.operatorId==userId){
					bundle.putInt("PAGESOURCE", 0);
					
				}else {
					bundle.putInt("PAGESOURCE", 1);
					bundle.putInt("customerId", userId);
					bundle.putInt("userId",data.operatorId);
				}
				ActivityHelper.startActivity(this, HomePageActivity.class, bundle);
			}
			
		}

		switch (view.getId()) {
		case R.id.back_btn:
			onBackPressed();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			break;

		default:
			break;
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Selects the conversations where the current user is the speaker, newest chat first; for
		// userId 42 the selection argument is "42".
		CursorLoader cursorLoader = new CursorLoader(
				getApplicationContext(),
				PersonalMessageRelationshipProvider.contentUri,
				null,
				"speakerId=?",
				new String[] { userId + "" },
				"lastedChatTime desc");

		return cursorLoader;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is copied field by field into a PersonalMessageEntity so HappyChatActivity gets
		// both participants' ids, nicknames and head icons.
		PersonalMessageRelationshipEntity entity = (PersonalMessageRelationshipEntity) parent
				.getAdapter().getItem(position);
		PersonalMessageEntity messageEntity = new PersonalMessageEntity();
		messageEntity.speakerId=entity.speakerId;
		messageEntity.speakerHeadIcon=entity.speakerHeadIcon;
		messageEntity.speakerNickName=entity.speakerNickName;
		messageEntity.audienceId=entity.audienceId;
		messageEntity.audienceHeadIcon=entity.audienceHeadIcon;
		messageEntity.audienceNickName=entity.audienceNickName;
		
		Bundle bundle = new Bundle();
		bundle.putSerializable("personalMessageEntity", messageEntity);
		ContentValues values = new ContentValues();
		values.clear();
		values.put("unReadCount", 0);
		// Resets unReadCount to 0 for the row matching both speakerId and audienceId before the
		// chat opens.
		this.getContentResolver().update(
				PersonalMessageRelationshipProvider.contentUri,
				values,
				"speakerId=? and audienceId=? ",
				new String[] { entity.speakerId + "", entity.audienceId + "" });
		ActivityHelper.startActivity(this, HappyChatActivity.class, bundle);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// The adapter holds the same list object from the previous setData, so clearing here also
		// empties its backing list.
		relationshipEntities.clear();

		// A null cursor or a cursor with zero rows shows the empty-state panel instead of the
		// list.
		if (cursor == null || !cursor.moveToFirst()) {
			showNoMessageTip();

		} else {

			relationshipEntities = PersonalMessageRelationshipEntity
					.parsePersonalMessageRelationshipEntityCursorList(cursor);
			for (PersonalMessageRelationshipEntity a : relationshipEntities) {
				Log.e(TAG, a.audienceId+"onLoadFinished"+TAG+"====="+a.audienceNickName);
			}
			messageAdapter.setData(relationshipEntities);
			showContent();

		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Each show method sets the visibility of the retry panel, the progress bar and the list, so
	 * only one of them is on screen.
	 */
	public void showContent() {
		retryContainer.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		swipeListView.setVisibility(View.VISIBLE);
	}

	public void showLoading() {
		retryContainer.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);

		swipeListView.setVisibility(View.GONE);

	}

	/**
	 * Empty-state variant: the retry button is hidden and the default user cover image is shown.
	 */
	public void showNoMessageTip() {
		retryContainer.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
		swipeListView.setVisibility(View.GONE);
		netErrorTip.setText("\u6682\u65f6\u8fd8\u6ca1\u6709\u5c0f\u7eb8\u6761\u54e6\uff01\u8d76\u7d27\u53bb\u5e7f\u573a\u52fe\u642d\u5427");
		retryButton.setVisibility(View.GONE);
		retryImage
				.setImageResource(R.drawable.img_myaccount_default_user_cover);
	}

	/**
	 * Error variant: the retry button is visible and the sorry image is shown.
	 */
	public void showRetry() {
		retryContainer.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
		swipeListView.setVisibility(View.GONE);
		netErrorTip.setText("\u53d1\u751f\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5");
		retryButton.setVisibility(View.VISIBLE);
		retryImage.setImageResource(R.drawable.img_retrysorry_medium);
	}

	/**
	 * Backs the SwipeListView; each row pairs a content layout with a delete layout that swiping
	 * reveals.
	 */
	class MessageFollowListAdapter extends BaseAdapter {
		Context context;
		private ArrayList<PersonalMessageRelationshipEntity> data;

		private DisplayImageOptions displayOptions = null;

		public MessageFollowListAdapter(Context context) {
			this.context = context;
			displayOptions = DisplayImageOptionsHelper
					.getDefaultUserIconDisplayImageOptions();
			data = new ArrayList<PersonalMessageRelationshipEntity>();
		}

		@Override
		public int getCount() {
			// Returns 0 when no list has been set, so the list then shows no rows.
			return data != null ? data.size() : 0;
		}

		@Override
		public PersonalMessageRelationshipEntity getItem(int arg0) {
			return data.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Row ids are simply positions.
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			holderView h = null;
			// A new row builds a SwipeItemLayout from the content view s and the delete view m and
			// stores the holder as its tag. A recycled row reuses the holder from its tag.
			if (convertView == null) {
				View s = LayoutInflater.from(context).inflate(
						R.layout.layout_my_message_happychat_item, null);
				View m = LayoutInflater.from(context).inflate(
						R.layout.layout_my_message_happychat_delete_item, null);
				h = new holderView();
				convertView = new SwipeItemLayout(s, m, null, null);

				h.icon = (ImageView) s
						.findViewById(R.id.img_my_message_follow_user_icon);

				h.nickName = (TextView) s
						.findViewById(R.id.tv_my_message_follow_nick_name);
				h.time = (TextView) s.findViewById(R.id.tv_my_message_follow_time);
				h.content = (TextView) s
						.findViewById(R.id.tv_my_message_follow_signature);
				h.unreadCount = (BadgeView) s
						.findViewById(R.id.img_messagehappychat_unreadcount);

				h.deleteButton = (Button) m
						.findViewById(R.id.btn_my_message_happychat_delete);

				convertView.setTag(h);
			} else {
				h = (holderView) convertView.getTag();
			}
			// Declared final so the delete listener below captures the entity bound at this
			// position.
			final PersonalMessageRelationshipEntity data = getItem(position);
			ImageLoader.getInstance().displayImage(data.audienceHeadIcon, h.icon,
					displayOptions);

			h.nickName.setText(data.audienceNickName);
			// lastedChatTime is passed to DateUtil as a string for relative-time formatting.
			h.time.setText(DateUtil.getBeforeDateTwo(String
					.valueOf(data.lastedChatTime)));
			h.content.setText(data.lastedChatContent);
			Log.e(TAG, data.unReadCount+"======data.unReadCount");
			// The badge shows only for a positive unread count and is hidden otherwise, which also
			// resets recycled rows.
			if (data.unReadCount > 0) {
				h.unreadCount.setVisibility(View.VISIBLE);
				h.unreadCount.setText(data.unReadCount + "");
			} else {
				h.unreadCount.setVisibility(View.GONE);
			}
			// A new listener is set on every bind, so a recycled row always deletes its current
			// conversation.
			h.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Removes every relationship row with this audience id, then every message
					// where that id is on either side, e.g. audienceId 15 gives "speakerId=15 or
					// audienceId=15".
					context
							.getContentResolver()
							.delete(PersonalMessageRelationshipProvider.contentUri,
									"audienceId=" + data.audienceId, null);
					context
							.getContentResolver()
							.delete(PersonalMessageProvider.contentUri,
									"speakerId=" + data.audienceId
											+ " or audienceId=" + data.audienceId, null);

				}
			});

			return convertView;
		}

		@SuppressWarnings("unchecked")
		public void setData(ArrayList<PersonalMessageRelationshipEntity> posts) {
			// Keeps the caller's list reference rather than a copy, then redraws the rows.
			data = posts;
			notifyDataSetChanged();
		}

		/**
		 * Caches the row's child views so getView avoids repeated lookups on recycled rows.
		 */
		class holderView {
			ImageView icon;
			TextView nickName;
			TextView time;
			TextView content;
			BadgeView unreadCount;
			Button deleteButton;
		}

	}

}
