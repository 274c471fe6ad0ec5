/*
 * Shows one photo post with its image, tag labels, a row of liker avatars and a paged, expandable
 * comment list, and lets the viewer like, follow, comment, reply, copy, report, share, save or
 * delete it. Each action builds a request and passes it to sendRequest or sendPostRequeat with a
 * numeric request code. handMessage later routes the JSON reply by that code to a handler that
 * checks for code 101 and updates squareData and the views. selectedComment, selectedPosition and
 * replyCommentId carry the comment a click refers to until its reply arrives.
 */
package com.dorvalor.camera;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorvalor.camera.adapter.SquareCommentEXListAdapter;
import com.dorvalor.camera.adapter.SquareCommentExListListener;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.CommentData;
import com.dorvalor.camera.entity.SquareData;
import com.dorvalor.camera.entity.TagEntity;
import com.dorvalor.camera.entity.UserData;
import com.dorvalor.camera.eventbus.BasePostEvent;
import com.dorvalor.camera.eventbus.EventBus;
import com.dorvalor.camera.http.RequestParams;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.CommonUtils;
import com.dorvalor.camera.util.DateUtil;
import com.dorvalor.camera.util.DisplayHelper;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.util.SharedPreferencesHelper;
import com.dorvalor.camera.util.ToasterHelper;
import com.dorvalor.camera.util.WaterMarkHelper;
import com.dorvalor.camera.view.editor.MyTagView;
import com.dorvalor.camera.view.imageview.CircularImage;
import com.dorvalor.camera.view.listview.EXListview;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click listener for its own buttons and both popups, as the comment adapter's callback,
 * as the tag view's long-click listener and as the comment list's refresh and load-more listener,
 * so every interaction on the screen lands in a method of this class.
 */
public class SquareDetailActivity extends BaseActivity implements View.OnClickListener, SquareCommentExListListener, MyTagView.OnChildViewLongClickListener, EXListview.IXListViewListener {

    private static final String TAG = SquareDetailActivity.class.getSimpleName();

    /**
     * Views of the more-options popup; they stay null until initMorePoPWindow first inflates it,
     * so their onClick cases can only fire after that.
     */
    private TextView reportText;
    private LinearLayout reportLayout;
    private TextView reportPornText,
            reportAdText,
            reportRumorText,
            reportSubversiveText,
            deleteText,
            cancelText;

    /**
     * Made visible by initHeadPortraitView only when upCount exceeds the number of avatars that
     * fit in one row.
     */
    private TextView likeMoreText;

    private EXListview commentListView; // =======吐槽评论列表
    /**
     * Built once in doInitSubViews and reused for every long-pressed comment; showPopWindows
     * positions it above the pressed row.
     */
    private PopupWindow commentPopupWindow; // ========长按评论的弹出框
    private View popupView;
    /**
     * replyText, copyText and popupReportText come from the popup, but commentLikeText is set in
     * onLikeButtonClick to the like view of the tapped row, so doCommentClickLikeHandle writes the
     * new count into that row.
     */
    private TextView replyText, // ===========回复
            copyText, // ==========复制
            popupReportText,// ==========弹出举报
    commentLikeText; // =========喜欢评论
    /**
     * The comment a popup action, reply, comment like or child-list request refers to; it is set
     * by the adapter callbacks and read again in the reply handlers, which use whatever it holds
     * when the reply arrives.
     */
    CommentData selectedComment = null;
    /**
     * Group index in commentList whose child list updateCommentChildList appends to; set together
     * with selectedComment in onClickHasMoreComment.
     */
    private int selectedPosition = 0;

    /**
     * The post being shown; taken from the intent when pagesource is 1, otherwise null until
     * getSquareDataInfoHandle parses the details reply, which replaces it in both cases.
     */
    SquareData squareData = null;
    private UserData currentUser;
    private ArrayList<CommentData> commentList;
    private SquareCommentEXListAdapter commentAdapter;
    RelativeLayout topImageLayout;
    /**
     * One-based comment page; refreshCommentList replaces the list when it is 1 and appends for
     * any higher page.
     */
    private int currentPage;
    /**
     * Copied from the reply's "next" flag; false turns off pull-to-load-more.
     */
    private Boolean hasMore;
    /**
     * Sent as commentId with every comment commit; 0 when writing a new comment, a comment's id
     * when replying, and reset to 0 after a successful commit.
     */
    private int replyCommentId;
    private int pageSource;
    /**
     * Viewer id sent with the details request; stays 0 when nobody is logged in or no user row is
     * found.
     */
    private int customerId;
    /**
     * Author id of the post; onResume hides the follow button when it equals the logged-in user's
     * id.
     */
    private int trendUserId;
    private int trendId;
    ProgressDialog progressDialog;

    /**
     * Re-read from preferences on every onResume, so coming back from the login screen picks up
     * the new state.
     */
    private Boolean isLogin;
    private RelativeLayout rootLayout;

    private ImageView backButton;
    private ImageView userIcon;
    private TextView userNameText;
    private Button followButton;
    EditText commentEdit;
    private Button commitCommentButton;

    private View headerView;

    private ImageView picImage;
    private MyTagView tagView;
    private TextView timeText;
    private TextView contentText;
    private Button likeButton;
    private Button commentButton;
    private Button shareButton;
    private Button optionButton;
    private PopupWindow morePopupWindow;
    /**
     * Area of the more popup outside its buttons; tapping it only dismisses the popup.
     */
    private View emptyView;
    private TextView downloadText;

    private LinearLayout upContainer;
    private LinearLayout headPortraitLayout;

    private DisplayImageOptions largeImageOptions = null;
    private DisplayImageOptions userIconOptions = null;
    
    /**
     * Passed to startSaveImageAsyncTask when the download completes; share sets it false and
     * download sets it true just before calling downImage, because the listener reads the field at
     * completion, not at the start.
     */
    boolean saveImage = false;

    /**
     * Asks the universal image loader for the bitmap and, once it is ready, hands it with the
     * target file's length, existence flag and path to CommonUtils.startSaveImageAsyncTask. It
     * returns at once; the save happens later on the loader's callback.
     */
    private void downImage(String path,final File file) {
    	Log.e("tag", "path===="+ path);
    	ImageLoader.getInstance().loadImage(path, new SimpleImageLoadingListener(){
    		@Override
    		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    			super.onLoadingComplete(imageUri, view, loadedImage);
    			// The file's length and existence are read here, when loading completes, not when
    			// downImage was called.
    			CommonUtils.startSaveImageAsyncTask(loadedImage, file.length(), file.exists(), file.getPath(), "", saveImage,SquareDetailActivity.this);
    		}
    	});
    }
    
    /**
     * Rebuilds the avatar row from scratch, since removeAllViews runs first, so it can be called
     * after each like or details reply without duplicating icons. Icons show the first likers in
     * uplist order, capped by how many fit across the screen.
     */
    private void initHeadPortraitView() {
        headPortraitLayout.removeAllViews();
        // Visibility follows upCount, not the size of uplist, so a post with likes but a null
        // uplist shows an empty container.
        int count = squareData.upCount;
        if (count == 0) {
            upContainer.setVisibility(View.GONE);
        } else {
            upContainer.setVisibility(View.VISIBLE);
            int headerIconWidth = DisplayHelper.dipTopx(30);
            int rightMargin = DisplayHelper.dipTopx(10);
            int padding = DisplayHelper.dipTopx(50);
            // Number of 30dp icons with 10dp spacing that fit in the screen width minus 50dp. For
            // example, if dipTopx gives 90, 30 and 150 pixels and the screen is 1080 wide, (1080 -
            // 150) / (90 + 30) = 930 / 120 = 7 icons.
            int row = (DisplayHelper.getScreenWidth() - padding) / (headerIconWidth + rightMargin);
            if (squareData.uplist != null) {
                // Shows at most one row: with 12 likers in uplist and row 7, only the first 7 get
                // icons.
                int length = Math.min(squareData.uplist.size(), row);
                for (int i = 0; i < length; i++) {
                    CircularImage userIcon = new CircularImage(this);
                    userIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams userIconParams = new LinearLayout.LayoutParams(headerIconWidth, headerIconWidth);

                    // Only the first icon gets a left margin, so the row starts indented and the
                    // icons after it are spaced by rightMargin alone.
                    if (i == 0) {
                        userIconParams.leftMargin = DisplayHelper.dipTopx(10);
                    }

                    userIconParams.rightMargin = rightMargin;
                    userIcon.setLayoutParams(userIconParams);
                    ImageLoader.getInstance().displayImage(squareData.uplist.get(i).userPic, userIcon, userIconOptions);
                    // A final copy of the index for the anonymous listener; the click looks up
                    // uplist at click time, so it uses that position in the list as it stands
                    // then.
                    final int finalI = i;
                    userIcon.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            goToHomePage(squareData.uplist.get(finalI).id);
                        }
                    });
                    headPortraitLayout.addView(userIcon);
                }
            }


            // Compares the server count with the row capacity, so the "more" link appears even
            // when uplist itself holds fewer entries than upCount.
            if (count > row) {
                likeMoreText.setVisibility(View.VISIBLE);
            } else {
                likeMoreText.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Inflates and wires the more popup on the first call only and shows it anchored to the bottom
     * of rootLayout on every call. Whether the delete entry is visible is decided at that first
     * build and not revisited on later openings.
     */
    private void initMorePoPWindow() {
        if (morePopupWindow == null) {
            View contentView = LayoutInflater.from(SquareDetailActivity.this).inflate(R.layout.squaredetail_morepop, null);
            emptyView = contentView.findViewById(R.id.view_empty);
            downloadText = (TextView) contentView.findViewById(R.id.text_squaredetail_moredownload);
            reportText = (TextView) contentView.findViewById(R.id.text_squaredetail_morereport);
            reportLayout = (LinearLayout) contentView.findViewById(R.id.line_squaredetail_report);
            reportPornText = (TextView) contentView.findViewById(R.id.text_squaredetail_morereport_seqing);
            reportAdText = (TextView) contentView.findViewById(R.id.text_squaredetail_morereport_ad);
            reportRumorText = (TextView) contentView.findViewById(R.id.text_squaredetail_morereport_zaoyao);
            reportSubversiveText = (TextView) contentView.findViewById(R.id.text_squaredetail_morereport_fandong);
            deleteText = (TextView) contentView.findViewById(R.id.text_squaredetail_moredelete);
            cancelText = (TextView) contentView.findViewById(R.id.text_squaredetail_morecancle);

            emptyView.setOnClickListener(this);
            downloadText.setOnClickListener(this);
            reportText.setOnClickListener(this);
            reportLayout.setOnClickListener(this);
            reportPornText.setOnClickListener(this);
            reportAdText.setOnClickListener(this);
            reportRumorText.setOnClickListener(this);
            reportSubversiveText.setOnClickListener(this);
            deleteText.setOnClickListener(this);
            cancelText.setOnClickListener(this);
            
            // Delete is offered only when someone is logged in and that user is the post's author.
            if(isLogin) {
                if (currentUser.id == squareData.customerId) {
                    deleteText.setVisibility(View.VISIBLE);
                } else {
                    deleteText.setVisibility(View.GONE);
                }
            } else {
                deleteText.setVisibility(View.GONE);
            }

            // Focusable popup, so it takes touch and key focus from the activity while shown.
            morePopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

            morePopupWindow.setAnimationStyle(R.style.popup_anim);
        }

        morePopupWindow.showAtLocation(rootLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 举报不良信息
     */
    private void reportBadInformation(SquareData squareData, String descript) {
        // Checks currentUser rather than isLogin; when a user is present it posts the report with
        // the post's id, author, content and picture plus the chosen description under request
        // code 11, whose reply handMessage shows as a toast.
        if (currentUser == null) {
            Bundle bundle = new Bundle();
            ToasterHelper.showShort(SquareDetailActivity.this, "请先登录cos酱哦", android.R.drawable.ic_dialog_info);
            bundle.putInt(MyLoginActivity.pageSourceKey, 1);
            ActivityHelper.startActivity(this, MyLoginActivity.class, bundle);
        } else {
            RequestParams params = new RequestParams();
            params.put("trendId", squareData.id);
            params.put("customerId", squareData.customerId);
            params.put("reportCustomerId", currentUser.id);
            params.put("description", descript);
            params.put("content", squareData.content);
            params.put("pic", squareData.pic);
            Boolean result = sendPostRequeat("http://capi.example/mhcapi/api/", 11, params, "report/commit");
            if (!result) {
                ToasterHelper.showShort(SquareDetailActivity.this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
            }
        }
    }

    /**
     * 显示评论弹出框
     */
    private void showPopWindows(View parent) {
        // Uses the size measured once in doInitSubViews and centres the popup horizontally over
        // the pressed row, just above it. For a row at x 0, 1080 wide, and a popup 300 wide, x is
        // 0 + 540 - 150 = 390 and y is the row's top minus the popup height.
        int width = popupView.getMeasuredWidth();
        int height = popupView.getMeasuredHeight();
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        commentPopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0] + parent.getWidth() / 2 - width / 2,
                location[1] - height);
        commentPopupWindow.update();
    }

    /**
     * 删除动态
     */
    public void delteTrend() {
        // Sends the delete under request code 23; handMessage checks that reply's "success" field
        // rather than code 101, and on 1 posts event 30 and finishes the activity.
        String requestString = String.format("/trends/delete?trendId=%1$s&customerId=%2$s", squareData.id, squareData.customerId);
        Log.e(TAG, requestString);
        Boolean result = sendRequest(0, 23, requestString);
        if (!result) {
            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
        }
    }

    /**
     * Fills the header and top bar from squareData. The image container, image and tag view are
     * all sized to the screen width with a height scaled by the picture's aspect ratio, in integer
     * arithmetic: 1080 * 800 / 600 = 1440. It ends by adding headerView to the list.
     */
    public void displaySquareDataInfo() {
        ImageLoader.getInstance().displayImage(squareData.userPic, userIcon, userIconOptions);
        userNameText.setText(squareData.nickName);
        LinearLayout.LayoutParams topImageLayoutParam = (LinearLayout.LayoutParams) topImageLayout.getLayoutParams();
        topImageLayoutParam.width = DisplayHelper.getScreenWidth();
        topImageLayoutParam.height = DisplayHelper.getScreenWidth() * squareData.picHight / squareData.picWidth;
        topImageLayout.setLayoutParams(topImageLayoutParam);

        RelativeLayout.LayoutParams imageLayoutParam = (RelativeLayout.LayoutParams) picImage.getLayoutParams();
        imageLayoutParam.width = DisplayHelper.getScreenWidth();
        imageLayoutParam.height = DisplayHelper.getScreenWidth() * squareData.picHight / squareData.picWidth;
        picImage.setLayoutParams(imageLayoutParam);
        ImageLoader.getInstance().displayImage(squareData.pic, picImage, largeImageOptions);

        RelativeLayout.LayoutParams tagViewLayoutParam = (RelativeLayout.LayoutParams) tagView.getLayoutParams();
        tagViewLayoutParam.width = DisplayHelper.getScreenWidth();
        tagViewLayoutParam.height = DisplayHelper.getScreenWidth() * squareData.picHight / squareData.picWidth;
        tagView.setLayoutParams(tagViewLayoutParam);
        tagView.setViewWidthAndHeight(DisplayHelper.getScreenWidth(), DisplayHelper.getScreenWidth() * squareData.picHight / squareData.picWidth,
                DisplayHelper.getScreenWidth(), DisplayHelper.getScreenWidth() * squareData.picHight / squareData.picWidth);

        // Factor applied to the stored tag positions; a 600-pixel-wide picture on a 1080-pixel
        // screen gives 600 / 1080, about 0.556, so a posX of "300" is placed at about 167.
        float scale = (float) squareData.picWidth / DisplayHelper.getScreenWidth();

        if (squareData.coordinatesList != null) {
            for (SquareData.Coordinates coordinates : squareData.coordinatesList) {
                // Tags are added in coordinatesList order, which onChildViewLongClick relies on to
                // map a tag view back to its entry.
                tagView.addMyTagChildView(Float.parseFloat(coordinates.posX) * scale, Float.parseFloat(coordinates.posY) * scale, coordinates.tagName);
            }
        }

        RelativeLayout.LayoutParams timeTextParam = (RelativeLayout.LayoutParams) timeText.getLayoutParams();
        timeTextParam.setMargins(0, 0, DisplayHelper.dipTopx(10), DisplayHelper.dipTopx(10));
        timeText.setLayoutParams(timeTextParam);
        timeText.setText(DateUtil.getBeforeDateTwo(String.valueOf(squareData.createTime)));
        // Content is only ever made visible here; when it is empty the view keeps whatever
        // visibility the layout gave it.
        if (!TextUtils.isEmpty(squareData.content)) {
            contentText.setVisibility(View.VISIBLE);
            contentText.setText(squareData.content.trim());
        }

        // The like icon shows whether the viewer has already liked the post; doClickLikeHandle
        // sets the liked icon after a successful like.
        if (squareData.up) {
            Drawable drawable1 = getResources().getDrawable(R.drawable.img_square_photo_like);
            drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
            likeButton.setCompoundDrawables(drawable1, null, null, null);
        } else {
            Drawable drawable1 = getResources().getDrawable(R.drawable.img_square_photo_not_like);
            drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
            likeButton.setCompoundDrawables(drawable1, null, null, null);
        }

        // The follow button background reflects the current follow state; the follow and
        // cancel-follow handlers and onEvent swap it the same way.
        if (squareData.follow) {
            followButton.setBackgroundResource(R.drawable.img_follow_cancle);
        } else {
            followButton.setBackgroundResource(R.drawable.img_follow);
        }

        likeButton.setText(squareData.upCount + "");
        commentButton.setText(squareData.commentCount + "");

        // Also rebuilds the avatar row for the data just shown.
        initHeadPortraitView();
        // The header is attached here, so this method is meant to run once per screen: from
        // doInitSubViews when pagesource is 1, from the details reply when it is 0.
        commentListView.addHeaderView(headerView);
    }

    @Override
    public void doBefore() {
        super.doBefore();
        // pagesource 1 means the caller passed the whole SquareData, and customerId is the
        // logged-in viewer (0 when logged out). Pagesource 0 means only ids were passed.
        Bundle bundle = getIntent().getExtras();
        // With any other pagesource value, trendId, trendUserId and customerId stay 0.
        pageSource = bundle.getInt("pagesource");
        if (pageSource == 1) {
            squareData = (SquareData) bundle.getSerializable("SquareData");
            trendId = squareData.id;
            trendUserId = squareData.customerId;
            // The user table is read only when the logged-in flag is set, and only its first row
            // is used as the viewer.
            if (SharedPreferencesHelper.readBooleanValue(this, "PREFERENC_USER_IS_LOGIN", false)) {
                Cursor cursor = DbService.query(getApplicationContext(), "userinfo", null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    customerId = UserData.parseUserDataCursor(cursor).id;
                }
                cursor.close();
            }
            Log.e(TAG, "trendID:" + trendId);
            Log.e(TAG, "trendUserID:" + trendUserId);
        } else if (pageSource == 0) {
            customerId = bundle.getInt("customerId");
            trendId = bundle.getInt("trendID");
            trendUserId = bundle.getInt("trendUserID");
        }

        // Image options are prepared here, before any displayImage call that uses them.
        largeImageOptions = DisplayImageOptionsHelper.getRetrySorroyLargeDisplayImageOptions();
        userIconOptions = DisplayImageOptionsHelper.getDefaultUserIconDisplayImageOptions();
    }

    /**
     * On code 101 clears the follow flag, restores the follow button and posts event 27; any other
     * code shows the server's message.
     */
    public void doCancelFollowHandle(JSONObject json) {
        try {
            int requestCode = json.getInt("code");
            if (101 == requestCode) {
                squareData.follow = false;
                followButton.setBackgroundResource(R.drawable.img_follow);

                ToasterHelper.showShort(this, "已取消关注", android.R.drawable.ic_dialog_info);
                BasePostEvent postEvent = new BasePostEvent(27);
                EventBus.getEventBus().post(postEvent);
            } else {
                ToasterHelper.showShort(this, json.getString("message"), android.R.drawable.ic_dialog_info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no login check of its own; onClick reaches it only when squareData.follow is true.
     */
    public void doCancleFollow() {
        String requestString = String.format("/customer/cancelFollow?id=%1$s&userId=%2$s", squareData.customerId, currentUser.id);
        Log.e(TAG, requestString);
        Boolean result = sendRequest(0, 34, requestString);
        if (!result) {
            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
        }
    }

    /**
     * When the post is already liked only an image toast is shown and no request goes out.
     */
    public void doClickLike() {
        if (!isLogin) {
            Bundle bundle = new Bundle();
            ToasterHelper.showShort(this, "您还没有登录cos酱哦", android.R.drawable.ic_dialog_info);
            bundle.putInt(MyLoginActivity.pageSourceKey, 1);
            ActivityHelper.startActivity(this, MyLoginActivity.class, bundle);
        } else {
            if (squareData.up) {
                ToasterHelper.showShortImg(SquareDetailActivity.this, R.drawable.already_click_like);
            } else {
                // The like button is disabled while the request is pending, to stop a second
                // request. It is enabled again when the response arrives or the request fails.
                likeButton.setClickable(false);
                // User name and picture are URI-encoded because they travel inside the query
                // string.
                String requestString = String.format("trends/up?trendId=%1$s&customerId=%2$s&nickName=%3$s&userPic=%4$s",
                        squareData.id, currentUser.id, Uri.encode(currentUser.userName), Uri.encode(currentUser.userPic));
                Boolean result = sendRequest(0, 8, requestString);
                if (!result) {
                    likeButton.setClickable(true);
                    ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
                }
            }
        }
    }

    /**
     * Re-enables the like button for any reply. On success it updates the post locally instead of
     * refetching: marks it liked, increments upCount, inserts the viewer at the front of uplist,
     * creating the list when null, posts event 25 and rebuilds the avatar row.
     */
    public void doClickLikeHandle(JSONObject json) {
        likeButton.setClickable(true);
        try {
            int requestCode = json.getInt("code");
            if (101 == requestCode) {
                Drawable drawable1 = getResources().getDrawable(R.drawable.img_square_photo_like);
                drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                likeButton.setCompoundDrawables(drawable1, null, null, null);
                squareData.up = true;
                squareData.upCount++;
                likeButton.setText(squareData.upCount + "");
                if (isLogin) {
                    if (squareData.uplist == null) {
                        ArrayList<UserData> uplist = new ArrayList<UserData>();
                        squareData.uplist = uplist;
                        squareData.uplist.add(0, currentUser);
                    } else {
                        squareData.uplist.add(0, currentUser);
                    }
                }

                BasePostEvent postEvent = new BasePostEvent(25);
                EventBus.getEventBus().post(postEvent);

                initHeadPortraitView();
            } else {
                ToasterHelper.showShort(this, json.getString("message"), android.R.drawable.ic_dialog_info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks in order: trimmed text not empty, then logged in, then shows a progress dialog and
     * posts the comment under request code 26. replyCommentId decides whether it is a new comment
     * or a reply.
     */
    public void doComment() {
        String comment = commentEdit.getText().toString();
        if (comment.trim().equals("")) {
            ToasterHelper.showShort(this, "亲,好歹也打几个字再吐槽吧。", android.R.drawable.ic_dialog_info);
        } else {
            if (!isLogin) {
                Bundle bundle = new Bundle();
                ToasterHelper.showShort(this, "您还没有登录cos酱哦", android.R.drawable.ic_dialog_info);
                bundle.putInt(MyLoginActivity.pageSourceKey, 1);
                ActivityHelper.startActivity(this, MyLoginActivity.class, bundle);
            } else {
                if (TextUtils.isEmpty(commentEdit.getText())) {
                    ToasterHelper.showShort(SquareDetailActivity.this, "评论内容不能为空", android.R.drawable.ic_dialog_info);
                } else {
                    // The dialog is dismissed either in doCommentHandle when a reply arrives or
                    // right below when the request could not be sent.
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage("正在发表评论...");
                    progressDialog.show();
                    progressDialog.setCancelable(true);
                    RequestParams params = new RequestParams();
                    params.put("customerId", currentUser.id);
                    params.put("trendId", squareData.id);
                    params.put("commentId", replyCommentId);
                    params.put("comment", comment);
                    Boolean result = sendPostRequeat("http://capi.example/mhcapi/api/", 26, params, "/comment/commit");
                    // The keyboard is hidden whether or not the request was sent.
                    ActivityHelper.hideInputKeyboard(this, commentEdit);
                    if (!result) {
                        progressDialog.dismiss();
                        ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
                    }
                }
            }
        }
    }

    /**
     * Limits comment likes using the local "commentupmetadata" table, which
     * doCommentClickLikeHandle fills with a commentID and upTime after each successful like. With
     * no row for this comment the like is sent at once.
     */
    public void doCommentClickLike(CommentData commentData) {
        selectedComment = commentData;
        if (!isLogin) {
            Bundle bundle = new Bundle();
            ToasterHelper.showShort(this, "您还没有登录cos酱哦", android.R.drawable.ic_dialog_info);
            bundle.putInt(MyLoginActivity.pageSourceKey, 1);
            ActivityHelper.startActivity(this, MyLoginActivity.class, bundle);
        } else {
            Boolean result;
            String requestString;
            String where = "commentID = " + commentData.id;
            Cursor cursor = DbService.query(this.getApplicationContext(), "commentupmetadata", null, where, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // For example, with upTime 1,000,000 and now 1,250,000 the gap is 250,000 ms, not
                // over 300,000, so only the wait toast is shown; at 1,400,000 the gap is 400,000
                // and the like is sent.
                long commentUoTime = cursor.getLong(cursor.getColumnIndex("upTime"));
                Log.e(TAG, "System.currentTimeMillis()===" + System.currentTimeMillis());
                Log.e(TAG, "commentUoTime===" + commentUoTime);
                // a comment can be liked again only after five minutes
                if (System.currentTimeMillis() - commentUoTime > 300000) {
                    // The stale row is removed before sending; a fresh one is saved only when the
                    // server confirms the like.
                    DbService.delete(this.getApplicationContext(), "commentupmetadata", where, null);
                    requestString = String.format("/comment/upComment?commentId=%1$s", commentData.id);
                    result = sendRequest(0, 30, requestString);
                    if (!result) {
                        ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
                    }
                } else {
                    ToasterHelper.showShort(this, "亲,每5分钟才能对评论点一次赞", android.R.drawable.ic_dialog_info);
                }
            } else {
                requestString = String.format("/comment/upComment?commentId=%1$s", commentData.id);
                result = sendRequest(0, 30, requestString);
                if (!result) {
                    ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
                }
            }
            cursor.close();
        }
    }

    /**
     * On success increments the selected comment's upCount before showing it in the tapped row's
     * like view, then stores the current time for that comment to start the wait period.
     */
    public void doCommentClickLikeHandle(JSONObject json) {
        try {
            int requestCode = json.getInt("code");
            if (101 == requestCode) {
                commentLikeText.setText(++selectedComment.upCount + "");
                ContentValues values = new ContentValues();
                values.put("commentID", selectedComment.id);
                values.put("upTime", System.currentTimeMillis());
                Log.e(TAG, "commentUoTime===" + System.currentTimeMillis());
                DbService.save(this.getApplicationContext(), "commentupmetadata", values);
            } else {
                ToasterHelper.showShort(this, json.getString("message"), android.R.drawable.ic_dialog_info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the progress dialog for any reply. On success it bumps the comment count, returns
     * the input to new-comment state, reloads comments from page 1 and posts event 28. The
     * server's message is toasted on success and failure alike.
     */
    public void doCommentHandle(JSONObject json) {
        Log.e(TAG, json.toString() + "===result");
        progressDialog.dismiss();
        try {
            int requestCode = json.getInt("code");
            if (101 == requestCode) {
                squareData.commentCount++;
                commentButton.setText(squareData.commentCount + "");
                commentEdit.clearFocus();
                commentEdit.setText("");
                commentEdit.setHint("我要评论");
                // Clearing the selection and replyCommentId makes the next send a new comment
                // rather than another reply.
                selectedComment = null;
                replyCommentId = 0;
                onRefresh();
                BasePostEvent postEvent = new BasePostEvent(28);
                EventBus.getEventBus().post(postEvent);
            }
            ToasterHelper.showShort(this, json.getString("message"), android.R.drawable.ic_dialog_info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the comment chosen by the last long-press, with an empty description, under request
     * code 31.
     */
    public void doCommentReoprt() {
        if (!isLogin) {
            Bundle bundle = new Bundle();
            ToasterHelper.showShort(this, "您还没有登录cos酱哦", android.R.drawable.ic_dialog_info);
            bundle.putInt(MyLoginActivity.pageSourceKey, 1);
            ActivityHelper.startActivity(this, MyLoginActivity.class, bundle);
        } else {
            String requestString = String.format("/comment/report/commit?commentId=%1$s&customerId=%2$s&reportCustomerId=%3$s&description=%4$s",
                    selectedComment.id, selectedComment.customerId, currentUser.id, "");
            Log.e(TAG, requestString);
            Boolean result = sendRequest(0, 31, requestString);
            if (!result) {
                ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
            }
        }
    }

    /**
     * Shows the server's message whatever its code.
     */
    public void doCommentReoprtHandle(JSONObject json) {
        try {
            ToasterHelper.showShort(this, json.getString("message"), android.R.drawable.ic_dialog_info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks to follow the post's author under request code 29; doFollowHandle applies the result.
     */
    public void doFollow() {
        if (!isLogin) {
            Bundle bundle = new Bundle();
            ToasterHelper.showShort(this, "您还没有登录cos酱哦", android.R.drawable.ic_dialog_info);
            bundle.putInt(MyLoginActivity.pageSourceKey, 1);
            ActivityHelper.startActivity(this, MyLoginActivity.class, bundle);
        } else {
            String requestString = String.format("/customer/follow?id=%1$s&userId=%2$s", squareData.customerId, currentUser.id);
            Log.e(TAG, requestString);
            Boolean result = sendRequest(0, 29, requestString);
            if (!result) {
                ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
            }
        }
    }

    /**
     * On code 101 sets the follow flag, shows the cancel-follow button and posts event 26; any
     * other code shows the server's message.
     */
    public void doFollowHandle(JSONObject json) {
        try {
            int requestCode = json.getInt("code");
            if (101 == requestCode) {
                squareData.follow = true;
                followButton.setBackgroundResource(R.drawable.img_follow_cancle);
                ToasterHelper.showShort(this, "关注成功", android.R.drawable.ic_dialog_info);
                BasePostEvent postEvent = new BasePostEvent(26);
                EventBus.getEventBus().post(postEvent);
            } else {
                ToasterHelper.showShort(this, json.getString("message"), android.R.drawable.ic_dialog_info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_square_detail;
    }

    /**
     * Starts with an empty adapter and requests page 1; refreshCommentList fills it when the reply
     * arrives.
     */
    @Override
    public void doInitData() {
        commentList = new ArrayList<CommentData>();
        commentAdapter = new SquareCommentEXListAdapter(this, this);
        commentListView.setAdapter(commentAdapter);

        currentPage = 1;

        getCommentList(currentPage);
    }

    @Override
    public void doInitSubViews(View contentView) {
        rootLayout = (RelativeLayout) findViewById(R.id.line_root);
        backButton = (ImageView) findViewById(R.id.back_btn);
        userIcon = (ImageView) findViewById(R.id.img_user_icon);
        userNameText = (TextView) findViewById(R.id.tv_user_name);
        followButton = (Button) findViewById(R.id.btn_follow);
        commentListView = (EXListview) findViewById(R.id.lv_square_comments);
        commentListView.setPullRefreshEnable(true);
        commentListView.setXListViewListener(this);
        // Inflated with the list as parent but not attached, so it gets list layout params;
        // displaySquareDataInfo adds it as the list header later.
        headerView = LayoutInflater.from(SquareDetailActivity.this).inflate(R.layout.square_detail_list_header, commentListView, false);
        topImageLayout = (RelativeLayout) headerView.findViewById(R.id.rel_topimage);
        picImage = (ImageView) headerView.findViewById(R.id.img_pic);
        tagView = (MyTagView) headerView.findViewById(R.id.mytagview_squaredetail);
        tagView.setCanTouchBale(false);
        tagView.setOnChildViewLongClickListener(this);
        timeText = (TextView) headerView.findViewById(R.id.text_squaredetail_time);
        contentText = (TextView) headerView.findViewById(R.id.text_squaredetail_content);
        likeButton = (Button) headerView.findViewById(R.id.btn_squaredetail_like);
        commentButton = (Button) headerView.findViewById(R.id.btn_squaredetail_comment);
        shareButton = (Button) headerView.findViewById(R.id.btn_squaredetail_share);
        optionButton = (Button) headerView.findViewById(R.id.btn_option);
        upContainer = (LinearLayout) headerView.findViewById(R.id.line_suqaredetail_upcontainer);
        headPortraitLayout = (LinearLayout) headerView.findViewById(R.id.head_portrait_layout);
        likeMoreText = (TextView) headerView.findViewById(R.id.tv_square_like_more);
        commitCommentButton = (Button) findViewById(R.id.btn_square_commmit_comment);
        commentEdit = (EditText) findViewById(R.id.et_square_comment);
        // The popup content is measured once with unspecified specs so showPopWindows can read its
        // size before it has ever been shown.
        popupView = LayoutInflater.from(this).inflate(R.layout.layout_long_click_popup, null);
        commentPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A non-null, fully transparent background; PopupWindow relies on having a background for
        // outside-touch and back-key dismissal on older platform levels.
        commentPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED); // 多大就是多大
        replyText = (TextView) popupView.findViewById(R.id.tv_popup_reply);
        copyText = (TextView) popupView.findViewById(R.id.tv_popup_copy);
        popupReportText = (TextView) popupView.findViewById(R.id.tv_popup_report);
        // With a whole post in the intent the header is drawn at once; the details request below
        // is sent for both page sources and refreshes squareData when it returns.
        if (pageSource == 1) {
            displaySquareDataInfo();
        }
        getSquareDataInfo();
        // These views send clicks to onClick; the more-popup views are wired separately when
        // initMorePoPWindow builds them.
        addOnClickListener(backButton, userIcon, followButton, picImage, likeButton, likeMoreText,
                commitCommentButton, replyText, copyText, popupReportText, commentButton,
                shareButton, optionButton);
        // Registered here and unregistered in onDestroy; onEvent receives the BasePostEvent posts.
        EventBus.getEventBus().register(this);
        setStatusBarColor(R.color.titlebar_bg);
    }

    public void getCommentChildList() {
        // Fetches the replies under the selected comment's parentId with request code 28;
        // updateCommentChildList appends them to the group at selectedPosition.
        String requestString = String.format("comment/childComment?parentId=%1$s", selectedComment.parentId);
        Log.e(TAG, requestString);
        Boolean result = sendRequest(0, 28, requestString);
        if (!result) {
            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
        }
    }

    public void getCommentList(int currentPage) {
        // Request code 27; refreshCommentList uses currentPage, not the page sent, to decide
        // between replacing and appending.
        String requestString = String.format("comment?trendId=%1$s&page=%2$s", trendId, currentPage);
        Log.e(TAG, requestString);
        Boolean result = sendRequest(0, 27, requestString);
        if (!result) {
            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
        }
    }

    public void getSquareDataInfo() {
        // Sends the viewer's customerId, 0 when unknown, with request code 39.
        String requestString = String.format("/trends/details?trendId=%1$s&customerId=%2$s", trendId, customerId);
        Log.e(TAG, requestString);
        Boolean result = sendRequest(0, 39, requestString);
        if (!result) {
            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
        }
    }

    /**
     * On success replaces squareData with the parsed details. With pagesource 1 the header is
     * already drawn, so only the tags are added; with pagesource 0 the whole header is drawn now.
     * The avatar row is rebuilt either way.
     */
    public void getSquareDataInfoHandle(JSONObject json) {
        try {
            int code = json.getInt("code");
            if (code == 101) {
                squareData = SquareData.parseWaterMarkCategoryInfo(json.getJSONObject("data"));
                if (pageSource == 1) {
                    justShowTags();
                } else if (pageSource == 0) {
                    displaySquareDataInfo();
                }
                initHeadPortraitView();
            } else {
                ToasterHelper.showShort(this, json.getString("message"), android.R.drawable.ic_dialog_info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a user's home page. PAGESOURCE is 0 only when the user opened is the logged-in viewer
     * and 1 otherwise; when logged out customerId is passed as 0.
     */
    public void goToHomePage(int userId) {

        Bundle bundle = new Bundle();
        bundle.putSerializable("userId", userId);
        if (isLogin) {
            bundle.putSerializable("customerId", currentUser.id);

            if (userId == currentUser.id) {
                bundle.putSerializable("PAGESOURCE", 0);
            } else {
                bundle.putSerializable("PAGESOURCE", 1);
            }

        } else {
            bundle.putSerializable("PAGESOURCE", 1);
            bundle.putSerializable("customerId", 0);
        }
        ActivityHelper.startActivity(this, HomePageActivity.class, bundle);
    }

    @Override
    public void handMessage(int requestCode, JSONObject json) {
        // A null reply means the request failed; only the like request needs recovery here,
        // because doClickLike disabled its button.
        if (json == null) {
            Log.e(TAG, "json == null");
            if (requestCode == 8) {
                likeButton.setClickable(true);
            }
        } else {
            Log.e(TAG, json.toString());
            // Each case matches the request code passed when the request was sent, for example 8
            // from doClickLike and 39 from getSquareDataInfo.
            switch (requestCode) {
                case 8:
                    doClickLikeHandle(json);
                    break;
                case 11:
                    try {
                        ToasterHelper.showShort(this, json.getString("message"), android.R.drawable.ic_dialog_info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 23:

                    try {
                        // The delete reply is judged by its "success" field, not by "code".
                        int success = json.getInt("success");
                        if (success == 1) {
                            ToasterHelper.showShort(this, "已删除该动态", android.R.drawable.ic_dialog_info);
                            BasePostEvent postEvent = new BasePostEvent(30);
                            EventBus.getEventBus().post(postEvent);
                            finish();
                        } else {
                            ToasterHelper.showShort(this, json.getString("message"), android.R.drawable.ic_dialog_info);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 26:
                    doCommentHandle(json);
                    break;
                case 27:
                    refreshCommentList(json);
                    break;
                case 28:
                    updateCommentChildList(json);
                    break;
                case 29:
                    doFollowHandle(json);
                    break;
                case 30:
                    doCommentClickLikeHandle(json);
                    break;
                case 31:
                    doCommentReoprtHandle(json);
                    break;
                case 34:
                    doCancelFollowHandle(json);
                    break;
                case 39:
                    getSquareDataInfoHandle(json);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds tag labels from squareData with the same scaling as displaySquareDataInfo, without
     * touching the rest of the header.
     */
    public void justShowTags() {
        float scale = (float) squareData.picWidth / DisplayHelper.getScreenWidth();

        if (squareData.coordinatesList != null) {
            for (SquareData.Coordinates coordinates : squareData.coordinatesList) {
                tagView.addMyTagChildView(Float.parseFloat(coordinates.posX) * scale, Float.parseFloat(coordinates.posY) * scale, coordinates.tagName);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, hides the keyboard and plays a slide-out animation for
        // the closing screen.
        super.onBackPressed();
        ActivityHelper.hideInputKeyboard(this, commentEdit);
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onChildViewLongClick(View view) {
        // Finds the tag's position among the tag view's children and uses it as an index into
        // coordinatesList, which holds only while tags were added in list order.
        MyTagView.ViewHolder tagViewHolder = (MyTagView.ViewHolder) view.getTag();
        int index = tagView.tagViews.indexOf(tagViewHolder);
        TagEntity tagEntity = new TagEntity();
        tagEntity.id = squareData.coordinatesList.get(index).tagId;
        tagEntity.name = squareData.coordinatesList.get(index).tagName;
        Log.e(TAG, tagEntity.name);
        Bundle bundle = new Bundle();
        bundle.putSerializable("tagEntity", tagEntity);
        ActivityHelper.startActivity(this, SquareTagActivity.class, bundle);
    }

    @Override
    public void onClick(View v) {
        // One bundle is created for every click and filled only by the cases that start another
        // screen.
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;
            case R.id.img_user_icon:
                goToHomePage(squareData.customerId);
                break;
            case R.id.img_pic:
                ActivityHelper.hideInputKeyboard(this, commentEdit);
                bundle.putString("savefile", squareData.pic);
                bundle.putInt("pageSource", 1);
                Log.e(TAG, "DisplayBigImageActivity");
                ActivityHelper.startActivity(this, DisplayBigImageActivity.class, bundle);
                break;
            case R.id.btn_follow:
                if (squareData.follow) {
                    doCancleFollow();
                } else {
                    doFollow();
                }
                break;
            case R.id.btn_square_commmit_comment:
                doComment();
                break;
            case R.id.tv_popup_reply:
                // Replying: remember the target comment, close the popup, then open the keyboard
                // on the input.
                replyCommentId = selectedComment.id;
                commentPopupWindow.dismiss();
                commentPopupWindow.setFocusable(false);
                Handler handler = new Handler();
                Runnable run = new Runnable() {
                    public void run() {
                        commentEdit.requestFocus();
                        ActivityHelper.showInputKeyboard(getApplicationContext(), commentEdit);
                    }
                };
                // Focus and keyboard are requested after 300 ms, so the request runs after the
                // popup's dismissal has taken effect.
                handler.postDelayed(run, 300);
                break;
            case R.id.tv_popup_copy:
                commentPopupWindow.dismiss();
                // The older android.text ClipboardManager, which copies plain text only.
                ClipboardManager clipboardManger = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboardManger.setText(selectedComment.comment);
                ToasterHelper.showShort(this, "已复制到剪贴板", android.R.drawable.ic_dialog_info);
                break;
            case R.id.tv_popup_report:
                commentPopupWindow.dismiss();
                doCommentReoprt();
                break;
            case R.id.btn_squaredetail_like:
                doClickLike();
                break;
            case R.id.btn_squaredetail_comment:
                // The comment button always starts a new comment, so any reply target is cleared
                // and the hint reset.
                replyCommentId = 0;
                commentEdit.setFocusable(true);
                commentEdit.setFocusableInTouchMode(true);
                commentEdit.requestFocus();
                commentEdit.setHint("我要评论");
                ActivityHelper.showInputKeyboard(getApplicationContext(), commentEdit);
                break;
            case R.id.btn_squaredetail_share:
            	// Share makes sure the watermark folder exists and downloads the picture to
            	// "shareImg.png" in it with saveImage false.
            	String waterMarkPath = WaterMarkHelper.getWaterMarkFilePath();
            	File waterMarkFile = new File(waterMarkPath);
            	if (!waterMarkFile.exists()) {
            		waterMarkFile.mkdir();
            	}
            	File savePath = new File(waterMarkPath + "shareImg.png");
            	saveImage = false;
            	// The download starts in the background and the share screen opens right away
            	// without waiting for it.
            	downImage(squareData.pic,savePath);
            	bundle.putString("savefile", squareData.pic);
            	SharedPreferencesHelper.saveIntValue(this, "PREFERENC_SHARE_PAGE_SOURCE", 0);
            	ActivityHelper.startActivity(this, PhotoShareNewActivity.class, bundle);
                break;
            case R.id.btn_option:
            	initMorePoPWindow();
                break;
            case R.id.tv_square_like_more:
                bundle.putInt("trendId", squareData.id);
                if (currentUser == null) {
                    bundle.putInt("userId", 0);
                } else {
                    bundle.putInt("userId", currentUser.id);
                }
                ActivityHelper.startActivity(this, SquareLikeDetailActivity.class, bundle);
                break;
            case R.id.view_empty:
                morePopupWindow.dismiss();
                break;
            case R.id.text_squaredetail_moredownload:
                // Download saves to a new file from CommonUtils.getOutputMediaFile with saveImage
                // true, then closes the popup.
                saveImage = true;
                downImage(squareData.pic,CommonUtils.getOutputMediaFile());
                morePopupWindow.dismiss();
                break;
            case R.id.text_squaredetail_morereport:
                // The report entry only toggles the sub-list of report reasons; a reason must be
                // tapped to send.
                if (reportLayout.getVisibility() == View.GONE) {
                    reportLayout.setVisibility(View.VISIBLE);
                } else {
                    reportLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.text_squaredetail_morereport_seqing:
                // Each reason sends its own fixed description text and then closes the popup.
                reportBadInformation(squareData, "黄色暴力");
                morePopupWindow.dismiss();
                break;
            case R.id.text_squaredetail_morereport_ad:
                reportBadInformation(squareData, "广告推销");
                morePopupWindow.dismiss();
                break;
            case R.id.text_squaredetail_morereport_zaoyao:
                reportBadInformation(squareData, "造谣中伤");
                morePopupWindow.dismiss();
                break;
            case R.id.text_squaredetail_morereport_fandong:
                reportBadInformation(squareData, "反动政治");
                morePopupWindow.dismiss();
                break;
            case R.id.text_squaredetail_moredelete:

                // The popup closes right after the request is sent; the reply later decides
                // whether the screen finishes.
                delteTrend();
                morePopupWindow.dismiss();
                break;
            case R.id.text_squaredetail_morecancle:
                morePopupWindow.dismiss();
                break;
            default:
                break;

        }
    }

    @Override
    public void onClickHasMoreComment(int position, CommentData commentData) {
        // Remembers the comment and its group position so updateCommentChildList knows where the
        // fetched replies belong.
        selectedComment = commentData;
        selectedPosition = position;
        this.getCommentChildList();
    }

    @Override
    public void onCommentClick(CommentData commentData) {
        // Tapping a comment makes the next send a reply to it.
        selectedComment = commentData;
        replyCommentId = selectedComment.id;
        commentEdit.clearFocus();
        commentEdit.setFocusable(true);
        commentEdit.setFocusableInTouchMode(true);
        commentEdit.requestFocus();
        // The hint names the reply's target user when the comment is itself a reply, otherwise the
        // comment's author.
        if (selectedComment.replayName != null && !selectedComment.replayName.equals("")) {
            commentEdit.setHint("回复 " + selectedComment.replayName);
        } else {
            commentEdit.setHint("回复 " + selectedComment.nickName);
        }
        ActivityHelper.showInputKeyboard(getApplicationContext(), commentEdit);
    }

    @Override
    public boolean onCommentLongClick(View v, CommentData commentData) {
        // The popup is shown before the selection is stored; its actions run later and read
        // selectedComment then. Returning true consumes the long-press.
        showPopWindows(v);
        selectedComment = commentData;
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getEventBus().unregister(this);
    }

    /**
     * Keeps the follow button in step with follow changes made elsewhere. The event's bundle must
     * be non-null, since its "userId" is read before the type is checked.
     */
    public void onEvent(BasePostEvent event) {
        Bundle bundle = event.bundle;
        int customerId = bundle.getInt("userId");
        switch (event.type) {
            case 32:
                // Events 32 and 33 apply only when they concern this post's author, and are
                // answered by posting 26 or 27, the same types this screen posts after its own
                // follow or cancel.
                if (customerId == squareData.customerId) {
                    squareData.follow = true;
                    followButton.setBackgroundResource(R.drawable.img_follow_cancle);
                    BasePostEvent postEvent = new BasePostEvent(26);
                    EventBus.getEventBus().post(postEvent);
                }
                break;
            case 33:
                if (customerId == squareData.customerId) {
                    squareData.follow = false;
                    followButton.setBackgroundResource(R.drawable.img_follow);
                    BasePostEvent postEvent = new BasePostEvent(27);
                    EventBus.getEventBus().post(postEvent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLikeButtonClick(CommentData data, View view) {
        // The tapped view is kept so the like count can be written into it when the reply arrives.
        commentLikeText = (TextView) view;
        selectedComment = data;
        doCommentClickLike(data);
    }

    @Override
    public void onLoadMore() {
        // Asks for the next page; refreshCommentList appends it because currentPage is then above
        // 1.
        currentPage++;
        getCommentList(currentPage);
    }

    @Override
    public void onRefresh() {
        // Resetting to page 1 makes refreshCommentList replace the whole list and stop the refresh
        // indicator.
        currentPage = 1;
        getCommentList(currentPage);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user row is re-read on every resume, so currentUser and the follow button's
        // visibility follow the current login.
        isLogin = SharedPreferencesHelper.readBooleanValue(this, "PREFERENC_USER_IS_LOGIN", false);
        if (isLogin) {
            Cursor cursor = DbService.query(this.getApplicationContext(), "userinfo", null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                currentUser = UserData.parseUserDataCursor(cursor);
                if (currentUser.id == trendUserId) {
                    followButton.setVisibility(View.GONE);
                }
            }
            cursor.close();
        }
    }

    @Override
    public void onUserIconClick(CommentData data) {
        // Opening profiles requires a logged-in user; a reply opens the replied-to user's page via
        // replayUserId, otherwise the comment author's.
        if (currentUser != null) {
            if (data.replayName != null && !data.replayName.equals("")) {
                goToHomePage(data.replayUserId);
            } else {
                goToHomePage(data.customerId);
            }
        } else {
            ToasterHelper.showShort(this, "登陆之后才能查看用户信息哦。", android.R.drawable.ic_dialog_info);
        }
    }

    public void refreshCommentList(JSONObject json) {
        // The indicator to stop depends on currentPage: page 1 came from a refresh, higher pages
        // from load-more.
        if (currentPage == 1) {
            commentListView.stopRefresh();
        } else {
            commentListView.stopLoadMore();
        }

        try {
            int requestCode = json.getInt("code");
            if (requestCode == 101) {
                JSONObject tempJson = json.getJSONObject("data");
                hasMore = tempJson.getBoolean("next");
                if (!hasMore) {
                    commentListView.setPullLoadEnable(false);
                    commentListView.setNotHaveMoreData();
                } else {
                    commentListView.setPullLoadEnable(true);
                }
                ArrayList<CommentData> tempList = CommentData.parseCommentInfoList(tempJson.getJSONArray("list"));
                // For example, page 1 with 10 items makes the list exactly those 10; page 2 with
                // 10 more brings it to 20.
                if (1 == currentPage) {
                    commentList.clear();
                    commentList = tempList;
                } else {
                    commentList.addAll(tempList);
                }

                commentAdapter.setData(commentList);
                // Every group is expanded after each update so child replies are always visible.
                for (int i = 0; i < commentAdapter.getGroupCount(); i++) {
                    commentListView.expandGroup(i);
                }
            } else {
                // Any non-101 reply turns off load-more and shows the list's empty-data tips.
                commentListView.setPullLoadEnable(false);
                commentListView.setEmptyDataTips();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateCommentChildList(JSONObject json) {
        try {
            int requestCode = json.getInt("code");
            if (requestCode == 101) {
                ArrayList<CommentData> tempList = CommentData.parseCommentInfoList(json.getJSONArray("data"));
                // Appends the fetched replies to the child list of the group at selectedPosition,
                // then refreshes the adapter and expands every group again.
                commentList.get(selectedPosition).childList.addAll(tempList);
                commentAdapter.setData(commentList);
                for (int i = 0; i < commentAdapter.getGroupCount(); i++) {
                    commentListView.expandGroup(i);
                }
            } else {
                ToasterHelper.showShort(this, json.getString("message"), android.R.drawable.ic_dialog_info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
