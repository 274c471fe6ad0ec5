/*
 * Shows the newest square posts in a pull-to-refresh list, loads them from the server one page at
 * a time, and keeps rows in step with likes, follows, comments and deletions reported through the
 * event bus. onCreateView reads the login flag, the stored user row and the last cached reply.
 * onActivityCreated draws that cache and then calls onRefresh, which sends request 7. handMessage
 * passes the reply to refreshSquareListData, which replaces the list on page 1 and appends on
 * later pages. Likes go out as request 8 and return through doClickLikeHandle. Item events act on
 * the post last opened through onPicClick, and onResume clears that link.
 */
package com.dorvalor.camera.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvalor.camera.HomePageActivity;
import com.dorvalor.camera.MyLoginActivity;
import com.dorvalor.camera.R;
import com.dorvalor.camera.SquareDetailActivity;
import com.dorvalor.camera.SquareNewActivity;
import com.dorvalor.camera.adapter.SquareListAdapter;
import com.dorvalor.camera.adapter.SquareListItemListener;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.SquareData;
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

public class SquareLatestFragment extends BaseFragment implements SquareListItemListener,XListView.IXListViewListener{

	String tag = DebugUtil.makeTag(SquareLatestFragment.class);
	private SquareListAdapter adapter;
	/**
	 * Set once the first successful reply has been stored, so each fragment instance writes
	 * SharedPreferences at most once; later successful pages and refreshes leave the stored cache
	 * as it is.
	 */
	private boolean cacheWritten = false;
	private ArrayList<SquareData> squareList = new ArrayList<SquareData>();
	/**
	 * Page of the last request: 1 after onRefresh, raised by onLoadMore, lowered again when a
	 * later page cannot be sent. refreshSquareListData reads it to choose between replacing and
	 * appending.
	 */
	private int page = 1;
	private boolean hasMore = true;
	private XListView listView = null;
	private UserData user;
	private Boolean isLogin;
	private SquareNewActivity activity;
	private TextView countView;
	private int picIndex = -1;
	/**
	 * Position from the last onSquareUpClick; doClickLikeHandle uses it when the reply arrives, so
	 * a second click before that reply moves the target.
	 */
	private int likeIndex;
	/**
	 * Raw JSON of the stored reply, kept under the tag key; null when nothing has been stored.
	 */
	private String cachedJson;
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast uses getActivity rather than the parameter; hosting this fragment in any other
		// activity type throws ClassCastException. Registration lasts until onDestroy.
		this.activity = (SquareNewActivity)getActivity();
		EventBus.getEventBus().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The login flag and the first row of the userinfo table give the customerId sent with
		// list and like requests; user stays null when the table has no row.
		isLogin  =SharedPreferencesHelper.readBooleanValue(getActivity(), "PREFERENC_USER_IS_LOGIN",false);
		if(isLogin){
			Cursor _cursor = DbService.query(getActivity().getApplicationContext(),"userinfo", null, null, null, null);
			if (_cursor != null && _cursor.moveToFirst()) {
				user = UserData.parseUserDataCursor(_cursor);
			}
			_cursor.close();
		}
		
		// Read here so onActivityCreated can draw it before any network reply arrives.
		cachedJson = SharedPreferencesHelper.readStringValue(getActivity(), tag, null);
		View rootView = inflater.inflate(R.layout.fragment_square_latest, container,false);
		listView = (XListView)rootView.findViewById(R.id.list_suqare_waterfall);
		// Pull-to-load starts enabled; refreshSquareListData turns it off once the server reports
		// no next page.
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		adapter = new SquareListAdapter(getActivity());
		listView.setAdapter(adapter);
		adapter.setSquareListItemListener(this);

		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cached posts appear first, and the reply to onRefresh then replaces them.
		if (null != cachedJson) {
			try {
			    refreshSquareListData(new JSONObject(cachedJson));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		onRefresh();
	}

	
	
	/**
	 * Builds the path from type 0, the user id (or an empty id when no user is loaded) and the
	 * page; user id 42 on page 2 gives trends?type=0&customerId=42&page=2.
	 */
	public void getSquareData(int page) {
		
		String url = null;
	    if(this.user!=null)
	    	url = String.format("trends?type=%1$s&customerId=%2$s&page=%3$s", 0, this.user.id,page);
	    else
	    	url = String.format("trends?type=%1$s&customerId=%2$s&page=%3$s", 0, "",page);
		// Request code 7 routes the reply to handMessage case 7. If the request cannot be sent,
		// the cached list is shown again on page 1; a later page is stepped back.
		boolean net = sendRequest(0, 7,url);
		if (!net) {
			ToasterHelper.showShort(getActivity(), "网络连接失败，请打开网络设备",android.R.drawable.ic_dialog_info);
			if (this.page > 1) {
				this.page--;
				// Ends the footer spinner here, because no reply will arrive to end it.
				listView.stopLoadMore();
			} else {
				try {
			        if(null!=cachedJson)
				    refreshSquareListData(new JSONObject(cachedJson));
			    } catch (JSONException e) {
					e.printStackTrace();
				 }
			}
			delayFewer();
		}
	}
	/**
	 * Only the first call on this instance stores anything, and handMessage calls it after every
	 * successful reply, so the stored cache is the first reply that succeeded, page 1 when the
	 * initial onRefresh succeeds.
	 */
	private void cacheData(String json) {
		// 本地缓存请求数据
		if (!cacheWritten) {
			this.cachedJson = json;
			SharedPreferencesHelper.saveStringValue(getActivity(), tag, json);
			cacheWritten = true;
		}
	}
	public void onEvent(BasePostEvent event) {
		// Codes 25 to 30 act on the item last opened through onPicClick, identified by picIndex.
		// The detail screen reports back through these events. data is null while squareList has
		// no such item (for example while it is empty) and while no post opened from this list is
		// showing (picIndex -1, see onResume), so those codes then change nothing here.
		SquareData data = picIndex >= 0 && picIndex < squareList.size() ? squareList.get(picIndex) : null;
		// Code 29 gets through without an item because scrolling to the top needs none.
		if (null == data && event.type >= 25 && event.type <= 30 && event.type != 29) return;
		switch (event.type) {
		case 21: {// 登录成功
			isLogin = true;
			// The login event carries the user in its bundle under userData, replacing any row
			// read from the database.
			user = (UserData) event.bundle.getSerializable("userData");
			break;
		}
		case 26: {
			data.follow =true;
			squareList.set(picIndex, data);
			break;
		}
		case 27: {
			data.follow =false;
			squareList.set(picIndex, data);
			break;
		}
		case 28: {
			data.commentCount++;
			squareList.set(picIndex, data);
			break;
		}
		case 25: {
			data.up =true;
			data.upCount++;
			if(isLogin){
				// The liking user goes to the front of uplist, and the list is created on the
				// first like; while logged out, only the flag and the count change.
				if(data.uplist==null){
					data.uplist = new ArrayList<UserData>();
					data.uplist.add(0, user);
				}
				else{
					data.uplist.add(0, user);
				}
			}
			squareList.set(picIndex, data);
			// countView holds the label passed with the latest click on this list, so the count
			// shown on the row matches the updated post.
			countView.setBackgroundResource(R.drawable.img_homepage_menu_red);
			countView.setText((data.upCount)+"");
			break;
		}
		case 29: {// 回到顶部
			listView.setSelection(0);
			listView.smoothScrollToPosition(0); 
			break;
		}
		case 30: {// 删除图片
			// Removal shifts later posts up by one, and the list then selects the post just above;
			// removing index 3 selects 2, removing index 0 leaves the position alone.
			squareList.remove(picIndex);
			adapter.notifyDataSetChanged();
			if(picIndex-1>=0){
				listView.setSelection(picIndex-1);
				listView.smoothScrollToPosition(picIndex-1);
			}
			break;
		}
		// Code 31 reloads from page 1.
		case 31: {
			onRefresh();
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
		if(json!=null){
			 switch(requestCode){
			   case 7: // 广场最新列表
					try {
						int code = json.getInt("code");
						if(101==code){
						   refreshSquareListData(json);
						   cacheData(json.toString());
						}
						else if(null!=cachedJson){
							refreshSquareListData(new JSONObject(cachedJson));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			  case 8: // 点赞
				  doClickLikeHandle(json);
				  break;
			 }
		  }
	}
	
	
	/**
	 * A success value of 1 marks the post at likeIndex in the adapter's current list as liked,
	 * raises its count, updates the stored label and appends the user to the end of uplist. Any
	 * other value shows the server's message.
	 */
	public void doClickLikeHandle(JSONObject json) {
		try {
			if(json.getInt("success")==1){
				SquareData data = adapter.getData().get(likeIndex);
				data.upCount++;
				data.up  = true;
				countView.setBackgroundResource(R.drawable.img_homepage_menu_red);
				countView.setText((data.upCount)+"");
				if(isLogin){
					if(data.uplist==null){
						data.uplist = new ArrayList<UserData>();
						data.uplist.add(user);
					}
					else
						data.uplist.add(user);
				}
			}
			else{
				String msg = json.getString("message");
                ToasterHelper.showShort(activity, msg,android.R.drawable.ic_dialog_info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Ends the refresh or load-more spinner that matches page, reads data.next to learn whether
	 * more pages exist and data.list for the posts, then hands the result to the adapter. A
	 * missing data, next or list field ends the update before the posts change.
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
			ArrayList<SquareData> tempList = SquareData.parseWaterMarkCategoryInfoList(data.getJSONArray("list"));
			Log.e("SquareLatestFragment", "-----" + tempList.size());
            if (1 == page) {
				// On page 1 the field is pointed at the freshly parsed list, so the adapter
				// receives a new list object.
				squareList.clear();
				squareList = tempList;
			} else {
				squareList.addAll(tempList);
			}
			adapter.setData(squareList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	@Override
	public void onRefresh() {
		// Also reached from onActivityCreated and from event 31.
		page = 1;
		getSquareData(page);
	}


	@Override
	public void onLoadMore() {
		// Called by the XListView when the footer is pulled; page is raised first so the request
		// and refreshSquareListData both see the new number.
		page++;
		getSquareData(page);
	}

	@Override
	public void onSquareUpClick(SquareData data,int likeIndex, TextView countView) {
		   this.countView = countView;
		   this.likeIndex =likeIndex;
		   if(isLogin){
			  if(!data.up){
				  String url = String.format("trends/up?trendId=%1$s&customerId=%2$s&nickName=%3$s&userPic=%4$s",data.id,user.id,user.userName,user.userPic);//帖子id 用户id 用户名称 用户头像
				  boolean netRet = sendRequest(0, 8, url);
				  if(!netRet){
					  ToasterHelper.showShort(activity, "网络连接失败，请打开网络设备",android.R.drawable.ic_dialog_info);
				  }
				}
				else{
					ToasterHelper.showShortImg(activity , R.drawable.already_click_like);
				}
		  }else{//去登录
	    		  Bundle bundle = new Bundle();
	    		  ToasterHelper.showShort(activity, "您还没有登录cos酱哦",android.R.drawable.ic_dialog_info);
	    		  bundle.putInt(MyLoginActivity.pageSourceKey, 1);
	    		  ActivityHelper.startActivity(activity, MyLoginActivity.class,bundle);
		  }
	}
	
	@Override
	public void onPicClick(SquareData data,int currentOptionIndex, TextView countView) {
		this.picIndex = currentOptionIndex;
		Log.e("tag", "currentOptionIndex===="+picIndex);
		this.countView = countView;
		Bundle bundle = new Bundle();
		bundle.putSerializable("SquareData", data);//点击item 整条数据
		bundle.putInt("pagesource", 1);
		ActivityHelper.startActivity(getActivity(),SquareDetailActivity.class, bundle);
	}
		
	@Override
	public void onUserIconClick(SquareData data) {
		Bundle info = new Bundle();
		info.putSerializable("userId", data.customerId);
		if (isLogin) {
			info.putSerializable("customerId", user.id);
			if(data.customerId == this.user.id)
			{
				info.putSerializable("PAGESOURCE", 0);//正常进入
			}
			else
			{
				info.putSerializable("PAGESOURCE", 1);//别人的地盘
			}
		}
		else
		{
			info.putSerializable("PAGESOURCE", 1);//别人的地盘
			info.putSerializable("customerId", 0);
		}
		ActivityHelper.startActivity(getActivity(),HomePageActivity.class, info);
	}

	private void delayFewer() {
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared on every resume, including the first, so the guard in onEvent ignores item
		// events until the next onPicClick.
		picIndex = -1;
	}

}
