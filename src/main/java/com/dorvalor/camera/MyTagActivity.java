/*
 * Lists the tags of the user passed in as userData, one page at a time, with pull-down reload,
 * pull-up paging and a retry screen. Each resume and each retry requests page 1 through
 * sendRequest with task code 44. handMessage passes the reply to displayMyFollowListData, which
 * fills the shared tags list and the inner adapter and switches among the loading, content, empty
 * and retry views. Tapping a row opens SquareTagActivity for that tag.
 */
package com.dorvalor.camera;

import android.content.Context;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dorvalor.camera.entity.TagEntity;
import com.dorvalor.camera.entity.UserData;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.ToasterHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的标签页面
 */
public class MyTagActivity extends BaseActivity implements View.OnClickListener {

	static final String TAG = MyTagActivity.class.getSimpleName();

	private ImageView backButton; // 返回按钮

	PullToRefreshListView tagListView;

	private MyTagListAdapter tagAdapter;

	ArrayList<TagEntity> tags;

	int pageNumber = 1;

	/**
	 * Starts false and is set only from a reply's "next" flag, so until a page reports more data,
	 * pull-up shows nothing but a toast.
	 */
	boolean hasNext = false;

	/**
	 * These views come from the splash view passed to doInitSubViews, not from the activity's own
	 * findViewById.
	 */
	protected View retryContainer;

	protected ProgressBar loadingBar;

	protected View retryButton;

	protected TextView errorTip;

	protected ImageView retryImage;

	private UserData userData;

	private int userId;

	/**
	 * Ends the pull animation one second later; called after each reply and after a failed send.
	 */
	final void delayFewer() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				tagListView.onRefreshComplete();
			}
		}, 1000);
	}

	public void displayMyFollowListData(JSONObject jsonObj) {
		JSONObject valueJsonObject;
		try {
			// Only code 101 shows the list; any other code shows the retry view. A JSONException,
			// such as a missing "list" array, is only printed and leaves the views as they are.
			if (101 == jsonObj.getInt("code")) {
				showContent();
				valueJsonObject = jsonObj.getJSONObject("data");
				hasNext = valueJsonObject.getBoolean("next");
				ArrayList<TagEntity> temp = TagEntity
						.parseTagEntityList(valueJsonObject
								.getJSONArray("list"));
				// Page 1 replaces the list and shows the empty-list tip instead of the list when
				// it is empty; later pages append. The adapter then holds this same list object.
				if (1 == pageNumber) {
					tags.clear();
					tags = temp;
					if (tags.size() == 0) {
						showNoFollowTip();
					}
				} else {
					tags.addAll(temp);
				}
				tagAdapter.setData(tags);
			} else {
				showRetry();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void doBefore() {
		super.doBefore();
		final Bundle b = getIntent().getExtras();
		this.userData = (UserData) b.getSerializable("userData");
		// Tags are requested for userData's id, so the extras must carry userData.
		this.userId = userData.id;
	}

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_my_tag;
	}

	@Override
	public void doInitData() {
		this.tags = new ArrayList<TagEntity>();
		this.tagAdapter = new MyTagListAdapter(this);
		this.tagListView.setAdapter(tagAdapter);
		// Keeps the loading bar up until the first reply switches the view.
		showLoading();
		setStatusBarColor(R.color.titlebar_bg);
	}

	@Override
	public void doInitSubViews(View splashView) {
		this.backButton = (ImageView) findViewById(R.id.back_btn);
		this.loadingBar = (ProgressBar) splashView.findViewById(R.id.loading);
		this.retryContainer = splashView.findViewById(R.id.retry_container);
		this.retryButton = splashView.findViewById(R.id.retry_btn);
		this.errorTip = (TextView) splashView.findViewById(R.id.net_error_tip);
		this.retryImage = (ImageView) splashView.findViewById(R.id.retry_image);
		this.tagListView = (PullToRefreshListView) findViewById(R.id.list_my_tag);
		this.tagListView.setMode(PullToRefreshBase.Mode.BOTH);
		this.tagListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {// 下拉 重新刷新数据
				// The reload starts again at page 1, and its reply replaces the list.
				pageNumber = 1;
				getMyTagListData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {// 上拉
				if (hasNext) {
					// The page number is raised before the request, so the reply is appended as
					// that page.
					pageNumber++;
					getMyTagListData();
				} else {
					delayFewer();
					ToasterHelper.showShort(MyTagActivity.this, "\u6ca1\u6709\u66f4\u591a\u6570\u636e\u4e86",
							android.R.drawable.ic_dialog_info);
				}
			}
		});
		this.tagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The pull-to-refresh list counts its refresh header in the position it reports,
				// so pos - 1 is the index into tags.
				TagEntity tag = tags.get(pos - 1);
				Log.e(TAG, tag.name);
				Bundle b = new Bundle();
				b.putSerializable("tagEntity", tag);
				ActivityHelper.startActivity(MyTagActivity.this,
						SquareTagActivity.class, b);
			}
		});
		addOnClickListener(backButton, retryButton);
	}

	public void getMyTagListData() {
		// handMessage receives the reply under task code 44.
		Boolean b = sendRequest(
				0,
				44,
				String.format("/tag?userId=%1$s&page=%2$s", userId,
						pageNumber));
		// On a failed send, the retry view replaces the list and the pull animation ends a second
		// later.
		if (!b) {
			ToasterHelper.showShort(this, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u6253\u5f00\u7f51\u7edc\u8bbe\u5907",
					android.R.drawable.ic_dialog_info);
			showRetry();
			delayFewer();
		}
	}

	@Override
	public void handMessage(int taskCode, JSONObject jsonObj) {
		if (jsonObj != null) {
			switch (taskCode) {
			case 44:
				displayMyFollowListData(jsonObj);
				// Ends the pull animation whatever code the reply carries.
				delayFewer();
				break;
			default:
				break;
			}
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
		case R.id.back_btn:// 返回按钮
			onBackPressed();
			break;
		case R.id.retry_btn:
			// Retry always reloads from page 1.
			pageNumber = 1;
			getMyTagListData();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume and restarts from the first page.
		pageNumber = 1;
		getMyTagListData();
	}

	public void showContent() {
		this.retryContainer.setVisibility(View.GONE);
		this.loadingBar.setVisibility(View.GONE);
		this.tagListView.setVisibility(View.VISIBLE);
	}

	public void showLoading() {
		this.retryContainer.setVisibility(View.GONE);
		this.loadingBar.setVisibility(View.VISIBLE);
		this.tagListView.setVisibility(View.GONE);
	}

	/**
	 * Used for an empty first page: the retry button is hidden because there is nothing to retry,
	 * and a placeholder image is shown.
	 */
	public void showNoFollowTip() {
		this.retryContainer.setVisibility(View.VISIBLE);
		this.loadingBar.setVisibility(View.GONE);
		this.tagListView.setVisibility(View.GONE);
		this.errorTip.setText("\u6807\u7b7e\u5217\u8868\u7a7a\u7a7a\u5982\u4e5f");
		this.retryButton.setVisibility(View.GONE);
		this.retryImage.setImageResource(R.drawable.img_myaccount_default_user_cover);
	}

	/**
	 * Error state: the retry button is shown and leads to onClick, which reloads page 1.
	 */
	public void showRetry() {
		this.retryContainer.setVisibility(View.VISIBLE);
		this.loadingBar.setVisibility(View.GONE);
		this.tagListView.setVisibility(View.GONE);
		this.errorTip.setText("\u53d1\u751f\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5");
		this.retryButton.setVisibility(View.VISIBLE);
		this.retryImage.setImageResource(R.drawable.img_retrysorry_medium);
	}

	/**
	 * 标签列表适配器
	 */
	class MyTagListAdapter extends BaseAdapter {

		private ArrayList<TagEntity> tagList;
		private Context context;

		private DisplayImageOptions displayOptions = null;

		public MyTagListAdapter(Context context) {
			this.context = context;
			this.tagList = new ArrayList<TagEntity>();
		}

		@Override
		public int getCount() {
			// Returns 0 if setData was given null.
			return tagList != null ? tagList.size() : 0;
		}

		@Override
		public TagEntity getItem(int position) {
			return tagList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// View-holder recycling: a row is inflated and its three TextViews cached in its tag
			// only when convertView is null; reused rows read the cached holder.
			holderView holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.layout_my_tag_list_item, null);
				holder = new holderView();
				holder.nameText = (TextView) convertView
						.findViewById(R.id.tv_mytag_name);
				holder.trendCountText = (TextView) convertView
						.findViewById(R.id.tv_mytag_trendcount);
				holder.popularCountText = (TextView) convertView
						.findViewById(R.id.tv_mytag_popularcount);
				convertView.setTag(holder);
			} else {
				holder = (holderView) convertView.getTag();
			}
			TagEntity tag = getItem(position);
			// The name is formatted through the text_display_tagname string resource, and the
			// counts become text by concatenation with an empty string.
			holder.nameText.setText(getString(R.string.text_display_tagname,
					tag.name));
			holder.trendCountText.setText(tag.trendCount + "");
			holder.popularCountText.setText(tag.popular + "");
			return convertView;
		}

		public void setData(ArrayList<TagEntity> tagList) {
			// Keeps the caller's list itself rather than a copy, so it shares the activity's tags
			// list.
			this.tagList = tagList;
			notifyDataSetChanged();
		}

		class holderView {
			TextView nameText;
			TextView trendCountText;
			TextView popularCountText;
		}
	}
}
