/*
 * Lists tags fetched from "/tag/recommend" and returns the chosen name to the caller.
 * doInitSubViews fills the input from the "editTagName" extra and wires the list. doInitData then
 * sends the request, and handMessage stores the parsed list in tagList and hands that same list to
 * the adapter. Tapping a row, the confirm button or back finishes with RESULT_OK and a "tagName"
 * extra: the row's tag name for a row tap, the typed text otherwise. No loading or retry state is
 * shown; a failure at most shows a toast or prints a stack trace.
 */
package com.dorvalor.camera;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalor.camera.entity.TagEntity;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.ToasterHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/** 
 * 描述：</br>商品标签  推荐标签 页面
 */
public class PhotoEditorAddTagRecommendTagActivity extends
		BaseActivity implements View.OnClickListener{
	private ImageView backButton;
	private Button confirmButton;
	String editTagName;
	private EditText inputEdit;
	private ListView listView;
	RecommendTagAdapter adapter;
	/**
	 * Null until a reply with code 101 is parsed; it is the same list the adapter shows, so row
	 * positions index it directly. Before that the adapter is empty and no row can be tapped.
	 */
	ArrayList<TagEntity> tagList;

	
	
	// 加载数据
	private void getRecommendTagData() {
		// Unlike the grouped product page, this page has no loading state; a false result only
		// shows a toast.
		if (!sendRequest(0, 40, "/tag/recommend")) {
			ToasterHelper.showShort(this, "网络连接失败，请打开网络设备",
					android.R.drawable.ic_dialog_info);
		}
	}

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_photoedit_addtag_recommendtag;
	}

	@Override
	public void doInitData() {
		setStatusBarColor(R.color.titlebar_bg);
		getRecommendTagData();
	}

	@Override
	public void doInitSubViews(View view) {
		backButton = (ImageView) findViewById(R.id.back_btn);
		confirmButton = (Button) findViewById(R.id.btn_confirmtag);
		editTagName = getIntent().getStringExtra("editTagName");
		inputEdit = (EditText) findViewById(R.id.edit_addtag_recommendinput);
		// The input is filled only when the extra is present and non-empty.
		if(editTagName != null && !editTagName.equals("")){
			inputEdit.setText(editTagName);
		}
		
		listView = (ListView) findViewById(R.id.list_addtag_recommendtag);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent intent = new Intent();
				intent.putExtra("tagName", tagList.get(pos).name);
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			}
		});
		adapter = new RecommendTagAdapter();
		listView.setAdapter(adapter);
		
		addOnClickListener(backButton, confirmButton);
	}
	
	@Override
	public void handMessage(int msgType, JSONObject obj) {
		// A null reply shows a toast and leaves the list as it was.
		if(obj == null){
			ToasterHelper.showShort(this, "网络不给力",
					android.R.drawable.ic_dialog_info);
			return;
		}else {
			try {
				// Any other code is ignored silently, and a missing key or bad array is caught and
				// printed, so the list keeps its previous contents, which are empty on first load.
				if(obj.getInt("code") == 101){
					tagList = TagEntity.parseTagEntityList(obj.getJSONArray("data"));
					adapter.setListData(tagList);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		Log.e(tag, inputEdit.getText().toString());
		// Back always returns RESULT_OK with the typed text, possibly empty, so it yields the same
		// kind of result as the confirm button.
		intent.putExtra("tagName", inputEdit.getText().toString());
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_confirmtag:
			Intent intent = new Intent();
			intent.putExtra("tagName", inputEdit.getText().toString());
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			break;
		case R.id.back_btn:
			onBackPressed();
			break;
		}
	}
	
	class RecommendTagAdapter extends BaseAdapter{
		/**
		 * The list starts empty so getCount is 0 before data arrives; setListData replaces it with
		 * the caller's list, not a copy.
		 */
		ArrayList<TagEntity> items = null;
		
		public RecommendTagAdapter() {
			items = new ArrayList<TagEntity>();
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public TagEntity getItem(int pos) {
			return items.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder holder;
			if(view == null){
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.layout_addtag_recommendtag, null);
				holder.textView = (TextView)view.findViewById(R.id.text_addtag_recommendtag);
				view.setTag(holder);
			}else {
				holder = (ViewHolder) view.getTag();
			}
			TagEntity entity = getItem(pos);
			holder.textView.setText(entity.name);
			return view;
		}
		
		class ViewHolder{
			TextView textView;
		}
		
		public void setListData(ArrayList<TagEntity> list){
			items = list;
			notifyDataSetChanged();
		}
		
	}
	
	
	/**
	 * Set when the instance is created, before onBackPressed logs with it.
	 */
	String tag = DebugUtil.makeTag(PhotoEditorAddTagRecommendTagActivity.class);
}
