/*
 * Shows a user's square: a header with avatar, name and three counts, and below it a paged
 * pull-to-refresh list of that user's posts. The page belongs either to the logged-in user
 * (pageSource 0) or to another user (pageSource 1). doBefore or onNewIntent fix userData,
 * pageSource and targetUserId, and onResume then requests the profile and, when on page 1, the
 * first page of posts. Each request goes through sendRequest with a task code, and handMessage
 * routes the reply by that code to the matching handler, which updates the views and the shared
 * paging and follow state. On another user's page the main button toggles following; on one's own
 * page it opens CategoryPhotoListActivity.
 */
package com.dorvalor.camera;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.adapter.MySquareListAdapter;
import com.dorvalor.camera.adapter.SquarePhotoListItemListener;
import com.dorvalor.camera.db.DbService;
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

/****
 * 自己的广场页面 有可能是别人的广场
 *
 */
public class MySquareActivity extends BaseActivity implements View.OnClickListener, SquarePhotoListItemListener {

    private String logTag = DebugUtil.makeTag(MySquareActivity.class);
    private ImageView backButton; // 返回按钮
    private Button publishButton; // 拍照按钮或者关注按钮
    private ImageView userIcon; // 用户头像
    private TextView userNameText; // 用户名称
    private TextView photoNumText; // 照片数量
    private TextView fansNumText; // 粉丝数
    private TextView followNumText; // 关注的人
    PullToRefreshListView listView;
    private ImageView noneImage;
    private UserData userData; // 用户信息
    private MySquareListAdapter squareAdapter;
    private ArrayList<SquareData> squareList;
    /**
     * Page most recently requested. Pull-up raises it before sending and failures step it back, so
     * it stays at the last page that loaded.
     */
    int pageNumber = 1;
    /**
     * Set from the "next" flag of each posts reply; when false, pull-up only ends the refresh and
     * shows a toast.
     */
    boolean hasNext = true;
    private int pageSource = 0;// 来自哪个页面：1 别人 0就是我的
    /**
     * Held per instance of this activity; doBefore and onNewIntent set it. It is the other user's
     * id when pageSource is 1 and the viewer's own id when it is 0.
     */
    private int targetUserId = 0;// 目标用户的ID 如果pagesource==1 则为目标用户的ID，如果==0 则为userData的ID
    private DisplayImageOptions displayOptions = null;
    /**
     * Cleared when a follow or unfollow request is sent and set again on its reply, on a null
     * reply or on a send failure, so a second tap in between is dropped.
     */
    private boolean actionIdle = true; // 用于 标识 取消关注，关注 这种双向操作不允许 重复点击

    /**
     * Ends the list's refresh animation one second later through a Handler on the calling thread;
     * used where no reply will arrive to end it.
     */
    final void delayFewer() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
            }
        }, 1000);
    }

    private void displayUserDataInfo() {
        // The button image depends on both whose page this is and the follow flag: another user
        // already followed gets the cancel-follow image, another user not followed gets the follow
        // image, and one's own page gets the take-photo image.
        ImageLoader.getInstance().displayImage(userData.userPic, userIcon, displayOptions);
        userNameText.setText(userData.userName);
        if (pageSource == 1) { // 1 表示 其他人的主页，用户数据存放在userData 里面
            if (userData.follow) {// 已经关注
                publishButton.setBackgroundResource(R.drawable.img_follow_cancle);
            } else {
                publishButton.setBackgroundResource(R.drawable.img_follow);
            }
        } else {
            publishButton.setBackgroundResource(R.drawable.img_watermark_takephoto);
        }
        // Each count is followed by a newline and a label, so the number and its caption sit on
        // two lines of one TextView.
        photoNumText.setText(userData.trendCount + "\n\u7167\u7247");
        fansNumText.setText(userData.fansCount + "\n\u7c89\u4e1d");
        followNumText.setText(userData.followCount + "\n\u5173\u6ce8");
    }

    @Override
    public void doBefore() {
        super.doBefore();
        // When the flag that onClick writes before opening CategoryPhotoListActivity equals 1, the
        // intent extras are not read: after publishing, the screen opens (without extras) on the
        // logged-in user's own page.
        if (SharedPreferencesHelper.readIntValue(this, "PREFERENC_SHARE_PAGE_SOURCE", -1) == 1) {
            // The first row of the local userinfo table becomes userData and targetUserId, while
            // pageSource keeps its default 0, so the page behaves as the viewer's own.
            Cursor cursor = DbService.query(getApplicationContext(), "userinfo", null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                userData = UserData.parseUserDataCursor(cursor);
                targetUserId = userData.id;
            }
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        // Otherwise the caller must supply extras with userData and PAGESOURCE, plus customerId
        // when PAGESOURCE is 1; getExtras() is dereferenced directly.
        this.userData = (UserData) getIntent().getExtras().getSerializable("userData");
        this.pageSource = getIntent().getExtras().getInt("PAGESOURCE");
        if (pageSource == 1) {// 别人的广场 0：自己的广场
            targetUserId = getIntent().getExtras().getInt("customerId");
        } else {
            targetUserId = userData.id;
        }
    }

    public void doCancelFollow() {
        if (!actionIdle) {
            return;
        }
        actionIdle = false;
        // The query carries the viewer's id and the page owner's id; handMessage passes the reply
        // for task code 34 to doCancelFollowHandle.
        Boolean b = sendRequest(0, 34,
                String.format("/customer/cancelFollow?id=%1$s&userId=%2$s",
                        userData.id, targetUserId));
        // When sendRequest returns false no reply will come, so the guard is released here to
        // allow another tap.
        if (!b) {
            actionIdle = true;
            ToasterHelper.showShort(this, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u6253\u5f00\u7f51\u7edc\u8bbe\u5907", android.R.drawable.ic_dialog_info);
        }
    }

    public void doCancelFollowHandle(JSONObject jsonObj) {
        // Released first so that any reply, successful or not, allows the next tap.
        actionIdle = true;
        try {
            // Only code 101 changes state. The fan count drops by one locally (12 becomes 11)
            // without refetching the profile, and event 33 carrying userData.id is posted on the
            // EventBus. Any other code shows the server's message, and a missing field is only
            // printed.
            if (101 == jsonObj.getInt("code")) { // 成功
                userData.fansCount--;  //取消关注 粉丝数--
                userData.follow = false;
                publishButton.setBackgroundResource(R.drawable.img_follow);
                fansNumText.setText(userData.fansCount + "\n\u7c89\u4e1d");
                ToasterHelper.showShort(this, "\u53d6\u6d88\u5173\u6ce8\u6210\u529f", android.R.drawable.ic_dialog_info);
                Bundle bundle = new Bundle();
                bundle.putInt("userId", userData.id);
                EventBus.getEventBus().post(
                        new BasePostEvent(33, bundle));
            } else {
                ToasterHelper.showShort(this, jsonObj.getString("message"), android.R.drawable.ic_dialog_info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void doFollow() {
        // Returns while a follow action is pending or while no user data is loaded.
        if (!actionIdle || userData == null) {
            return;
        }
        actionIdle = false;
        // Sent as task code 29, whose reply handMessage passes to doFollowHandle.
        Boolean b = sendRequest(0, 29,
                String.format("/customer/follow?id=%1$s&userId=%2$s", userData.id, targetUserId));
        if (!b) {
            actionIdle = true;
            ToasterHelper.showShort(this, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u6253\u5f00\u7f51\u7edc\u8bbe\u5907", android.R.drawable.ic_dialog_info);
        }
    }

    public void doFollowHandle(JSONObject jsonObj) {
        actionIdle = true;
        try {
            // Mirrors doCancelFollowHandle: on 101 the fan count rises by one, the button switches
            // to the cancel image and event 32 is posted with userData.id.
            if (101 == jsonObj.getInt("code")) { // 成功
                userData.fansCount++; // 关注成功 粉丝数++
                userData.follow = true;
                publishButton.setBackgroundResource(R.drawable.img_follow_cancle);
                fansNumText.setText(userData.fansCount + "\n\u7c89\u4e1d");
                ToasterHelper.showShort(this, "\u5173\u6ce8\u6210\u529f", android.R.drawable.ic_dialog_info);
                Bundle bundle = new Bundle();
                bundle.putInt("userId", userData.id);
                EventBus.getEventBus().post(
                        new BasePostEvent(32, bundle));
            } else {
                ToasterHelper.showShort(this, jsonObj.getString("message"), android.R.drawable.ic_dialog_info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_my_square;
    }

    @Override
    public void doInitData() {
        // Starts as a fresh empty list; the adapter gets data only when the first posts reply
        // arrives.
        this.squareList = new ArrayList<SquareData>();
        squareAdapter = new MySquareListAdapter(this);
        squareAdapter.setSquareListItemClickListener(this);
        listView.setAdapter(squareAdapter);
        // Fills the header from the userData known before any request, so it shows at once;
        // getUserInfoHandle redraws it from the server's copy.
        displayUserDataInfo();
        setStatusBarColor(R.color.titlebar_bg);
    }

    @Override
    public void doInitSubViews(View v) {
        this.displayOptions = DisplayImageOptionsHelper.getDefaultUserIconDisplayImageOptions();
        this.backButton = (ImageView) findViewById(R.id.back_btn);
        this.publishButton = (Button) findViewById(R.id.btn_my_square_publish);
        this.userIcon = (ImageView) findViewById(R.id.img_mysquare_usericon_small);
        this.userNameText = (TextView) findViewById(R.id.tv_mysquare_username_small);
        this.photoNumText = (TextView) findViewById(R.id.text_mysquare_photonum);
        this.fansNumText = (TextView) findViewById(R.id.text_mysquare_fansnum);
        this.followNumText = (TextView) findViewById(R.id.text_mysquare_attionnum);
        this.listView = (PullToRefreshListView) findViewById(R.id.body_lv);
        // BOTH enables pull-down to reload from page 1 and pull-up to fetch the next page.
        this.listView.setMode(PullToRefreshBase.Mode.BOTH);
        this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {// 下拉 重新刷新数据
                pageNumber = 1;
                // Resetting hasNext lets pull-up page again after a reload, even if the last page
                // had been reached.
                hasNext = true;
                MySquareActivity.this.getMySquareData(pageNumber);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {// 上拉
                // With no further page, the refresh started by the gesture still has to be ended,
                // hence delayFewer.
                if (hasNext) {
                    pageNumber++;
                    MySquareActivity.this.getMySquareData(pageNumber);
                } else {
                    delayFewer();
                    ToasterHelper.showShort(MySquareActivity.this, "\u6ca1\u6709\u66f4\u591a\u6570\u636e\u4e86", android.R.drawable.ic_dialog_info);
                }
            }
        });
        this.noneImage = (ImageView) findViewById(R.id.body_iv_none);
        // Routes taps on the back and publish buttons and on the fan and follow counts to onClick.
        addOnClickListener(backButton, publishButton, fansNumText, followNumText);
    }

    public void doRefreshMySquareData(JSONObject result) {
        Log.e(logTag, result.toString());
        try {
            JSONObject valueJsonObject = result.getJSONObject("data");
            // "data" and "next" must both exist; a missing one throws into the catch below, which
            // ends the refresh and shows a toast.
            hasNext = valueJsonObject.getBoolean("next");
            if (valueJsonObject.has("list")) {
                ArrayList<SquareData> temp = SquareData
                        .parseWaterMarkCategoryInfoList(valueJsonObject.getJSONArray("list"));
                // Page 1 replaces the list with the parsed one and later pages append, so two
                // pages of 10 items give 20 entries. A reply without "list" empties the list.
                if (1 == pageNumber) {
                    squareList.clear();
                    squareList = temp;
                } else {
                    squareList.addAll(temp);
                }
            } else {
                squareList.clear();
            }
            squareAdapter.setData(squareList);
            listView.onRefreshComplete();
            // The placeholder image shows only when no posts remain, for example after a first
            // page with an empty list.
            if (squareList.size() > 0) {
                noneImage.setVisibility(View.INVISIBLE);
            } else {
                noneImage.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            listView.onRefreshComplete();
            ToasterHelper.showShort(this, "\u7f51\u7edc\u4e0d\u7ed9\u529b", android.R.drawable.ic_dialog_info);
        }
    }

    public void getMySquareData(int pageNum) {
        // type is always sent as "0". customerId is the viewer and userId is the page owner; on
        // one's own page they are the same id.
        String url = String.format("/trends/me?customerId=%1$s&userId=%2$s&type=%3$s&page=%4$s", userData.id, targetUserId,
                "0", pageNum);
        Log.e(logTag, url);
        Boolean b = sendRequest(0, 10, url);
        if (!b) {
            // Undoes the pull-up increment: a failed request for page 3 sets pageNumber back to 2,
            // so the next pull-up asks for page 3 again. Page 1 is never decremented.
            if (pageNum > 1) {
                pageNumber--;
            }
            ToasterHelper.showShort(this, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u6253\u5f00\u7f51\u7edc\u8bbe\u5907", android.R.drawable.ic_dialog_info);
            delayFewer();
        }
    }

    public void getUserInfo() {
        // Sent as task code 25; the reply goes to getUserInfoHandle.
        Boolean b = sendRequest(0, 25, String.format(
                "/customer?id=%1$s&userId=%2$s", userData.id, targetUserId));
        if (!b) {
            ToasterHelper.showShort(this, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u6253\u5f00\u7f51\u7edc\u8bbe\u5907", android.R.drawable.ic_dialog_info);
        }
    }

    public void getUserInfoHandle(JSONObject jsonObj) {
        try {
            if (101 != jsonObj.getInt("code")) {
                ToasterHelper
                        .showShort(this, jsonObj.getString("message"), android.R.drawable.ic_dialog_info);
            } else {
                // Replaces userData with the server's copy, so the header and later follow
                // requests use fresh counts and follow state.
                userData = UserData.parseUserData(jsonObj.getJSONObject("data"));
                displayUserDataInfo();
                if (this.pageSource == 0) {// 若是自己的个人 需要更新自己的数据 否则不更新
                    // Syncs the local userinfo table on the viewer's own page. A row with this id
                    // is updated; otherwise all rows are deleted and this one saved, so the table
                    // holds only the current user.
                    ContentValues values = new ContentValues();
                    Cursor cursor = DbService.query(getApplicationContext(), "userinfo", null, "id="
                            + userData.id, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        UserData.updateUserData(getApplicationContext(), userData, values);
                    } else {
                        DbService.delete(getApplicationContext(), "userinfo", null, null);
                        UserData.saveUserData(getApplicationContext(), userData, values);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handMessage(int taskCode, JSONObject jsonObj) {
        // A null reply ends the refresh and shows a toast. It also steps pageNumber back for a
        // failed later posts page (task 10) and releases the follow guard for tasks 34 and 29.
        if (jsonObj == null) {
            if (taskCode == 10 && pageNumber > 1) {
                pageNumber--;
            }
            if (taskCode == 34 || taskCode == 29) {
                actionIdle = true;
            }
            this.listView.onRefreshComplete();
            ToasterHelper.showShort(this, "\u7f51\u7edc\u4e0d\u7ed9\u529b", android.R.drawable.ic_dialog_info);
            return;
        }
        switch (taskCode) {
            case 25:
                getUserInfoHandle(jsonObj);
                break;
            case 10:
                doRefreshMySquareData(jsonObj);
                break;
            case 34:
                doCancelFollowHandle(jsonObj);
                break;
            case 29:
                doFollowHandle(jsonObj);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(SquareData square, boolean isChecked) {

    }

    @Override
    public void onClick(View v) {
        // The bundle is filled only in the fan-list and follow-list cases.
        Bundle b = new Bundle();
        switch (v.getId()) {
            case R.id.back_btn:// 返回按钮
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                break;
            case R.id.btn_my_square_publish:
                if (pageSource == 1) {// 1 非个人广场；0：个人广场
                    // Chooses the action from the current follow flag, which the follow handlers
                    // keep in step with the button image.
                    if (userData.follow) {
                        doCancelFollow();
                    } else {
                        doFollow();
                    }
                } else {
                    Intent intent = new Intent(this, CategoryPhotoListActivity.class);
                    // Writes the flag that doBefore reads, so the next time this screen is created
                    // it loads the viewer's own data from the local table instead of intent
                    // extras.
                    SharedPreferencesHelper.saveIntValue(this, "PREFERENC_SHARE_PAGE_SOURCE",
                            1);
                    intent.putExtra("fromWaterMarkOrMe", 1);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
                break;
            case R.id.text_mysquare_fansnum:// 粉丝列表
                if (pageSource == 1) {// 非个人广场需要targetUserID
                    b.putInt("customerId", targetUserId);
                }
                b.putInt("PAGESOURCE", pageSource);
                // The lists receive the same userData and page source, so they resolve the same
                // owner as this screen.
                b.putSerializable("userData", userData);
                ActivityHelper.startActivity(this, MyFansActivity.class, b);
                break;
            case R.id.text_mysquare_attionnum:// 关注列表
                if (pageSource == 1) {// 非个人广场需要targetUserID
                    b.putInt("customerId", targetUserId);
                }
                b.putInt("PAGESOURCE", pageSource);
                b.putSerializable("userData", userData);
                ActivityHelper.startActivity(this, MyFollowActivity.class, b);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs when an intent is delivered to this existing instance. It re-reads the same extras
        // as doBefore, and resetting pageNumber to 1 makes the following onResume reload the first
        // page for the new owner.
        userData = (UserData) intent.getExtras().getSerializable("userData");
        pageSource = intent.getExtras().getInt("PAGESOURCE");
        if (pageSource == 1) {// 别人的广场
            targetUserId = intent.getExtras().getInt("customerId");
        } else {
            targetUserId = userData.id;
        }
        pageNumber = 1;
        hasNext = true;
        Log.e("tag", userData.userName + "===" + pageSource + "====" + targetUserId);
    }

    @Override
    public void onPhotoListItemClick(SquareData square) {
        Bundle b = new Bundle();
        // Copies the owner's follow flag onto the post, since every post on this page has the same
        // owner.
        square.follow = userData.follow;
        b.putSerializable("SquareData", square);
        b.putInt("pagesource", 1);// 1：我的广场点击过去的
        ActivityHelper.startActivity(this, SquareDetailActivity.class, b);
    }

    @Override
    public void onPhotoListItemLongClick(SquareData square) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile is refetched on every resume, but posts only when pageNumber is 1. After
        // paging to page 3, returning to this screen refreshes the header and keeps the loaded
        // list.
        getUserInfo();
        if (pageNumber == 1) {
            getMySquareData(pageNumber);
        }
    }

}
