/*
 * Builds a profile page for the logged-in user or for another user, chosen in doBefore, which
 * fixes userId and customerId before any request is built. Each resume registers the push
 * receiver, fetches the user info again and, while still on the first page, reloads the first page
 * of posts. Replies reach handMessage, which dispatches by task code to handlers that fill the
 * header, replace or extend squareList, or flip the follow state. pageNumber and hasNext are
 * shared by the pull listener, the request methods and the reply handlers. actionIdle lets only
 * one follow request run at a time, and bus events update the viewer or the unread counts.
 */
package com.dorvalor.camera;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.adapter.MySquareListAdapter;
import com.dorvalor.camera.adapter.SquarePhotoListItemListener;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.PersonalMessageEntity;
import com.dorvalor.camera.entity.SquareData;
import com.dorvalor.camera.entity.UserData;
import com.dorvalor.camera.eventbus.BasePostEvent;
import com.dorvalor.camera.eventbus.EventBus;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.util.SharedPreferencesHelper;
import com.dorvalor.camera.util.ToasterHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's home page: profile, counts and posts. Extras: PAGESOURCE 0 = the logged-in user's own
 * page (the user is read from userinfo), 1 = someone else's page with userId (the owner) and
 * customerId (the viewer, 0 when logged out).
 * Requests (host 0): 25 user info, 10 posts, 29 follow, 34 unfollow.
 * While it shows, a push (MY_MESSAGE_RECEIVED_ACTION from JPushReceiver) fetches the user info
 * again, and a box's event 36 brings the own user with the counts it marked read.
 */
public class HomePageActivity extends BaseActivity implements View.OnClickListener, SquarePhotoListItemListener {

    /**
     * Tag under which getHomePageData logs each post request URL.
     */
    private String logTag = DebugUtil.makeTag(HomePageActivity.class);
    private ImageView backButton;
    private ImageView userIconSmall;
    private TextView userNameSmallText;
    private Button personalMessageButton;      // 私信
    private Button messageButton;              // 消息
    private TextView messageCountText;         // 未读消息数
    private ImageView userIconBig;
    private TextView userNameBigText;
    private ProgressBar progressBar;
    private TextView signatureText;
    private TextView addressText;
    private TextView photoNumText;
    private TextView fansNumText;
    private TextView followNumText;
    private TextView tagNumText;
    private Button settingButton;              // 自己的主页：设置；别人的主页：关注
    /**
     * With Mode BOTH set below, pulling down reloads page 1 and pulling up asks for the next page.
     */
    PullToRefreshListView listView;
    private ImageView noneImage;
    private MySquareListAdapter squareAdapter;
    /**
     * Posts shown in the list: a first page replaces the reference, later pages append to it, and
     * the adapter receives it after every reply.
     */
    private ArrayList<SquareData> squareList;
    private DisplayImageOptions displayOptions = null;

    private int pageSource = 0;                // 0 自己的主页 1 别人的主页
    private int userId = 0;                    // 主页主人
    private int customerId = 0;                // 浏览者，未登录为0
    private UserData userData;                 // 主页主人的信息
    private UserData currentUser;              // 登录用户的信息，未登录为null
    /**
     * Page of posts last requested; while it is 1, onResume reloads the first page.
     */
    int pageNumber = 1;
    /**
     * Taken from the reply's next flag; false makes a pull-up only end the refresh and show a
     * toast.
     */
    boolean hasNext = true;
    private boolean actionIdle = true;         // 关注/取消关注请求未返回时不再发送
    /**
     * Live only between onResume and onPause, so a push refetches the user info only while the
     * page is in the foreground.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getUserInfo();
        }
    };

    /**
     * Ends the pull-to-refresh animation one second later through a handler on the calling thread,
     * for pulls that send no request or whose request could not be sent.
     */
    final void delayFewer() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
            }
        }, 1000);
    }

    /**
     * The logged-in user from the userinfo table, or null when logged out.
     */
    private UserData readCurrentUser() {
        UserData user = null;
        // The userinfo table is consulted only when the login flag in shared preferences is set,
        // and only its first row is read.
        if (SharedPreferencesHelper.readBooleanValue(this, "PREFERENC_USER_IS_LOGIN", false)) {
            Cursor cursor = DbService.query(getApplicationContext(), "userinfo", null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    user = UserData.parseUserDataCursor(cursor);
                }
                // The cursor is closed whether or not it had a row.
                cursor.close();
            }
        }
        return user;
    }

    @Override
    public void doBefore() {
        super.doBefore();
        Bundle extras = getIntent().getExtras();
        // A missing PAGESOURCE reads as 0, the own page.
        pageSource = extras.getInt("PAGESOURCE");
        // Read before the branch because the own page takes its owner, its viewer and its shown
        // data all from the logged-in user.
        currentUser = readCurrentUser();
        if (pageSource == 1) {
            userId = extras.getInt("userId");
            customerId = extras.getInt("customerId");
        } else {
            // The stored user is drawn at once in doInitData, before request 25 brings fresh data.
            userData = currentUser;
            userId = currentUser.id;
            customerId = currentUser.id;
        }
    }

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_home_page;
    }

    @Override
    public void doInitSubViews(View view) {
        displayOptions = DisplayImageOptionsHelper.getDefaultUserIconDisplayImageOptions();
        backButton = (ImageView) findViewById(R.id.back_btn);
        userIconSmall = (ImageView) findViewById(R.id.img_homepage_usericon_small);
        userNameSmallText = (TextView) findViewById(R.id.tv_homepage_username_small);
        personalMessageButton = (Button) findViewById(R.id.btn_homepage_personalmessage);
        messageButton = (Button) findViewById(R.id.btn_homepage_message);
        messageCountText = (TextView) findViewById(R.id.badegview_homepage_message_count);
        userIconBig = (ImageView) findViewById(R.id.img_homepage_usericon_big);
        userNameBigText = (TextView) findViewById(R.id.tv_homepage_username_big);
        progressBar = (ProgressBar) findViewById(R.id.progressbar_homepage);
        signatureText = (TextView) findViewById(R.id.tv_homepage_signature);
        addressText = (TextView) findViewById(R.id.tv_homepage_address);
        photoNumText = (TextView) findViewById(R.id.tv_homepage_photonum);
        fansNumText = (TextView) findViewById(R.id.tv_homepage_fansnum);
        followNumText = (TextView) findViewById(R.id.tv_homepage_attentionnum);
        tagNumText = (TextView) findViewById(R.id.tv_homepage_tagnnum);
        settingButton = (Button) findViewById(R.id.btn_homepage_setting);
        listView = (PullToRefreshListView) findViewById(R.id.body_lv);
        noneImage = (ImageView) findViewById(R.id.body_iv_none);

        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {// 下拉 重新刷新数据
                pageNumber = 1;
                // hasNext is reset so pull-ups work again after the last page had been reached.
                hasNext = true;
                getHomePageData(pageNumber);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {// 上拉
                if (hasNext) {
                    // pageNumber moves ahead before the request; a failed send or a failed reply
                    // moves it back, so if page 3 fails pageNumber returns to 2.
                    pageNumber++;
                    getHomePageData(pageNumber);
                } else {
                    // No request is sent, so delayFewer must end the spinner.
                    delayFewer();
                    ToasterHelper.showShort(HomePageActivity.this, "没有更多数据了", android.R.drawable.ic_dialog_info);
                }
            }
        });

        if (pageSource == 1) {
            // 别人的主页没有消息入口
            messageButton.setVisibility(View.GONE);
            messageCountText.setVisibility(View.GONE);
        } else {
            // On the own page this button opens account settings instead of following; see
            // onClick.
            settingButton.setBackgroundResource(R.drawable.img_homepage_setting);
            settingButton.setText("设置");
        }

        addOnClickListener(backButton, personalMessageButton, messageButton, settingButton,
                fansNumText, followNumText, tagNumText);
        // Unregistered only in onDestroy, so onEvent still receives login, logout and read events
        // while the screen is paused.
        EventBus.getEventBus().register(this);
    }

    @Override
    public void doInitData() {
        squareList = new ArrayList<SquareData>();
        // The adapter starts empty; doRefreshHomePageData hands it squareList on every reply.
        squareAdapter = new MySquareListAdapter(this);
        squareAdapter.setSquareListItemClickListener(this);
        listView.setAdapter(squareAdapter);
        // Only the own page has userData at this point; someone else's page waits for request 25.
        if (userData != null) {
            displayUserDataInfo();
        }
        setStatusBarColor(R.color.titlebar_bg);
    }

    /**
     * Shows userData. On someone else's page the setting button is the follow button.
     */
    private void displayUserDataInfo() {
        ImageLoader.getInstance().displayImage(userData.userPic, userIconSmall, displayOptions);
        ImageLoader.getInstance().displayImage(userData.userPic, userIconBig, displayOptions);
        userNameSmallText.setText(userData.userName);
        userNameBigText.setText(userData.userName);
        // 0 女 1 男
        Drawable drawable = getResources().getDrawable(userData.sex == 1
                ? R.drawable.img_homepage_gender_male : R.drawable.img_homepage_gender_female);
        // setCompoundDrawables draws a drawable within its bounds, so they are set to its
        // intrinsic size first.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        userNameBigText.setCompoundDrawables(null, null, drawable, null);

        signatureText.setText(userData.PersonalitySignature);
        addressText.setText(getAddress(userData));
        // Each count sits above its label on a second line, so 12 fans shows 12 with 粉丝 below it.
        photoNumText.setText(userData.trendCount + "\n照片");
        fansNumText.setText(userData.fansCount + "\n粉丝");
        followNumText.setText(userData.followCount + "\n关注");
        tagNumText.setText(userData.tagNum + "\n标签");

        if (pageSource == 1) {
            showFollowState();
        } else {
            // Badge total of three unread counters: 2 + 1 + 0 shows 3 with the red menu icon, and
            // a total of 0 hides the badge.
            int unreadCount = userData.unreadTrendUpCount + userData.unreadFollowCount + userData.unreadCommentCount;
            if (unreadCount > 0) {
                messageButton.setBackgroundResource(R.drawable.img_homepage_menu_red);
                messageCountText.setText(String.valueOf(unreadCount));
                messageCountText.setVisibility(View.VISIBLE);
            } else {
                messageButton.setBackgroundResource(R.drawable.img_homepage_menu);
                messageCountText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On someone else's page the setting button follows / unfollows the owner.
     */
    private void showFollowState() {
        // follow tells whether the viewer already follows the owner, so the button offers the
        // opposite action.
        settingButton.setBackgroundResource(userData.follow ? R.drawable.img_buttonbg_black : R.drawable.img_buttonbg_red);
        settingButton.setText(userData.follow ? "取消关注" : "关注");
    }

    /**
     * "province area", or empty when neither is known.
     */
    private static String getAddress(UserData user) {
        StringBuilder address = new StringBuilder();
        // The literal text null counts as unknown, like a Java null.
        if (user.province != null && !"null".equals(user.province)) {
            address.append(user.province);
        }
        if (user.area != null && !"null".equals(user.area) && user.area.length() > 0) {
            // A space is added only between the two parts: province A and area B give "A B", and
            // area B alone gives "B" with no leading space.
            if (address.length() > 0) {
                address.append(' ');
            }
            address.append(user.area);
        }
        return address.toString();
    }

    public void getUserInfo() {
        progressBar.setVisibility(View.VISIBLE);
        // customerId is the viewer and userId the owner, the same id on the own page. A false
        // return means nothing was sent and no reply will come to hide the progress bar.
        boolean b = sendRequest(0, 25, String.format(
                "/customer?id=%1$s&userId=%2$s", customerId, userId));
        if (!b) {
            progressBar.setVisibility(View.GONE);
            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
        }
    }

    public void getUserInfoHandle(JSONObject jsonObj) {
        progressBar.setVisibility(View.GONE);
        try {
            // Code 101 is success; any other code shows the server's message and keeps the old
            // data.
            if (101 != jsonObj.getInt("code")) {
                ToasterHelper.showShort(this, jsonObj.getString("message"), android.R.drawable.ic_dialog_info);
            } else {
                userData = UserData.parseUserData(jsonObj.getJSONObject("data"));
                displayUserDataInfo();
                // 自己的主页同时更新本地用户信息
                if (pageSource == 0) {
                    MyLoginActivity.saveUser(getApplicationContext(), userData);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getHomePageData(int pageNum) {
        // type is always 0 for this page's posts.
        String url = String.format("/trends/me?customerId=%1$s&userId=%2$s&type=%3$s&page=%4$s",
                customerId, userId, "0", pageNum);
        Log.e(logTag, url);
        boolean b = sendRequest(0, 10, url);
        if (!b) {
            // Page 1 is never stepped below 1; a later page that could not be sent is rolled back,
            // so the next pull-up asks for it again.
            if (pageNumber > 1) {
                pageNumber--;
            }
            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
            // No reply will come, so the refresh animation is ended here.
            delayFewer();
        }
    }

    /**
     * Page 1 replaces the list, later pages append.
     */
    public void doRefreshHomePageData(JSONObject result) {
        try {
            JSONObject valueJsonObject = result.getJSONObject("data");
            // next is read before the list, so hasNext is updated even when the page carries no
            // list.
            hasNext = valueJsonObject.getBoolean("next");
            if (valueJsonObject.has("list")) {
                ArrayList<SquareData> temp = SquareData
                        .parseWaterMarkCategoryInfoList(valueJsonObject.getJSONArray("list"));
                // pageNumber, not the reply, chooses between replace and append: after two
                // pull-ups pageNumber is 3, and page 3's posts go after pages 1 and 2.
                if (1 == pageNumber) {
                    squareList = temp;
                } else {
                    squareList.addAll(temp);
                }
            } else if (1 == pageNumber) {
                squareList.clear();
            }
            squareAdapter.setData(squareList);
            listView.onRefreshComplete();
            // The empty image shows only when no posts remain.
            noneImage.setVisibility(squareList.size() > 0 ? View.INVISIBLE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            if (pageNumber > 1) {
                pageNumber--;
            }
            listView.onRefreshComplete();
            ToasterHelper.showShort(this, "网络不给力", android.R.drawable.ic_dialog_info);
        }
    }

    /**
     * Opens the login screen when nobody is logged in; returns whether someone is.
     */
    private boolean checkLogin() {
        // customerId 0 is a logged-out viewer; login event 21 sets it to the new user's id.
        if (customerId == 0) {
            ToasterHelper.showShort(this, "您还没有登录cos酱哦", android.R.drawable.ic_dialog_info);
            ActivityHelper.startActivity(this, MyLoginActivity.class);
            return false;
        }
        return true;
    }

    /**
     * Follows (request 29) or unfollows (request 34) the page owner.
     */
    public void doFollow(boolean follow) {
        // Skips while a follow request is in flight, before request 25 has supplied userData, or
        // when logged out; checkLogin comes last, so the login screen opens only when the other
        // two checks pass.
        if (!actionIdle || userData == null || !checkLogin()) {
            return;
        }
        // Set back to true on a failed send, on any reply in doFollowHandle and on a null reply in
        // handMessage.
        actionIdle = false;
        // The path is /customer/follow or /customer/cancelFollow; here id carries the owner and
        // userId the viewer, the opposite of request 25's query.
        boolean b = sendRequest(0, follow ? 29 : 34, String.format("/customer/%1$s?id=%2$s&userId=%3$s",
                follow ? "follow" : "cancelFollow", userId, customerId));
        if (!b) {
            actionIdle = true;
            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
        }
    }

    /**
     * follow true after request 29, false after 34. Event 32 / 33 tells other screens.
     */
    public void doFollowHandle(JSONObject jsonObj, boolean follow) {
        // Reset first, so the next tap can send again whatever this reply says.
        actionIdle = true;
        try {
            if (101 == jsonObj.getInt("code")) {
                userData.follow = follow;
                // The fan count changes locally instead of being fetched again: 10 fans become 11
                // after a follow and 9 after an unfollow.
                userData.fansCount += follow ? 1 : -1;
                showFollowState();
                fansNumText.setText(userData.fansCount + "\n粉丝");
                ToasterHelper.showShort(this, follow ? "关注成功" : "取消关注成功", android.R.drawable.ic_dialog_info);
                Bundle bundle = new Bundle();
                bundle.putInt("userId", userId);
                // Other screens get the owner's id with type 32 for a follow and 33 for an
                // unfollow.
                EventBus.getEventBus().post(new BasePostEvent(follow ? 32 : 33, bundle));
            } else {
                ToasterHelper.showShort(this, jsonObj.getString("message"), android.R.drawable.ic_dialog_info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handMessage(int taskCode, JSONObject jsonObj) {
        // A null reply means the request failed. The failed task is checked only for code 10, so
        // every pending state is reset: a later page is rolled back, the follow lock released, the
        // progress bar hidden and the refresh ended.
        if (jsonObj == null) {
            if (taskCode == 10 && pageNumber > 1) {
                pageNumber--;
            }
            actionIdle = true;
            progressBar.setVisibility(View.GONE);
            listView.onRefreshComplete();
            ToasterHelper.showShort(this, "网络不给力", android.R.drawable.ic_dialog_info);
            return;
        }
        switch (taskCode) {
            case 25:
                getUserInfoHandle(jsonObj);
                break;
            case 10:
                doRefreshHomePageData(jsonObj);
                break;
            // Follow and unfollow share one handler; the flag tells which action the reply
            // answers.
            case 29:
                doFollowHandle(jsonObj, true);
                break;
            case 34:
                doFollowHandle(jsonObj, false);
                break;
            default:
                break;
        }
    }

    /**
     * The message boxes of the logged-in user.
     */
    private void showMessageBoxes() {
        // The two arrays run in parallel: tapping item which opens boxes[which], so both must keep
        // the same order.
        final Class<?>[] boxes = new Class<?>[]{MyMessageSystemNotificationActivity.class,
                MyMessageFollowActivity.class, MyMessageCommentActivity.class, MyMessageLikeActivity.class};
        String[] names = new String[]{getString(R.string.my_message_system_notification),
                getString(R.string.my_message_follow_me), getString(R.string.my_message_comment),
                getString(R.string.my_message_like)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.my_message)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("pagesource", 0);
                        ActivityHelper.startActivity(HomePageActivity.this, boxes[which], bundle);
                    }
                }).show();
    }

    /**
     * Own page: the chat list. Someone else's page: a chat with the page owner.
     */
    private void openPersonalMessage() {
        Bundle bundle = new Bundle();
        // The own page opens the chat list with no login check, since doBefore built it from the
        // logged-in user.
        if (pageSource == 0) {
            bundle.putInt("pagesource", 0);
            ActivityHelper.startActivity(this, MyMessageHappyChatActivity.class, bundle);
        } else if (userData != null && checkLogin()) {
            PersonalMessageEntity messageEntity = new PersonalMessageEntity();
            messageEntity.speakerId = currentUser.id;
            messageEntity.speakerHeadIcon = currentUser.userPic;
            messageEntity.speakerNickName = currentUser.userName;
            messageEntity.audienceId = userData.id;
            messageEntity.audienceHeadIcon = userData.userPic;
            messageEntity.audienceNickName = userData.userName;
            bundle.putSerializable("personalMessageEntity", messageEntity);
            ActivityHelper.startActivity(this, HappyChatActivity.class, bundle);
        }
    }

    @Override
    public void onClick(View v) {
        Bundle b = new Bundle();
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                break;
            case R.id.btn_homepage_setting:
                if (pageSource == 1) {
                    // Follows when userData is not loaded or not yet followed, otherwise
                    // unfollows; doFollow returns early anyway while userData is null.
                    doFollow(userData == null || !userData.follow);
                } else {
                    ActivityHelper.startActivity(this, MyAccountActivity.class);
                }
                break;
            case R.id.btn_homepage_message:
                showMessageBoxes();
                break;
            case R.id.btn_homepage_personalmessage:
                openPersonalMessage();
                break;
            case R.id.tv_homepage_fansnum:// 粉丝列表
            case R.id.tv_homepage_attentionnum:// 关注列表
                if (userData == null) {
                    break;
                }
                // Only someone else's page passes the viewer's id; both kinds pass the page source
                // and the owner's data.
                if (pageSource == 1) {
                    b.putInt("customerId", customerId);
                }
                b.putInt("PAGESOURCE", pageSource);
                b.putSerializable("userData", userData);
                ActivityHelper.startActivity(this, v.getId() == R.id.tv_homepage_fansnum
                        ? MyFansActivity.class : MyFollowActivity.class, b);
                break;
            case R.id.tv_homepage_tagnnum:// 标签
                if (userData == null) {
                    break;
                }
                b.putSerializable("userData", userData);
                ActivityHelper.startActivity(this, MyTagActivity.class, b);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in doInitSubViews.
        EventBus.getEventBus().unregister(this);
    }

    public void onEvent(BasePostEvent basePostEvent) {
        switch (basePostEvent.type) {
            // 登录成功
            case 21:
                // A login while this page is open makes the new user the viewer, so follow and
                // chat no longer send to the login screen.
                currentUser = (UserData) basePostEvent.bundle.getSerializable("userData");
                customerId = currentUser.id;
                break;
            // 退出登录
            case 24:
                // The own page closes on logout because its owner is gone; someone else's page
                // stays with a logged-out viewer.
                if (pageSource == 0) {
                    finish();
                } else {
                    currentUser = null;
                    customerId = 0;
                }
                break;
            // 消息已读：自己的主页更新未读数
            case 36:
                if (pageSource == 0) {
                    // Replaces userData with the sent user, whose counts are already marked read,
                    // and redraws the badge.
                    userData = (UserData) basePostEvent.bundle.getSerializable("userData");
                    displayUserDataInfo();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(SquareData square, boolean isChecked) {

    }

    @Override
    public void onPhotoListItemClick(SquareData square) {
        Bundle b = new Bundle();
        if (userData != null) {
            // The post takes the owner's follow state from userData before it is passed to the
            // detail screen.
            square.follow = userData.follow;
        }
        b.putSerializable("SquareData", square);
        b.putInt("pagesource", 1);
        ActivityHelper.startActivity(this, SquareDetailActivity.class, b);
    }

    @Override
    public void onPhotoListItemLongClick(SquareData square) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Removed again in onPause, so pushes that arrive while the screen is away do not reach
        // it.
        registerReceiver(messageReceiver, new IntentFilter("com.dorvalor.camera.MY_MESSAGE_RECEIVED_ACTION"));
        // User info is fetched on every resume, so coming back from settings or a chat shows fresh
        // counts.
        getUserInfo();
        // Posts reload only while the first page is shown, so coming back after paging further
        // keeps the loaded list.
        if (pageNumber == 1) {
            getHomePageData(pageNumber);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(messageReceiver);
    }
}
