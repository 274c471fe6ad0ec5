/*
 * Shows a paged list of posts fetched with type 1 and keeps its rows in step with like, follow,
 * comment and delete events posted from other screens. onActivityCreated shows any stored response
 * and then requests page 1 whatever the login flag says; the flag and current user read in
 * onCreateView only shape the request and the like and profile actions. Replies come back to
 * handMessage keyed 7 for list pages and 8 for likes, and the field page decides whether a list
 * reply replaces or extends the rows. itemPosition and clickedPosition remember which row the next
 * event or like reply applies to.
 */
package com.dorvalor.camera.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class SquareHotSquareFragment extends BaseFragment implements SquareListItemListener, XListView.IXListViewListener {
    /**
     * Also the SharedPreferences key that cacheData writes the list response under and
     * onCreateView reads it from.
     */
    String tag = DebugUtil.makeTag(SquareHotSquareFragment.class);
    /**
     * Set by the first cacheData call, so later good responses from this instance are shown but
     * not stored again.
     */
    private boolean dataCached = false;

    private ArrayList<SquareData> dataList = new ArrayList<SquareData>();
    /**
     * Page of the latest request, starting at 1; refreshSquareListData and handMessage read it.
     */
    private int page = 1;
    private boolean hasNext = true;
    private XListView listView = null;
    private SquareNewActivity activity;
    /**
     * Row of the last like tap, read by doClickLikeHandle when reply 8 arrives.
     */
    private int clickedPosition;
    private UserData currentUser;
    private Boolean loggedIn;
    /**
     * Row opened through onPicClick, or -1 when none; onEvent applies detail-screen events to it.
     */
    private int itemPosition = -1;
    private TextView likeCountView;
    /**
     * Stored response text, loaded in onCreateView and replaced by the first cached good response.
     */
    private String cachedData;

    /**
     * Writes the field and SharedPreferences together, so the in-memory fallback matches what the
     * next start loads.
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

        // The login flag defaults to false; when it is set, the first userinfo row becomes
        // currentUser, which stays null if the table is empty.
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
        cachedData = SharedPreferencesHelper.readStringValue(getActivity(), tag, null);
        View view = inflater.inflate(R.layout.fragment_square_latest, container, false);
        listView = (XListView) view.findViewById(R.id.list_suqare_waterfall);
        // Load-more starts on; refreshSquareListData turns it off once a reply reports no next
        // page.
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        adapter = new SquareListAdapter(getActivity());
        listView.setAdapter(adapter);
        adapter.setSquareListItemListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stored rows are shown first so the list is filled while page 1 loads; a malformed stored
        // string is only logged, and the fetch still runs.
        try {
            if (cachedData != null) {
                refreshSquareListData(new JSONObject(cachedData));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onRefresh();

    }

    /**
     * 获取活动数据
     */
    public void getSquareData(int page) {
        String url;
        // With no current user customerId is sent empty; for user 42 and page 2 the path is
        // trends?type=1&customerId=42&page=2.
        if (currentUser != null) {
            url = String.format("trends?type=%1$s&customerId=%2$s&page=%3$s", 1, currentUser.id, page);
        } else {
            url = String.format("trends?type=%1$s&customerId=%2$s&page=%3$s", 1, "", page);
        }
        // A false return means no request was sent, so the stored response is shown again for page 1.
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
        if (msgObj == null)
            return;
        try {

            switch (what) {
                case 7:
                    // Only code 101 is cached. Other codes fall back to the stored response on page 1.
                    if (101 == msgObj.getInt("code")) {
                        refreshSquareListData(msgObj);
                        cacheData(msgObj.toString());
                    } else if (cachedData != null && page == 1) {
                        refreshSquareListData(new JSONObject(cachedData));
                    } else if (page > 1) {
                        page--;
                        listView.stopLoadMore();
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
     * Handles reply 8 to a like from onSquareUpClick. On success the adapter row at
     * clickedPosition is marked liked, its count rises by one, for example 7 to 8, the saved view
     * turns red, and the current user is appended to the like list. Any other success value shows
     * the server's message.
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
        // Page 1 ends a pull-to-refresh, and later pages end a load-more.
        if (page == 1) {
            listView.stopRefresh();
        } else {
            listView.stopLoadMore();
        }
        try {
            JSONObject data = dataJSON.getJSONObject("data");
            // A false next turns load-more off and shows the no-more-data state; a true value
            // turns it back on.
            hasNext = data.getBoolean("next");
            if (!hasNext) {
                listView.setPullLoadEnable(false);
                listView.setNotHaveMoreData();

            } else {
                listView.setPullLoadEnable(true);
            }

            ArrayList<SquareData> list = SquareData.parseWaterMarkCategoryInfoList(data.getJSONArray("list"));
            Log.e("SquareLatestFragment", "-----" + list.size());
            // Page 1 replaces the rows and later pages append, so 10 rows from each of two pages
            // give 20. A missing key throws JSONException, which is logged and leaves the rows as
            // they were.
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
     * EventBus callback. All row cases use itemPosition from the last onPicClick, and that row is
     * read before the switch for every event type (null while dataList has no such row, and while
     * no post opened from this list is showing: itemPosition -1, see onResume; row cases then
     * change nothing).
     */
    public void onEvent(BasePostEvent baseEvent) {
        SquareData squareData = itemPosition >= 0 && itemPosition < dataList.size() ? dataList.get(itemPosition) : null;
        // For example, event 26 with itemPosition -1 returns here, while event 29 still scrolls to
        // the top.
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
            case 25:
                // The current user goes to the front of the like list here, and the view repainted
                // below is the one saved by onPicClick.
                squareData.up = true;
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
            case 28:
                squareData.commentCount++;
                dataList.set(itemPosition, squareData);
                break;
            case 21:
                // Only the flag and user change: the list is not reloaded, and the bundle must
                // carry a UserData under userData or currentUser becomes null.
                loggedIn = true;
                currentUser = (UserData) (baseEvent.bundle.getSerializable("userData"));
                break;
            case 30:
                // Removes the opened row and scrolls to the one before it unless it was row 0;
                // removing row 5 selects row 4.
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
        // Only the opened row is cleared on resume; the list is not fetched again here.
        itemPosition = -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销订阅事件
        EventBus.getEventBus().unregister(this);
    }

    private void delayFewer() {
    }

    @Override
    public void onSquareUpClick(SquareData squareData, int position, TextView likeCount) {
        likeCountView = likeCount;
        clickedPosition = position;
        // Only the login flag is checked here, and the request below reads currentUser's id, name
        // and picture.
        if (loggedIn) {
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
        // Resetting to 1 makes the reply replace the rows.
        page = 1;
        getSquareData(page);
    }

    @Override
    public void onLoadMore() {
        // The page is raised before the request and the reply is appended; a failed reply steps it
        // back in handMessage.
        page++;
        getSquareData(page);

    }

    @Override
    public void onPicClick(SquareData squareData, int position, TextView likeCount) {
        // Saved so onEvent can apply detail-screen changes to this row and its like view.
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
        // PAGESOURCE is 0 only when the post's author is the current user, and 1 otherwise;
        // without a login the customerId sent is 0.
        if (loggedIn) {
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
