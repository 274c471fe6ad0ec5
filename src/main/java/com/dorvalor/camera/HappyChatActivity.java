/*
 * Shows a one-to-one message thread between the speaker and the audience carried in the launching
 * intent, and sends new messages from it. doBefore reads that entity. doInitData starts a
 * CursorLoader over both directions of the conversation. onLoadFinished hands the rows to
 * displayData, which fills the adapter 20 messages per page from the end of the loaded list, and
 * pulling down raises page and prepends the next older block. Sending posts to a remote endpoint;
 * handMessage then stores the accepted message and the conversation summary locally and appends
 * the message to the list.
 */
package com.dorvalor.camera;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.db.PersonalMessageProvider;
import com.dorvalor.camera.db.PersonalMessageRelationshipProvider;
import com.dorvalor.camera.entity.PersonalMessageEntity;
import com.dorvalor.camera.entity.PersonalMessageRelationshipEntity;
import com.dorvalor.camera.http.RequestParams;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.util.ToasterHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class HappyChatActivity extends BaseActivity implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	String logTag = DebugUtil.makeTag(HappyChatActivity.class);
	private ImageView backButton;    
	private TextView audienceNameView;
	private EditText contentEdit;
	private Button sendButton;
	private TextView tipsView;
	PersonalMessageEntity personalMessage;
	HappyChatAdapter adapter;
	PullToRefreshListView historyList;
	/**
	 * Every message returned by the last load plus those sent since; displayData treats its last
	 * entries as the newest.
	 */
	private ArrayList<PersonalMessageEntity> messages = new ArrayList<PersonalMessageEntity>();
	/**
	 * The window actually shown: the last page*20 entries of messages in the same order; after
	 * displayData the adapter holds this same list object.
	 */
	private ArrayList<PersonalMessageEntity> displayedMessages = new ArrayList<PersonalMessageEntity>();
    
	/**
	 * Number of 20-message pages currently shown; each pull-down raises it, and it is lowered back
	 * when it overshoots the last page.
	 */
	int page = 1;

	/**
	 * Ends the pull-to-refresh indicator one second later via a Handler on the calling thread's
	 * looper, so the spinner stays visible briefly even when nothing new loads.
	 */
	private void delayFewer() {
		final Handler handler = new Handler();
	    Runnable r = new Runnable() {
	        public void run() {
	        	//加载完成 
	        	historyList.onRefreshComplete();
	        }
	    };
	    handler.postDelayed(r, 1000);
	}
	
	/**
	 * With isInit true, rebuilds displayedMessages from scratch for pages 1..page; otherwise only
	 * prepends the slice for the current page onto what is already shown.
	 */
	final void displayData(boolean isInit) {
		int size = messages.size();
		// 20 messages per page, at least one page
		int totalPage =  ( size/20 ==0? 1 : size/20 + (size%20 > 0 ? 1 : 0));
		// Past the last page, the increment made by the pull-down is undone so a later pull tries
		// the same page again, and the indicator is still closed.
		if(page > totalPage) {
			delayFewer();
			ToasterHelper.showShort(this, "亲,没有更多历史记录了哦", android.R.drawable.ic_dialog_info);
			page--;
			return;
        }else {
        	if(isInit) {
        		 displayedMessages.clear();
        		// Page i covers list indices from size-(i-1)*20-1 downward; for size 45, page 1
        		// takes 44..25, page 2 takes 24..5 and page 3 takes 4..0.
        		for(int i = 1; i<= page; i++){
        			int displayCount = 20;
            		if(size - (i-1)*20 > 20){
            			displayCount = 20;
            		}else {
            			displayCount = size - (i-1)*20;
            		}
                	for (int j = 0; j < displayCount;j++) {
                		// Each insert at index 0 walks backward through the slice, so the slice
                		// ends up in list order and sits above the pages added before it; pages 1
                		// to 3 of 45 leave indices 0..44 in order.
                		displayedMessages.add(0, messages.get(size-(j+1)-(i-1)*20));
                    }
        		}
            	
        	}else{
        		// Same slice arithmetic as the loop above, for the single page just requested; it
        		// relies on pages 1..page-1 already being in displayedMessages.
        		int displayCount = 20;
        		if(size - (page-1)*20 > 20){
        			displayCount = 20;
        		}else {
        			displayCount = size - (page-1)*20;
        		}
            	for (int j = 0; j < displayCount;j++) {
            		displayedMessages.add(0, messages.get(size-(j+1)-(page-1)*20));
                }
        		
        	}
        	
        	// setData calls notifyDataSetChanged, which is what makes the in-place edits of
        	// displayedMessages appear.
        	adapter.setData(displayedMessages);
        	//加载完成 
        	delayFewer();
        	// On the first page the list is moved to position 20, the end of a full page, so the
        	// newest messages are in view.
        	if(page == 1) {
        		ListView scroolList = historyList.getRefreshableView();
        		scroolList.setSelection(20);
        	}
        }
		
	}
	/**
	 * Posts the note with userId set to the speaker and id set to the audience; handMessage
	 * handles replies without looking at the request tag 46.
	 */
	private void doSendPersonMessage(String content) {
		Log.e(logTag, content.length()+"=========");
		RequestParams params = new RequestParams();
		try {
			params.put("userId", personalMessage.speakerId);
			params.put("id", personalMessage.audienceId);
			params.put("content", content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = "http://chat-api.example/mhcapi/api/";
		String funcId = "/note/send";
		sendPostRequeat(url, 46, params, funcId);
	}
	@Override
	public void doBefore() {
		super.doBefore();
		// The launching intent must carry a PersonalMessageEntity under "personalMessageEntity";
		// view setup, the loader query and sending all read personalMessage afterwards.
		Bundle bundle = getIntent().getExtras();
		personalMessage = (PersonalMessageEntity) bundle
				.getSerializable("personalMessageEntity");
		Log.e(logTag,
				personalMessage.speakerNickName + "===="
						+ personalMessage.audienceNickName);
	}

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_happychat;
	}

	@Override
	public void doInitData() {
		// Loader id 0 with this activity as callbacks; the query reads personalMessage, so
		// doBefore has to have run first.
		getSupportLoaderManager().initLoader(0, null, this);
		setStatusBarColor(R.color.titlebar_bg);
	}

	@Override
	public void doInitSubViews(View view) {
		backButton = (ImageView) findViewById(R.id.back_btn);
		audienceNameView = (TextView) findViewById(R.id.text_happychat_audience);
		audienceNameView.setText(personalMessage.audienceNickName);

		historyList = (PullToRefreshListView) findViewById(R.id.list_happychat_history);
		// Pull-down asks for one more page of older messages; pulling up does nothing.
		historyList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				page++;
				displayData(false);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

			}
		});
		adapter = new HappyChatAdapter(getBaseContext());
		historyList.setAdapter(adapter);

		contentEdit = (EditText) findViewById(R.id.edit_happychat_content);
		sendButton = (Button) findViewById(R.id.btn_happychat_send);
		tipsView = (TextView) findViewById(R.id.text_happychat_tips);

		addOnClickListener(backButton, sendButton);

	}

	/**
	 * Binds messages to two row layouts: rows sent by the activity's speaker use the speaker
	 * layout, and all others use the audience layout.
	 */
	class HappyChatAdapter extends BaseAdapter {

		private Context context;
		private DisplayImageOptions userIconOptions = null;
		private ArrayList<PersonalMessageEntity> messages;

		/** speaker */
		private static final int ITEM_TYPE_SPEAKER = 0;

		/** audience */
		private static final int ITEM_TYPE_AUDIENCE = 1;

		public HappyChatAdapter(Context context) {
			this.context = context;
			userIconOptions = DisplayImageOptionsHelper
					.getDefaultUserIconDisplayImageOptions();
			this.messages = new ArrayList<PersonalMessageEntity>();

		}

		@Override
		public int getCount() {
			return messages != null ? messages.size() : 0;
		}

		@Override
		public PersonalMessageEntity getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			int type = 1;
			// A message counts as the speaker's when its speakerId matches the conversation's
			// speakerId; a reply from the other side carries the other user's speakerId, so it
			// gets the audience row.
			if (messages.get(position).speakerId == personalMessage.speakerId) {
				type = ITEM_TYPE_SPEAKER;
			} else {
				type = ITEM_TYPE_AUDIENCE;
			}
			return type;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			holderView holder = null;
			// New rows are inflated per type and keep their views in a holderView tag; because
			// getViewTypeCount reports 2, a recycled convertView comes from the same type and its
			// tag fits.
			if (convertView == null) {
				switch (type) {
				case ITEM_TYPE_SPEAKER:
					convertView = LayoutInflater.from(context).inflate(
							R.layout.layout_happychat_speakeritem, null);
					holder = new holderView();
					holder.userIcon = (ImageView) convertView
							.findViewById(R.id.img_happychat_speaker_usericon);
					holder.contentView = (TextView) convertView
							.findViewById(R.id.img_happychat_speaker_content);
					convertView.setTag(holder);
					break;
				case ITEM_TYPE_AUDIENCE:
					convertView = LayoutInflater.from(context).inflate(
							R.layout.layout_happychat_audienceitem, null);
					holder = new holderView();
					holder.userIcon = (ImageView) convertView
							.findViewById(R.id.img_happychat_audience_usericon);
					holder.contentView = (TextView) convertView
							.findViewById(R.id.img_happychat_audience_content);
					convertView.setTag(holder);
					break;
				default:
					break;
				}
			} else {
				switch (type) {
				case ITEM_TYPE_SPEAKER:
					holder = (holderView) convertView.getTag();
					break;
				case ITEM_TYPE_AUDIENCE:
					holder = (holderView) convertView.getTag();
					break;
				default:
					break;
				}
			}
			PersonalMessageEntity entity = getItem(position);
			switch (type) {
			case ITEM_TYPE_SPEAKER:
				// Both row types show the speakerHeadIcon of the message itself, that is, the
				// picture of whoever sent that row.
				ImageLoader.getInstance().displayImage(
						entity.speakerHeadIcon, holder.userIcon,
						userIconOptions);
				break;
			case ITEM_TYPE_AUDIENCE:
				ImageLoader.getInstance().displayImage(
						entity.speakerHeadIcon, holder.userIcon,
						userIconOptions);
				break;
			default:
				break;
			}
			holder.contentView.setText(entity.content);
			return convertView;
		}

		/**
		 * Must equal the number of distinct values getItemViewType returns, so recycling never
		 * mixes layouts.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		class holderView {
			ImageView userIcon;
			TextView contentView;
		}

		/**
		 * Keeps the given list by reference rather than copying it, then refreshes the list view.
		 */
		public void setData(ArrayList<PersonalMessageEntity> messages) {
			this.messages = messages;
			notifyDataSetChanged();
		}
	}

	/**
	 * A null json is ignored; any exception while reading or storing is printed, and the rest of
	 * the success path is skipped.
	 */
	@Override
	public void handMessage(int tag, JSONObject json) {
		if (json != null) {
			try {
				Log.e(logTag, json.getInt("code") + "=======");
				// 101 is the accepted-send code; the returned data lacks the participants, so they
				// are copied from the conversation entity and the message is marked read before it
				// is stored.
				if (json.getInt("code") == 101) {
					Log.e(logTag, "101=======");
					contentEdit.setText("");
					JSONObject jsonData = json.getJSONObject("data");
					PersonalMessageEntity personalMessageEntity = PersonalMessageEntity.parsePersonalMessageJson(jsonData);
					//这里填充缺失的字段名称
					personalMessageEntity.audienceId = personalMessage.audienceId ;
					personalMessageEntity.audienceHeadIcon = personalMessage.audienceHeadIcon ;
					personalMessageEntity.audienceNickName = personalMessage.audienceNickName;
					personalMessageEntity.speakerId = personalMessage.speakerId;
					personalMessageEntity.speakerHeadIcon = personalMessage.speakerHeadIcon;
					personalMessageEntity.speakerNickName = personalMessage.speakerNickName;
					personalMessageEntity.readState = 1;
					
					//最新信息的体现
					PersonalMessageRelationshipEntity lastedMessage = new PersonalMessageRelationshipEntity();
					lastedMessage.speakerId =  personalMessageEntity.speakerId;
					lastedMessage.speakerHeadIcon = personalMessageEntity.speakerHeadIcon;
					lastedMessage.speakerNickName = personalMessageEntity.speakerNickName;
					lastedMessage.audienceId = personalMessageEntity.audienceId;
					lastedMessage.audienceHeadIcon = personalMessageEntity.audienceHeadIcon;
					lastedMessage.audienceNickName = personalMessageEntity.audienceNickName;
					lastedMessage.lastedChatContent = personalMessageEntity.content;
					lastedMessage.unReadCount = 0;
					lastedMessage.lastedChatTime = personalMessageEntity.createTime;

					ContentValues values = new ContentValues();
					//判断本地是否有此关系的信息，如果有更新，没有增加
					Cursor cursor = DbService.query(getApplicationContext(), "personalmessagerelationshipmetadata", 
							null, "audienceId=?", 
							new String[] { "" + personalMessageEntity.audienceId }, null);
					if(cursor != null && cursor.moveToFirst()) {
						PersonalMessageRelationshipEntity oldRelationship = PersonalMessageRelationshipEntity.parsePersonalMessageRelationshipEntityCursor(cursor); 
						//更新最新的状态
						oldRelationship.lastedChatContent = lastedMessage.lastedChatContent;
						oldRelationship.lastedChatTime = lastedMessage.lastedChatTime;
						values.clear();
						PersonalMessageRelationshipEntity.updatePersonalMessageRelationshipEntity(getApplicationContext(), oldRelationship,values);
					} else {
						values.clear();
						PersonalMessageRelationshipEntity.savePersonalMessageRelationshipData(getApplicationContext(), lastedMessage, values);
					}
					if (cursor != null) cursor.close();
					
					// The same ContentValues is reused for each write, so it is cleared first to
					// avoid carrying columns over from the previous call.
					values.clear();
					PersonalMessageEntity.savePersonalMessageData(getApplicationContext(), personalMessageEntity, values);
					// Notifies observers of both the message URI and the summary URI so other
					// screens reading them can refresh.
					getContentResolver().notifyChange(PersonalMessageProvider.contentUri, null);
					getContentResolver().notifyChange(PersonalMessageRelationshipProvider.contentUri, null);
					// Hands the adapter the full messages list rather than displayedMessages, so
					// after a send every loaded message plus the new one is listed.
					messages.add(personalMessageEntity);
					adapter.setData(messages);

				} else if(json.getInt("code") == 505){
					ToasterHelper.showShort(this, "ta回复以后才能开启畅聊模式哦",android.R.drawable.ic_dialog_info);
				}  else {
					ToasterHelper.showShort(this, json.getString("message"),android.R.drawable.ic_dialog_info);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.e(logTag, json.toString());

		}
	}

	@Override
	public void onBackPressed() {
		finish();
		// The transition override follows finish so the slide-out animation applies to this exit.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.back_btn:
			onBackPressed();
			break;
		case R.id.btn_happychat_send:
			String content = contentEdit.getText().toString();
			// Blank or whitespace-only input is not sent; the keyboard is hidden in either case.
			if(content != null && !content.trim().equals("")) {
				doSendPersonMessage(content);
			} else {
				ToasterHelper.showShort(this, "亲,小纸条不能为空哦",android.R.drawable.ic_dialog_info);
			}
			ActivityHelper.hideInputKeyboard(getBaseContext(), contentEdit);
			break;
		default:
			break;
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.e(logTag, "onCreateLoader====happychat");
		Log.e(logTag, "onCreateLoader====happychat"+"====="+ personalMessage.audienceId);
		// AND binds tighter than OR, so this matches messages from audience to speaker and from
		// speaker to audience; no sort order is given, so row order is whatever the provider
		// returns.
		return new CursorLoader(getApplicationContext(), PersonalMessageProvider.contentUri,
				null, 
				"speakerId=? and audienceId=?  or speakerId=? and audienceId=? ", 
				new String[] { personalMessage.audienceId + "" ,
							   personalMessage.speakerId + "",
							   personalMessage.speakerId + "",
							   personalMessage.audienceId + ""}, 
				null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.e(logTag, "onLoadFinished====happychat");
		// Clearing first matters when the cursor is empty: messages then stays empty and
		// displayData is not called.
		messages.clear();
		if(cursor != null && cursor.moveToFirst()) {
			messages = PersonalMessageEntity.parsePersonalMessageEntityCursorList(cursor);
			Log.e(logTag, "onLoadFinished====happychat==="+messages.size());
			// With more than one stored message, the tip switches to the text announcing that chat
			// mode is on.
			if(messages.size() > 1){
				tipsView.setText("畅聊模式已开启，尽情撕逼吧");
			}
			displayData(true);
		} else {
			Log.e(logTag, "onLoadFinished====happychat==nulll=");
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

}
