/*
 * Shows the user's comment and reply notifications in a pull-to-refresh list, pages through them
 * from the server, and marks them read one at a time or all at once. doBefore loads the user from
 * the intent extras or the local "userinfo" table, and it must run before doInitSubViews, which
 * reads user.unreadCommentCount; doInitSubViews must in turn run before doInitData, which attaches
 * the adapter to pullListView. Each request goes out through sendRequest with a code (37 list, 38
 * single read, 50 all read), and the matching reply is dispatched by that code in handMessage. The
 * refresh listener and the reply handler share page and hasNextPage, and every change to the
 * unread count is posted with the user on the event bus.
 */
package com.dorvalor.camera;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.MessageData;
import com.dorvalor.camera.entity.UserData;
import com.dorvalor.camera.eventbus.BasePostEvent;
import com.dorvalor.camera.eventbus.EventBus;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DateUtil;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.util.ToasterHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back button, the mark-all-read button and the avatar in each
 * row, and as the item listener that opens a message's target.
 */
public class MyMessageCommentActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = MyMessageCommentActivity.class.getSimpleName();
    protected View retryContainer;
    protected ProgressBar loadingProgress;
    protected View retryButton;
    protected TextView errorTip;
    protected ImageView retryImage;

    private ImageView backButton;
    private Button markAllReadButton;
    PullToRefreshListView pullListView;

    private UserData user = null;
    private ArrayList<MessageData> messages;
    private MessageCommentListAdapter adapter;
    private TextView lastClickedTextView;

    /**
     * Stays 0 until doBefore copies user.id; every request URL uses it.
     */
    private int userId = 0;
    /**
     * One-based page number. Pull-down and onResume reset it to 1, and pull-up raises it only when
     * hasNextPage is true; displayCommentMessageListData uses page == 1 to replace the list
     * instead of appending.
     */
    int page = 1;
    boolean hasNextPage = false;

    /**
     * Ends the refresh indicator one second later through a Handler on the calling thread. It runs
     * after each list reply, after a pull-up with no next page, and after a failed send.
     */
    final void delayFewer() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pullListView.onRefreshComplete();
            }
        }, 1000L);
    }

    /**
     * Acts only on code 101, reading data.next and data.list. For example, page 1 with an empty
     * list shows the no-message tip, while page 2 with 10 items added to 20 gives 30 rows.
     */
    public void displayCommentMessageListData(JSONObject obj) {
        try {
            if (101 == obj.getInt("code")) {
                showContent();
                JSONObject data = obj.getJSONObject("data");
                hasNextPage = data.getBoolean("next");
                ArrayList<MessageData> dataList = MessageData.parseMessageDataInfoList(data.getJSONArray("list"));
                if (1 == page) {
                    messages.clear();
                    // The parsed list replaces the field, so later pages append into this new
                    // object and the adapter is handed the new reference below.
                    messages = dataList;
                    if (messages.size() == 0) {
                        showNoMessageTip();
                    }
                } else {
                    messages.addAll(dataList);
                }
                // The adapter keeps this same list reference, so later in-place status edits on
                // messages appear after another setData call.
                adapter.setData(messages);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void doBefore() {
        super.doBefore();
        // This local shadows the paging field, which stays unchanged.
        int page = getIntent().getExtras().getInt("pagesource");
        if (page == 1) { // 用户数据由参数传入
            user = (UserData) getIntent().getExtras().getSerializable("userData");
        } else if (page == 0) { // 从本地数据库读取用户数据
            Cursor cursor = DbService.query(getApplicationContext(), "userinfo", null, null, null, null);
            // Only the first row of the table is parsed into the user.
            if (cursor != null && cursor.moveToFirst()) {
                user = UserData.parseUserDataCursor(cursor);
            }
            // The cursor is closed whether or not a row was found.
            if (cursor != null) {
                cursor.close();
            }
        }
        userId = user.id;
    }

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_my_message_comment;
    }

    @Override
    public void doInitData() {
        messages = new ArrayList<MessageData>();
        adapter = new MessageCommentListAdapter(this);
        pullListView.setAdapter(adapter);
        pullListView.setOnItemClickListener(this);
        showLoading();
        setStatusBarColor(R.color.titlebar_bg);
    }

    @Override
    public void doInitSubViews(View parent) {
        backButton = (ImageView) findViewById(R.id.back_btn);
        markAllReadButton = (Button) findViewById(R.id.btn_mymessage_allread);
        // The button is shown only while the unread count loaded in doBefore is positive.
        if (user.unreadCommentCount > 0) {
            markAllReadButton.setVisibility(View.VISIBLE);
        } else {
            markAllReadButton.setVisibility(View.GONE);
        }

        // The loading and retry views are looked up under parent, while the other views come from
        // the activity.
        loadingProgress = (ProgressBar) parent.findViewById(R.id.loading);
        retryContainer = parent.findViewById(R.id.retry_container);
        retryButton = parent.findViewById(R.id.retry_btn);
        errorTip = (TextView) parent.findViewById(R.id.net_error_tip);
        retryImage = (ImageView) parent.findViewById(R.id.retry_image);

        pullListView = (PullToRefreshListView) findViewById(R.id.list_my_message_comment);
        // BOTH enables pull-down, which reloads page 1, and pull-up, which loads the next page.
        pullListView.setMode(PullToRefreshBase.Mode.BOTH);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                getCommentMessageListData();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With no next page nothing is sent, so delayFewer alone closes the pull-up
                // indicator.
                if (hasNextPage) {
                    ++page;
                    getCommentMessageListData();
                } else {
                    delayFewer();
                    ToasterHelper.showShort(MyMessageCommentActivity.this, "没有更多数据了", android.R.drawable.ic_dialog_info);
                }
            }
        });

        addOnClickListener(backButton, markAllReadButton);
    }

    public void getCommentMessageListData() {
        // With userId 42 and page 2 this gives "/message?userId=42&type=3&page=2".
        String requestUrl = String.format("/message?userId=%1$s&type=%2$s&page=%3$s", userId, 3, page);
        Log.e(TAG, requestUrl);
        // A false return means nothing was sent, so no response will follow and the loading and
        // refresh indicators are cleared here.
        boolean isConnect = sendRequest(0, 37, requestUrl);
        if (!isConnect) {
            showContent();
            delayFewer();
            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
        }
    }

    @Override
    public void handMessage(int what, JSONObject jsonObj) {
        // A null reply is dropped without touching any view.
        if (jsonObj != null) {
            Log.e(TAG, jsonObj.toString());
            switch (what) {
                case 37: // 消息列表
                    displayCommentMessageListData(jsonObj);
                    delayFewer();
                    break;
                case 38: // 单条消息已读
                    readMessageCallbackHandle(jsonObj);
                    break;
                case 50: // 全部消息已读
                    try {
                        if (101 == jsonObj.getInt("code")) {
                            markAllReadButton.setVisibility(View.GONE);
                            // Unread items (status 0) are set to read in place, and setData
                            // redraws the rows in the read color.
                            for (MessageData data : messages) {
                                if (data.status == 0) {
                                    data.status = 1;
                                }
                            }
                            adapter.setData(messages);
                            // The count is zeroed and the user is posted as event 36 so that
                            // subscribers see it.
                            user.unreadCommentCount = 0;
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("userData", user);
                            EventBus.getEventBus().post(new BasePostEvent(36, bundle));
                        } else {
                            // For any code other than 101, the server's "message" text is shown.
                            ToasterHelper.showShort(this, jsonObj.getString("message"), android.R.drawable.ic_dialog_info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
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
        // Only avatar views carry a tag: a HashMap set in getView with key 1 holding the row's
        // item. The back and mark-all buttons have no tag and fall through to the switch.
        Object obj = v.getTag();
        Bundle bundle = new Bundle();
        if (obj != null) {
            HashMap<Integer, Object> objs = (HashMap<Integer, Object>) obj;
            if (objs.containsKey(Integer.valueOf(1))) {
                // If the commenter is the current user, the home page opens with PAGESOURCE 0;
                // otherwise it opens with PAGESOURCE 1 and the commenter's id as userId.
                if (((MessageData) objs.get(1)).operatorId == userId) {
                    bundle.putInt("PAGESOURCE", 0);
                } else {
                    bundle.putInt("PAGESOURCE", 1);
                    bundle.putInt("customerId", userId);
                    bundle.putInt("userId", ((MessageData) objs.get(1)).operatorId);
                }
                ActivityHelper.startActivity(this, HomePageActivity.class, bundle);
            }
        }

        switch (v.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;

            case R.id.btn_mymessage_allread:
                setAllMessageRead();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        MessageData msg = (MessageData) parent.getAdapter().getItem(position);
        // The row's text view is kept so readMessageCallbackHandle can recolor it when the read
        // reply arrives.
        lastClickedTextView = (TextView) view.findViewById(R.id.tv_my_message_comment);
        if (msg.status == 0) {
            // A read request is sent only for unread items, but the detail screen opens either
            // way.
            readMessageCallback(msg.id);
        }
        bundle.putInt("pagesource", 0);
        bundle.putInt("customerId", userId);
        bundle.putInt("trendID", msg.targetId);
        bundle.putInt("trendUserID", msg.customerId);
        ActivityHelper.startActivity(this, SquareDetailActivity.class, bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume from page 1, which replaces the list.
        page = 1;
        getCommentMessageListData();
    }

    /**
     * Sent with code 38; its reply is handled by readMessageCallbackHandle.
     */
    public void readMessageCallback(int messageId) {
        String requestUrl = String.format("/message/read?messageId=%1$s", messageId);
        Log.e(TAG, requestUrl);
        boolean isConnect = sendRequest(0, 38, requestUrl);
        if (!isConnect) {
            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
        }
    }

    /**
     * On code 101 it recolors the last clicked row, lowers the unread count by one and sets the
     * button's visibility from the result. For example, a count of 2 becomes 1 and the button
     * stays visible, while 1 becomes 0 and the button is hidden.
     */
    public void readMessageCallbackHandle(JSONObject jsonObj) {
        try {
            if (101 == jsonObj.getInt("code")) {
                lastClickedTextView.setTextColor(getResources().getColor(R.color.photoedit_menutext_color));
                --user.unreadCommentCount;
                if (user.unreadCommentCount > 0) {
                    markAllReadButton.setVisibility(View.VISIBLE);
                } else {
                    markAllReadButton.setVisibility(View.GONE);
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("userData", user);
                EventBus.getEventBus().post(new BasePostEvent(36, bundle));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setAllMessageRead() {
        // With userId 42 this gives "/message/read/all?userId=42&type=3"; the reply is handled
        // under code 50.
        String requestUrl = String.format("/message/read/all?userId=%1$s&type=%2$s", userId, 3);
        Log.e(TAG, requestUrl);
        boolean isConnect = sendRequest(0, 50, requestUrl);
        if (!isConnect) {
            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
        }
    }

    /**
     * Each of the four show methods makes exactly one of the retry container, the progress bar and
     * the list visible.
     */
    public void showContent() {
        retryContainer.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
        pullListView.setVisibility(View.VISIBLE);
    }

    public void showLoading() {
        retryContainer.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);
        pullListView.setVisibility(View.GONE);
    }

    /**
     * Reuses the retry container as an empty state, hiding the retry button and swapping the image
     * and text.
     */
    public void showNoMessageTip() {
        retryContainer.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
        pullListView.setVisibility(View.GONE);
        errorTip.setText("暂时还没有消息哦");
        retryButton.setVisibility(View.GONE);
        retryImage.setImageResource(R.drawable.img_myaccount_default_user_cover);
    }

    public void showRetry() {
        retryContainer.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
        pullListView.setVisibility(View.GONE);
        errorTip.setText("发生错误，请重试");
        retryButton.setVisibility(View.VISIBLE); // 显示btn,点击重试
        retryImage.setImageResource(R.drawable.img_retrysorry_medium);
    }

    /**
     * Starts with an empty list; setData swaps in the caller's list reference and calls
     * notifyDataSetChanged.
     */
    class MessageCommentListAdapter extends BaseAdapter {
        private DisplayImageOptions displayOptions = null;
        private Context context;
        private ArrayList<MessageData> data;

        public MessageCommentListAdapter(Context context) {
            this.context = context;
            displayOptions = DisplayImageOptionsHelper.getDefaultUserIconDisplayImageOptions();
            data = new ArrayList<MessageData>();
        }

        @Override
        public int getCount() {
            // Returns zero when setData has been given null.
            return data != null ? data.size() : 0;
        }

        @Override
        public MessageData getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            holderView holder;
            // The holder is stored in the view's tag the first time a row is inflated, so recycled
            // rows skip the findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_my_message_comment_list_item, null);
                holder = new holderView();
                holder.userIcon = (ImageView) convertView.findViewById(R.id.img_my_message_comment_user_icon);
                holder.nickName = (TextView) convertView.findViewById(R.id.tv_my_message_comment_nick_name);

                holder.time = (TextView) convertView.findViewById(R.id.tv_my_message_comment_time);
                holder.commentText = (TextView) convertView.findViewById(R.id.tv_my_message_comment);
                holder.content = (TextView) convertView.findViewById(R.id.tv_my_message_comment_content);
                holder.picture = (ImageView) convertView.findViewById(R.id.img_my_message_comment_pic);
                convertView.setTag(holder);
            } else {
                holder = (holderView) convertView.getTag();
            }
            MessageData item = getItem(position);
            ImageLoader.getInstance().displayImage(item.operatorPic, holder.userIcon, displayOptions);
            holder.nickName.setText(item.operatorName);
            // createTime is converted to a string before DateUtil formats it.
            holder.time.setText(DateUtil.getBeforeDateTwo(String.valueOf(item.createTime)));
            holder.content.setText(item.content);
            ImageLoader.getInstance().displayImage(item.trendPic, holder.picture, displayOptions);
            // Type 3 reads "commented on you" and type 4 reads "replied to you"; any other type
            // leaves the label from the recycled row.
            if (item.messageType == 3) {
                holder.commentText.setText("评论了你");
            } else if (item.messageType == 4) {
                holder.commentText.setText("回复了你");
            }
            // 0 未读, 1 已读
            if (item.status == 0) {
                // Red marks an unread item; read items get the same color that
                // readMessageCallbackHandle applies after a single read.
                holder.commentText.setTextColor(getResources().getColor(R.color.red));
            } else if (item.status == 1) {
                holder.commentText.setTextColor(getResources().getColor(R.color.photoedit_menutext_color));
            }
            // A fresh map is built on each bind so that a recycled avatar's tag points to the
            // current item; onClick looks for key 1.
            HashMap<Integer, Object> objs = new HashMap<Integer, Object>();
            objs.put(Integer.valueOf(1), item);
            holder.userIcon.setTag(objs);
            holder.userIcon.setOnClickListener(MyMessageCommentActivity.this);
            return convertView;
        }

        public void setData(ArrayList<MessageData> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        /**
         * Caches the six child views of one row.
         */
        class holderView {
            ImageView userIcon;
            TextView nickName;
            TextView time;
            TextView commentText;
            TextView content;
            ImageView picture;
        }
    }
}
