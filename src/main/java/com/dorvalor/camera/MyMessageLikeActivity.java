/*
 * Shows a paged list of "like" messages for one user, fetched from the server, and lets the user
 * mark them read and open the related post or profile. doBefore loads the user, doInitSubViews
 * reads that user and wires the views, and doInitData then needs the list view that doInitSubViews
 * found. getLikeMessageListData, readMessageCallback and setAllMessageRead send requests tagged
 * 37, 38 and 50, the same numbers handMessage switches on to route each JSON result. The fields
 * page, hasNext, messageList and user.unreadTrendUpCount are shared across these steps. Each
 * change to the unread count is posted as EventBus event 36.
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
 * Serves as its own click listener: onClick handles the back, all-read and retry buttons plus
 * every row's avatar, and onItemClick handles taps on whole rows.
 */
public class MyMessageLikeActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {

    private static final String TAG = MyMessageLikeActivity.class.getSimpleName();

    private ImageView backButton;
    private Button allReadButton;
    PullToRefreshListView messageListView;
    /**
     * Replaced by the parsed list on page 1 and appended to on later pages; the adapter holds this
     * same list object after setData.
     */
    private ArrayList<MessageData> messageList;

    private MessageLikeListAdapter adapter;

    protected View retryContainer;
    protected ProgressBar loadingView;
    protected View retryButton;
    protected TextView netErrorTip;
    protected ImageView retryImage;

    /**
     * Content TextView of the last tapped row, kept so the read confirmation can recolour it.
     */
    private TextView likeTextView;

    /**
     * Filled in doBefore; userId is copied from it so request paths and profile checks need no
     * null test.
     */
    private UserData user = null;
    private int userId = 0;
    /**
     * One-based page index: pull up increments it before the request, a failed send rolls it back,
     * and pull down, retry and onResume reset it to 1.
     */
    int page = 1;
    /**
     * Copied from the server's "next" flag; pull up sends no request while it is false.
     */
    boolean hasNext = false;

    /**
     * Closes the pull-to-refresh header one second later, on the looper of the thread that calls
     * it, so the header stays visible briefly even when nothing loads.
     */
    final void delayFewer() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                messageListView.onRefreshComplete();
            }

        }, 1000);
    }

    /**
     * Parses a list response into messageList and picks the screen state; a JSONException gets the
     * same first-load retry handling as a non-101 code.
     */
    public void displayLikeMessageListData(JSONObject result){
        try {
            // Only code 101 counts as success. Any other code leaves the current view as it is,
            // except that a first load still showing the spinner switches to the retry view.
            if(101 == result.getInt("code")){
                showContent();
                JSONObject data = result.getJSONObject("data");
                hasNext = data.getBoolean("next");
                ArrayList<MessageData> nextData = MessageData.parseMessageDataInfoList(data.getJSONArray("list"));
                // Example: a page 1 response with an empty "list" replaces messageList with an
                // empty list and shows the no-message tip, while a page 3 response appends its
                // items to the rows already shown.
                if(page == 1){
                    messageList.clear();
                    messageList = nextData;
                    if(messageList.size() == 0){
                        showNoMessageTip();
                    }
                }else {
                    messageList.addAll(nextData);
                }
                // Hands the adapter the activity's own list, so status edits made later in
                // handMessage reach the rows on the next redraw.
                adapter.setData(messageList);
            }else if(loadingView.getVisibility() == View.VISIBLE){
                showRetry();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if(loadingView.getVisibility() == View.VISIBLE){
                showRetry();
            }
        }
    }

    /**
     * Requires pagesource 0 or 1 and a user from that source, because user.id is read without a
     * null check.
     */
    @Override
    public void doBefore() {
        super.doBefore();

        int pagesource = getIntent().getExtras().getInt("pagesource");

        if(pagesource == 1){
            // Source 1: the caller passes the user object in the extras.
            user = (UserData)getIntent().getExtras().getSerializable("userData");
        }else if(pagesource == 0){
            // Source 0: reads the first row of the local userinfo table.
            Cursor mCursor = DbService.query(this.getApplicationContext(),
                    "userinfo", null, null, null, null);
            if (mCursor != null && mCursor.moveToFirst()) {
                user = UserData.parseUserDataCursor(mCursor);
            }
            // The cursor is closed whether or not a row was read.
            if (mCursor != null) {
                mCursor.close();
            }
        }
        userId = user.id;
    }

    public int doGetContentViewId() {
        return R.layout.activity_my_message_like;
    }

    /**
     * Starts with the spinner only; the request itself is sent from onResume.
     */
    public void doInitData() {
        messageList = new ArrayList<MessageData>();

        adapter = new MessageLikeListAdapter(this);
        messageListView.setAdapter(adapter);
        messageListView.setOnItemClickListener(this);
        showLoading();

        setStatusBarColor(R.color.titlebar_bg);
    }

    public void doInitSubViews(View root) {
        backButton = (ImageView) this.findViewById(R.id.back_btn);
        allReadButton = (Button) this.findViewById(R.id.btn_mymessage_allread);
        // The all-read button shows only while the user has unread likes.
        if(user.unreadTrendUpCount > 0 ){
            allReadButton.setVisibility(View.VISIBLE);
        }else{
            allReadButton.setVisibility(View.GONE);
        }
        loadingView = (ProgressBar) root.findViewById(R.id.loading);
        retryContainer = root.findViewById(R.id.retry_container);
        retryButton = root.findViewById(R.id.retry_btn);
        netErrorTip = (TextView) root.findViewById(R.id.net_error_tip);
        retryImage = (ImageView) root.findViewById(R.id.retry_image);

        messageListView = (PullToRefreshListView) this.findViewById(R.id.list_my_message_like);
        // BOTH enables pull down to reload and pull up to load the next page.
        messageListView.setMode(PullToRefreshBase.Mode.BOTH);
        // Set a listener to be invoked when the list should be refreshed.
        messageListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
                // 下拉刷新业务代码
                page = 1;
                getLikeMessageListData();
            }
            @Override
            public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
                // 上拉加载更多业务代码
                if(hasNext) {
                    page++;
                    getLikeMessageListData();
                }else{
                    delayFewer();
                    ToasterHelper.showShort(MyMessageLikeActivity.this, "没有更多数据了", android.R.drawable.ic_dialog_info);
                }

            }
        });

        this.addOnClickListener(backButton,allReadButton,retryButton);
    }

    /**
     * 获取点赞信息列表
     */
    public void  getLikeMessageListData(){
        // Type is fixed at 1; with userId 42 and page 2 the path is
        // "/message?userId=42&type=1&page=2".
        String apiPath = String.format("/message?userId=%1$s&type=%2$s&page=%3$s", userId, 1, page);
        Log.e(TAG, apiPath);
        // Tag 37 routes the reply to displayLikeMessageListData through handMessage.
        boolean isSuccess = this.sendRequest(0, 37, apiPath);
        if (!isSuccess) {
            // Undoes the pull-up increment so the next pull asks for the same page again; page 1
            // is never lowered.
            if(page > 1){
                page--;
            }
            delayFewer();
            ToasterHelper.showShort(MyMessageLikeActivity.this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
        }
    }

    @Override
    public void handMessage(int what, JSONObject result) {

        // A null result is dropped for every tag, so no view changes.
        if(result == null) return;

        Log.e(TAG, result.toString());
        switch (what) {
            case 37:
                displayLikeMessageListData(result);
                // Closes the refresh header after every list reply, whether or not the code was
                // 101.
                delayFewer();
                break;

            case 38:
                readMessageCallbackHandle(result);
                break;
            // All-read reply: on 101 the button is hidden, every loaded item with status 0 becomes
            // 1, the rows are redrawn and the unread count is zeroed before the user is broadcast;
            // other codes show the server's message.
            case 50:
                try {
                    if (101 == result.getInt("code")) {
                        allReadButton.setVisibility(View.GONE);
                        for (MessageData data:messageList) {
                            if(data.status == 0){
                                data.status = 1;
                            }
                        }
                        adapter.setData(messageList);
                        user.unreadTrendUpCount = 0;
                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("userData", user);
                        // Event 36 carries the updated user to EventBus subscribers.
                        EventBus.getEventBus().post(new BasePostEvent(36, mBundle));
                    } else {
                        ToasterHelper.showShort(MyMessageLikeActivity.this, result.getString("message"), android.R.drawable.ic_dialog_info);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
        // Runs after finish so the closing screen slides out to the right.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {

        // Only row avatars get a map tag (set in getView); any non-null tag is cast to that map,
        // and views without a tag fall through to the id switch.
        Object object = v.getTag();
        Bundle mbundle = new Bundle();
        if(object != null){
            HashMap<Integer, MessageData> map1 = (HashMap<Integer,MessageData>)object;
            if(map1.containsKey(1)){//用户头像点击事件
                MessageData messageDatatemp = map1.get(1);

                // Tapping one's own avatar opens the home page as source 0; anyone else's passes
                // source 1 with the viewer as customerId and the liker as userId.
                if(messageDatatemp.operatorId == userId) {// 本人用户
                    mbundle.putInt("PAGESOURCE", 0);
                }else{//他人用户
                    mbundle.putInt("PAGESOURCE", 1);
                    mbundle.putInt("customerId", userId);
                    mbundle.putInt("userId", map1.get(1).operatorId);
                }
                ActivityHelper.startActivity(MyMessageLikeActivity.this,HomePageActivity.class,mbundle);
            }
        }

        switch (v.getId()) {
            case R.id.back_btn:
                this.onBackPressed();
                break;
            case R.id.btn_mymessage_allread:
               setAllMessageRead();
                break;
            case R.id.retry_btn:
                showLoading();
                page = 1;
                getLikeMessageListData();
                break;
        }
    }

    /**
     * Opens the liked post's detail for every row; a read request is sent first only for unread
     * rows.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle mBundle = new Bundle();
        MessageData messageData = (MessageData)parent.getAdapter().getItem(position);
        // Stored before the request so readMessageCallbackHandle knows which row's text to
        // recolour.
        likeTextView = (TextView)view.findViewById(R.id.tv_my_message_like);

        if(messageData.status == 0){//状态 0 新消息，1 已读
            readMessageCallback(messageData.id);
        }

        mBundle.putInt("pagesource",0);
        mBundle.putInt("customerId", userId);
        mBundle.putInt("trendID", messageData.targetId);
        // The post owner is taken from the message's customerId, while trendID comes from
        // targetId.
        mBundle.putInt("trendUserID", messageData.customerId);//被点赞用户ID

        ActivityHelper.startActivity(MyMessageLikeActivity.this, SquareDetailActivity.class, mBundle);
    }

    /**
     * No other method here sends the first list request; doInitData only shows the spinner, and
     * each reload replaces the list through the page-1 branch.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The list is requested again from page 1 each time the screen resumes.
        page = 1;
        getLikeMessageListData();
    }


    /**
     * Caches one row's views; stored as the convertView tag so recycled rows skip findViewById.
     */
    class holderView {
        ImageView userIconView;
        TextView nickNameView;
        TextView timeView;
        TextView contentView;
        ImageView picView;
    }
    /**
     * Starts with an empty list; setData swaps in the caller's list by reference and redraws.
     */
    class MessageLikeListAdapter extends BaseAdapter {
        private Context context;
        private DisplayImageOptions displayOptions = null;

        public MessageLikeListAdapter(Context context) {
            this.context = context;
            this.displayOptions = DisplayImageOptionsHelper.getDefaultUserIconDisplayImageOptions();
            this.data = new ArrayList<MessageData>();
        }

        private ArrayList<MessageData> data;

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return this.data != null ? this.data.size() : 0;
        }

        @Override
        public MessageData getItem(int position) {
            return this.data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions.
            return position;
        }

        /**
         * Reuses convertView when given and fills it from the message at position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            holderView holder;
            if (convertView == null) {
                // Inflated without a parent, so the list attaches the row itself.
                convertView = LayoutInflater.from(this.context).inflate(R.layout.layout_my_message_like_list_item,
                        null);
                holder = new holderView();
                holder.userIconView = (ImageView) convertView.findViewById(R.id.img_my_message_like_user_icon);
                holder.nickNameView = (TextView) convertView.findViewById(R.id.tv_my_message_like_nick_name);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_my_message_like_time);
                holder.contentView = (TextView) convertView.findViewById(R.id.tv_my_message_like);
                holder.picView = (ImageView) convertView.findViewById(R.id.img_my_message_like_pic);
                convertView.setTag(holder);
            } else {
                holder = (holderView) convertView.getTag();
            }

            MessageData item = getItem(position);

             // Both the avatar and the post picture use the default user-icon display options.
             ImageLoader.getInstance().displayImage(item.operatorPic,holder.userIconView,displayOptions);
             holder.nickNameView.setText(item.operatorName);
             // createTime is passed to DateUtil as a string.
             holder.timeView.setText(DateUtil.getBeforeDateTwo(String.valueOf(item.createTime)));
             ImageLoader.getInstance().displayImage(item.trendPic,holder.picView,displayOptions);

            // Status 0 (unread) colours the like text red and status 1 (read) grey.
            if(item.status == 0){//状态 0 新消息，1 已读
                holder.contentView.setTextColor(getResources().getColor(R.color.red));
            }else if(item.status == 1){
                holder.contentView.setTextColor(getResources().getColor(R.color.photoedit_menutext_color));
            }

            // A fresh map per bind keeps a recycled avatar's tag pointing at the current item;
            // onClick reads key 1.
            HashMap<Integer, MessageData> map = new HashMap<Integer, MessageData>();
            map.put(1, item);
            holder.userIconView.setTag(map);
            holder.userIconView.setOnClickListener(MyMessageLikeActivity.this);

            return convertView;
        }
        public void setData(ArrayList<MessageData> data) {
            this.data = data;
            this.notifyDataSetChanged();
        }
    }

    /**
     * 标记该条消息已阅读
     * @param messageID messageID消息ID
     */
    public void readMessageCallback(int messageID) {

        // With messageID 7 the path is "/message/read?messageId=7"; tag 38 routes the reply to
        // readMessageCallbackHandle.
        String apiPath = String.format("/message/read?messageId=%1$s", messageID);
        Log.e(TAG, apiPath);
        boolean isSuccess = this.sendRequest(0, 38, apiPath);

        if (!isSuccess) {
            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
        }
    }
    /**
     * On 101 recolours the remembered row grey and lowers the unread count; the item's status
     * field is not changed here, and other codes change nothing.
     */
    public void readMessageCallbackHandle(JSONObject result){
        try {
            if (101 == result.getInt("code")) {
                likeTextView.setTextColor(getResources().getColor(R.color.photoedit_menutext_color));

                // One decrement per confirmed read: a count of 3 becomes 2 and keeps the button, 1
                // becomes 0 and hides it.
                user.unreadTrendUpCount--;
                if(user.unreadTrendUpCount > 0 ){
                    allReadButton.setVisibility(View.VISIBLE);
                }else{
                    allReadButton.setVisibility(View.GONE);
                }
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("userData", user);
                EventBus.getEventBus().post(new BasePostEvent(36, mBundle));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setAllMessageRead(){
        // Type 1 matches the list request; tag 50 routes the reply to the all-read branch of
        // handMessage.
        String apiPath = String.format("/message/read/all?userId=%1$s&type=%2$s", userId, 1);
        Log.e(TAG, apiPath);
        boolean isSuccess = this.sendRequest(0, 50, apiPath);

        if (!isSuccess) {
            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
        }
    }

    /**
     * The retry container, spinner and list are shown one at a time by this method and the three
     * below.
     */
    public void showLoading() {
        retryContainer.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        messageListView.setVisibility(View.GONE);
    }

    public void showContent() {
        retryContainer.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        messageListView.setVisibility(View.VISIBLE);
    }

    /**
     * The empty state reuses the retry container, hides its button and swaps in a different image.
     */
    public void showNoMessageTip() {
        retryContainer.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        messageListView.setVisibility(View.GONE);
        netErrorTip.setText("暂时还没有消息哦");
        retryButton.setVisibility(View.GONE);
        retryImage.setImageResource(R.drawable.img_myaccount_default_user_cover);
    }

    /**
     * Shows the retry button; tapping it returns to the spinner and reloads page 1.
     */
    public void showRetry(){
        retryContainer.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        messageListView.setVisibility(View.GONE);
        netErrorTip.setText("发生错误，请重试");
        retryButton.setVisibility(View.VISIBLE);
        retryImage.setImageResource(R.drawable.img_retrysorry_medium);
    }
}
