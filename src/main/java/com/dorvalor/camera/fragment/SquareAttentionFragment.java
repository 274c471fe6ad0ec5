/*
 * Shows a paged list of posts fetched with type 2 for the logged-in user, and keeps its rows in
 * step with like, follow, comment and delete events posted from other screens. onCreateView reads
 * the login flag and the current user; onActivityCreated then either shows the stored response and
 * asks for page 1, or hides the list and offers a login button. Requests go out through
 * sendRequest, and their replies come back to handMessage keyed 7 for list pages and 8 for likes.
 * The field page decides whether a list reply replaces the rows or is appended to them, and
 * itemPosition and clickedPosition remember which row the next event or like reply belongs to.
 */
package com.dorvalor.camera.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvalor.camera.HomePageActivity;
import com.dorvalor.camera.MyLoginActivity;
import com.dorvalor.camera.R;
import com.dorvalor.camera.SquareDetailActivity;
import com.dorvalor.camera.SquareNewActivity;
import com.dorvalor.camera.adapter.SquareListAdapter;
import com.dorvalor.camera.adapter.SquareListItemListener;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.SquareData;
import com.dorvalor.camera.entity.UserData;
import com.dorvalor.camera.eventbus.BasePostEvent;
import com.dorvalor.camera.eventbus.EventBus;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.SharedPreferencesHelper;
import com.dorvalor.camera.util.ToasterHelper;
import com.dorvalor.camera.view.waterfall.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SquareAttentionFragment extends BaseFragment implements SquareListItemListener, XListView.IXListViewListener {
    /**
     * Also the SharedPreferences key under which cacheData stores the list response and from which
     * onCreateView reads it back.
     */
    String tag = DebugUtil.makeTag(SquareAttentionFragment.class);
    /**
     * Set by the first cacheData call, so later good responses from this fragment instance are
     * shown but not stored again.
     */
    private boolean dataCached = false;

    private ArrayList<SquareData> dataList = new ArrayList<SquareData>();
    /**
     * Page of the latest request, starting at 1; refreshSquareListData reads it to choose between
     * replacing and appending rows.
     */
    private int page = 1;
    private boolean hasNext = true;
    private XListView listView = null;
    View emptyView;
    SquareNewActivity activity;
    /**
     * Row of the last like tap; doClickLikeHandle reads it when reply 8 arrives, so a second tap
     * before that reply changes which row gets updated.
     */
    private int clickedPosition;
    private UserData currentUser;
    private Boolean loggedIn;
    /**
     * Row opened through onPicClick, or -1 when none; onEvent applies detail-screen events to this
     * row.
     */
    private int itemPosition = -1;
    /**
     * Like-count view of the last liked or opened row, repainted by doClickLikeHandle and by event
     * 25.
     */
    private TextView likeCountView;
    /**
     * Stored response text, loaded in onCreateView and replaced by the first cached good response;
     * shown when page 1 cannot be sent or comes back with a bad code.
     */
    private String cachedData;
    protected ProgressBar progressBar;
    protected View retryContainer;
    protected Button retryButton;
    protected TextView errorTip;

    /**
     * Writes both the field and SharedPreferences, so the in-memory fallback and the text loaded
     * on the next start are the same.
     */
    private void cacheData(String data) {
        if (!dataCached) {
            cachedData = data;
            SharedPreferencesHelper.saveStringValue(getActivity(), tag, data);
            dataCached = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be a SquareNewActivity, or this cast throws ClassCastException.
        this.activity = (SquareNewActivity) getActivity();
        // 注册订阅事件
        EventBus.getEventBus().register(this);
    }

    private SquareListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The login flag defaults to false. When it is set, the first row of the userinfo table
        // becomes currentUser, and currentUser stays null if that table has no rows.
        loggedIn = SharedPreferencesHelper
                .readBooleanValue(getActivity(), "PREFERENC_USER_IS_LOGIN", false);
        if (loggedIn) {
            Cursor cursor = DbService.query(getActivity().getApplicationContext(),
                    "userinfo", null, null,
                    null, null);

            if (cursor != null && cursor.moveToFirst()) {
                currentUser = UserData.parseUserDataCursor(cursor);

            }
            cursor.close();
        }
        // Null when nothing was ever stored, and then onActivityCreated shows no rows until the
        // first reply.
        cachedData = SharedPreferencesHelper.readStringValue(getActivity(), tag, null);
        View view = inflater.inflate(R.layout.fragment_square_latest, container, false);
        emptyView = inflater.inflate(R.layout.square_emptyview, null);
        progressBar = (ProgressBar) view.findViewById(R.id.loading);
        retryContainer = view.findViewById(R.id.retry_container);
        retryButton = (Button) view.findViewById(R.id.retry_btn);
        errorTip = (TextView) view.findViewById(R.id.net_error_tip);
        listView = (XListView) view.findViewById(R.id.list_suqare_waterfall);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        // The empty view was added beside the list just above because setEmptyView only switches
        // visibility between the list and that view; it does not place the view in the layout.
        listView.setEmptyView(emptyView);
        // Load-more starts on; refreshSquareListData turns it off once a reply reports no next
        // page.
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        adapter = new SquareListAdapter(getActivity());
        listView.setAdapter(adapter);
        // Row taps reach onSquareUpClick, onPicClick and onUserIconClick through this listener.
        adapter.setSquareListItemListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e("tag", "isLogin===" + loggedIn);
        // Stored data is shown first so the list has rows while page 1 is fetched; a malformed
        // stored string is only logged, and the fetch still runs.
        if (loggedIn) {
            try {
                if (cachedData != null) {
                    refreshSquareListData(new JSONObject(cachedData));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onRefresh();
        } else {
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            retryContainer.setVisibility(View.VISIBLE);
            retryButton.setText("去登录");
            errorTip.setText("亲，先登录才能查看好友动态哦。");
            retryButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // onSquareUpClick passes the same page source 1 when it sends a user who is
                    // not logged in to the login screen.
                    bundle.putInt(MyLoginActivity.pageSourceKey, 1);
                    ActivityHelper.startActivity(activity, MyLoginActivity.class,
                            bundle);

                }

            });

        }


    }

    /**
     * 获取活动数据
     */
    public void getSquareData(int page) {
        String url;
        // With no current user the customerId parameter is sent empty; for user 42 and page 3 the
        // path is trends?type=2&customerId=42&page=3.
        if (currentUser != null) {
            url = String.format("trends?type=%1$s&customerId=%2$s&page=%3$s", 2, currentUser.id, page);
        } else {
            url = String.format("trends?type=%1$s&customerId=%2$s&page=%3$s", 2, "", page);
        }
        // Request id 7 routes the reply to case 7 of handMessage. A false return means nothing was
        // sent, so the stored response is shown instead on page 1; a later page is stepped back.
        boolean connect = sendRequest(0, 7, url);
        if (!connect) {
            ToasterHelper.showShort(getActivity(), "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
            try {
                if (cachedData != null && page == 1) {
                    refreshSquareListData(new JSONObject(cachedData));
                } else if (page > 1) {
                    page--;
                    listView.stopLoadMore();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            delayFewer();
        }

    }

    @Override
    public void handMessage(int what, JSONObject msgObj) {
        // A null reply is dropped without touching the rows.
        if (msgObj == null)
            return;
        try {

            switch (what) {
                case 7:
                    // Only code 101 counts as a good response and is cached. Any other code shows
                    // the stored response again on page 1, if there is one.
                    if (101 == msgObj.getInt("code")) {
                        refreshSquareListData(msgObj);
                        cacheData(msgObj.toString());
                    } else if (cachedData != null && page == 1) {
                        refreshSquareListData(new JSONObject(cachedData));
                    }
                    break;
                case 8:
                    doClickLikeHandle(msgObj);

                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles reply 8 to a like sent by onSquareUpClick. On success the adapter row at
     * clickedPosition is marked liked and its count goes up by one, for example 4 to 5, and the
     * saved like view turns red with the new count. The current user is appended at the end of the
     * row's like list. Any other success value shows the server's message.
     */
    public void doClickLikeHandle(JSONObject msgObj) {
        try {
            if (msgObj.getInt("success") == 1) {
                SquareData squareData = adapter.getData().get(clickedPosition);
                squareData.upCount += 1;
                squareData.up = true;
                likeCountView.setBackgroundResource(R.drawable.img_homepage_menu_red);
                likeCountView.setText(squareData.upCount + "");
                if (loggedIn) {
                    if (squareData.uplist == null) {
                        squareData.uplist = new ArrayList<UserData>();
                        squareData.uplist.add(currentUser);
                    } else {
                        squareData.uplist.add(currentUser);
                    }
                }


            } else {
                ToasterHelper.showShort(activity, msgObj.getString("message"), android.R.drawable.ic_dialog_info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 更新广场列表数据
     */
    public void refreshSquareListData(JSONObject dataJSON) {
        // The field page picks the indicator to stop: page 1 ends a pull-to-refresh, and later
        // pages end a load-more.
        if (page == 1) {
            listView.stopRefresh();
        } else {
            listView.stopLoadMore();
        }
        try {
            JSONObject data = dataJSON.getJSONObject("data");
            // A false next turns load-more off and shows the no-more-data state; a true value
            // turns it back on, so a refresh after the last page allows paging again.
            hasNext = data.getBoolean("next");
            if (!hasNext) {
                listView.setPullLoadEnable(false);
                listView.setNotHaveMoreData();

            } else {
                listView.setPullLoadEnable(true);
            }

            ArrayList<SquareData> list = SquareData.parseWaterMarkCategoryInfoList(data.getJSONArray("list"));
            Log.e("SquareLatestFragment", "-----" + list.size());
            // Page 1 replaces the rows and later pages append. For example, 10 rows from page 1
            // and 10 from page 2 give 20, and a refresh goes back to the 10 rows of the new page
            // 1. A missing data, next or list key throws JSONException, which is logged and leaves
            // the rows as they were.
            if (page == 1) {
                dataList.clear();
                dataList = list;
            } else {
                dataList.addAll(list);
            }

            adapter.setData(dataList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * EventBus callback. Every case except 31, 29 and 21 acts on itemPosition, which is the row
     * last opened through onPicClick. The row is read before the switch (null while dataList has
     * no such row, for example while it is empty, and while no post opened from this list is
     * showing: itemPosition -1, see onResume; row cases then change nothing), so even type 31, 29
     * and 21 events read it.
     */
    public void onEvent(BasePostEvent baseEvent) {
        SquareData squareData = itemPosition >= 0 && itemPosition < dataList.size() ? dataList.get(itemPosition) : null;
        // For example, event 28 with itemPosition -1 returns here, while event 31 still reloads
        // the list.
        if (squareData == null && baseEvent.type >= 25 && baseEvent.type <= 30 && baseEvent.type != 29) {
            return;
        }
        switch (baseEvent.type) {
            case 31:
                onRefresh();
                break;
            case 29:
                listView.setSelection(0);
                listView.smoothScrollToPosition(0);
                break;
            case 28:
                squareData.commentCount++;
                dataList.set(itemPosition, squareData);
                break;
            case 25:
                squareData.up = true;
                // Unlike doClickLikeHandle, the current user goes to the front of the like list
                // here; the view repainted below is the one saved by onPicClick.
                squareData.upCount++;
                if (loggedIn) {
                    if (squareData.uplist == null) {
                        squareData.uplist = new ArrayList<UserData>();
                        squareData.uplist.add(0, currentUser);
                    } else {
                        squareData.uplist.add(0, currentUser);
                    }
                }

                dataList.set(itemPosition, squareData);
                likeCountView.setBackgroundResource(R.drawable.img_homepage_menu_red);
                likeCountView.setText(squareData.upCount + "");
                break;
            case 26:
                squareData.follow = true;
                dataList.set(itemPosition, squareData);
                break;
            case 27:
                squareData.follow = false;
                dataList.set(itemPosition, squareData);
                break;
            case 21:
                // A login event updates the flag and user and takes the login prompt away. The
                // list is not reloaded by this case.
                loggedIn = true;
                // The event bundle must carry a UserData under userData; without it currentUser
                // becomes null.
                currentUser = (UserData) (baseEvent.bundle.getSerializable("userData"));
                retryContainer.setVisibility(View.GONE);
                break;
            case 30:
                // Removes the opened row and, when it was not the first, scrolls to the row before
                // it: removing row 3 selects row 2, while removing row 0 keeps the current scroll.
                dataList.remove(itemPosition);
                adapter.notifyDataSetChanged();
                if (itemPosition - 1 >= 0) {
                    listView.setSelection(itemPosition - 1);
                    listView.smoothScrollToPosition(itemPosition - 1);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        itemPosition = -1;
        // The list is refetched on resume only while logged in and still empty on page 1. For
        // example, after a first load that returned no items, every resume asks again.
        if (loggedIn && page == 1 && dataList.size() == 0) {
            onRefresh();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onAttach.
        super.onDestroy();
        // 注销订阅事件
        EventBus.getEventBus().unregister(this);
    }

    private void delayFewer() {
    }

    @Override
    public void onSquareUpClick(SquareData squareData, int position, TextView likeCount) {
        // The view and position are saved before the request so doClickLikeHandle can update them
        // when reply 8 arrives.
        likeCountView = likeCount;
        clickedPosition = position;
        // Needs both the login flag and a loaded user, because the request carries the user's id,
        // name and picture.
        if (loggedIn && currentUser != null) {
            // 进行点赞过后，会改变点赞状态的判断值
            if (squareData.up) {
                ToasterHelper.showShortImg(activity, R.drawable.already_click_like);
            } else {
                boolean requestResult = sendRequest(0, 8, String.format(
                        "trends/up?trendId=%1$s&customerId=%2$s&nickName=%3$s&userPic=%4$s", squareData.id, currentUser.id, currentUser.userName, currentUser.userPic));
                if (!requestResult) {
                    ToasterHelper.showShort(activity, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
                }
            }
        } else {
            Bundle bundle = new Bundle();
            ToasterHelper.showShort(activity, "您还没有登录cos酱哦", android.R.drawable.ic_dialog_info);
            bundle.putInt(MyLoginActivity.pageSourceKey, 1);
            ActivityHelper.startActivity(activity, MyLoginActivity.class, bundle);

        }

    }

    @Override
    public void onRefresh() {
        // Resetting to 1 makes the reply replace the rows rather than extend them.
        page = 1;
        getSquareData(page);
    }

    @Override
    public void onLoadMore() {
        // The page is raised before the request and the reply is appended; for example, after page
        // 2 has loaded, load-more asks for page 3.
        page++;
        getSquareData(page);

    }

    @Override
    public void onPicClick(SquareData squareData, int position, TextView likeCount) {
        // Saved so onEvent can apply changes made on the detail screen to this row and its like
        // view.
        itemPosition = position;
        likeCountView = likeCount;
        Bundle bundle = new Bundle();
        bundle.putSerializable("SquareData", squareData);
        bundle.putInt("pagesource", 1);
        ActivityHelper.startActivity(getActivity(), SquareDetailActivity.class, bundle);
    }

    @Override
    public void onUserIconClick(SquareData squareData) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("userId", squareData.customerId);
        // PAGESOURCE is 0 only when the post's author is the logged-in user, and 1 otherwise;
        // without a login the customerId sent is 0.
        if (loggedIn && currentUser != null) {
            bundle.putSerializable("customerId", currentUser.id);
            if (squareData.customerId == currentUser.id) {
                bundle.putSerializable("PAGESOURCE", 0);
            } else {
                bundle.putSerializable("PAGESOURCE", 1);
            }
        } else {
            bundle.putSerializable("PAGESOURCE", 1);
            bundle.putSerializable("customerId", 0);

        }
        ActivityHelper.startActivity(getActivity(), HomePageActivity.class, bundle);
    }

}
