/*
 * Shows a pull-to-refresh list of items fetched from the server and opens a different screen for
 * each item depending on its type. Loading starts in doInitData and again on every pull-down, both
 * through getMainActivity. The response reaches handMessage, which parses it into the shared
 * activities list and hands that list to the adapter. A tap sends the tapped ActivityData to a web
 * page, a watermark detail screen, or ActivityTagActivity. The back button and the back key both
 * finish with a right-slide animation.
 */
package com.dorvalor.camera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.entity.ActivityData;
import com.dorvalor.camera.entity.WaterMarkConfigInfo;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActivityActivity extends BaseActivity implements View.OnClickListener{
	private PullToRefreshListView listView;
	//返回
	private ImageView backButton;
	ActivityListAdapter adapter;
	/**
	 * Holds the most recently parsed list; the adapter is given this same reference, not a copy.
	 */
	private ArrayList<ActivityData> activities;	
	
	@Override
	public int doGetContentViewId() {
		return R.layout.activity_homepage_activity;
	}

	@Override
	public void doInitData() {
	   getMainActivity();
	   //设置状态栏背景色
	   setStatusBarColor(R.color.titlebar_bg);
	}

	@Override
	public void doInitSubViews(View view) {
		backButton = (ImageView)findViewById(R.id.back_btn);
		listView = (PullToRefreshListView)findViewById(R.id.list_homepage_activity);
		// Reading the item through parent.getAdapter() rather than the adapter field means that,
		// if the list adds header views, the wrapping adapter's getItem accounts for them in the
		// position.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				ActivityData activity=(ActivityData) parent.getAdapter().getItem(position);
				// Types other than 0, 1 and 2 fall through all branches and the tap does nothing.
				if(activity.type==0){					
					Bundle bundle=new Bundle();
					bundle.putSerializable("activityData",activity);
					ActivityHelper.startActivity(ActivityActivity.this, WebActivity.class, bundle);
				}else if(activity.type==1){
					Log.e("tag", activity.targetId+"============");
					WaterMarkConfigInfo.WaterMarkCategoryInfo waterMarkCategoryInfo = new WaterMarkConfigInfo.WaterMarkCategoryInfo();
					// The numeric target id becomes the category id in string form; for example, 7
					// becomes "7".
					waterMarkCategoryInfo.id = activity.targetId+"";
					Intent intent = new Intent();
					intent.putExtra("isFromRecommend",true);
					intent.putExtra("waterMarkCategoryInfo", waterMarkCategoryInfo);
					intent.setClass(ActivityActivity.this, SourceLibarayWaterMarkDetailActivity.class);
					startActivity(intent);
					// Left-slide on entry mirrors the right-slide used when leaving in
					// onBackPressed.
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}else if(activity.type==2){
					Bundle bundle=new Bundle();
					bundle.putSerializable("activityData",activity);
					ActivityHelper.startActivity(ActivityActivity.this, ActivityTagActivity.class, bundle);
				}
			}
			
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down re-sends the same request; handMessage later ends the refresh
				// indicator.
				getMainActivity();
			}

			// Pull-up sends no request.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
			
        });
		// The adapter starts with an empty list, so the list shows nothing until the first
		// response arrives.
		adapter=new ActivityListAdapter(getBaseContext());
		listView.setAdapter(adapter);
		
		this.addOnClickListener(backButton);
	}

	@Override
	public void handMessage(int requestId, JSONObject data) {
		try {
			// The refresh indicator is stopped before the code is checked, so it ends for null
			// data and unexpected codes too.
			listView.onRefreshComplete();
			if (data != null) {
				int status = data.getInt("code");
				// Only code 101 replaces the list; any other code, or null data, leaves the
				// previous list on screen.
				switch (status) {
					case 101:
						activities=ActivityData.parseActivityList(data.getJSONArray("data"));
						adapter.setData(activities);
						break;
				}
			}
		} catch (Exception e) {
			// A missing "code" or "data" key or a parse failure lands here before setData runs, so
			// the displayed list stays unchanged.
			Log.e("tag", "handMessage failed", e);
		}
	}

	@Override
	public void onBackPressed() {
		this.finish();
		// Called right after finish so the right-slide replaces the default exit animation.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			this.onBackPressed();
			break;
          
		default:
			break;
		}
	}
	final void getMainActivity(){
		// handMessage ignores requestId, so every response it receives is treated as this list.
		sendRequest(0, 12, "slider");
	}
	
	class ActivityListAdapter extends BaseAdapter{
		private Context context;
		private ArrayList<ActivityData> data;
		private DisplayImageOptions displayOptions = null;

		public ActivityListAdapter(Context context) {
			super();
			this.context = context;
			displayOptions = DisplayImageOptionsHelper.getDefaultUserIconDisplayImageOptions();
			data=new ArrayList<ActivityData>();
		}

		@Override
		public int getCount() {
			// setData can store null, in which case the list reports zero rows.
			return data != null? data.size() : 0;
		}

		@Override
		public ActivityData getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			holderView hv = null;
			// Recycled rows reuse their holder from the view tag, so findViewById runs only when a
			// row is first inflated.
			if (null == convertView) {
				convertView = LayoutInflater.from(context).inflate(R.layout.layout_homepage_activity, null);
				hv = new holderView();
				hv.picView=(ImageView)convertView.findViewById(R.id.img_homepage_avtivity_pic);
				hv.titleView=(TextView)convertView.findViewById(R.id.text_homepage_activity_title);
				convertView.setTag(hv);
			} else {
				hv = (holderView) convertView.getTag();
			}
			ActivityData activity=getItem(position);
			ImageLoader.getInstance().displayImage(activity.pic, hv.picView, displayOptions);
			// Type 2 rows show the title through a formatted string resource; other types show the
			// raw title.
			if(activity.type==2){
				hv.titleView.setText(context.getString(R.string.text_display_tagname, activity.title));
			}else{
				hv.titleView.setText(activity.title);
			}
		
			return convertView;
		}
		
		public void setData(ArrayList<ActivityData> data){
			this.data=data;
			// Notifying the list makes it re-query getCount and redraw its rows with the new data.
			notifyDataSetChanged();
		}
		
		class holderView{
			ImageView picView;
			TextView titleView;
		}
		
	}
	
}
