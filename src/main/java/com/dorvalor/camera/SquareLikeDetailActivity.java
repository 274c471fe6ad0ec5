/*
 * Shows a paged, pull-to-refresh list of users who liked one trend, and lets the viewer open a
 * user's home page or follow or unfollow them. Requests go out with ids 32 (list), 29 (follow) and
 * 34 (unfollow), and handMessage routes the replies. Paging uses page and hasMore: pull-down and
 * onResume reload page 1, pull-up moves forward only when the server said there is more, and
 * failures step page back. A follow tap stores the row's button and user in followButton and
 * targetUser, and canToggleFollow blocks further taps until the reply updates them. The result is
 * posted on EventBus, and a type 21 event replaces the viewer's userId.
 */
package com.dorvalor.camera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广场详情点赞界面
 */
public class SquareLikeDetailActivity extends BaseActivity implements View.OnClickListener {
    protected ProgressBar loadingView;/*进度条*/
    protected View retryContainer;/*重试布局容器*/
    protected View retryButton;           /*重试按钮*/
    PullToRefreshListView likeListView;
    private ImageView backButton;
    private ArrayList<UserData> userList;
    private LikeListAdapter likeAdapter;
    /**
     * The user carried by the last type 21 event; its id becomes userId.
     */
    private UserData eventUser = null;
    /**
     * The button and user of the last follow tap, set in onClick and updated by the follow reply
     * handlers.
     */
    private Button followButton;
    private UserData targetUser;
    /**
     * trendId selects whose likes are listed; userId is the viewer, and 0 means not logged in.
     */
    private int trendId = 0;
    private int userId = 0;
    private String logTag = SquareLikeDetailActivity.class.getSimpleName();
    /**
     * 1-based page of the like list; hasMore mirrors the server's "next" flag.
     */
    int page = 1;
    boolean hasMore = false;
    /**
     * False while a follow or unfollow request is in flight, so a second tap sends nothing.
     */
    private boolean canToggleFollow = true;

    @Override
    public void doBefore() {
        super.doBefore();
        Intent intent = getIntent();
        trendId = intent.getIntExtra("trendId", 0);
        // Both default to 0 when the extra is missing, which makes follow actions send the user to
        // login.
        userId = intent.getIntExtra("userId", 0);
    }

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_square_like_detail;
    }

    @Override
    public void doInitData() {
        userList = new ArrayList<UserData>();
        likeAdapter = new LikeListAdapter(this);
        // likeListView must already be set by doInitSubViews, or this call fails.
        likeListView.setAdapter(likeAdapter);
        // The loading state stays until the first list reply or a network failure switches it.
        showLoading();
        setStatusBarColor(R.color.titlebar_bg);
    }

    @Override
    public void doInitSubViews(View parent) {
        backButton = (ImageView) findViewById(R.id.back_btn);
        loadingView = (ProgressBar) parent.findViewById(R.id.loading);
        retryContainer = parent.findViewById(R.id.retry_container);
        retryButton = parent.findViewById(R.id.retry_btn);
        likeListView = (PullToRefreshListView) findViewById(R.id.list_square_like_detail);
        // BOTH turns on both pull-down reload and pull-up paging.
        likeListView.setMode(Mode.BOTH);
        likeListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                page = 1;
                getLikeListData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                if (hasMore) {
                    page++;
                    getLikeListData();
                } else {
                    // Even with nothing left to load, the refresh indicator has to be closed, or
                    // it would keep spinning.
                    delayFewer();
                    ToasterHelper.showShort(SquareLikeDetailActivity.this, "\u6ca1\u6709\u66f4\u591a\u6570\u636e\u4e86", android.R.drawable.ic_dialog_info);
                }

            }
        });
        addOnClickListener(backButton, retryButton);
        // Registration is matched by unregister in onDestroy.
        EventBus.getEventBus().register(this);

    }

    @Override
    public void handMessage(int id, JSONObject jsonObject) {
        if (jsonObject != null) {
            Log.e(logTag, jsonObject.toString());
            switch (id) {
                case 32:
                    displayLikeListData(jsonObject);
                    // Called after every list reply, including failures, so the pull indicator
                    // always closes.
                    delayFewer();
                    break;
                case 29:
                    doFollowHandle(jsonObject);
                    break;
                case 34:
                    doCancelFollowHandle(jsonObject);
                    break;
            }
        }
    }

    public void displayLikeListData(JSONObject jsonObject) {
        try {
            // 101 marks success; any other code leaves the list as it is.
            int code = jsonObject.getInt("code");
            if (101 == code) {
                showContent();
                JSONObject dataJsonObject = jsonObject.getJSONObject("data");
                hasMore = dataJsonObject.getBoolean("next");
                JSONArray userJsonArray = dataJsonObject.getJSONArray("list");
                ArrayList<UserData> userData = UserData.parseUserDataInfoList(userJsonArray);
                // Page 1 replaces the list with the parsed users; later pages append, e.g. 20 rows
                // plus a page 2 of 20 gives 40.
                if (1 == page) {
                    userList.clear();
                    userList = userData;
                } else {
                    userList.addAll(userData);
                }
                // The adapter keeps this list reference and redraws from it.
                likeAdapter.setData(userList);
            } else if (page > 1) {
                // Steps page back so the next pull-up asks for the same page again, e.g. a failed
                // page 3 leaves page at 2.
                page--;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getLikeListData() {
        String urlPram = String.format("/customer/upCustomer?trendId=%1$s&userId=%2$s&page=%3$s", trendId, userId, page);
        Log.e(logTag, urlPram);
        // A false return means the request was not sent for lack of network; the reply otherwise
        // comes back as id 32.
        boolean isNetworkConnected = sendRequest(0, 32, urlPram);
        if (!isNetworkConnected) {
            ToasterHelper.showShort(this, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u6253\u5f00\u7f51\u7edc\u8bbe\u5907", android.R.drawable.ic_dialog_info);
            // Undoes the increment made by pull-up so the failed page is retried next time; page
            // never drops below 1.
            if (page > 1) {
                page--;
            }
            delayFewer();
            // Swaps the list for the retry container, whose button reloads page 1.
            showRetry();
        }
    }

    public void goToHomePage(int id) {
        Bundle bundle = new Bundle();
        // Another user's page gets PAGESOURCE 1 with both ids; the viewer's own id gets PAGESOURCE
        // 0 and no ids.
        if (userId != id) {
            bundle.putInt("PAGESOURCE", 1);
            bundle.putInt("customerId", this.userId);
            bundle.putInt("userId", id);
        } else {
            bundle.putInt("PAGESOURCE", 0);
        }
        ActivityHelper.startActivity(this, HomePageActivity.class, bundle);

    }

    public void doFollow(UserData user) {
        // Not logged in: shows a toast and opens MyLoginActivity with page source 3, sending no
        // request.
        if (userId == 0) {// 未登录
            Bundle bundle = new Bundle();
            ToasterHelper.showShort(this, "\u60a8\u5c1a\u672a\u767b\u5f55\uff0c\u8bf7\u767b\u5f55\u540e\u518d\u8fdb\u884c\u64cd\u4f5c",
                    android.R.drawable.ic_dialog_info);
            bundle.putInt(MyLoginActivity.pageSourceKey, 3);
            ActivityHelper.startActivity(this, MyLoginActivity.class, bundle);
        } else {// 执行关注
            if (canToggleFollow) {
                // The flag is cleared before sending and restored either here when sending fails
                // or in doFollowHandle when the reply arrives.
                canToggleFollow = false;
                String urlPram = String.format("/customer/follow?id=%1$s&userId=%2$s",
                        user.id, userId);
                Log.e(logTag, urlPram);
                boolean isNetworkConnected = sendRequest(0, 29, urlPram);
                if (!isNetworkConnected) {
                    ToasterHelper.showShort(this, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u6253\u5f00\u7f51\u7edc\u8bbe\u5907", android.R.drawable.ic_dialog_info);
                    canToggleFollow = true;
                }
            }
        }

    }

    public void doCancelFollow(UserData user) {
        // Same login redirect as in doFollow.
        if (userId == 0) {// 未登录
            Bundle bundle = new Bundle();
            ToasterHelper.showShort(this, "\u60a8\u5c1a\u672a\u767b\u5f55\uff0c\u8bf7\u767b\u5f55\u540e\u518d\u8fdb\u884c\u64cd\u4f5c",
                    android.R.drawable.ic_dialog_info);
            bundle.putInt(MyLoginActivity.pageSourceKey, 3);
            ActivityHelper.startActivity(this, MyLoginActivity.class, bundle);
        } else {// 取消关注
            if (canToggleFollow) {
                canToggleFollow = false;
                String urlPram = String.format("/customer/cancelFollow?id=%1$s&userId=%2$s",
                        user.id, userId);
                Log.e(logTag, urlPram);
                boolean isNetworkConnected = sendRequest(0, 34, urlPram);
                if (!isNetworkConnected) {
                    // Restores the flag because no reply will come to doCancelFollowHandle.
                    canToggleFollow = true;
                    ToasterHelper.showShort(this, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u6253\u5f00\u7f51\u7edc\u8bbe\u5907", android.R.drawable.ic_dialog_info);
                }
            }
        }

    }

    public void doFollowHandle(JSONObject jsonObject) {
        // Re-enabled first, so taps work again even if parsing below throws.
        canToggleFollow = true;
        try {
            int code = jsonObject.getInt("code");
            if (101 == code) {
                // Updates the model and the tapped button directly rather than redrawing the list;
                // targetUser is the user from the tap that sent the request.
                targetUser.follow = true;
                followButton.setText(R.string.my_followed);
                followButton.setBackgroundResource(R.drawable.img_buttonbg_black);
                Bundle bundle = new Bundle();
                bundle.putInt("userId", targetUser.id);
                // Type 32 carries the followed user's id in "userId".
                EventBus.getEventBus().post(
                        new BasePostEvent(32, bundle));
            } else {
                // Any non-101 code shows the server's message and leaves the button unchanged.
                ToasterHelper.showShort(this, jsonObject.getString("message"),
                        android.R.drawable.ic_dialog_info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void doCancelFollowHandle(JSONObject jsonObject) {
        // Mirrors doFollowHandle: the flag is reset before parsing.
        canToggleFollow = true;
        try {
            int code = jsonObject.getInt("code");
            if (101 == code) {
                targetUser.follow = false;
                followButton.setText(R.string.my_follow);
                followButton.setBackgroundResource(R.drawable.img_buttonbg_red);
                Bundle bundle = new Bundle();
                bundle.putInt("userId", targetUser.id);
                // Type 33 carries the unfollowed user's id.
                EventBus.getEventBus().post(
                        new BasePostEvent(33, bundle));
            } else {
                ToasterHelper.showShort(this, jsonObject.getString("message"),
                        android.R.drawable.ic_dialog_info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag != null) {
            // Adapter tags use key 1 for a profile tap and key 2 for a follow button; views
            // without a tag go straight to the id switch below.
            HashMap<Integer, Object> map = (HashMap<Integer, Object>) tag;
            if (map.containsKey(1)) {
                goToHomePage(((UserData) map.get(1)).id);
            } else if (map.containsKey(2)) {
                // Kept so the reply handler can restyle this button once the server answers.
                followButton = (Button) v;
                targetUser = (UserData) map.get(2);
                if (targetUser.follow) {
                    doCancelFollow(targetUser);
                } else {
                    doFollow(targetUser);
                }
            }
        }
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                break;
            case R.id.retry_btn:
                // Retry always restarts from page 1.
                page = 1;
                getLikeListData();
                break;
        }

    }

    protected void onDestroy() {
        super.onDestroy();
        EventBus.getEventBus().unregister(this);
    }

    /**
     * Only type 21 is handled; it replaces the viewer's userId, which the next list load and row
     * binding then use.
     */
    public void onEvent(BasePostEvent v) {
        int key = v.type;
        switch (key) {
            case 21:
                Bundle bundle1 = v.bundle;
                eventUser = (UserData) bundle1.getSerializable("userData");
                userId = eventUser.id;
                break;
        }
    }

    class LikeListAdapter extends BaseAdapter {
        private ArrayList<UserData> data;
        private Context context;
        private DisplayImageOptions displayOptions = null;

        public LikeListAdapter(Context context) {
            this.context = context;
            displayOptions = DisplayImageOptionsHelper.getDefaultUserIconDisplayImageOptions();
            data = new ArrayList<UserData>();
        }

        @Override
        public int getCount() {
            // Returns 0 rather than failing if setData was given null.
            return data != null ? data.size() : 0;
        }

        @Override
        public UserData getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            holderView holderView;
            // Inflates a row only when no recycled view is offered; otherwise it reuses the holder
            // stored in the tag.
            if (null == convertView) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.layout_square_detail_like_list_item, null);
                holderView = new holderView();
                holderView.userIcon = (ImageView) convertView
                        .findViewById(R.id.img_square_detail_like_user_icon);
                holderView.nickName = (TextView) convertView
                        .findViewById(R.id.tv_square_detail_like_nick_name);
                holderView.signature = (TextView) convertView
                        .findViewById(R.id.tv_square_detail_like_signature);
                holderView.followButton = (Button) convertView
                        .findViewById(R.id.btn_square_detail_like_follw);
                convertView.setTag(holderView);
            } else {
                holderView = (holderView) convertView.getTag();
            }
            UserData userData = getItem(position);
            ImageLoader.getInstance().displayImage(userData.userPic, holderView.userIcon,
                    displayOptions);
            holderView.nickName.setText(userData.userName);
            // An empty signature gets a fixed placeholder text.
            if (StringHelper.isEmpty(userData.PersonalitySignature)) {
                holderView.signature.setText("\u8fd9\u4e2a\u5bb6\u4f19\u5f88\u61d2\uff0c\u4ec0\u4e48\u4e1c\u897f\u90fd\u6ca1\u7559\u4e0b...");
            } else {
                holderView.signature.setText(userData.PersonalitySignature);
            }

            // The button style follows the user's follow flag each time the row binds, so a reused
            // row takes on the current user's state.
            if (userData.follow) {
                holderView.followButton
                        .setBackgroundResource(R.drawable.img_buttonbg_black);
                holderView.followButton.setText(R.string.my_followed);
            } else {
                holderView.followButton
                        .setBackgroundResource(R.drawable.img_buttonbg_red);
                holderView.followButton.setText(R.string.my_follow);
            }
            // The viewer's own row hides the follow button.
            if (userData.id == userId) {
                holderView.followButton.setVisibility(View.GONE);
            } else {
                holderView.followButton.setVisibility(View.VISIBLE);
            }

            // New tag maps on every bind point a recycled row's views at the user now shown, not
            // the one bound before.
            HashMap<Integer, Object> userMap = new HashMap<Integer, Object>();
            userMap.put(1, userData);
            holderView.userIcon.setTag(userMap);
            holderView.userIcon.setOnClickListener(SquareLikeDetailActivity.this);
            holderView.nickName.setTag(userMap);
            holderView.nickName.setOnClickListener(SquareLikeDetailActivity.this);
            holderView.signature.setTag(userMap);
            holderView.signature.setOnClickListener(SquareLikeDetailActivity.this);
            HashMap<Integer, Object> followObj = new HashMap<Integer, Object>();
            followObj.put(2, userData);
            holderView.followButton.setTag(followObj);
            holderView.followButton.setOnClickListener(SquareLikeDetailActivity.this);
            return convertView;
        }

        /**
         * Stores the reference without copying, so later changes to that list show after the next
         * notify.
         */
        public void setData(ArrayList<UserData> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        class holderView {
            ImageView userIcon;
            TextView nickName;
            TextView signature;
            Button followButton;
        }
    }

    /**
     * Closes the pull-to-refresh indicator after a 1000 ms delay on a fresh Handler; each call
     * posts its own runnable.
     */
    final void delayFewer() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                likeListView.onRefreshComplete();
            }

        }, 1000);
    }

    public void onResume() {
        super.onResume();
        // This runs on every resume, including the first start, from page 1, which replaces the list.
        page = 1;
        getLikeListData();
    }

    /**
     * showContent, showLoading and showRetry each show exactly one of list, progress bar and retry
     * container.
     */
    public void showContent() {
        retryContainer.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        likeListView.setVisibility(View.VISIBLE);
    }

    public void showLoading() {
        retryContainer.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        likeListView.setVisibility(View.GONE);
    }

    public void showRetry() {
        retryContainer.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        likeListView.setVisibility(View.GONE);
    }

}
