/*
 * Shows tags fetched from "/tag/official" in groups keyed A to Z, and returns the chosen name to
 * the caller. doInitSubViews wires the views and fills the input from the "editTagName" extra.
 * doInitData then sends the request, and handMessage builds 26 groups, one per letter, into the
 * shared groups list, hands that list to the expandable adapter and expands every group. Tapping a
 * letter in the side list scrolls to that group; tapping a tag, the confirm button or back
 * finishes with RESULT_OK and a "tagName" extra. showLoading, showContent and showRetry switch
 * which of the three screen areas is visible.
 */
package com.dorvalor.camera;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvalor.camera.entity.TagEntity;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.ToasterHelper;
import com.dorvalor.camera.view.listview.EXListview;

import java.util.ArrayList;

import org.json.JSONObject;

/** 
 * 描述：</br>商品标签  推荐商品 页面
 */
public class PhotoEditorAddTagRecommendProductActivity extends
		BaseActivity implements View.OnClickListener {
	private ImageView backButton;
	private Button confirmButton;
	String editTagName;
	EditText inputEdit;
	EXListview expListView;
	RecommendProductEXListAdapter expListAdapter;
	private RelativeLayout contentLayout;
	private ListView navListView;
	RecommendProductNavAdapter navAdapter;

	/**
	 * Group keys and side-list labels share one order: index i is group i in groups and row i in
	 * the side list. A side-list position therefore maps straight to a group, e.g. tapping row 2
	 * ("c") selects group "C".
	 */
	String[] letters = new String[] { "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z" };

	/**
	 * Rebuilt by handMessage and passed by reference to expListAdapter.setData, so after the first
	 * load the adapter reads this same list and onChildClick can index it with the adapter's
	 * positions.
	 */
	ArrayList<GroupRecommendProduct> groups = new ArrayList<GroupRecommendProduct>();

	// 加载数据
	private void getRecommendProductData() {
		// When sendRequest reports false, only a toast appears and the visible state is left as it
		// was; otherwise the spinner replaces the content and retry areas until handMessage
		// switches state.
		if (!sendRequest(0, 41, "/tag/official")) {
			ToasterHelper.showShort(this, "网络连接失败，请打开网络设备",
					android.R.drawable.ic_dialog_info);
		} else {
			showLoading();
		}
	}

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_photoedit_addtag_recommendproduct;
	}

	@Override
	public void doInitData() {
		setStatusBarColor(R.color.titlebar_bg);
		getRecommendProductData();
	}

	@Override
	public void doInitSubViews(View view) {
		backButton = (ImageView) findViewById(R.id.back_btn);
		confirmButton = (Button) findViewById(R.id.btn_confirmtag);
		// The input is filled only when the extra is present and non-empty; otherwise it keeps
		// whatever the layout gives it.
		editTagName = getIntent().getStringExtra("editTagName");
		inputEdit = (EditText) findViewById(R.id.edit_addtag_recommendinput);
		if (editTagName != null && !editTagName.equals("")) {
			inputEdit.setText(editTagName);
		}
		contentLayout = (RelativeLayout) findViewById(R.id.rel_displaycontent);
		expListView = (EXListview) findViewById(R.id.list_addtag_recommendproduct);
		expListView.setPullRefreshEnable(false);
		expListView.setPullLoadEnable(false);
		expListAdapter = new RecommendProductEXListAdapter();
		expListView.setAdapter(expListAdapter);
		expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView groupView,
					View childView, int groupPos, int childPos, long id) {
				// Both positions come from the adapter, which reads this same groups list, so they
				// index it directly. The result carries the tapped tag's name, not the typed text.
				TagEntity entity = groups.get(groupPos).tags.get(childPos);
				Intent intent = new Intent();
				Log.e(tag, inputEdit.getText().toString());
				intent.putExtra("tagName", entity.name);
				setResult(RESULT_OK, intent);
				finish();
				// Returning false leaves the click unconsumed; the activity is already finishing
				// at this point.
				return false;
			}
		});
		navListView = (ListView) findViewById(R.id.list_addtag_nav);
		navAdapter = new RecommendProductNavAdapter();
		navListView.setAdapter(navAdapter);
		navListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// pos runs 0 to 25 and equals the group index, because groups holds one entry per
				// letter in letters order.
				expListView.setSelectedGroup(pos);
			}
		});

		
		// These state views are looked up on the passed view. They must be set before showLoading,
		// showContent or showRetry run, since those methods use them directly.
		loadingView = (ProgressBar) view.findViewById(R.id.loading);
		retryContainer = view.findViewById(R.id.retry_container);
		retryButton = view.findViewById(R.id.retry_btn);
		netErrorTip = (TextView) view.findViewById(R.id.net_error_tip);
		retryImage = (ImageView) view.findViewById(R.id.retry_image);

		addOnClickListener(backButton, confirmButton);
		retryButton.setOnClickListener(this);
	}

	@Override
	public void handMessage(int msgType, JSONObject obj) {
		// A null reply only shows a toast and returns, so whatever state was showing, such as the
		// loading spinner, stays on screen.
		if (obj == null) {
			ToasterHelper.showShort(this, "网络不给力",
					android.R.drawable.ic_dialog_info);
			return;
		} else {
			try {
				// Only code 101 counts as success; other codes show the retry view. A missing
				// "code" or "data" key throws, and the exception is printed and the retry view is
				// shown.
				if (obj.getInt("code") == 101) {
					showContent();
					JSONObject object = obj.getJSONObject("data");
					Log.e(tag, object.toString());
					// Clearing first stops a retry from appending a second set of 26 groups.
					// Because the adapter holds this same list, it is empty until setData notifies
					// it again.
					groups.clear();
					// Every letter gets a group even when the data has no array for it;
					// optJSONArray then yields null, and getChildrenCount reports zero children
					// for a null tag list.
					for (int i = 0; i < 26; i++) {
						GroupRecommendProduct group = new GroupRecommendProduct();
						group.groupName = letters[i];
						group.tags = TagEntity.parseTagEntityList(object
								.optJSONArray(letters[i]));
						groups.add(group);
					}
					expListAdapter.setData(groups);
					// Expansion comes after setData so the adapter already reports all groups. The
					// fixed 26 matches letters.length and the number of groups built above.
					for(int i = 0; i < 26; i++){
						expListView.expandGroup(i);
					}
				} else {
					showRetry();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showRetry();
			}

		}

	}

	@Override
	public void onBackPressed() {
		// Back always finishes with RESULT_OK and the typed text, even an empty string, so the
		// caller receives the same kind of result as from the confirm button.
		Intent intent = new Intent();
		Log.e(tag, inputEdit.getText().toString());
		intent.putExtra("tagName", inputEdit.getText().toString());
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirmtag:
			Intent intent = new Intent();
			intent.putExtra("tagName", inputEdit.getText().toString());
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			break;
		case R.id.back_btn:
			onBackPressed();
			break;
		// Retrying repeats the request, which brings the spinner back when the request can be
		// sent.
		case R.id.retry_btn:
			getRecommendProductData();
			break;
		}
	}

	class GroupRecommendProduct {
		String groupName;
		ArrayList<TagEntity> tags = new ArrayList<TagEntity>();
	}

	class RecommendProductEXListAdapter extends BaseExpandableListAdapter {
		/**
		 * The list starts empty so getGroupCount is 0 before any data arrives. After setData it is
		 * the activity's groups list itself, not a copy.
		 */
		private ArrayList<GroupRecommendProduct> groups = new ArrayList<GroupRecommendProduct>();

		public RecommendProductEXListAdapter() {
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			TagEntity entity = groups.get(groupPosition).tags.get(childPosition);
			Holder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.layout_addtag_recommendproduct_child, null);
				holder = new Holder();
				holder.textView = (TextView) convertView
						.findViewById(R.id.text_addtag_recommendtag);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			Log.e(tag, entity.name);
			holder.textView.setText(entity.name);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if(groups.get(groupPosition).tags == null){
				Log.e(tag, "getChildrenCount======" + 0);
				return 0;
			}else {
				Log.e(tag, "getChildrenCount======" + groups.get(groupPosition).tags.size());
				return groups.get(groupPosition).tags.size();
			}
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return groups == null? 0 : groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupRecommendProduct group = groups.get(groupPosition);
			Holder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.layout_addtag_recommendproductgroup, null);
				holder = new Holder();
				holder.textView = (TextView) convertView
						.findViewById(R.id.text_addtag_recommendtag);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.textView.setText(group.groupName);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// The ids here are the plain positions returned by getGroupId and getChildId.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public void setData(ArrayList<GroupRecommendProduct> groups) {
			Log.e(tag, groups.size() + "==setData===");
			this.groups = groups;
			notifyDataSetChanged();
		}

		class Holder {
			TextView textView;
		}

	}

	class RecommendProductNavAdapter extends BaseAdapter{
	

		@Override
		public int getCount() {
			return letters.length;
		}

		@Override
		public Object getItem(int pos) {
			return letters[pos];
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			Holder holder;
			if(view == null){
				view = LayoutInflater.from(context).inflate(R.layout.layout_addtag_recommendproduct_navitem, null);
				holder = new Holder();
				holder.textView = (TextView) view.findViewById(R.id.text_addtag_nav);
				view.setTag(holder);
			}else {
				holder = (Holder) view.getTag();
			}
			// Side-list labels are lowercased for display, e.g. "C" shows as "c", while group
			// headers keep the uppercase name.
			holder.textView.setText(letters[pos].toLowerCase());
			return view;
		}
		
		class Holder{
			TextView textView;
		}
		
	}
	
	/**
	 * These fields are set in doInitSubViews; the show methods below use them, so those methods
	 * must not run earlier.
	 */
	protected View retryContainer;
	protected ProgressBar loadingView;
	protected View retryButton;
	protected TextView netErrorTip;
	protected ImageView retryImage;

	/**
	 * Each of the three state methods leaves exactly one of the retry area, the spinner and the
	 * content layout visible.
	 */
	public void showContent() {
		retryContainer.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
	}

	public void showLoading() {
		retryContainer.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.GONE);
	}

	public void showRetry() {
		retryContainer.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
		netErrorTip.setText("发生错误，请重试");
		retryButton.setVisibility(View.VISIBLE);
		retryImage.setImageResource(R.drawable.img_retrysorry_medium);
	}
	
	
	/**
	 * Set when the instance is created, so it is ready before any method logs with it.
	 */
	String tag = DebugUtil.makeTag(PhotoEditorAddTagRecommendProductActivity.class);
}
