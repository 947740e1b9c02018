/*
 * Shows the signed-in member's own buy requests in a paged pull-to-refresh list of thirty items
 * per page, and lets each one be restarted or deleted after a confirm dialog. Every network call
 * builds a query string and wraps it in a Task. The task's source element tags the kind of
 * request: a Boolean for list loads, "retry" for reloading one page after a delete, or the
 * endpoint URL for restart and delete. Results come back through handleTask, which parses the JSON
 * on a worker thread and posts one SHOW_DATA message to mUIHandler. The type of that message's
 * object picks the outcome: Boolean for operation results, String for network failure, and a group
 * or null for list data. curPageIndex, ItemCount, pageCount, operationType and
 * mBeforSeekSalePosition are shared across these steps and are reset as each result is handled.
 */
package com.cyderix.shou.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyderix.common.base.IEvent;
import com.cyderix.common.base.IEventHandler;
import com.cyderix.common.base.Task;
import com.cyderix.common.entlty.TcGroup;
import com.cyderix.common.exception.AMarsException;
import com.cyderix.common.parser.GroupParser;
import com.cyderix.common.utils.TcConstant;
import com.cyderix.shou.R;
import com.cyderix.shou.common.adapter.TcMySeekCarAdapter;
import com.cyderix.shou.common.base.ITabClickListener;
import com.cyderix.shou.common.parser.TcSeekSaleCarParser;
import com.cyderix.shou.common.render.view.PullDownView;
import com.cyderix.shou.common.render.view.ScrollOverListView;
import com.cyderix.shou.common.util.JSONVerify;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.entlty.TcSeekSaleCar;
import com.cyderix.shou.entlty.TcUser;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import org.json.JSONException;
import org.json.JSONObject;

// 求购之求购信息列表视图（“管理”中的）

public class SeekManagerMySeek extends Fragment implements IEventHandler,
        ITabClickListener {
    public static final String TAG = "SeekManagerMySeek";
    // 00表示 显示进度条
    public static final int SHOW_PROGRESS = 0x00;
    // 01表示加载数据等请求
    public static final int LOAD_DATA = 0x01;
    // 02表示更新界面
    public static final int SHOW_DATA = 0x02;
    /**
     * Adapter position where a reloaded page is spliced back in after a delete. A value of -1
     * means no delete is pending, and mUIHandler then treats list data as an ordinary refresh or
     * load-more page.
     */
    private int mBeforSeekSalePosition = -1;
    /**
     * Total item count reported by the last list response. updatePage derives pageCount from it,
     * and the delete path uses it to spot a last page that holds only one item.
     */
    private int ItemCount;
    /**
     * Holds "del_<BID>" or "restar_<BID>" for the operation awaiting its result. mUIHandler splits
     * it on '_' after a successful Boolean result and clears it after any Boolean result.
     */
    private String operationType;
    // 封装主界面
    private TcActivity mTcActivity;
    private PullDownView pullDownView;
    private View carNoData;// 无车源时
    private View carData;// 有车源时

    private ScrollOverListView listView;
    private TcMySeekCarAdapter mTcMySeekCarAdapter;
    /**
     * Server Message text from the last restart or delete response. When present it is shown as
     * the failure toast, and it is cleared together with operationType.
     */
    private String responseMessage;
    /**
     * Shared by every list row's buttons; each button carries its TcSeekSaleCar as the view tag.
     * The restart id selects restart, and any other id is treated as delete.
     */
    private final View.OnClickListener mItemBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final TcSeekSaleCar item = (TcSeekSaleCar) v.getTag();
            if (v.getId() == R.id.seek_car_my_item_restar) {
                getCurContext().showAlert("提示", "请确认重启该信息?",
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                restarSeekInfo(item.BID);
                                // operationType records which row to mark after a successful
                                // restart; it is read only when mUIHandler handles a Boolean true.
                                operationType = "restar_" + item.BID;
                                getCurContext().removeDialog(TcConstant.DIALOGCENTER);
                            }
                        }, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                getCurContext().removeDialog(TcConstant.DIALOGCENTER);
                            }
                        });
            } else {
                getCurContext().showAlert("提示", "您确定要删除此信息?",
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The row's position is captured before the request so that, on
                                // success, mUIHandler can work out which page to reload and where
                                // to splice it back in.
                                mBeforSeekSalePosition = mTcMySeekCarAdapter
                                        .getSpeicalPosition(true, item.BID);
                                delSeekInfo(item.BID);
                                operationType = "del_" + item.BID;
                                getCurContext().removeDialog(TcConstant.DIALOGCENTER);
                            }
                        }, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                getCurContext().removeDialog(TcConstant.DIALOGCENTER);
                            }
                        });
            }

        }
    };
    /**
     * Count of pages already appended to the adapter. At 0 the next non-empty result replaces the
     * list, and load-more asks for curPageIndex + 1. The delete path reuses it to hold the page
     * number to reload.
     */
    private int curPageIndex = 0;
    /**
     * Total page count; stays -1 until updatePage first runs.
     */
    private int pageCount = -1;

    /**
     * No-argument form used when the framework re-creates the fragment; mTcActivity is then filled
     * in by onAttach or lazily by getCurContext.
     */
    public SeekManagerMySeek() {
        super();
    }

    public SeekManagerMySeek(TcActivity mTcActivity) {
        super();
        this.mTcActivity = mTcActivity;
    }

    // 初始化ListView默认设置
    private void initListView() {
        // Pull-down refresh calls loadData(true), and reaching the end calls loadData(false),
        // through mPullDownListener.
        pullDownView.setOnPullDownListener(new mPullDownListener());
        pullDownView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        listView = pullDownView.getListView();
        listView.setLayoutParams(pullDownView.getLayoutParams());
        pullDownView.enableAutoFetchMore(true, 0);
        listView.setDivider(getCurContext().getResources().getDrawable(
                R.color.transparent));
        listView.setDividerHeight(1);
        listView.setSelector(R.drawable.common_list_item_selector);
        pullDownView.notifyDidDataLoad(false);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps an activity passed to the constructor; otherwise takes the attached one via
        // getCurContext.
        if (mTcActivity == null) {
            mTcActivity = getCurContext();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the first load only when no rows are held, so coming back to a fragment with a
        // filled adapter does not refetch.
        if (mTcMySeekCarAdapter == null || mTcMySeekCarAdapter.getCount() <= 0) {
            mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On result code 1 the list is refetched from page one behind a progress dialog.
        if (resultCode == 1) {
            // 更新列表视图
            getCurContext().showProgressDialog(
                    getCurContext().getString(R.string.progressing));
            loadData(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.seek_sale_layout, null);
        carNoData = view.findViewById(R.id.seek_sale_car_nodata);
        carData = view.findViewById(R.id.seek_sale_car_data);
        TextView bottomBtn = (TextView) view
                .findViewById(R.id.seek_sale_bottom_text);
        bottomBtn.setText("发布急求");
        ((View) bottomBtn.getParent())
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getCurContext().VerifyOperation(1);
                    }
                });
        // 每个新视图的列表都要初始化, 并显示已有的数据
        pullDownView = (PullDownView) view
                .findViewById(R.id.seek_sale_car_list);
        initListView();
        // The adapter outlives the view, so a re-created view reattaches it and shows the rows
        // already loaded without a new request.
        if (mTcMySeekCarAdapter != null) {
            listView.setAdapter(mTcMySeekCarAdapter);
        }
        return view;

    }

    /**
     * Applies one page of list data. Non-empty input is appended, or replaces the list when
     * curPageIndex is 0, and the page state is updated. Null or empty input switches to the
     * no-data view, showing the retry button only when showNetError is set.
     */
    private void updateListData(TcGroup<TcSeekSaleCar> mTcSeekSaleCars,
            boolean showNetError) {
        if (mTcSeekSaleCars != null && !mTcSeekSaleCars.isEmpty()) {
            carNoData.setVisibility(View.GONE);
            carData.setVisibility(View.VISIBLE);
            pullDownView.notifyDidRefresh(true);
            // The adapter is created lazily on the first non-empty page and kept for the
            // fragment's life.
            if (mTcMySeekCarAdapter == null) {
                mTcMySeekCarAdapter = new TcMySeekCarAdapter(getCurContext(),
                        mItemBtnClickListener, false,
                        R.layout.seek_car_my_item_layout);
                listView.setAdapter(mTcMySeekCarAdapter);
            }
            if (curPageIndex == 0)
                mTcMySeekCarAdapter.clearData();
            // Incremented before updatePage so that it counts this page; after the first page, for
            // example, curPageIndex is 1.
            curPageIndex++;
            mTcMySeekCarAdapter.addData(mTcSeekSaleCars);
            updatePage();
        } else {
            pullDownView.notifyDidRefresh(true);
            View retry = carNoData.findViewById(R.id.seek_sale_car_retry);
            if (showNetError) {
                retry.setVisibility(View.VISIBLE);
                retry.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Retry always reloads from page one.
                        loadData(true);
                    }
                });
            } else {
                retry.setVisibility(View.GONE);
            }
            ((TextView) carNoData.findViewById(R.id.seek_sale_car_tip))
                    .setText(getCurContext().getResources().getString(
                            R.string.response_no_data));
            carNoData.setVisibility(View.VISIBLE);
            carData.setVisibility(View.GONE);
        }
    }

    private void updatePage() {
        // Ceiling of ItemCount / 30. For example, 61 items give 2 full pages plus a remainder of
        // 1, so pageCount becomes 3.
        pageCount = ItemCount / 30;
        if (ItemCount % 30 > 0) {
            pageCount++;
        }
        // A single page has nothing more to fetch, so load-more is switched off. With more pages,
        // notifyDidLoadMore gets true once curPageIndex has reached pageCount and false while
        // pages remain. An ItemCount of 0 gives pageCount 0 and takes the reached branch.
        if (pageCount == 1) {
            pullDownView.enableLoadMore(false);
        } else {
            if (curPageIndex >= pageCount) {
                pullDownView.notifyDidLoadMore(true);
                pullDownView.enableLoadMore(true);
            } else {
                pullDownView.notifyDidLoadMore(false);
                pullDownView.enableLoadMore(true);
            }
        }
    }

    /**
     * Bridges the pull-down view's gestures to loadData: refresh restarts at page one, and
     * load-more fetches the next page.
     */
    private final class mPullDownListener implements
            PullDownView.OnPullDownListener {

        @Override
        public void onRefresh() {
            loadData(true);
        }

        @Override
        public void onLoadMore() {
            loadData(false);
        }

    }

    // 加载数据
    public void loadData(boolean isRefresh) {
        // When offline, no request is made; the network-error string is posted instead, so
        // mUIHandler shows the error view or toast just as it would for a failed request.
        if (!TcApplication.isNetworkAvailable(getCurContext())) {
            getCurContext().removeProgressDialog();
            Message msg = mUIHandler.obtainMessage(SHOW_DATA);
            msg.obj = error_net;
            mUIHandler.sendMessage(msg);
        } else {
            // Refresh always asks for page 1, while load-more asks for the page after the last one
            // appended, e.g. page 3 when curPageIndex is 2.
            int pageIndex = curPageIndex + 1;
            if (isRefresh) {
                pageIndex = 1;
            }
            // memberId is added only when a user is logged in. The query is then combined with the
            // list endpoint by TcServerApi.getRequestUrl.
            String requestUrl = "buyType=1" + "&pageindex=" + pageIndex
                    + "&pagesize=30";
            TcUser mTcUser = ((TcApplication) TcApplication.getInstance())
                    .getUserInfo();
            if (mTcUser != null) {
                requestUrl += "&memberId=" + mTcUser.EuId;
            }
            requestUrl = TcServerApi.getRequestUrl(
                    "http://api.usedcars.example/api/GetSelfBuyList", requestUrl);
            // isRefresh becomes the task's source element. handleTask uses it to tell list loads
            // apart and to reset curPageIndex after a successful refresh.
            Task mTask = new Task(isRefresh, requestUrl, null);
            mTask.setOwner(this);
            mTask.setType("get");
            mTask.execute();
        }
    }

    /**
     * Reloads the single page numbered curPageIndex after a delete. Unlike loadData it does not
     * add one, because the delete path has already set curPageIndex to the page number.
     */
    public void retryData() {
        if (!TcApplication.isNetworkAvailable(getCurContext())) {
            getCurContext().removeProgressDialog();
            Message msg = mUIHandler.obtainMessage(SHOW_DATA);
            msg.obj = error_net;
            mUIHandler.sendMessage(msg);
        } else {
            String requestUrl = "buyType=1" + "&pageindex=" + curPageIndex
                    + "&pagesize=30";
            TcUser mTcUser = ((TcApplication) TcApplication.getInstance())
                    .getUserInfo();
            if (mTcUser != null) {
                requestUrl += "&memberId=" + mTcUser.EuId;
            }
            requestUrl = TcServerApi.getRequestUrl(
                    "http://api.usedcars.example/api/GetSelfBuyList", requestUrl);
            // The "retry" tag makes handleTask return the parsed page without resetting
            // curPageIndex, and turns a failure into the network-error string.
            Task mTask = new Task("retry", requestUrl, null);
            mTask.setOwner(this);
            mTask.setType("get");
            mTask.execute();
        }
    }

    // 重启信息
    private void restarSeekInfo(int buyId) {
        // When offline, a Boolean false is posted, so the handler shows the failure toast and
        // clears the pending operation.
        if (!TcApplication.isNetworkAvailable(getCurContext())) {
            getCurContext().removeProgressDialog();
            Message msg = mUIHandler.obtainMessage(SHOW_DATA);
            msg.obj = false;
            mUIHandler.sendMessage(msg);
        } else {
            String requestUrl = "type=1" + "&bid=" + buyId;
            requestUrl = TcServerApi.getRequestUrl(
                    "http://api.usedcars.example/api/UpdateBuyAndSellItem", requestUrl);
            // The endpoint URL doubles as the source element, so handleTask reads the response as
            // a Success/Message result.
            Task mTask = new Task("http://api.usedcars.example/api/UpdateBuyAndSellItem",
                    requestUrl, null);
            mTask.setOwner(this);
            mTask.setType("get");
            mTask.execute();
        }
    }

    // 废弃求购信息
    private void delSeekInfo(int buyId) {
        if (!TcApplication.isNetworkAvailable(getCurContext())) {
            getCurContext().removeProgressDialog();
            Message msg = mUIHandler.obtainMessage(SHOW_DATA);
            msg.obj = false;
            mUIHandler.sendMessage(msg);
        } else {
            // Delete sends buyId plus memberId when logged in, while restart sends only bid.
            String requestUrl = "type=1" + "&buyId=" + buyId;
            TcUser mTcUser = ((TcApplication) TcApplication.getInstance())
                    .getUserInfo();
            if (mTcUser != null) {
                requestUrl += "&memberId=" + mTcUser.EuId;
            }
            requestUrl = TcServerApi.getRequestUrl(
                    "http://api.usedcars.example/api/UpdateBuyInfoStatus", requestUrl);
            Task mTask = new Task("http://api.usedcars.example/api/UpdateBuyInfoStatus",
                    requestUrl, null);
            mTask.setOwner(this);
            mTask.setType("get");
            mTask.execute();
        }
    }

    @Override
    public void handleTask(Task task, int operation) {
        // The source element given when the task was built: a Boolean, "retry", or an endpoint
        // URL.
        final Object srcElement = task.getSrcElement();
        switch (operation) {
        case IEvent.OP_FAIL:
        case IEvent.OP_CANCEL: {
            Message msg = mUIHandler.obtainMessage(SHOW_DATA);
            // For list loads (a Boolean or "retry"), a failure becomes the network-error string.
            // Restart and delete failures become Boolean false, which the handler reports as a
            // failed operation.
            msg.obj = srcElement instanceof Boolean || srcElement.equals("retry") ? error_net : false;
            mUIHandler.sendMessage(msg);
            getCurContext().removeProgressDialog();
        }
            break;
        case IEvent.OP_SUCCESS:
        case IEvent.OP_TOKEN: {
            final String t = task.getResponseResult().toString();
            // Parsing runs off the main thread, and the result reaches the UI only through
            // mUIHandler.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Message msg = mUIHandler.obtainMessage(SHOW_DATA);
                    // Pre-set to the failure value, so a JSON or parse exception below still posts
                    // the same outcome as a failed request.
                    msg.obj = srcElement instanceof Boolean || srcElement.equals("retry") ? error_net : false;
                    try {
                        JSONObject jo = new JSONObject(t);
                        // Restart and delete responses are read the same way: Success defaults to
                        // false when absent, and Message is kept for the failure toast.
                        if (srcElement
                                .equals("http://api.usedcars.example/api/UpdateBuyInfoStatus")) {
                            boolean isSuccess = false;
                            if (jo.has("Success")) {
                                isSuccess = jo.getBoolean("Success");
                            }
                            if (jo.has("Message")) {
                                responseMessage = jo.getString("Message");
                            }
                            msg.obj = isSuccess;
                        } else if (srcElement
                                .equals("http://api.usedcars.example/api/UpdateBuyAndSellItem")) {
                            boolean isSuccess = false;
                            if (jo.has("Success")) {
                                isSuccess = jo.getBoolean("Success");
                            }
                            if (jo.has("Message")) {
                                responseMessage = jo.getString("Message");
                            }
                            msg.obj = isSuccess;
                        } else {
                            if (srcElement.equals("retry")) {
                                // ItemCount is refreshed from every list response, including a
                                // page reloaded after a delete, so updatePage sees the new total.
                                ItemCount = jo.optInt("ItemCount");
                                TcGroup<TcSeekSaleCar> mTcSeekSaleCars = (TcGroup<TcSeekSaleCar>) JSONVerify
                                        .comsume(
                                                new GroupParser(
                                                        new TcSeekSaleCarParser()),
                                                t);
                                if (mTcSeekSaleCars != null
                                        && !mTcSeekSaleCars.isEmpty()) {
                                    TcGroup<TcSeekSaleCar> mBeforeSeekSaleCars = new TcGroup<TcSeekSaleCar>();
                                    mTcSeekSaleCars.addAll(0,
                                            mBeforeSeekSaleCars);
                                    msg.obj = mTcSeekSaleCars;
                                } else {
                                    // An empty reloaded page becomes null, which the handler shows
                                    // as the no-data view without a retry button.
                                    msg.obj = null;
                                }
                            } else {
                                ItemCount = jo.optInt("ItemCount");
                                TcGroup<TcSeekSaleCar> mTcSeekSaleCars = (TcGroup<TcSeekSaleCar>) JSONVerify
                                        .comsume(
                                                new GroupParser(
                                                        new TcSeekSaleCarParser()),
                                                t);
                                // A successful refresh resets curPageIndex to 0, so updateListData
                                // clears the old rows before appending page one.
                                if (srcElement instanceof Boolean
                                        && ((Boolean) srcElement)
                                        && mTcSeekSaleCars != null) {
                                    SeekManagerMySeek.this.curPageIndex = 0;
                                }
                                msg.obj = mTcSeekSaleCars;
                            }
                        }
                    } catch (AMarsException ae) {
                        if (TcConstant.DEBUG)
                            getCurContext().showToastInThread(ae.getMessage());
                    } catch (JSONException je) {
                        if (TcConstant.DEBUG)
                            getCurContext().showToastInThread(je.getMessage());
                    }
                    // Posted on every path, including after a caught exception, and the progress
                    // dialog is removed afterwards.
                    mUIHandler.sendMessage(msg);
                    getCurContext().removeProgressDialog();
                }
            }).start();
        }
            break;
        }
    }

    @Override
    public void onLoadData(View tabView) {
        // A tab click triggers the same delayed first load as onActivityCreated.
        mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    /**
     * Any String in a SHOW_DATA message is treated as a network failure, and this is the only
     * String the code posts.
     */
    private final String error_net = "您的设备未能连接网络,请稍候重试...";
    /**
     * Runs on the main thread and is where the UI reacts to loads and operations. It dispatches on
     * msg.what and, for SHOW_DATA, on the type of msg.obj.
     */
    private final Handler mUIHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SHOW_PROGRESS: {
                getCurContext().showProgressDialog(
                        getCurContext().getString(R.string.progressing));
                // The progress dialog is shown first, and the actual load is deferred by 500 ms
                // through LOAD_DATA.
                mUIHandler.sendEmptyMessageDelayed(LOAD_DATA, 500);
            }
                break;
            case LOAD_DATA: {
                loadData(true);
            }
                break;
            default: {
                if (msg.obj instanceof Boolean) {
                    if ((Boolean) msg.obj) {
                        getCurContext().showToastInThread("恭喜，操作成功");
                        if (!TextUtils.isEmpty(operationType)) {
                            // operationType must split into exactly two parts: the action and the
                            // BID.
                            String[] operationTypes = operationType.split("_");
                            if (operationTypes != null && operationTypes.length == 2) {
                                if (operationTypes[0].contains("del")) {
                                    // 重新取被删信息所在的页 (mBeforSeekSalePosition 是该页的拼接位置)
                                    curPageIndex = (mBeforSeekSalePosition + 1) / 30 + 1;
                                    // For example, a saved position of 59 gives curPageIndex (59 +
                                    // 1) / 30 + 1 = 3. If ItemCount was 61 (pageCount 3), that
                                    // last page held one item, so the page becomes 2 and the
                                    // splice position becomes (2 - 1) * 30 - 1 = 29.
                                    if (ItemCount % 30 == 1 && curPageIndex == pageCount
                                            && curPageIndex > 1) {// 最后一页只剩一条时，删除后回退一页
                                        curPageIndex = curPageIndex - 1;
                                        mBeforSeekSalePosition = Math.max(0, (curPageIndex - 1) * 30 - 1);
                                    }
                                    // Reloads that page; its rows come back as a group and are
                                    // spliced in at mBeforSeekSalePosition further down.
                                    retryData();
                                } else if (operationTypes[0].contains("restar")
                                        && mTcMySeekCarAdapter != null) {
                                    // Restart needs no reload; the adapter's row for that BID is
                                    // updated in place.
                                    mTcMySeekCarAdapter.updateExpiredState(true,
                                            Integer.parseInt(operationTypes[1]));
                                }
                            }
                        }
                    } else if (TextUtils.isEmpty(responseMessage)) {
                        // A failed delete cancels the pending splice, so later list data is
                        // handled as an ordinary page.
                        mBeforSeekSalePosition = -1;
                        getCurContext().showToastInThread("抱歉，操作失败");
                    } else {
                        mBeforSeekSalePosition = -1;
                        getCurContext().showToastInThread(responseMessage);
                    }
                    // Cleared after every operation result, whether it succeeded or failed.
                    operationType = null;
                    responseMessage = null;
                } else if (msg.obj instanceof String) {
                    mBeforSeekSalePosition = -1;
                    // 已显示的数据留在列表上; 刷新成功前不再自动加载更多
                    if (carData.getVisibility() == View.VISIBLE && mTcMySeekCarAdapter != null && !mTcMySeekCarAdapter.isEmpty()) {
                        // Existing rows stay visible, and load-more is switched off until a later
                        // successful load lets updatePage turn it back on.
                        getCurContext().showToastInThread("数据加载失败,请稍后再试");
                        pullDownView.notifyDidRefresh(true);
                        pullDownView.enableLoadMore(false);
                    } else {
                        // With nothing shown yet, the no-data view appears with a retry button.
                        updateListData(null, true);
                    }
                } else {
                    // A value of -1 means ordinary refresh or load-more data. Any other value
                    // means this is the page reloaded after a delete.
                    if (mBeforSeekSalePosition == -1) {
                        updateListData((TcGroup<TcSeekSaleCar>) msg.obj, false);
                    } else {
                        if (msg.obj != null
                                && !((TcGroup<TcSeekSaleCar>) msg.obj)
                                        .isEmpty()) {
                            // The reloaded page is inserted at the saved position, and paging is
                            // recomputed from the new ItemCount. curPageIndex keeps the reloaded
                            // page number.
                            mTcMySeekCarAdapter.addData(
                                    mBeforSeekSalePosition,
                                    (TcGroup<TcSeekSaleCar>) msg.obj);
                            updatePage();
                        } else {
                            // 加载出错
                            ((TextView) carNoData
                                    .findViewById(R.id.seek_sale_car_tip))
                                    .setText(getCurContext().getResources()
                                            .getString(
                                                    R.string.response_no_data));
                            carNoData.setVisibility(View.VISIBLE);
                            carData.setVisibility(View.GONE);
                            View retry = carNoData
                                    .findViewById(R.id.seek_sale_car_retry);
                            retry.setVisibility(View.GONE);
                        }
                    }
                    mBeforSeekSalePosition = -1; // 重置为-1
                }
            }
                break;
            }
        }
    };

    /**
     * Returns the cached activity unless it is null or finishing, in which case it tries the
     * currently attached activity. When none is attached it still returns the old value, which may
     * be null or finishing.
     */
    private TcActivity getCurContext() {
        if (mTcActivity == null || mTcActivity.isFinishing()) {
            if (getActivity() != null) {
                mTcActivity = (TcActivity) getActivity();
            }
            return mTcActivity;
        } else {
            return mTcActivity;
        }
    }
}
