/*
 * Shows a paged, pull-to-refresh feed of posts for one tag, and lets the user like posts, follow
 * or unfollow the tag, or start taking a photo. doInitSubViews reads the tag from the intent and
 * wires the list. doInitData then loads the logged-in user from the userinfo table and requests
 * page 1, so that request relies on the tag already being set. handMessage routes each reply by
 * the numeric code its request was sent with. The page counter, the pending like index and the
 * captured count view are shared between a click and its later reply.
 */
package com.dorvalor.camera;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvalor.camera.adapter.SquareListAdapter;
import com.dorvalor.camera.adapter.SquareListItemListener;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.SquareData;
import com.dorvalor.camera.entity.TagEntity;
import com.dorvalor.camera.entity.UserData;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.SharedPreferencesHelper;
import com.dorvalor.camera.util.ToasterHelper;
import com.dorvalor.camera.view.waterfall.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SquareTagActivity extends BaseActivity implements View.OnClickListener, SquareListItemListener, XListView.IXListViewListener {
	/**
	 * Tag string for this class's log lines; it is used when logging the size of each parsed page.
	 */
	String logTag = DebugUtil.makeTag(SquareTagActivity.class);

	private ImageView backButton;
	private TextView tagNameView;
	private TextView likeCountView;
	private Button followButton;
	private Button takePhotoButton;
    private UserData user;
    /**
     * Login flag read once in doInitData. The like and follow handlers use this cached value,
     * while the take-photo button reads the preference again.
     */
    private Boolean loggedIn;
    private int currentPicIndex;
    /**
     * Adapter position of the post whose like request is in flight, so doClickLikeHandle can
     * update that same item when the reply arrives.
     */
    private int currentUpIndex;
    private TagEntity tag;
    private SquareListAdapter adapter;
	XListView waterfallList;
	
    private ArrayList<SquareData> squareDataList = new ArrayList<SquareData>();

	/**
	 * 1-based page of the feed last requested. onRefresh resets it to 1, onLoadMore raises it
	 * before sending, and a failure lowers it again.
	 */
	private int page = 1; 
	/**
	 * Copy of the server's next flag from the last page; it also decides whether load-more stays
	 * enabled.
	 */
	private boolean hasNextPage = true;
	
	@Override
	public int doGetContentViewId() {
		return R.layout.activity_squaretag;
	}

	@Override
	public void doInitData() {
		setStatusBarColor(R.color.titlebar_bg);
		loggedIn = SharedPreferencesHelper.readBooleanValue(this, "PREFERENC_USER_IS_LOGIN", false);
		if (loggedIn) {
			// Takes the first row of the userinfo table as the current user. If no row exists,
			// user stays null and the feed is requested with an empty customerId.
			Cursor cursor = DbService.query(this.getApplicationContext(),
					"userinfo", null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				user = UserData.parseUserDataCursor(cursor);
			}
			cursor.close();
		}
		getSquareData(1);
	}


	@Override
	public void doInitSubViews(View parent) {
		// The tagEntity extra is required: getSquareData builds its URL from tag.id, and the title
		// shows tag.name.
		tag = (TagEntity) getIntent().getExtras().getSerializable("tagEntity");
		backButton = (ImageView) findViewById(R.id.back_btn);
		followButton = (Button) findViewById(R.id.btn_squaretag_follow);
		takePhotoButton = (Button) findViewById(R.id.btn_take_photo);
		tagNameView = (TextView) findViewById(R.id.text_squaretag_tagname);
		tagNameView.setText(getString(R.string.text_display_tagname,tag.name));
		waterfallList = (XListView) findViewById(R.id.list_suqaretag_waterfall);
		waterfallList.setPullLoadEnable(true);
		waterfallList.setXListViewListener(this);
		adapter = new SquareListAdapter(getBaseContext());
		waterfallList.setAdapter(adapter);
		adapter.setSquareListItemListener(this);
		super.addOnClickListener(backButton,followButton,takePhotoButton);
	}

	/**
	 * The argument goes into the URL, but failure handling works on the page field, so callers
	 * pass the field's current value.
	 */
	public void getSquareData(int page) {
		boolean rtn;
		if(user != null){
			rtn = sendRequest(0,42, String.format("/trends/tagTrend?tagId=%1$s&customerId=%2$s&page=%3$s", tag.id,user.id,page));
		}else{
			rtn = sendRequest(0,42, String.format("/trends/tagTrend?tagId=%1$s&customerId=%2$s&page=%3$s", tag.id,"",page));
		}
		// A false return means the request was not sent, so the spinner is stopped and the page
		// step is undone here. Otherwise the outcome arrives later in handMessage.
		if(!rtn){
			//网络连接错误
			ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
			onSquareDataFailed();
		}
	}

	/**
	 * Stops whichever spinner matches the request: page 1 came from a refresh, a higher page from
	 * load-more. For load-more it also undoes the increment. For example, page 2 is loaded,
	 * onLoadMore moves to 3 and the call fails; page returns to 2, so the next pull asks for 3
	 * again.
	 */
	private void onSquareDataFailed() {
		if (page == 1) {
			waterfallList.stopRefresh();
		} else {
			waterfallList.stopLoadMore();
			page--;
		}
	}

	@Override
	public void handMessage(int tag, JSONObject rsp) {
		if(rsp != null) {
			switch(tag) {
			case 42:
				try {
					// The feed reply counts as successful only with code 101. Any other code, or a
					// parse error, takes the failure path and shows a retry hint.
					if(101 == rsp.getInt("code")) {
						refreshSquareListData(rsp);
					} else {
						onSquareDataFailed();
						ToasterHelper.showShort(this, "操作失败,请重试", android.R.drawable.ic_dialog_info);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onSquareDataFailed();
					ToasterHelper.showShort(this, "操作失败,请重试", android.R.drawable.ic_dialog_info);
				}
				break;
			case 8:
				doClickLikeHandle(rsp);
				break;
			case 43:
                doFollowTagHandle(true,rsp);
                break;
			case 45:
                doFollowTagHandle(false,rsp);
			}
		}
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.back_btn:
			onBackPressed();
			break;
		case R.id.btn_take_photo:
			// Reads the login flag fresh rather than using the cached field, so a login made since
			// doInitData is seen here.
			boolean loggedIn = SharedPreferencesHelper.readBooleanValue(this, "PREFERENC_USER_IS_LOGIN", false);
			if (!loggedIn) {
				Bundle bundle = new Bundle();
				ToasterHelper.showShort(this, "您还没有登录cos酱哦", android.R.drawable.ic_dialog_info);
				bundle.putInt(MyLoginActivity.pageSourceKey, 1);
				ActivityHelper.startActivity(this, MyLoginActivity.class, bundle);
			}else{
				Intent intent = new Intent(this, CategoryPhotoListActivity.class);
				SharedPreferencesHelper.saveIntValue(this, "PREFERENC_SHARE_PAGE_SOURCE", 0);
				intent.putExtra("fromWaterMarkOrMe",1);
				startActivity(intent);
				this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				// Stores the tag name as the default tag for the photo flow; onResume clears it
				// once this screen is shown again.
				SharedPreferencesHelper.saveStringValue(activity, "PREFERENC_DAFAULTTAG", tag.name);
			}
			break;
		case R.id.btn_squaretag_follow :
			// tag.follow is kept current by refreshSquareListData and doFollowTagHandle, so this
			// button toggles between following and unfollowing.
			if(!tag.follow)
			   doFollowTag();
			else{
				doCancleFollowTag();
			}
		default:
			break;
		}
	}

	@Override
	public void onSquareUpClick(SquareData sqData, int index, TextView upCountView) {
		this.likeCountView = upCountView;
		currentUpIndex = index;
		if (loggedIn) {
			// A post already marked as liked only shows a hint and sends no request.
			if(sqData.up){
				ToasterHelper.showShortImg(this, R.drawable.already_click_like);
				return;
			}
			boolean rtn = sendRequest(0,8,String.format("trends/up?trendId=%1$s&customerId=%2$s&nickName=%3$s&userPic=%4$s",sqData.id,user.id,user.userName,user.userPic));
			if (!rtn) {
				ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
			}
		} else {
			Bundle bundle = new Bundle();
			ToasterHelper.showShort(this, "您还没有登录cos酱哦", android.R.drawable.ic_dialog_info);
			bundle.putInt(MyLoginActivity.pageSourceKey, 1);
			ActivityHelper.startActivity(this, MyLoginActivity.class, bundle);
		}
	}

	/**
	 * Unlike the other replies, this one is judged by its success field being 1. On success it
	 * bumps upCount on the adapter item at currentUpIndex, marks the item liked and repaints the
	 * captured count view. It also appends the current user to uplist, creating the list when it
	 * is null. Otherwise the server's message is shown.
	 */
	public void doClickLikeHandle(JSONObject rsp){
		try {
			boolean upStatus = rsp.getInt("success") == 1;
			if(upStatus){
				SquareData sqData = adapter.getData().get(currentUpIndex);
				sqData.upCount++;
				sqData.up = true;
				likeCountView.setBackgroundResource(R.drawable.img_homepage_menu_red);
				likeCountView.setText(sqData.upCount + "");
				if (loggedIn) {
					if(sqData.uplist == null){
						sqData.uplist = new ArrayList<UserData>();
						sqData.uplist.add(user);
					}else{
						sqData.uplist.add(user);
					}
				}
			}else{
				ToasterHelper.showShort(this, rsp.getString("message"), android.R.drawable.ic_dialog_info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onUserIconClick(SquareData sqData) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("userId", sqData.customerId);
		if(loggedIn){
			bundle.putSerializable("customerId", user.id);
			// PAGESOURCE is 0 when the tapped post belongs to the logged-in user and 1 otherwise.
			// Logged-out users get 1 with customerId 0.
			if(sqData.customerId == user.id){
				bundle.putSerializable("PAGESOURCE", 0);
			}else{
				bundle.putSerializable("PAGESOURCE", 1);
			}
		}else{
			bundle.putSerializable("PAGESOURCE", 1);
			bundle.putSerializable("customerId", 0);
		}
		 ActivityHelper.startActivity(this, HomePageActivity.class, bundle);
	}

	@Override
	public void onPicClick(SquareData sqData, int index, TextView upCountView) {
		// The index is only logged; the count view is kept the same way a like tap keeps it.
		currentPicIndex = index;
		Log.e("tag", "currentOptionIndex====" + currentPicIndex);
		likeCountView = upCountView;
		Bundle bundle = new Bundle();
		bundle.putSerializable("SquareData", sqData);
		bundle.putInt("pagesource", 1);
		 ActivityHelper.startActivity(this, SquareDetailActivity.class, bundle);
	}

	/**
	 * Ends the spinner first, so it stops even when parsing fails. The tag is replaced by the one
	 * in the reply, so the follow button shows the server's state. Page 1 replaces the list and
	 * later pages append to it. For example, if page 1 held 20 items and page 2 returns 20, the
	 * adapter gets 40.
	 */
	private void refreshSquareListData(JSONObject rsp) {
		if (page == 1) {
			waterfallList.stopRefresh();
		} else {
			waterfallList.stopLoadMore();
		}
		try {
			JSONObject data = rsp.getJSONObject("data");
			tag = TagEntity.parseTagData( data.getJSONObject("tag"));
			if(tag.follow){
				this.followButton.setBackgroundResource(R.drawable.img_squaretag_follow);
			}else{
				this.followButton.setBackgroundResource(R.drawable.img_squaretag_notfollow);
			}
			// When next is false, load-more is turned off and the list shows its no-more-data
			// state.
			hasNextPage = data.getBoolean("next");
			if (!hasNextPage) {
				waterfallList.setPullLoadEnable(false);
				waterfallList.setNotHaveMoreData();
			} else {
				waterfallList.setPullLoadEnable(true);
			}
			ArrayList<SquareData> addSquareData = SquareData.parseWaterMarkCategoryInfoList(data.getJSONArray("list"));
			if (1 == page) {
				squareDataList.clear();
				squareDataList = addSquareData;
			}else{
				squareDataList.addAll(addSquareData);
			}
			Log.e(logTag, addSquareData.size() + "================================");
			adapter.setData(squareDataList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		page = 1;
		getSquareData(page);
	}

	@Override
	public void onLoadMore() {
		// Increments before the request; onSquareDataFailed rolls it back if the page cannot be
		// fetched.
		page++;
		getSquareData(page);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		tag = (TagEntity) intent.getExtras().getSerializable("tagEntity");
		tagNameView.setText(getString(R.string.text_display_tagname,tag.name));
		page = 1;
		getSquareData(1);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the default tag stored by the take-photo path whenever this screen comes to the
		// front.
		SharedPreferencesHelper.saveStringValue(activity, "PREFERENC_DAFAULTTAG", "");
	}
	
	/**
	 * Sends a follow request with code 43 when logged in; the button only changes once
	 * doFollowTagHandle sees the reply. Logged-out users get a hint and the login screen.
	 */
	public void doFollowTag(){
		if (loggedIn) {
			boolean rtn = sendRequest(0,43, String.format("/tag/follow?userId=%1$s&tagId=%2$s", user.id,tag.id));
			if(!rtn){
				//网络连接错误
				ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
			}
		} else {
			Bundle bundle = new Bundle();
			ToasterHelper.showShort(this, "您还没有登录cos酱哦", android.R.drawable.ic_dialog_info);
			bundle.putInt(MyLoginActivity.pageSourceKey, 1);
			ActivityHelper.startActivity(this, MyLoginActivity.class, bundle);
		}
	}

	/**
	 * Shared by follow replies (true) and unfollow replies (false). Only code 101 changes
	 * tag.follow and the button image; anything else shows a retry hint. Any exception, such as a
	 * missing code field, is logged and leaves the state unchanged.
	 */
	public void doFollowTagHandle(boolean followStatus,JSONObject rsp){
		try {
			int code = rsp.getInt("code");
			if(101 == code){
				tag.follow = followStatus;
				if(followStatus){
					this.followButton.setBackgroundResource(R.drawable.img_squaretag_follow);
				}else{
					this.followButton.setBackgroundResource(R.drawable.img_squaretag_notfollow);
				}
			}else {
				ToasterHelper.showShort(this,  "操作失败,请重试", android.R.drawable.ic_dialog_info);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors doFollowTag for unfollowing, using request code 45.
	 */
	public void doCancleFollowTag(){
		if (loggedIn) {
			boolean rtn = sendRequest(0,45,String.format("/tag/cancelFollow?userId=%1$s&tagId=%2$s", user.id,tag.id));
			if(!rtn){
				//网络连接错误
				ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
			}
		} else {
			Bundle bundle = new Bundle();
			ToasterHelper.showShort(this, "您还没有登录cos酱哦", android.R.drawable.ic_dialog_info);
			bundle.putInt(MyLoginActivity.pageSourceKey, 1);
			ActivityHelper.startActivity(this, MyLoginActivity.class, bundle);
		}
	}

}
