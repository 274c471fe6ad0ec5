/*
 * Hosts the square screen, which is a four-tab pager of square fragments, plus a keyword search
 * whose results replace the pager in an expandable list of three groups: users, tags and square
 * posts. A search goes out through doSearch with request code 47. handMessage parses the reply
 * into the count and list fields, builds the three groups in that fixed order and hands them to
 * ResultEXListAdapter. The last row of the user and post groups carries a more button that pages
 * further with codes 48 and 49, and those replies are appended to the same field lists. The show
 * methods switch the screen between loading, results and the retry panel, and back leaves the
 * results before finishing.
 */
package com.dorvalor.camera;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.SquareData;
import com.dorvalor.camera.entity.TagEntity;
import com.dorvalor.camera.entity.UserData;
import com.dorvalor.camera.eventbus.BasePostEvent;
import com.dorvalor.camera.eventbus.EventBus;
import com.dorvalor.camera.fragment.SquareAttentionFragment;
import com.dorvalor.camera.fragment.SquareHotSquareFragment;
import com.dorvalor.camera.fragment.SquareLatestFragment;
import com.dorvalor.camera.fragment.SquareTagsFragment;
import com.dorvalor.camera.http.RequestParams;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.DisplayHelper;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.util.SharedPreferencesHelper;
import com.dorvalor.camera.util.ToasterHelper;
import com.dorvalor.camera.view.PagerSlidingTabStrip;
import com.dorvalor.camera.view.imageview.CircularImage;
import com.dorvalor.camera.view.listview.EXListview;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Acts as its own click listener: addOnClickListener wires the back button, camera button, title
 * bar and retry button here, and onClick dispatches on view id.
 */
public class SquareNewActivity extends BaseActivity implements
		OnClickListener {
	String logTag = DebugUtil.makeTag(SquareNewActivity.class);
	private RelativeLayout titleBar;
	private LinearLayout squareListLayout;
	private ImageView backButton;
	private Button takePhotoButton;
	private PagerSlidingTabStrip tabStrip;
	private ViewPager pager;
	/**
	 * One title per pager tab. Its length is the pager's page count, so it must stay in step with
	 * the four fragment slots in SquareFragmentPagerAdapter.
	 */
	String[] tabTitles = { "最新", "推荐", "好友", "标签" };

	protected ProgressBar loadingBar;
	protected View retryContainer;
	protected View retryButton;
	protected TextView errorTip;
	protected ImageView retryImage;

	EXListview resultList;
	private ResultEXListAdapter resultAdapter;
	EditText searchEdit;
	/**
	 * Keyword of the last submitted search. The more buttons page with this value rather than the
	 * edit box text, so editing the box after a search does not change a load-more request.
	 */
	String searchKeyword;
	// 返回的结果类型
	int trendCount = 0;
	/**
	 * Holds the totals reported by the last search and the lists loaded so far. The more buttons
	 * compare a group's listed size with its total to choose between fetching another page and
	 * collapsing the group.
	 */
	private ArrayList<SquareData> trendList = new ArrayList<SquareData>();
	private int tagCount = 0;
	private ArrayList<TagEntity> tagList = new ArrayList<TagEntity>();
	int customerCount = 0;
	private ArrayList<UserData> customerList = new ArrayList<UserData>();

	/**
	 * Result groups in fixed order: index 0 users, 1 tags, 2 square posts. The child-click
	 * listener, the adapter's child types and counts, and the load-more replies all address groups
	 * by these indices. After setData the adapter holds this same list object.
	 */
	ArrayList<GroupResultProduct> resultGroups = new ArrayList<SquareNewActivity.GroupResultProduct>();

	/**
	 * Hides the keyboard on every touch event, moves included, before normal dispatch. A tap on a
	 * result or a tab therefore also dismisses input.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 任何触摸都会隐藏键盘
		ActivityHelper.hideInputKeyboard(this, searchEdit);
		Log.e(logTag, "hideInputKeyboard===dispatchTouchEvent");
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_square_new;
	}

	@Override
	public void doInitData() {
		setStatusBarColor(R.color.titlebar_bg);
	}

	@Override
	public void doInitSubViews(View view) {
		titleBar = (RelativeLayout) findViewById(R.id.title_bar_rl);
		backButton = (ImageView) findViewById(R.id.back_btn);
		takePhotoButton = (Button) findViewById(R.id.btn_take_photo);
		loadingBar = (ProgressBar) view.findViewById(R.id.loading);
		retryContainer = view.findViewById(R.id.retry_container);
		retryButton = view.findViewById(R.id.retry_btn);
		errorTip = (TextView) view.findViewById(R.id.net_error_tip);
		retryImage = (ImageView) view.findViewById(R.id.retry_image);

		resultList = (EXListview) findViewById(R.id.list_searchresult);
		// Paging is driven by the more buttons inside the list, so the list's own pull-to-load and
		// pull-to-refresh are both turned off.
		resultList.setPullLoadEnable(false);
		resultList.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Only tag rows (group 1) open a screen from here. User and post rows open theirs
				// through container listeners set in getChildView. Returning false leaves the
				// click unconsumed.
				if (groupPosition == 1) {
					TagEntity tagEntity = resultGroups.get(1).tags
							.get(childPosition);
					Bundle bundle = new Bundle();
					bundle.putSerializable("tagEntity", tagEntity);
					ActivityHelper.startActivity(SquareNewActivity.this,
							SquareTagActivity.class, bundle);
				}
				return false;
			}

		});
		resultList.setPullRefreshEnable(false);
		resultAdapter = new ResultEXListAdapter();
		resultList.setAdapter(resultAdapter);

		searchEdit = (EditText) findViewById(R.id.edit_squarenew_search);
		searchEdit
				.setOnEditorActionListener(new OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// With empty input, only a toast is shown. Otherwise a full search goes
						// out (type 0, page 1, code 47), and the loading view appears only if the
						// request was actually sent.
						String input = v.getText().toString();
						if (TextUtils.isEmpty(input)) {
							ToasterHelper.showShort(SquareNewActivity.this,
									"请输入关键字", android.R.drawable.ic_dialog_info);
							return false;
						}
						if (doSearch(input, 0, 1, 47)) {
							showLoading();
						}
						// Stored even when sending failed, so later load-more taps use this
						// keyword.
						searchKeyword = input;
						
						ActivityHelper.hideInputKeyboard(SquareNewActivity.this, searchEdit);
						return false;
					}


				});

		// 广场列表
		squareListLayout = (LinearLayout) findViewById(R.id.line_squarelist);
		// The pager area is what the screen shows without results. Every show method hides it, and
		// onBackPressed brings it back.
		pager = (ViewPager) findViewById(R.id.pager);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager.setAdapter(new SquareFragmentPagerAdapter(
				getSupportFragmentManager()));

		tabStrip.setViewPager(pager);
		tabStrip.setTextSize(DisplayHelper.dipTopx(18));
		tabStrip.setTextColorResource(R.color.photoedit_menutext_color);
		// Every view listed here routes its taps to onClick below.
		addOnClickListener(backButton, takePhotoButton, titleBar, retryButton);

	}

	@Override
	public void handMessage(int requestCode, JSONObject json) {
		// A null reply is ignored, leaving whichever view is currently shown.
		if (json == null) {
			return;
		}
		switch (requestCode) {
		case 47:// 搜索
			try {
				// Only code 101 is treated as success, and any other code shows the retry panel.
				// An exception just prints its trace, with no further view change past the point
				// where it was thrown.
				int code = json.getInt("code");
				// 请求成功
				if (101 == code) {
					// Groups are rebuilt from scratch on each search. Clearing first keeps exactly
					// three groups, so the expand loop below stays in range.
					resultGroups.clear();
					showContent();
					trendCount = json.getJSONObject("data").getInt("trendCount");
					trendList = SquareData
							.parseWaterMarkCategoryInfoList(json.getJSONObject(
									"data").getJSONArray("trendList"));

					tagCount = json.getJSONObject("data").getInt("tagCount");
					tagList = TagEntity.parseTagEntityList(json.getJSONObject(
							"data").getJSONArray("tagList"));

					customerCount = json.getJSONObject("data").getInt("customerCount");
					customerList = UserData
							.parseUserDataInfoList(json.getJSONObject("data")
									.getJSONArray("customerList"));
					// 更新UI
					GroupResultProduct product = new GroupResultProduct();
					product.title = "用户搜索结果";
					// When more than two users come back, only the first two go into the group's
					// own new list. With two or fewer, the group shares customerList itself.
					// Example: 5 users parsed with customerCount 5 gives a group of 2 whose last
					// row offers more, since 2 < 5.
					if (customerList.size() > 2) {
						product.users.add(customerList.get(0));
						product.users.add(customerList.get(1));
					} else {
						product.users = customerList;
					}
					resultGroups.add(product);
					GroupResultProduct tagProduct = new GroupResultProduct();
					tagProduct.title = "标签搜索结果";
					// Tags are never trimmed: the tag group always receives the whole parsed list.
					tagProduct.tags = tagList;
					resultGroups.add(tagProduct);
					GroupResultProduct trendProduct = new GroupResultProduct();
					trendProduct.title = "广场搜索结果";
					// Posts follow the same two-item preview rule as users, applied to trendList.
					if (trendList.size() > 2) {
						trendProduct.trends.add(trendList.get(0));
						trendProduct.trends.add(trendList.get(1));
					} else {
						trendProduct.trends = trendList;
					}
					resultGroups.add(trendProduct);
					resultAdapter.setData(resultGroups);
					// 展开指定项目
					for (int i = 0; i < 3; i++) {
						// Expands all three groups so their rows show without tapping headers.
						resultList.expandGroup(i);
					}

				}
				else {
					showRetry();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 48:// 用户搜索更多
			try {
				int code = json.getInt("code");
				// 请求成功
				if (101 == code) {
					JSONObject object = json.getJSONObject("data");
					// For load-more users, the parsed page is appended to customerList and group 0
					// is pointed at that whole list, so every user loaded so far is listed. Parse
					// failures are swallowed and the list stays as it was.
					customerList.addAll(UserData.parseUserDataInfoList(object
							.getJSONArray("list")));
					resultGroups.get(0).users = customerList;
					resultAdapter.setData(resultGroups);
				}

			} catch (Exception e) {
			}
			break;
		case 49:// 广场搜索更多
			try {
				int code = json.getInt("code");
				// 请求成功
				if (101 == code) {
					JSONObject object = json.getJSONObject("data");
					// For load-more posts, the parsed page is appended to trendList and group 2 is
					// pointed at the whole list. Parse failures are swallowed.
					trendList.addAll(SquareData
							.parseWaterMarkCategoryInfoList(object
									.getJSONArray("list")));
					resultGroups.get(2).trends = trendList;
					resultAdapter.setData(resultGroups);
				}

			} catch (Exception e) {
			}
			break;
		default:
			break;
		}
	}

	/**
	 * type 0 全搜索 1 用户 2 广场
	 */
	final boolean doSearch(String key, int type, int page, int requestCode) {
		// Handles the first more tap on a trimmed group. Page is 1 and more than two items already
		// sit in the field list, so the group switches to the full list with no request, and false
		// is returned so no loading view appears. Example: 5 users loaded, 2 listed, so the tap
		// asks for page 2/20+1 = 1 and all 5 appear.
		if (requestCode == 48 && page == 1 && customerList.size() > 2) {
			resultGroups.get(0).users = customerList;
			resultAdapter.setData(resultGroups);
			return false;
		}
		if (requestCode == 49 && page == 1 && trendList.size() > 2) {
			resultGroups.get(2).trends = trendList;
			resultAdapter.setData(resultGroups);
			return false;
		}

		RequestParams params = new RequestParams();
		params.put("key", key);
		// A full search (type 0) sends an empty type, while user and post paging send 1 or 2.
		if (type == 0) {
			params.put("type", "");
		} else {
			params.put("type", type);
		}
		params.put("page", page);
		// The reply arrives later in handMessage under the same requestCode. A false result means
		// nothing was sent, so a toast is shown instead.
		boolean sendOK = sendPostRequeat("http://capi.example/mhcapi/api/", requestCode,
				params, "/search");
		if (!sendOK) {
			ToasterHelper.showShort(this, "网络连接失败，请打开网络设备",
					android.R.drawable.ic_dialog_info);
		}
		return sendOK;

	}

	@Override
	public void onBackPressed() {
		// 如果正在显示查询结果
		if (resultList.getVisibility() == 0) {
			searchEdit.setText("");
			squareListLayout.setVisibility(View.VISIBLE);
			resultList.setVisibility(View.GONE);
		} else {
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.retry_btn:
			// Retry resends a full search with the box's current text, like the editor action, but
			// leaves searchKeyword unchanged.
			String input = searchEdit.getText().toString();
			if (TextUtils.isEmpty(input)) {
				ToasterHelper.showShort(SquareNewActivity.this,
						"请输入关键字", android.R.drawable.ic_dialog_info);
				return;
			}
			if (doSearch(input, 0, 1, 47)) {
				showLoading();
			}
			break;
		case R.id.title_bar_rl:
			// Title bar taps post event 29 on the app's event bus for whatever subscribes to it.
			EventBus.getEventBus().post(
					new BasePostEvent(29));
			break;
		case R.id.back_btn:
			onBackPressed();
			break;
		case R.id.btn_take_photo:
			// The camera button checks the stored login flag. Without it, the login screen opens
			// with page source 1. Otherwise page source 0 is saved and the photo category list
			// opens with fromWaterMarkOrMe set to 1.
			if (!SharedPreferencesHelper.readBooleanValue(SquareNewActivity.this, "PREFERENC_USER_IS_LOGIN", false)) {
				Bundle args = new Bundle();
				ToasterHelper.showShort(SquareNewActivity.this, "您还没有登录cos酱哦",
						android.R.drawable.ic_dialog_info);
				args.putInt(MyLoginActivity.pageSourceKey, 1);
				ActivityHelper.startActivity(this, MyLoginActivity.class, args);
			}
			else{
			Intent intent = new Intent(SquareNewActivity.this,
					CategoryPhotoListActivity.class);
			SharedPreferencesHelper.saveIntValue(this, "PREFERENC_SHARE_PAGE_SOURCE", 0);
			intent.putExtra("fromWaterMarkOrMe", 1);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Renders resultGroups. Group headers show each group's title, and child rows use one of three
	 * layouts chosen only by group position.
	 */
	class ResultEXListAdapter extends BaseExpandableListAdapter {
		private DisplayImageOptions imageOptions = null;
		private ArrayList<GroupResultProduct> groups = new ArrayList<SquareNewActivity.GroupResultProduct>();

		public ResultEXListAdapter() {
			super();
			imageOptions = DisplayImageOptionsHelper
					.getDefaultUserIconDisplayImageOptions();

		}

		@Override
		public int getChildTypeCount() {
			// Three recycled view types, so a converted view always carries the holder for its
			// group's layout.
			return 3;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			// Position 0 maps to the user row, 1 to the tag row and any other position to the post
			// row, matching the fixed group order.
			int type = 2;
			if (groupPosition == 0) {
				type = 0;
			} else if (groupPosition == 1) {
				type = 1;
			}
			return type;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		public void setData(ArrayList<GroupResultProduct> p) {
			Log.e(logTag, p.size() + "==setData===");
			// Keeps the passed list itself rather than a copy, then asks the list to redraw.
			groups = p;
			notifyDataSetChanged();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			UserResultHolder viewHolder = null;
			TagResultView tagHolder = null;
			// On first use, inflates the layout and holder for the row type. Otherwise it takes
			// the holder from the recycled view's tag. Views are recycled per type, so each cast
			// matches the holder that was stored.
			int type = getChildType(groupPosition, childPosition);
			if (convertView == null) {
				switch (type) {
				case 0:// 用户
					convertView = LayoutInflater.from(context).inflate(
							R.layout.layout_squaresearch_userresult_item, null);
					viewHolder = new UserResultHolder();
					viewHolder.container = (RelativeLayout) convertView.findViewById(R.id.real_squaresearch_userresult);
					viewHolder.icon = (CircularImage) convertView
							.findViewById(R.id.img_searchresult_usericon);
					viewHolder.nameText = (TextView) convertView
							.findViewById(R.id.tv_searchresult_username);
					viewHolder.signText = (TextView) convertView
							.findViewById(R.id.tv_searchresult_usersign);
					viewHolder.moreButton = (TextView) convertView.findViewById(R.id.tv_searchresult_hasmore);
					convertView.setTag(viewHolder);
					break;

				case 1:// 标签
					convertView = LayoutInflater.from(context).inflate(
							R.layout.layout_my_tag_list_item, null);
					tagHolder = new TagResultView();
					tagHolder.nameText = (TextView) convertView
							.findViewById(R.id.tv_mytag_name);
					tagHolder.trendText = (TextView) convertView
							.findViewById(R.id.tv_mytag_trendcount);
					tagHolder.popularText = (TextView) convertView
							.findViewById(R.id.tv_mytag_popularcount);
					convertView.setTag(tagHolder);
					break;
				case 2:// 广场

					// Post rows reuse the user row layout and additionally bind its time text.
					convertView = LayoutInflater.from(context).inflate(
							R.layout.layout_squaresearch_userresult_item, null);
					viewHolder = new UserResultHolder();
					viewHolder.container = (RelativeLayout) convertView.findViewById(R.id.real_squaresearch_userresult);
					
					viewHolder.icon = (CircularImage) convertView
							.findViewById(R.id.img_searchresult_usericon);
					viewHolder.nameText = (TextView) convertView
							.findViewById(R.id.tv_searchresult_username);
					viewHolder.signText = (TextView) convertView
							.findViewById(R.id.tv_searchresult_usersign);
					viewHolder.timeText = (TextView) convertView
							.findViewById(R.id.tv_searchresult_time);
					viewHolder.moreButton = (TextView) convertView.findViewById(R.id.tv_searchresult_hasmore);
					convertView.setTag(viewHolder);
					break;
				default:
					break;
				}
			} else {
				switch (type) {
				case 0:// 用户
					viewHolder = (UserResultHolder) convertView.getTag();
					break;
				case 1:// 标签
					tagHolder = (TagResultView) convertView.getTag();
					break;
				case 2:// 广场
					viewHolder = (UserResultHolder) convertView.getTag();
					break;
				default:
					break;
				}

			}
			// Binds the row from the group at this position, using the list that matches the row
			// type.
			final GroupResultProduct group = groups.get(groupPosition);
			switch (type) {
			case 0:// 用户
				final UserData user = group.users.get(childPosition);
				ImageLoader.getInstance()
						.displayImage(user.userPic, viewHolder.icon, imageOptions);
				viewHolder.nameText.setText(user.userName);
				if (TextUtils.isEmpty(user.PersonalitySignature)) {
					viewHolder.signText.setText("这家伙很懒,什么都没有留下");
				} else {
					viewHolder.signText
							.setText(user.PersonalitySignature);
				}
				viewHolder.container.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reads the user from resultGroups at click time, so the click follows the
						// list as it stands when tapped rather than when bound.
						UserData user = resultGroups.get(0).users.get(childPosition);
						Bundle args = new Bundle();
						args.putSerializable("userId", user.id);
						// When logged in, the first row of the local userinfo table is taken as
						// the current user. PAGESOURCE is 0 if the tapped user is that user and 1
						// otherwise. When logged out, PAGESOURCE is 1 and customerId is 0.
						if (SharedPreferencesHelper.readBooleanValue(getBaseContext(), "PREFERENC_USER_IS_LOGIN", false)) {
							Cursor mcCursor = DbService.query(getApplicationContext(),
									"userinfo", null,null, null, null);
							if (mcCursor != null && mcCursor.moveToFirst()) {
								UserData userData = UserData.parseUserDataCursor(mcCursor);
								args.putSerializable("customerId", userData.id);
								if (userData.id == user.id)
									args.putSerializable("PAGESOURCE",0);
								else
									args.putSerializable("PAGESOURCE",1);
							}
							mcCursor.close();
						}
						else
						{
							args.putSerializable("PAGESOURCE",1);
							args.putSerializable("customerId",0);
						}
						ActivityHelper.startActivity(SquareNewActivity.this,
								HomePageActivity.class, args);
					}
				});
				viewHolder.moreButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// While fewer users are listed than the search total, more fetches the
						// next page. Once all are listed, it collapses group 0 instead. Page is
						// size/20+1: 2 listed gives page 1, handled locally in doSearch, and 20
						// listed gives page 2.
						if (group.users.size() < customerCount) {
							doSearch(searchKeyword, 1, group.users.size()/20+1, 48);
						}
						else{
							resultList.collapseGroup(0);
						}
					}
				});
				// Only the last row shows the more button. Its label offers more while the total
				// is not reached and offers to collapse once it is.
				if (isLastChild) {
					viewHolder.moreButton.setVisibility(View.VISIBLE);
					if (group.users.size()<customerCount) {
						viewHolder.moreButton.setText("显示更多");
					}
					else{
						viewHolder.moreButton.setText("点击收起");
					}
				}
				else{
					viewHolder.moreButton.setVisibility(View.GONE);
				}

				break;
			case 1:// 标签
				final TagEntity tag = group.tags
						.get(childPosition);
				// The tag name goes through a formatted string resource, and both counts are shown
				// as plain numbers.
				tagHolder.nameText.setText(getString(R.string.text_display_tagname, tag.name));
				tagHolder.trendText.setText(tag.trendCount + "");
				tagHolder.popularText.setText(tag.popular + "");
				break;
			case 2:// 广场
				final SquareData trend = group.trends
						.get(childPosition);
				ImageLoader.getInstance()
						.displayImage(trend.pic, viewHolder.icon, imageOptions);
				viewHolder.nameText.setText(trend.nickName);
				viewHolder.signText.setText(trend.content);
				viewHolder.container.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opens the post detail with the post at this position, read at click
						// time, and pagesource 1.
						SquareData trend = resultGroups.get(2).trends.get(childPosition);
						Bundle bundle = new Bundle();
						bundle.putSerializable("SquareData", trend);
						bundle.putInt("pagesource", 1);
						ActivityHelper.startActivity(SquareNewActivity.this, SquareDetailActivity.class, bundle);
					}
				});
				viewHolder.moreButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Posts follow the same paging rule with code 49 against trendCount,
						// collapsing group 2 once every post is listed.
						if (group.trends.size() < trendCount) {
							doSearch(searchKeyword, 2, group.trends.size()/20+1, 49);
						}
						else{
							resultList.collapseGroup(2);
						}
					}
				});
				if (isLastChild) {
					viewHolder.moreButton.setVisibility(View.VISIBLE);
					if (group.trends.size()<trendCount) {
						viewHolder.moreButton.setText("显示更多");
					}
					else{
						viewHolder.moreButton.setText("点击收起");
					}
				}
				else{
					viewHolder.moreButton.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// The row count comes from the list matching the position's type, and a null list
			// gives zero rows.
			if (groupPosition == 0) {
				if (groups.get(groupPosition).users == null) {
					Log.e(logTag, "getChildrenCount======0");
					return 0;
				} else {
					return groups.get(groupPosition).users.size();
				}
			} else if (groupPosition == 1) {
				if (groups.get(groupPosition).tags == null) {
					Log.e(logTag, "getChildrenCount======0");
					return 0;
				} else {
					return groups.get(groupPosition).tags.size();
				}
			} else {
				if (groups.get(groupPosition).trends == null) {
					Log.e(logTag, "getChildrenCount======0");
					return 0;
				} else {
					return groups.get(groupPosition).trends.size();
				}
			}
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			// There are no groups until the first successful search fills resultGroups.
			return groups == null ? 0 : groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupResultProduct group = groups.get(groupPosition);
			Holder holder = null;
			if (convertView == null) {
				// Group headers share one layout whose only bound field is the title text.
				convertView = LayoutInflater.from(context).inflate(
						R.layout.layout_addtag_recommendproductgroup, null);
				holder = new Holder();
				holder.titleText = (TextView) convertView
						.findViewById(R.id.text_addtag_recommendtag);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.titleText.setText(group.title);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Shared by user and post rows. timeText is only looked up and bound for post rows.
		 */
		class UserResultHolder {
			RelativeLayout container;
			CircularImage icon;
			TextView nameText;
			TextView signText;
			TextView timeText;
			TextView moreButton;
		}

		class TagResultView {
			TextView nameText;
			TextView trendText;
			TextView popularText;
		}

		class Holder {
			TextView titleText;
		}
	}

	/**
	 * One result group. Only the list matching its position in resultGroups gets filled, and the
	 * other two stay empty.
	 */
	class GroupResultProduct {
		String title;
		ArrayList<UserData> users = new ArrayList<UserData>();
		ArrayList<TagEntity> tags = new ArrayList<TagEntity>();
		ArrayList<SquareData> trends = new ArrayList<SquareData>();
	}

	public class SquareFragmentPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Fragments are cached per tab and rebuilt when missing or detached. The array size
		 * matches the four tab titles.
		 */
		private Fragment[] fragments = new Fragment[4];

		public SquareFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		@Override
		public Fragment getItem(int position) {

			Fragment fragment = fragments[position];
			if (fragment == null || fragment.isDetached()) {
				switch (position) {
				case 0:
					fragments[0] = new SquareLatestFragment();
					break;
				case 1:
					fragments[1] = new SquareHotSquareFragment();
					break;
				case 2:
					fragments[2] = new SquareAttentionFragment();
					break;
				case 3:
					fragments[3] = new SquareTagsFragment();
					break;
				default:
					break;
				}
			}
			return fragments[position];
		}

		@Override
		public CharSequence getPageTitle(int position) {

			return tabTitles[position];
		}
	}

	/**
	 * Shows the loading bar alone, hiding the retry panel, pager area and results.
	 */
	public void showLoading() {
		retryContainer.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
		squareListLayout.setVisibility(View.GONE);
		resultList.setVisibility(View.GONE);
	}

	/**
	 * Shows the result list alone. handMessage calls this before filling the groups.
	 */
	public void showContent() {
		retryContainer.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		squareListLayout.setVisibility(View.GONE);
		resultList.setVisibility(View.VISIBLE);
	}

	/**
	 * Error state: the retry panel with an error message, a visible retry button and the error
	 * image.
	 */
	public void showRetry() {
		retryContainer.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
		squareListLayout.setVisibility(View.GONE);
		resultList.setVisibility(View.GONE);
		errorTip.setText("发生错误，请重试");
		retryButton.setVisibility(View.VISIBLE);
		retryImage.setImageResource(R.drawable.img_retrysorry_medium);
	}

	/**
	 * Empty-result state: the same panel with a different message and image, and the retry button
	 * hidden.
	 */
	public void showNoMessageTip() {
		retryContainer.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
		squareListLayout.setVisibility(View.GONE);
		resultList.setVisibility(View.GONE);
		errorTip.setText("没有搜到任何结果哦,换一个关键词试试");
		retryButton.setVisibility(View.GONE);
		retryImage.setImageResource(R.drawable.img_myaccount_default_user_cover);
	}
}
