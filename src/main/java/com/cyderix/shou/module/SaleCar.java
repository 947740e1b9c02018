/*
 * Fragment that lists cars for urgent sale from a server, one page of 30 at a time, in a pull-down
 * list with refresh and load-more, and lets a signed-in user favorite a car or open its detail
 * page. A tab click or a first attach sends SHOW_PROGRESS to mUIHandler, which later calls
 * loadData. loadData builds the query from the stored filters and runs a Task owned by this
 * fragment. handleTask parses the reply on a worker thread and posts SHOW_DATA back, and the
 * handler fills the adapter and sets the load-more state. curPageIndex, ItemCount and collectSID
 * are written on the worker side and read on the UI thread, so filters must be set through
 * updateLoadParams before a load.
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
import com.cyderix.shou.common.adapter.TcSaleCarAdapter;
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

import static com.cyderix.shou.common.util.TcConstant.INVAILD;

/**
 * Receives Task results through IEventHandler.handleTask and tab selection through
 * ITabClickListener.onLoadData.
 */
public class SaleCar extends Fragment implements IEventHandler, ITabClickListener {

    public static final String TAG             = "SaleCar";

    /**
     * Host activity; it may come from the constructor, from onAttach, or be replaced lazily by
     * getCurContext when the stored one is finishing.
     */
    private TcActivity          mTcActivity;

    private TcSaleCarAdapter    mTcSaleCarAdapters;

    private PullDownView        pullDownView;
    private ScrollOverListView  listView;
    private View                carNoData;
    private View                carData;

    /**
     * Message codes for mUIHandler; results of every kind travel as SHOW_DATA and are told apart
     * by msg.obj.
     */
    public static final int     SHOW_PROGRESS  = 0;
    public static final int     LOAD_DATA      = 1;
    public static final int     SHOW_DATA      = 2;

    /**
     * Posted as msg.obj for a failed page load; the handler only checks that the object is a
     * String, not its text.
     */
    private final String        error_net      = "您的设备未能连接网络,请稍候重试...";

    /**
     * Every result arrives as SHOW_DATA, so after the SHOW_PROGRESS and LOAD_DATA checks the
     * branch is chosen by the type of msg.obj: a Boolean is a favorite result, a String is the
     * no-network or failed-load notice, and anything else, including null, is a page of cars.
     */
    private final Handler       mUIHandler     = new Handler() {
                                                   @Override
                                                   public void handleMessage(Message msg) {
                                                       if (msg.what == SHOW_PROGRESS) { // 显示进度
                                                           getCurContext()
                                                                   .showProgressDialog(
                                                                           getCurContext()
                                                                                   .getString(
                                                                                           R.string.progressing));
                                                           // The progress dialog is shown first and the request
                                                           // starts 500 ms later, as a load of page 1.
                                                           mUIHandler.sendEmptyMessageDelayed(
                                                                   LOAD_DATA, 500);
                                                       } else if (msg.what == LOAD_DATA) { // 加载数据
                                                           loadData(true);
                                                       } else if (msg.obj instanceof Boolean) { // 收藏结果
                                                           if ((Boolean) msg.obj) {
                                                               getCurContext().showToastInThread(
                                                                       "收藏成功");
                                                               if (mTcSaleCarAdapters != null) {
                                                                   mTcSaleCarAdapters
                                                                           .updateSaleCollectState(collectSID);
                                                               }
                                                               // The pending favorite is cleared once the adapter
                                                               // has marked it, so a later success cannot mark this
                                                               // car again.
                                                               collectSID = -1;
                                                           } else {
                                                               getCurContext().showToastInThread(
                                                                       "抱歉，收藏失败");
                                                           }

                                                       } else if (msg.obj instanceof String) { // 网络失败
                                                           // 已显示的数据留在列表上; 刷新成功前不再自动加载更多
                                                           if (carData.getVisibility() == View.VISIBLE && mTcSaleCarAdapters != null && !mTcSaleCarAdapters.isEmpty()) {
                                                               getCurContext().showToastInThread("数据加载失败,请稍后再试");
                                                               // The refresh indicator is stopped; load-more comes
                                                               // back on only when updatePage runs after a page
                                                               // arrives.
                                                               pullDownView.notifyDidRefresh(true);
                                                               pullDownView.enableLoadMore(false);
                                                           } else {
                                                               // With no rows on screen, the no-data view is shown
                                                               // with its retry button.
                                                               updateListData(null, true);
                                                           }
                                                       } else {
                                                           // A null page, which handleTask posts when parsing
                                                           // yields nothing, also lands in the no-data view,
                                                           // but without the retry button.
                                                           updateListData((TcGroup<TcSeekSaleCar>) msg.obj,
                                                                   false);
                                                       }
                                                   }
                                               };

    private final View.OnClickListener mBtnItemClickListener =  new View.OnClickListener() {

                                                                @Override
                                                                public void onClick(
                                                                        View v) {
                                                                    // Users who are not signed in are sent to the login
                                                                    // page, and neither a favorite nor the detail page
                                                                    // is handled.
                                                                    if (!((TcApplication) TcApplication
                                                                            .getInstance())
                                                                            .hasUserInfo()) {
                                                                        getCurContext()
                                                                                .toActivity(
                                                                                        LoginPage.class);
                                                                        return;
                                                                    }
                                                                    int vId = v.getId();
                                                                    // Each clickable row view carries its car as the
                                                                    // tag; a view without a tag does nothing.
                                                                    TcSeekSaleCar item = (TcSeekSaleCar) v
                                                                            .getTag();
                                                                    if (item != null) {
                                                                        if (vId == R.id.business_car_item_collection) { // 关注
                                                                            // Collect == 1 marks a car that is already a
                                                                            // favorite, so no request is sent and the user gets
                                                                            // a toast instead.
                                                                            if (item.Collect == 1) {
                                                                                getCurContext()
                                                                                        .showToastInThread(
                                                                                                "请到我的急售管理中管理");
                                                                            } else {
                                                                                trackCar(item.SID);
                                                                            }
                                                                        } else {
                                                                            // Any other tagged view opens the detail page,
                                                                            // passing the car's SID and whether it is already a
                                                                            // favorite.
                                                                            Intent toIntent = new Intent(
                                                                                    getCurContext(),
                                                                                    SaleCarDetailPage.class);
                                                                            toIntent.putExtra(
                                                                                    "car_info_id",
                                                                                    item.SID);
                                                                            toIntent.putExtra(
                                                                                    "car_info_collect",
                                                                                    item.Collect == 1);
                                                                            getCurContext()
                                                                                    .startActivity(
                                                                                            toIntent);
                                                                        }
                                                                    }
                                                                }
                                                            };

    /**
     * Number of pages already added to the adapter; handleTask resets it to 0 on a successful
     * refresh, so the next page replaces the list, and updateListData adds one per page shown.
     */
    private int                 curPageIndex   = 0;                                                                                  // 0起始
    /**
     * Ceiling of ItemCount / 30, recomputed by updatePage after each page.
     */
    private int                 pageCount      = -1;                                                                                 // 总页数
    /**
     * Total row count reported by the server; it is set on the worker thread before the page is
     * posted, so updatePage sees the value for that page.
     */
    private int                 ItemCount;

    /**
     * SID of the car whose favorite request is pending; a later trackCar call overwrites it before
     * the first result arrives.
     */
    private int                 collectSID;

    /**
     * Filter values for the query; the strings are added only when non-empty and the ints only
     * when they differ from INVAILD.
     */
    private String              mCurCityID;

    private String              mbID;

    private String              mSerialID;

    private String              mCarID;

    private int                 mCarPrice;

    private int                 mCarAge;

    private int                 mCarMile;

    /**
     * With this constructor mTcActivity stays null until onAttach or getCurContext fills it.
     */
    public SaleCar() {
    }

    public SaleCar(TcActivity mTcActivity) {
        this.mTcActivity = mTcActivity;
    }

    @Override
    public void onLoadData(View tabView) {
        // Selecting the tab always reloads page 1 behind a progress dialog, even when rows are
        // already shown.
        mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity passed to the constructor is kept; only a missing one is taken from the
        // attach.
        if (mTcActivity == null) {
            mTcActivity = getCurContext();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An automatic load happens only while the list has no rows, so a re-created view keeps
        // the rows already loaded.
        if (mTcSaleCarAdapters == null || mTcSaleCarAdapters.getCount() <= 0) {
            mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 1 reloads page 1 without a progress dialog; other codes are ignored.
        if (resultCode == 1) {
            loadData(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so initListView sets the list's layout params
        // itself.
        View root = inflater.inflate(R.layout.seek_sale_layout, null);
        carNoData = root.findViewById(R.id.seek_sale_car_nodata);
        carData = root.findViewById(R.id.seek_sale_car_data);
        TextView bottomBtn = (TextView) root.findViewById(R.id.seek_sale_bottom_text);
        bottomBtn.setText("发布急售");
        ((View) bottomBtn.getParent()).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getCurContext().VerifyOperation(2);
            }
        });
        // The pull-down list is looked up and configured on every inflation, and shows the rows
        // already loaded.
        pullDownView = (PullDownView) root.findViewById(R.id.seek_sale_car_list);
        initListView();
        // The adapter outlives the view, so rows loaded before show again at once.
        if (mTcSaleCarAdapters != null) {
            listView.setAdapter(mTcSaleCarAdapters);
        }
        return root;
    }

    /**
     * A null or empty page shows the no-data view, with a retry button only when showNetError is
     * true; otherwise the page is added to the adapter and the paging state is updated.
     */
    private void updateListData(TcGroup<TcSeekSaleCar> mTcSeekSaleCars, boolean showNetError) {
        if (mTcSeekSaleCars == null || mTcSeekSaleCars.isEmpty()) {
            // The refresh indicator is stopped in both branches.
            pullDownView.notifyDidRefresh(true);
            View retry = carNoData.findViewById(R.id.seek_sale_car_retry);
            if (showNetError) {
                retry.setVisibility(View.VISIBLE);
                // Retry reloads page 1 without a progress dialog.
                retry.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        loadData(true);
                    }
                });
            } else {
                retry.setVisibility(View.GONE);
            }
            ((TextView) carNoData.findViewById(R.id.seek_sale_car_tip)).setText(getCurContext()
                    .getResources().getString(R.string.response_no_data));
            carNoData.setVisibility(View.VISIBLE);
            carData.setVisibility(View.GONE);
        } else {
            carNoData.setVisibility(View.GONE);
            carData.setVisibility(View.VISIBLE);
            pullDownView.notifyDidRefresh(true);
            // The adapter is created on the first non-empty page and reused after that.
            if (mTcSaleCarAdapters == null) {
                mTcSaleCarAdapters = new TcSaleCarAdapter(getCurContext(), mBtnItemClickListener);
                listView.setAdapter(mTcSaleCarAdapters);
            }
            // Example: after a refresh curPageIndex is 0, so old rows are cleared and it becomes
            // 1. A load-more at curPageIndex 2 asks for page 3, appends it and leaves 3.
            if (curPageIndex == 0) {
                mTcSaleCarAdapters.clearData();
            }
            curPageIndex++;
            mTcSaleCarAdapters.addData(mTcSeekSaleCars);
            updatePage();
        }
    }

    private void updatePage() {
        // Example: ItemCount 65 gives 65 / 30 = 2 with remainder 5, so pageCount is 3; ItemCount
        // 30 gives exactly 1, and load-more is turned off.
        pageCount = ItemCount / 30;
        if (ItemCount % 30 > 0) {
            pageCount += 1;
        }
        if (pageCount == 1) {
            pullDownView.enableLoadMore(false);
        } else if (curPageIndex >= pageCount) {
            pullDownView.enableLoadMore(true);
            pullDownView.notifyDidLoadMore(true);
        } else {
            pullDownView.enableLoadMore(true);
            pullDownView.notifyDidLoadMore(false);
        }
    }

    /**
     * Changes only the city; brand, series, model, price, age and mileage keep their earlier
     * values.
     */
    public void updateLoadParams(String cityID) {
        mCurCityID = cityID;
    }

    /**
     * Only stores the filters; nothing is loaded until the next loadData call.
     */
    public void updateLoadParams(String cityID, String bID, String serialID, String carID, int price, int carAge, int carMile) {
        mCurCityID = cityID;
        mbID = bID;
        mSerialID = serialID;
        mCarID = carID;
        mCarPrice = price;
        mCarAge = carAge;
        mCarMile = carMile;
    }

    /**
     * Optionally shows the progress dialog, then runs the same load as loadData(isRefresh).
     */
    public void loadData(boolean isRefresh, boolean showProgress) {
        if (showProgress) {
            getCurContext().showProgressDialog(getCurContext().getString(R.string.progressing));
        }
        loadData(isRefresh);
    }

    public void loadData(boolean isRefresh) {
        // With no network, no request is sent. A String is posted instead, and the handler turns
        // it into the no-data view with a retry button (a toast while rows are shown).
        if (!TcApplication.isNetworkAvailable(getCurContext())) {
            // The dialog is removed here because no Task will run to remove it.
            getCurContext().removeProgressDialog();
            Message msg = mUIHandler.obtainMessage(SHOW_DATA);
            msg.obj = error_net;
            mUIHandler.sendMessage(msg);
        } else {
            // A refresh always asks for page 1; otherwise the next page is asked for, e.g.
            // curPageIndex 2 gives pageindex 3.
            int pageIndex = curPageIndex + 1;
            if (isRefresh) {
                pageIndex = 1;
            }
            String requestUrl = "cityId=" + mCurCityID + "&pageindex=" + pageIndex + "&pagesize="
                    + 30;
            if (!TextUtils.isEmpty(mbID)) {
                requestUrl += "&mBrandId=" + mbID;
            }
            if (!TextUtils.isEmpty(mSerialID)) {
                requestUrl += "&seriesId=" + mSerialID;
            }
            if (!TextUtils.isEmpty(mCarID)) {
                requestUrl += "&carTypeId=" + mCarID;
            }
            // -2457 表示不限
            if (mCarPrice != INVAILD) {
                requestUrl += "&price=" + mCarPrice;
            }
            if (mCarAge != INVAILD) {
                requestUrl += "&carage=" + mCarAge;
            }
            if (mCarMile != INVAILD) {
                requestUrl += "&mileage=" + mCarMile;
            }
            // The member id is sent only when a user is signed in.
            TcUser mTcUser = ((TcApplication) TcApplication.getInstance()).getUserInfo();
            if (mTcUser != null) {
                requestUrl += "&memberId=" + mTcUser.EuId;
            }
            requestUrl = TcServerApi.getRequestUrl("http://api.carmarket.example/api/GetSaveList",
                    requestUrl);
            // isRefresh is the Boolean that handleTask gets back from getSrcElement and takes as
            // the mark of a page load, with true meaning refresh.
            Task mTask = new Task(isRefresh, requestUrl, null);
            // The owner is this fragment, so its handleTask receives the result.
            mTask.setOwner(this);
            mTask.setType("get");
            mTask.execute();
        }
    }

    @Override
    public void handleTask(Task task, int operation) {
        // The source element tells the two request kinds apart: a Boolean for a page load and the
        // favorite endpoint String for a favorite.
        final Object srcElement = task.getSrcElement();
        switch (operation) {
        case IEvent.OP_SUCCESS:
        case IEvent.OP_TOKEN:
            // The response is turned into a string before the worker thread starts, and the thread
            // parses that copy.
            final String t = task.getResponseResult().toString();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = mUIHandler.obtainMessage(SHOW_DATA);
                    // The failure value is set first and replaced only when parsing succeeds.
                    msg.obj = srcElement instanceof Boolean ? error_net : false;
                    // A JSON or parse failure still sends SHOW_DATA: false for a favorite, which
                    // toasts the failure, and the failed-load notice for a page, which ends in the
                    // no-data view with the retry button (a toast while rows are shown). The
                    // progress dialog is always removed afterwards.
                    try {
                        JSONObject jo = new JSONObject(t);
                        // A favorite reply counts as successful only when it has a Success field
                        // that is true; a missing field counts as failure.
                        if (srcElement instanceof String
                                && srcElement.equals("http://api.carmarket.example/api/AddBuyAndSellFavorite")) {// 添加收藏
                            boolean isSuccess = false;
                            if (jo.has("Success")) {
                                isSuccess = jo.getBoolean("Success");
                            }
                            msg.obj = isSuccess;
                        } else {
                            ItemCount = jo.optInt("ItemCount");
                            TcGroup<TcSeekSaleCar> mTcSeekSaleCars = (TcGroup<TcSeekSaleCar>) JSONVerify
                                    .comsume(new GroupParser<TcSeekSaleCar>(
                                            new TcSeekSaleCarParser()), t);
                            // curPageIndex is reset only for a refresh that produced a non-null
                            // page, so a failed refresh leaves the current paging untouched.
                            if (srcElement instanceof Boolean) {
                                if ((Boolean) srcElement) { // 刷新
                                    if (mTcSeekSaleCars != null) {
                                        curPageIndex = 0;
                                    }
                                }
                            }
                            msg.obj = mTcSeekSaleCars;
                        }
                    } catch (AMarsException ae) {
                        // Parse errors are shown as toasts only in debug builds; otherwise the
                        // failure value goes out silently.
                        if (TcConstant.DEBUG) {
                            getCurContext().showToastInThread(ae.getMessage());
                        }
                    } catch (JSONException je) {
                        if (TcConstant.DEBUG) {
                            getCurContext().showToastInThread(je.getMessage());
                        }
                    }
                    // The result is posted before the dialog is removed, and both happen on every
                    // path through the thread.
                    mUIHandler.sendMessage(msg);
                    getCurContext().removeProgressDialog();
                }
            }).start();
            break;
        // OP_FAIL and OP_CANCEL post false for a favorite, which toasts the failure, and the
        // failed-load notice for a page, which shows the no-data view with retry (a toast
        // while rows are shown).
        case IEvent.OP_FAIL:
        case IEvent.OP_CANCEL:
            // Failures change neither ItemCount nor curPageIndex, so the next load-more asks for
            // the same page again.
            Message msg = mUIHandler.obtainMessage(SHOW_DATA);
            msg.obj = srcElement instanceof Boolean ? error_net : false;
            mUIHandler.sendMessage(msg);
            getCurContext().removeProgressDialog();
            break;
        default:
            break;
        }
    }

    /**
     * Returns the stored activity while it is not finishing; otherwise, if the fragment is
     * attached, it stores and returns getActivity(); if not, it returns the stored value, which
     * may be null or finishing.
     */
    private TcActivity getCurContext() {
        return (mTcActivity != null && !mTcActivity.isFinishing()) ? mTcActivity
                : ((getActivity() != null) ? mTcActivity = (TcActivity) getActivity() : mTcActivity);
    }

    /**
     * Reads the user's EuId without a null check; it is reached only from the click listener after
     * hasUserInfo has passed.
     */
    private void trackCar(int SID) {
        // Stored before the request so the success message can mark the right row.
        collectSID = SID;
        String evuId = ((TcApplication) TcApplication.getInstance()).getUserInfo().EuId;
        String requestUrl = "id=" + SID
                + "&Memberid=" + evuId + "&type=2";
        requestUrl = TcServerApi.getRequestUrl("http://api.carmarket.example/api/AddBuyAndSellFavorite",
                requestUrl);
        // The endpoint string is passed as the source element, and handleTask compares it to tell
        // a favorite reply from a page.
        Task mTask = new Task("http://api.carmarket.example/api/AddBuyAndSellFavorite", requestUrl, null);
        mTask.setOwner(this);
        mTask.setType("get");
        mTask.execute();
    }

    /**
     * Wires the pull-down callbacks, stretches the view to fill its parent, takes the inner list
     * from it and sets its look; it runs on every onCreateView, so listView always refers to the
     * current view.
     */
    private void initListView() {
        pullDownView.setOnPullDownListener(new mPullDownListener());
        pullDownView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        listView = pullDownView.getListView();
        // The inner list uses the same match-parent params as its container.
        listView.setLayoutParams(pullDownView.getLayoutParams());
        pullDownView.enableAutoFetchMore(true, 0);
        listView.setDivider(getCurContext().getResources().getDrawable(R.color.transparent));
        listView.setDividerHeight(1);
        listView.setSelector(R.drawable.common_list_item_selector);
        pullDownView.notifyDidDataLoad(false);
    }

    /**
     * A pull to refresh loads page 1 and a scroll to the end loads the next page; neither shows a
     * progress dialog.
     */
    private final class mPullDownListener implements PullDownView.OnPullDownListener {

        @Override
        public void onRefresh() {
            loadData(true);
        }

        @Override
        public void onLoadMore() {
            loadData(false);
        }
    }

}
