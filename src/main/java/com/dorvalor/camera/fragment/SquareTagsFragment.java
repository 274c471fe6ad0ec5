/*
 * Shows the tags the logged-in user follows in a paged pull-to-refresh list, with an empty-state
 * view when the list is empty and a login prompt in place of the list when nobody is logged in.
 * onCreateView reads the login flag, the user row and the cached reply and builds the views;
 * onActivityCreated then either calls onRefresh or shows the prompt. onRefresh and onLoadMore send
 * request 44, and handMessage passes a successful reply to refreshSquareListData, which replaces
 * or extends tagList. Each resume while logged in reloads page 1, and tapping a tag opens that
 * tag's screen.
 */
package com.dorvalor.camera.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvalor.camera.MyLoginActivity;
import com.dorvalor.camera.R;
import com.dorvalor.camera.SquareNewActivity;
import com.dorvalor.camera.SquareTagActivity;
import com.dorvalor.camera.adapter.SquareTagListAdapter;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.TagEntity;
import com.dorvalor.camera.entity.UserData;
import com.dorvalor.camera.eventbus.BasePostEvent;
import com.dorvalor.camera.eventbus.EventBus;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.SharedPreferencesHelper;
import com.dorvalor.camera.util.ToasterHelper;
import com.dorvalor.camera.view.waterfall.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SquareTagsFragment extends BaseFragment implements SquareTagListAdapter.OnTagItemClickListener,XListView.IXListViewListener{

	String tag = DebugUtil.makeTag(SquareTagsFragment.class);
	private SquareTagListAdapter adapter;
	/**
	 * Set after the first successful reply is stored, so each instance writes SharedPreferences
	 * only once.
	 */
	private boolean cacheWritten = false;
	private ArrayList<TagEntity> tagList = new ArrayList<TagEntity>();
	private int page = 1;
	private boolean hasMore = true;
	private XListView listView = null;
	private UserData user;
	private Boolean isLogin;
	SquareNewActivity activity;
	/**
	 * The list shows this view in place of rows while the adapter is empty.
	 */
	View emptyView;
	protected ProgressBar loadingBar;
	protected View retryContainer;
	protected TextView netErrorTip;
	protected Button retryButton;
	
	/**
	 * Used only as the fallback for a failed first page; unlike the latest list, it is not drawn
	 * at startup.
	 */
	private String cachedJson;
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (SquareNewActivity)getActivity();
		EventBus.getEventBus().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		isLogin  =SharedPreferencesHelper.readBooleanValue(getActivity(), "PREFERENC_USER_IS_LOGIN",false);
		if(isLogin){
			Cursor c = DbService.query(getActivity().getApplicationContext(),"userinfo", null, null, null, null);
			if (c != null && c.moveToFirst()) {
				user = UserData.parseUserDataCursor(c);
			}
			c.close();
		}
		cachedJson = SharedPreferencesHelper.readStringValue(getActivity(), tag, null);
		View rootView = inflater.inflate(R.layout.fragment_square_latest, container,false);
		
		// Inflated without a parent and then added to the list's parent, because setEmptyView only
		// toggles the visibility of a view that is already in the layout.
		emptyView = inflater.inflate(R.layout.square_emptyview, null);
		TextView textView = (TextView)emptyView.findViewById(R.id.text_emptytips);
		textView.setText("还没有关注的标签哦!");
		
		// These views come from the shared fragment_square_latest layout and are reused here as
		// the login prompt.
		loadingBar = (ProgressBar)rootView.findViewById(R.id.loading);
		retryContainer = rootView.findViewById(R.id.retry_container);
		retryButton = (Button) rootView.findViewById(R.id.retry_btn);
		netErrorTip = (TextView)rootView.findViewById(R.id.net_error_tip);
		
		listView = (XListView)rootView.findViewById(R.id.list_suqare_waterfall);
		
		((ViewGroup)listView.getParent()).addView(emptyView);//添加emptyview
		listView.setEmptyView(emptyView);//在主线程添加
		
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		adapter = new SquareTagListAdapter(getActivity());
		adapter.setSquareTagListItemListener(this);
		listView.setAdapter(adapter);

		return rootView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.e("tag", "isLogin==="+isLogin);
		if(isLogin)
		  onRefresh();
		else{
			// When not logged in, the list and spinner are hidden and the retry area becomes a
			// login prompt whose button opens the login screen with page source 1.
			listView.setVisibility(View.GONE);
			loadingBar.setVisibility(View.GONE);
			retryContainer.setVisibility(View.VISIBLE);
			retryButton.setText("去登录");
			netErrorTip.setText("亲，先登录才能查看关注标签哦。");
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 Bundle bundle = new Bundle();
		    		 bundle.putInt(MyLoginActivity.pageSourceKey, 1);
		    		 ActivityHelper.startActivity(activity , MyLoginActivity.class,bundle);
				}
			});
		}
	}
	
	/**
	 * Builds the path from the user id and the current page, for example /tag?userId=42&page=3;
	 * url stays null when no user row was loaded. A failed send only shows a toast.
	 */
	public void getMyTagListData() {
		String url= null;
		if(user!=null){
			url =String.format("/tag?userId=%1$s&page=%2$s", user.id, page);//我的
		}
		Log.e(tag,"url======"+url);
		boolean net = sendRequest(0, 44,url);
		if (!net) {
			ToasterHelper.showShort(getActivity(), "网络连接失败，请打开网络设备",android.R.drawable.ic_dialog_info);
		}
	}
	private void cacheData(String json) {
		// 本地缓存请求数据
		if (!cacheWritten) {
			this.cachedJson = json;
			SharedPreferencesHelper.saveStringValue(getActivity(), tag, json);
			cacheWritten = true;
		}
	}
	public void onEvent(BasePostEvent event) {
		switch (event.type) {
		case 21: {// 登录成功
			// Login updates state and takes the login prompt away. The list is loaded by onResume
			// once the user comes back.
			isLogin = true;
			user = (UserData) event.bundle.getSerializable("userData");
			retryContainer.setVisibility(View.GONE);
			break;
		}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getEventBus().unregister(this);
	}
	
	@Override
	public void handMessage(int requestCode, JSONObject json) {
		Log.e(tag,"json====="+json);
		if(json!=null){
			 switch(requestCode){
			  case 44: // 关注标签列表
				    try {
				    	int code = json.getInt("code");
						// A reply code of 101 means success.
						if(101==code){
						   refreshSquareListData(json);
						   cacheData(json.toString());
						}
						else {
							// A failed first-page reply shows the cached tags only when the cache holds
							// something. Otherwise the current list is left as it is.
							if(page == 1 && !TextUtils.isEmpty(cachedJson)){
							     refreshSquareListData(new JSONObject(cachedJson));
							} else if (page == 1) {
								listView.stopRefresh();
							} else {
								// A failed later page ends the footer spinner and steps page back
								// so the next pull asks for the same page; a failure on page 3
								// leaves page at 2.
								listView.stopLoadMore();
								page--;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} 
					break;
			 }
		  }
	}
	
	/**
	 * Ends the spinner that matches page, reads data.next to enable or disable pull-to-load, and
	 * parses data.list into tags. A missing field ends the update before the tags change.
	 */
	public void refreshSquareListData(JSONObject json){
		if (page == 1) {
			listView.stopRefresh();
		} else {
			listView.stopLoadMore();
		}
		// 加载列表数据
		try {
			JSONObject data = json.getJSONObject("data");
			hasMore = data.getBoolean("next");
			if (!hasMore) {
				listView.setPullLoadEnable(false);
				listView.setNotHaveMoreData();
			} else {
				listView.setPullLoadEnable(true);
			}
			ArrayList<TagEntity> tempList = TagEntity.parseTagEntityList(data.getJSONArray("list"));
			Log.e("SquareLatestFragment", "-----" + tempList.size());
            if (1 == page) {
				tagList.clear();
				// Page 1 swaps in the freshly parsed list; later pages append to the current one.
				tagList = tempList;
			} else {
				tagList.addAll(tempList);
			}
			adapter.setData(tagList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	@Override
	public void onRefresh() {
		page = 1;
		getMyTagListData();
	}


	@Override
	public void onLoadMore() {
		// page is raised before the request; only a failed reply, not a failed send, steps it
		// back.
		page++;
		getMyTagListData();
	}


	@Override
	public void onItemClick(TagEntity tagEntity) {
		// Opens the tag screen with the whole tag entity.
		Bundle bundle = new Bundle();
		bundle.putSerializable("tagEntity", tagEntity);
		ActivityHelper.startActivity(getActivity(), SquareTagActivity.class, bundle);
	}


	@Override
	public void onResume() {
		super.onResume();
		// Every resume while logged in reloads from page 1, replacing any later pages already
		// shown.
		if(isLogin)
		  onRefresh();
	}



}
