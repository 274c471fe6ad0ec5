/*
 * Shows a paged list of the users a given user follows, with pull-down refresh, pull-up paging, a
 * link from each row to that user's home page and a follow/unfollow button on each row. doBefore
 * reads the intent extras into targetUser and currentUserId, and onResume then loads page 1
 * through getMyFollowListData. Replies come back through handMessage, which routes them by request
 * id: 35 goes to displayMyFollowListData, 29 to doFollowHandle and 34 to doCancelFollowHandle. Row
 * views carry HashMap tags that onClick reads to decide between opening a home page and toggling
 * follow. page, hasNextPage and userList hold the paging state, while requestEnabled, followButton
 * and clickedUser track the follow toggle whose reply is pending.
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

/**
 * @ClassName: MyFollowActivity
 * @Description: 我的关注
 */
public class MyFollowActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = MyFollowActivity.class.getSimpleName();
    private ImageView backButton;
    protected ProgressBar loadingProgress;
    protected View retryContainer;
    protected View retryButton;
    protected TextView netErrorTip;
    protected ImageView retryImage;
    PullToRefreshListView followListView;
    private MyFollowListAdapter adapter;
    /**
     * Rows on screen; replaced by the parsed list when page 1 arrives and appended to for later
     * pages, and the adapter holds this same reference.
     */
    private ArrayList<UserData> userList;
    /**
     * 1-based page number sent with each list request; pull-down, retry and onResume reset it to
     * 1, and pull-up increments it only when hasNextPage is true.
     */
    int page = 1;
    /**
     * Taken from the "next" field of the last successful reply; it is false until one arrives, so
     * an early pull-up sends no request.
     */
    boolean hasNextPage = false;

    /**
     * User whose follow list is shown; its id goes into every list request as "id".
     */
    private UserData targetUser;
    /**
     * Viewer id sent as "userId"; it comes from the "customerId" extra when pageSource is 1 and
     * otherwise equals targetUser.id.
     */
    private int currentUserId;
    private int pageSource = 0;
    /**
     * Button and user from the last follow-button tap; the follow reply handlers update these two,
     * not the row of the original request.
     */
    private Button followButton;
    private UserData clickedUser;
    /**
     * Cleared when a follow or unfollow request is sent and set again when its send fails or its
     * reply is handled; while it is false, doFollow and doCancelFollow send nothing.
     */
    private boolean requestEnabled = true;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_my_follow;
    }

    @Override
    public void doBefore() {
        super.doBefore();

        // The "userData" extra must be present even when pageSource is 1, because targetUser.id is
        // used in every list request.
        targetUser = (UserData) getIntent().getExtras().getSerializable("userData");

        pageSource = getIntent().getExtras().getInt("PAGESOURCE");

        if (pageSource == 1) {
            currentUserId = getIntent().getExtras().getInt("customerId");
        } else {
            currentUserId = targetUser.id;
        }
    }

    @Override
    public void doInitSubViews(View contentView) {
        backButton = (ImageView) findViewById(R.id.back_btn);
        loadingProgress = (ProgressBar) contentView.findViewById(R.id.loading);
        retryContainer = contentView.findViewById(R.id.retry_container);
        retryButton = contentView.findViewById(R.id.retry_btn);
        netErrorTip = (TextView) contentView.findViewById(R.id.net_error_tip);
        retryImage = (ImageView) contentView.findViewById(R.id.retry_image);
        followListView = (PullToRefreshListView) findViewById(R.id.list_my_follow);

        // BOTH enables pull-down (refresh) and pull-up (next page) on the same list.
        followListView.setMode(PullToRefreshBase.Mode.BOTH);
        followListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                getMyFollowListData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                // With no next page no request is sent and no reply will end the pull, so
                // delayFewer closes the indicator instead.
                if (hasNextPage) {
                    page++;
                    getMyFollowListData();
                } else {
                    delayFewer();

                    ToasterHelper.showShort(MyFollowActivity.this, "没有更多数据了", android.R.drawable.ic_dialog_info);
                }

            }

        });
        // onClick tells these two buttons apart by view id.
        addOnClickListener(backButton, retryButton);

    }

    @Override
    public void doInitData() {
        // The adapter starts with its own empty list until the first setData.
        userList = new ArrayList<UserData>();
        adapter = new MyFollowListAdapter(this);
        followListView.setAdapter(adapter);
        // Loading stays visible until the first reply switches to content, retry or the empty tip.
        showLoading();
        // 修改对应activity的状态栏颜色。
        setStatusBarColor(R.color.titlebar_bg);
    }

    /**
     * Posts onRefreshComplete one second after the call on a Handler created on the calling
     * thread; it runs after every list reply and after send failures so the pull indicator never
     * stays stuck.
     */
    final void delayFewer() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                followListView.onRefreshComplete();
            }
        }, 1000);
    }

    public void getMyFollowListData() {

        // Request id 35 routes the reply to displayMyFollowListData; for example targetUser.id 7,
        // currentUserId 3 and page 2 give "/customer/getFollower?id=7&userId=3&page=2". A false
        // return means nothing was sent, so the retry screen is shown.
        if (!sendRequest(0, 35,
                String.format("/customer/getFollower?id=%1$s&userId=%2$s&page=%3$s", targetUser.id, currentUserId, page))) {
            // 网络连接失败提示。
            ToasterHelper.showShort(MyFollowActivity.this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
            showRetry();
            delayFewer();
        }
    }

    /**
     * 显示服务端返回的我的关注列表信息
     */
    public void displayMyFollowListData(JSONObject jobj) {
        try {
            int code = jobj.getInt("code");
            // Only code 101 counts as success; any other code shows the retry screen.
            if (101 == code) {
                showContent();
                JSONObject dataObj = jobj.getJSONObject("data");
                hasNextPage = dataObj.getBoolean("next");

                // 解析数据存入到我的关注列表
                ArrayList<UserData> retData = UserData.parseUserDataInfoList(dataObj.getJSONArray("list"));

                // Page 1 replaces the rows: after pages 1 and 2 of 10 rows each, userList holds
                // 20, and a pull-down leaves only the 10 new ones. An empty page 1 shows the empty
                // tip, while an empty later page adds nothing.
                if (1 == page) {
                    // 列表清空，重新添加；
                    userList.clear();
                    userList = retData;
                    if (userList.size() == 0) {
                        showNoFollowTip();
                    }
                } else {
                    userList.addAll(retData);

                }
                // The same list reference is handed over, so the adapter redraws from userList.
                adapter.setData(userList);
            } else {
                // 加载失败显示提示
                showRetry();
            }

        } catch (JSONException e) {
            // A malformed reply is only logged and the screen keeps its current state.
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // This requests on every resume, including the first after doInitData, starting again
        // from page 1.
        page = 1;
        getMyFollowListData();
    }

    @Override
    public void onBackPressed() {
        // Finishes first, then sets the slide-out-right exit animation.
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        // Row views carry a map keyed 1 (open home page) or 2 (toggle follow), as set in getView;
        // an untagged view skips straight to the id switch.
        Object tag = v.getTag();

        if (tag != null) {

            HashMap<Integer, Object> map = (HashMap<Integer, Object>) tag;

            if (map.containsKey(1))/* 头像，昵称，签名跳转至该用户首页 */{
                goToHomePage(((UserData) map.get(1)).id);
            } else if (map.containsKey(2))/* 关注/已关注 */{
                // Whether to unfollow or follow is decided from the user's current follow flag.
                followButton = (Button) (v);
                clickedUser = (UserData) map.get(2);
                if (clickedUser.follow) {
                    /* 取消关注 */doCancelFollow((UserData) map.get(2));
                } else {
                    /* 关注 */doFollow((UserData) map.get(2));
                }
            }
        }

        switch (v.getId()) {
        case R.id.back_btn:/* 返回 */
            onBackPressed();
            break;

        case R.id.retry_btn:/* 重新加载 */
            // Retry always reloads from page 1.
            page = 1;
            getMyFollowListData();
            break;
        default:
            break;
        }
    }

    @Override
    public void handMessage(int requestId, JSONObject jobj) {
        // A null reply is ignored entirely, so none of the handlers below run for it.
        if (null != jobj) {
            // These ids match the ones passed to sendRequest by getMyFollowListData (35), doFollow
            // (29) and doCancelFollow (34).
            switch (requestId) {
            case 35:
                displayMyFollowListData(jobj);
                // Runs after every non-null list reply, success or not, to close the pull
                // indicator.
                delayFewer();
                break;

            case 29:
                // 关注
                doFollowHandle(jobj);
                break;

            case 34:
                // 取消关注
                doCancelFollowHandle(jobj);
                break;

            default:
                break;
            }
        }
    }

    /**
     * 显示加载中界面
     */
    public void showLoading() {
        // Every show method sets all three areas, so only one of loading, list and retry container
        // is visible at a time.
        retryContainer.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);
        followListView.setVisibility(View.GONE);
    }

    /**
     * 显示正常信息的内容界面
     */
    public void showContent() {
        retryContainer.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
        followListView.setVisibility(View.VISIBLE);

    }

    /**
     * 显示加载错误界面提示
     */
    public void showRetry() {
        // showRetry and showNoFollowTip share this container and differ only in text, image and
        // whether the retry button shows.
        retryContainer.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
        followListView.setVisibility(View.GONE);
        netErrorTip.setText("发生错误，请重试");
        retryButton.setVisibility(View.VISIBLE);
        retryImage.setImageResource(R.drawable.img_retrysorry_medium);
    }

    /**
     * 显示关注列表为空时
     */
    public void showNoFollowTip() {
        retryContainer.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
        followListView.setVisibility(View.GONE);
        netErrorTip.setText("关注列表空空如也");
        retryButton.setVisibility(View.GONE);
        retryImage.setImageResource(R.drawable.img_myaccount_default_user_cover);
    }

    /**
     * 跳转至用户首页
     */
    public void goToHomePage(int targetUserId) {
        Bundle bundle = new Bundle();
        // If this screen was opened for another user (pageSource 1) and the viewer taps
        // themselves, only PAGESOURCE 0 is passed. For example, with currentUserId 3, tapping user
        // 9 passes userId 9, customerId 3 and PAGESOURCE 1.
        if (pageSource == 1 && targetUserId == currentUserId) {
            bundle.putInt("PAGESOURCE", 0);
        } else {
            bundle.putInt("userId", targetUserId);
            bundle.putInt("customerId", currentUserId);
            bundle.putInt("PAGESOURCE", 1);
        }
        ActivityHelper.startActivity(this, HomePageActivity.class, bundle);
    }

    /* 关注 */
    public void doFollow(UserData userData) {

        if (requestEnabled) {
            requestEnabled = false;
            // Request id 29 routes the reply to doFollowHandle.
            if (!sendRequest(0, 29,
                    String.format("/customer/follow?id=%1$s&userId=%2$s", userData.id, currentUserId))) {
                requestEnabled = true;
                ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
            }
        }

    }

    /* 关注回调函数 */
    public void doFollowHandle(JSONObject jobj) {
        requestEnabled = true;
        try {
            if (101 == jobj.getInt("code")) {
                // On success the flag and button change in place without reloading the list;
                // because the flag is on the UserData, a later getView draws the same state.
                clickedUser.follow = true;
                followButton.setText(R.string.my_followed);
                followButton.setBackgroundResource(R.drawable.img_buttonbg_black);

                Bundle bundle = new Bundle();
                bundle.putInt("userId", clickedUser.id);
                // Event 32 carries the followed user's id to other EventBus subscribers.
                EventBus.getEventBus().post(new BasePostEvent(32, bundle));
            } else {
                // Failure codes show the server's "message" text.
                ToasterHelper.showShort(this, jobj.getString("message"), android.R.drawable.ic_dialog_info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* 取消关注 */
    public void doCancelFollow(UserData userData) {

        if (requestEnabled) {
            requestEnabled = false;
            // Request id 34 routes the reply to doCancelFollowHandle.
            if (!sendRequest(0, 34,
                    String.format("/customer/cancelFollow?id=%1$s&userId=%2$s", userData.id, currentUserId))) {
                requestEnabled = true;
                // 网络连接失败提示。
                ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);

            }
        }

    }

    /* 取消关注回调函数 */
    public void doCancelFollowHandle(JSONObject jobj) {
        requestEnabled = true;

        try {
            if (101 == jobj.getInt("code")) {
                // Mirrors doFollowHandle: the flag is cleared, the button is reset to its red
                // follow look, and event 33 carries the user id.
                clickedUser.follow = false;
                followButton.setText(R.string.my_follow);
                followButton.setBackgroundResource(R.drawable.img_buttonbg_red);

                Bundle bundle = new Bundle();
                bundle.putInt("userId", clickedUser.id);
                EventBus.getEventBus().post(new BasePostEvent(33, bundle));
            } else {
                ToasterHelper.showShort(this, jobj.getString("message"), android.R.drawable.ic_dialog_info);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    class MyFollowListAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<UserData> items;
        private DisplayImageOptions displayOptions = null;

        class holderView {
            ImageView icon;
            TextView nickName;
            TextView signature;
            Button followButton;
        }

        /**
         * Stores the given reference without copying, so later changes to that list show up on the
         * next redraw.
         */
        public void setData(ArrayList<UserData> data) {
            items = data;
            notifyDataSetChanged();
        }

        public MyFollowListAdapter(Context context) {
            super();
            this.context = context;

            displayOptions = DisplayImageOptionsHelper.getDefaultUserIconDisplayImageOptions();
            items = new ArrayList<UserData>();
        }

        @Override
        public int getCount() {
            // Treats a null list as empty.
            return items != null ? items.size() : 0;
        }

        @Override
        public UserData getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            holderView holder;
            View view = convertView;
            // A new row is inflated once and its holder is cached in the tag; recycled rows reuse
            // that holder, so every field below is set again on each bind.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.layout_my_follow_list_item, null);
                holder = new holderView();
                holder.icon = (ImageView) view.findViewById(R.id.img_my_follow_user_icon);
                holder.nickName = (TextView) view.findViewById(R.id.tv_my_follow_nick_name);
                holder.signature = (TextView) view.findViewById(R.id.tv_my_follow_signature);

                holder.followButton = (Button) view.findViewById(R.id.btn_my_fans_follw);
                view.setTag(holder);
            } else {
                holder = (holderView) view.getTag();
            }

            UserData user = getItem(position);
            ImageLoader.getInstance().displayImage(user.userPic, holder.icon, displayOptions);

            holder.nickName.setText(user.userName);

            // Users without a signature get the fallback text.
            if (StringHelper.isEmpty(user.PersonalitySignature)) {
                holder.signature.setText("这个家伙很懒，什么东西都没留下...");
            } else {
                holder.signature.setText(user.PersonalitySignature);
            }

            if (user.follow) {
                holder.followButton.setBackgroundResource(R.drawable.img_buttonbg_black);
                holder.followButton.setText(R.string.my_followed);
            } else {
                holder.followButton.setBackgroundResource(R.drawable.img_buttonbg_red);
                holder.followButton.setText(R.string.my_follow);
            }

            // The viewer's own row gets no follow button.
            if (user.id == currentUserId) {
                holder.followButton.setVisibility(View.GONE);
            } else {
                holder.followButton.setVisibility(View.VISIBLE);
            }

            // Fresh tag maps on each bind keep recycled views pointing at the current user: key 1
            // opens the home page and key 2 toggles follow in onClick.
            HashMap<Integer, Object> map = new HashMap<Integer, Object>();
            map.put(1, user);
            holder.icon.setTag(map);
            holder.icon.setOnClickListener(MyFollowActivity.this);
            holder.nickName.setTag(map);
            holder.nickName.setOnClickListener(MyFollowActivity.this);
            holder.signature.setTag(map);
            holder.signature.setOnClickListener(MyFollowActivity.this);

            HashMap<Integer, Object> followButtonMap = new HashMap<Integer, Object>();
            followButtonMap.put(2, user);
            holder.followButton.setTag(followButtonMap);
            holder.followButton.setOnClickListener(MyFollowActivity.this);

            return view;
        }
    }
}
