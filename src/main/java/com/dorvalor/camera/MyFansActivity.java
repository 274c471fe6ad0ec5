/*
 * Shows a paged, pull-to-refresh list of one user's fans and lets the viewer follow or unfollow
 * each fan. doBefore reads the profile owner and the viewer id from the intent. Each onResume
 * reloads page 1 with request 33, and handMessage routes the replies for 33 (list), 29 (follow)
 * and 34 (unfollow). Each row tags its views with a one-entry map whose key picks the action: 1
 * opens that user's home page and 2 toggles following. canRequest, pendingUser and followButton
 * carry a single follow request from the click to its reply.
 */
package com.dorvalor.camera;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.entity.UserData;
import com.dorvalor.camera.eventbus.BasePostEvent;
import com.dorvalor.camera.eventbus.EventBus;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.util.StringHelper;
import com.dorvalor.camera.util.ToasterHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFansActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = MyFansActivity.class.getSimpleName();

    private ImageView backButton;               // 返回按钮

    PullToRefreshListView fansList;             // 我的粉丝

    private ArrayList<UserData> fansData;       // 粉丝数据源

    // ////// 加载
    protected ProgressBar loadingBar;           // 加载框

    protected View retryContainer;              // 重试容器

    protected View retryButton;                 // 重试按钮

    protected TextView netErrorTip;             // 错误提示

    protected ImageView retryImage;             // 重试图标框

    private MyFansListAdapter adapter;

    /**
     * The viewer's id: the "customerId" extra when PAGESOURCE is 1, otherwise the profile owner's
     * own id.
     */
    private int currentUserId;                // 当前登录用户Id

    /**
     * Owner of the fans list; its id is the id parameter of the list request.
     */
    private UserData userData;

    /**
     * Row button of the follow request in flight; its reply handler restyles this button directly.
     */
    private Button followButton;

    /**
     * User whose follow flag the pending reply updates in place.
     */
    private UserData pendingUser;

    /**
     * One-based page number; pull-down, retry and resume reset it to 1, and pull-up raises it.
     */
    int page = 1;

    /**
     * Copied from the reply's "next" flag and checked before any pull-up request.
     */
    boolean hasNextPage = false;               // 有下一页

    /**
     * Value 1 changes where currentUserId comes from and how goToHomePage builds its bundle.
     */
    private int pageSource = 0;

    /**
     * Cleared when a follow or unfollow is sent and set again on its reply or on a send failure,
     * so a second tap cannot start a parallel request.
     */
    private boolean canRequest = true;         // 防止多次提交

    /**
     * Ends the pull-to-refresh animation one second later. It is called after a list reply, after
     * a send failure, and when pull-up finds no next page.
     */
    final void delayFewer() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                fansList.onRefreshComplete();
            }
        }, 1000);
    }

    /**
     * Code 101 shows the list. Page 1 replaces the data and shows the empty tip when there are no
     * fans; later pages append, e.g. 20 rows plus 10 from page 2 give 30. Any other code shows the
     * retry view.
     */
    public void displayMyFansListData(JSONObject msg) {
        try {
            if (101 == msg.getInt("code")) {
                showContent();
                JSONObject jsonObject = msg.getJSONObject("data");
                hasNextPage = jsonObject.getBoolean("next");
                ArrayList<UserData> list = UserData.parseUserDataInfoList(jsonObject.getJSONArray("list"));
                if (1 == page) {
                    fansData.clear();
                    fansData = list;
                    if (fansData.size() == 0) {
                        showNoFansTip();
                    }
                } else {
                    fansData.addAll(list);
                }
                // The adapter keeps this same list object, so the next page's addAll changes its
                // rows; setData also notifies the list view.
                adapter.setData(fansData);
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
        // Requires extras holding a serializable "userData"; PAGESOURCE defaults to 0 when
        // missing.
        userData = (UserData) getIntent().getExtras().getSerializable("userData");

        pageSource = getIntent().getExtras().getInt("PAGESOURCE");
        if (pageSource == 1) {
            currentUserId = getIntent().getExtras().getInt("customerId");
        } else {
            currentUserId = userData.id;
        }
    }

    public void doCancelFollow(UserData userData) {
        if (canRequest) {
            canRequest = false;
            // id is the fan and userId the viewer, e.g. fan 12 and viewer 5 give
            // "/customer/cancelFollow?id=12&userId=5"; the reply arrives as what 34.
            boolean flag = sendRequest(0, 34, String.format("/customer/cancelFollow?id=%1$s&userId=%2$s",
                    userData.id, currentUserId));
            if (!flag) {
                canRequest = true;
                ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
            }
        }
    }

    public void doCancelFollowHandle(JSONObject msg) {
        // canRequest is released before parsing, so a malformed reply does not block further taps.
        canRequest = true;
        try {
            // On success only the pending row's flag and button change, without reloading the
            // list; event 33 carries the unfollowed user's id to other listeners.
            if (101 == msg.getInt("code")) {
                pendingUser.follow = false;
                followButton.setText(R.string.my_follow);
                followButton.setBackgroundResource(R.drawable.img_buttonbg_red);
                Bundle bundle = new Bundle();
                bundle.putInt("userId", pendingUser.id);
                EventBus.getEventBus().post(new BasePostEvent(33, bundle));
            } else {
                ToasterHelper.showShort(this, msg.getString("message"), android.R.drawable.ic_dialog_info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void doFollow(UserData userData) {
        if (canRequest) {
            canRequest = false;
            boolean flag = sendRequest(0, 29, String.format("/customer/follow?id=%1$s&userId=%2$s",
                    userData.id, currentUserId));
            if (!flag) {
                canRequest = true;
                ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
            }
        }
    }

    public void doFollowHandle(JSONObject msg) {
        canRequest = true;
        try {
            // Mirrors the unfollow handler: it sets the flag, shows the followed style, and posts
            // event 32 with the user's id.
            if (101 == msg.getInt("code")) {
                pendingUser.follow = true;
                followButton.setText(R.string.my_followed);
                followButton.setBackgroundResource(R.drawable.img_buttonbg_black);
                Bundle bundle = new Bundle();
                bundle.putInt("userId", pendingUser.id);
                EventBus.getEventBus().post(new BasePostEvent(32, bundle));
            } else {
                ToasterHelper.showShort(this, msg.getString("message"), android.R.drawable.ic_dialog_info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_my_fans;
    }

    @Override
    public void doInitData() {
        // The list starts empty; the adapter holds its own empty list until the first setData.
        fansData = new ArrayList<UserData>();
        adapter = new MyFansListAdapter(this);
        fansList.setAdapter(adapter);
        showLoading();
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
        fansList = (PullToRefreshListView) findViewById(R.id.list_my_fans);
        // BOTH enables pull-down to reload and pull-up to load the next page.
        fansList.setMode(PullToRefreshBase.Mode.BOTH);
        fansList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                getMyFansListData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 下一页
                if (hasNextPage) {
                    page = page + 1;
                    getMyFansListData();
                } else {
                    // No request is sent in this case, so the indicator has to be released here.
                    delayFewer();
                    ToasterHelper.showShort(MyFansActivity.this, "没有更多数据了", android.R.drawable.ic_dialog_info);
                }
            }
        });
        addOnClickListener(backButton, retryButton);
    }

    public void goToHomePage(int userId) {
        Bundle bundle = new Bundle();
        // When the viewer came in as PAGESOURCE 1 and tapped their own row, only PAGESOURCE 0 is
        // passed; any other tap passes the target, the viewer and PAGESOURCE 1.
        if (pageSource == 1 && userId == currentUserId) {
            bundle.putInt("PAGESOURCE", 0);
        } else {
            bundle.putInt("userId", userId);
            bundle.putInt("customerId", currentUserId);
            bundle.putInt("PAGESOURCE", 1);
        }
        ActivityHelper.startActivity(this, HomePageActivity.class, bundle);
    }

    @Override
    public void handMessage(int what, JSONObject msg) {
        // A null reply is ignored, which leaves the refresh indicator running.
        if (msg != null) {
            switch (what) {
                case 33:
                    displayMyFansListData(msg);
                    delayFewer();
                    break;
                case 29:
                    doFollowHandle(msg);
                    break;
                case 34:
                    doCancelFollowHandle(msg);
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
    public void onClick(View view) {

        // 动态点击页面之间的跳转
        Object temp = view.getTag();
        // Only row views carry a tag; the back and retry buttons have none and fall through to the
        // id switch.
        if (temp != null) {
            HashMap<Integer, UserData> tempData = (HashMap<Integer, UserData>) temp;
            if (tempData.containsKey(1)) {
                goToHomePage(tempData.get(1).id);
            } else if (tempData.containsKey(2) && canRequest) {
                followButton = (Button) view;
                pendingUser = tempData.get(2);
                // The current flag picks the call: a followed user gets unfollowed, anyone else
                // gets followed.
                if (pendingUser.follow) {
                    doCancelFollow(tempData.get(2));
                } else {
                    doFollow(tempData.get(2));
                }
            }
        }

        switch (view.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;
            case R.id.retry_btn:

                // 重新请求数据
                page = 1;
                getMyFansListData();

                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first, and reloads page 1, which replaces the list.
        page = 1;
        getMyFansListData();
    }

    public void getMyFansListData() {
        boolean flag = sendRequest(0, 33, String.format("/customer/getFans?id=%1$s&userId=%2$s&page=%3$s",
                userData.id, currentUserId, page));
        if (!flag) {
            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
            // A send failure hides the list behind the retry view and also stops the refresh
            // animation.
            showRetry();
            delayFewer();
        }
    }

    public void showContent() {
        retryContainer.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        fansList.setVisibility(View.VISIBLE);
    }

    public void showLoading() {
        retryContainer.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        fansList.setVisibility(View.GONE);
    }

    /**
     * Reuses the retry container as the empty state, hiding its retry button and swapping the text
     * and image.
     */
    public void showNoFansTip() {
        retryContainer.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        fansList.setVisibility(View.GONE);
        netErrorTip.setText("粉丝列表空空如也");
        retryButton.setVisibility(View.GONE);
        retryImage.setImageResource(R.drawable.img_myaccount_default_user_cover);
    }

    public void showRetry() {
        retryContainer.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        fansList.setVisibility(View.GONE);
        netErrorTip.setText("发生错误，请重试");
        retryButton.setVisibility(View.VISIBLE);
        retryImage.setImageResource(R.drawable.img_retrysorry_medium);
    }

    class MyFansListAdapter extends BaseAdapter {

        private Context context;

        private ArrayList<UserData> items;

        private DisplayImageOptions options = null;

        public MyFansListAdapter(Context context) {
            this.context = context;
            options = DisplayImageOptionsHelper.getDefaultUserIconDisplayImageOptions();
            items = new ArrayList<UserData>();
        }

        @Override
        public int getCount() {
            // Returns 0 if setData was given null.
            return items != null ? items.size() : 0;
        }

        @Override
        public UserData getItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View-holder pattern: the child views are looked up once per inflated row and kept in
            // its tag for reuse.
            holderView holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_my_fans_list_item, null);
                holder = new holderView();
                holder.avatar = (ImageView) convertView.findViewById(R.id.img_my_fans_user_icon);
                holder.nickName = (TextView) convertView.findViewById(R.id.tv_my_fans_nick_name);
                holder.signature = (TextView) convertView.findViewById(R.id.tv_my_fans_signature);
                holder.followButton = (Button) convertView.findViewById(R.id.btn_my_fans_follw);
                convertView.setTag(holder);
            } else {
                holder = (holderView) convertView.getTag();
            }

            UserData data = getItem(position);

            ImageLoader.getInstance().displayImage(data.userPic, holder.avatar, this.options);
            holder.nickName.setText(data.userName);                                                      // 用户昵称

            if (StringHelper.isEmpty(data.PersonalitySignature)) {
                holder.signature.setText("这个家伙很懒，什么东西都没留下...");                                   // 个性签名
            } else {
                holder.signature.setText(data.PersonalitySignature);                                     // 个性签名
            }

            if (data.follow) {
                holder.followButton.setBackgroundResource(R.drawable.img_buttonbg_black);                   // 已关注
                holder.followButton.setText(R.string.my_followed);
            } else {
                holder.followButton.setBackgroundResource(R.drawable.img_buttonbg_red);                      // 未关注
                holder.followButton.setText(R.string.my_follow);
            }

            // The viewer's own row shows no follow button; the visibility is set both ways because
            // rows are recycled.
            if (data.id == currentUserId) {
                holder.followButton.setVisibility(View.GONE);
            } else {
                holder.followButton.setVisibility(View.VISIBLE);
            }

            // A fresh map is built on each bind, so recycled views always point at the item they
            // now show.
            HashMap<Integer, UserData> temp = new HashMap<Integer, UserData>();
            temp.put(1, data);
            holder.avatar.setTag(temp);
            holder.avatar.setOnClickListener(MyFansActivity.this);

            holder.nickName.setTag(temp);
            holder.nickName.setOnClickListener(MyFansActivity.this);

            holder.signature.setTag(temp);
            holder.signature.setOnClickListener(MyFansActivity.this);

            // A separate map keyed 2 tells onClick that this tap toggles following rather than
            // opening the home page.
            HashMap<Integer, UserData> temp1 = new HashMap<Integer, UserData>();
            temp1.put(2, data);
            holder.followButton.setTag(temp1);
            holder.followButton.setOnClickListener(MyFansActivity.this);
            return convertView;
        }

        /**
         * Keeps the caller's list by reference rather than copying it, then refreshes the view.
         */
        public void setData(ArrayList<UserData> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        class holderView {
            ImageView avatar;                       // 用户头像

            TextView nickName;                      // 用户昵称

            TextView signature;                     // 个人签名

            Button followButton;                    // 关注按钮
        }
    }
}
