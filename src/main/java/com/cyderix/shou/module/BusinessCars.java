/*
 * Shows a paged list of cars fetched from a server for the city stored in preferences. The list is
 * narrowed by a type label, a filter popup and filter selections held in TcApplication static
 * fields. Every reload goes through mUIHandler: SHOW_PROGRESS shows a progress dialog and queues
 * LOAD_DATA, whose loadData builds the query from the current labels and curPageIndex and runs a
 * Task owned by this fragment. handleTask parses the reply on a worker thread and posts a message
 * whose obj type picks the outcome: a car group fills the list and pager, a String shows the
 * network-error view, and a Boolean reports a collect request started by trackCar. Filter, page
 * and city changes set curPageIndex before asking for a reload, and the top buttons and list rows
 * first send a signed-out user to the login page.
 */
package com.cyderix.shou.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyderix.common.base.IEvent;
import com.cyderix.common.base.IEventHandler;
import com.cyderix.common.base.Task;
import com.cyderix.common.entlty.TcGroup;
import com.cyderix.common.exception.AMarsException;
import com.cyderix.common.parser.GroupParser;
import com.cyderix.shou.R;
import com.cyderix.shou.common.adapter.TcBusinessCarAdapter;
import com.cyderix.shou.common.adapter.TcCommonListDialogAdapter;
import com.cyderix.shou.common.base.ITabClickListener;
import com.cyderix.shou.common.parser.TcBusinessCarParser;
import com.cyderix.shou.common.render.view.PullDownView;
import com.cyderix.shou.common.render.view.ScrollOverListView;
import com.cyderix.shou.common.util.JSONVerify;
import com.cyderix.shou.common.util.PreferencesUtils;
import com.cyderix.shou.common.util.TcConstant;
import com.cyderix.shou.common.util.URLEncoder;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.entlty.TcCar;
import com.cyderix.shou.entlty.TcUser;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IEventHandler so Task results arrive in handleTask, and ITabClickListener so a tab
 * click reloads through onLoadData.
 */
public class BusinessCars extends Fragment implements IEventHandler, ITabClickListener {

    public static final String TAG = "BusinessCars";

    /**
     * Host activity used for inflating, dialogs, toasts and navigation. It is set by the
     * one-argument constructor or filled in lazily by getCurContext.
     */
    private TcActivity mTcActivity;

    private TcBusinessCarAdapter mTcBusinessCarAdapter;

    /**
     * Empty-state view shown in place of the list. updateListData switches its tip text and its
     * retry and clear children.
     */
    private View carNoData;

    private String curCityName;

    /**
     * Car id of the collect request in flight. The handler marks that row in the adapter when the
     * reply reports success, then clears the field.
     */
    private String collectCarID;

    /**
     * The text of mCarFilterType doubles as state, because loadData derives carSourceType from it.
     */
    private TextView mCarFilterType, mCarFilterAddress;

    /**
     * Handles the top-bar buttons: the type popup, the city picker, the filter popup, clearing
     * filters and opening AddConditionPage.
     */
    private final View.OnClickListener mButtonClickListener = new View.OnClickListener() {

        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View v) {
            // Every top-bar button needs a signed-in user. Without one, the tap only opens the
            // login page and nothing else runs.
            if (!((TcApplication) TcApplication.getInstance()).hasUserInfo()) {
                getCurContext().toActivity(LoginPage.class);
                return;
            }

            final int vId = v.getId();
            // The popups are sized to the full screen. With a transparent background and outside
            // touches enabled, a tap anywhere off their content dismisses them.
            final int tempW = TcApplication.getInstance().getScreenWidth();
            final int tempH = TcApplication.getInstance().getScreenHeight();

            switch (vId) {
                case R.id.business_car_type: {

                    // A fresh popup is built on every tap. One that is still showing is dismissed
                    // first, so two never stack.
                    if (mCarTypePopupWindow != null) {
                        if (mCarTypePopupWindow.isShowing()) {
                            mCarTypePopupWindow.dismiss();
                        }
                        mCarTypePopupWindow = null;
                    }
                    mCarTypePopupWindow = new PopupWindow(getCurContext());
                    mCarTypePopupWindow.setWidth(tempW);
                    mCarTypePopupWindow.setHeight(tempH);
                    mCarTypePopupWindow.setBackgroundDrawable(getCurContext().getResources().getDrawable(R.color.transparent));
                    mCarTypePopupWindow.setOutsideTouchable(true);
                    mCarTypePopupWindow.setFocusable(true);

                    View moreBtn = getCurContext().mInflater.inflate(R.layout.business_car_type_btn,
                            null);
                    moreBtn.findViewById(R.id.business_car_type_person).setOnClickListener(
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Choosing a type changes the label and goes back to
                                    // page 1. loadData reads the label to build carSourceType.
                                    mCarFilterType.setText("类型：个人");
                                    curPageIndex = 1;
                                    mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
                                    if (mCarTypePopupWindow != null) {
                                        mCarTypePopupWindow.dismiss();
                                    }
                                }
                            });
                    moreBtn.findViewById(R.id.business_car_type_business).setOnClickListener(
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    mCarFilterType.setText("类型：商家");
                                    curPageIndex = 1;
                                    mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
                                    if (mCarTypePopupWindow != null) {
                                        mCarTypePopupWindow.dismiss();
                                    }
                                }
                            });

                    mCarTypePopupWindow.setContentView(moreBtn);
                    // The dismiss listener is attached after showing. It is still in place for
                    // every later close, whether from a pick or an outside tap.
                    mCarTypePopupWindow.showAsDropDown(v);
                    mCarTypePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            // Clears the highlighted state set just below once the popup closes,
                            // by whatever route.
                            mCarFilterType.setSelected(false);
                        }
                    });
                    mCarFilterType.setSelected(true);
                }

                    break;
                case R.id.business_car_address:
                    // Opens the city picker. onActivityResult handles the reply by its resultCode,
                    // not by this request code.
                    getCurContext().toActivityForResult(SelectCityPage.class, 999);
                    break;
                case R.id.business_car_filter:
                    if (mFilterPopupWindow != null) {
                        if (mFilterPopupWindow.isShowing()) {
                            mFilterPopupWindow.dismiss();
                        }
                        mFilterPopupWindow = null;
                    }
                    mFilterPopupWindow = new PopupWindow(getCurContext());
                    mFilterPopupWindow.setWidth(tempW);
                    mFilterPopupWindow.setHeight(tempH);
                    mFilterPopupWindow.setBackgroundDrawable(getCurContext().getResources()
                            .getDrawable(R.color.transparent));
                    mFilterPopupWindow.setOutsideTouchable(true);
                    mFilterPopupWindow.setFocusable(true);

                    // Copies the filter selections stored in TcApplication into the shared filter
                    // view before it is shown, so reopening the popup shows the last choices.
                    initFilterDialog();
                    // mFilterDialog is a single view reused across popups. setContentView moves it
                    // into the new popup after the old popup was dismissed above.
                    mFilterPopupWindow.setContentView(mFilterDialog);
                    mFilterPopupWindow.showAsDropDown(v);
                    // The OK and reset buttons are wired on each opening. The row parents were
                    // already wired once in init.
                    mFilterDialog.findViewById(R.id.tc_filter_ok).setOnClickListener(
                            mFilterItemClickListener);
                    mFilterDialog.findViewById(R.id.tc_filter_reset).setOnClickListener(
                            mFilterItemClickListener);
                    mFilterPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            v.setSelected(false);
                        }
                    });
                    v.setSelected(true);

                    break;
                case R.id.business_car_clear:

                    // Unlike the reset button inside the dialog, this button also reloads. It goes
                    // back to page 1 once the labels and the TcApplication selections are back to
                    // 不限.
                    curPageIndex = 1;
                    mFilterBrand.setText("不限");
                    mFilterSeries.setText("不限");
                    mFilterLevel.setText("不限");
                    mFilterPrice.setText("不限");
                    mFilterCarAge.setText("不限");
                    mFilterMile.setText("不限");
                    TcApplication.clearSelectFilter();
                    mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
                    break;
                case R.id.business_car_to_dingzhi:
                    if (!((TcApplication) TcApplication.getInstance()).hasUserInfo()) {
                        getCurContext().toActivity(LoginPage.class);
                        return;
                    }
                    Intent toIntent = new Intent(getCurContext(), AddConditionPage.class);
                    // Opens AddConditionPage with the user_filter_data flag set.
                    toIntent.putExtra("user_filter_data", true);
                    getCurContext().startActivity(toIntent);
                    break;
                default:
                    break;
            }
        }
    };

    private PopupWindow mCarTypePopupWindow;

    private final View.OnClickListener mBusinessItemCollectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!((TcApplication) TcApplication.getInstance()).hasUserInfo()) {
                getCurContext().toActivity(LoginPage.class);
            } else {
                // Expects the tapped view's tag to be the row's TcCar. Collect == 1 means the car
                // is already collected, so a toast is shown and no request is sent.
                TcCar tempTcBusinessCar = (TcCar) v.getTag();
                if (tempTcBusinessCar.Collect == 1) {
                    getCurContext().showToastInThread("请到我的意向车源中管理");
                } else {
                    // Passing true makes trackCar send type=1.
                    trackCar(true, tempTcBusinessCar.CarId);
                }

            }
        }
    };

    private final View.OnClickListener mBusinessItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!((TcApplication) TcApplication.getInstance()).hasUserInfo()) {
                getCurContext().toActivity(LoginPage.class);
            } else {
                TcCar tempTcBusinessCar = (TcCar) v.getTag();
                Intent toIntent = new Intent(getCurContext(), CarDetailPage.class);

                // Source type 2 is passed as the business flag. This matches loadData, which sends
                // carSourceType 2 for any type label that does not contain 个人.
                toIntent.putExtra("car_info_business", tempTcBusinessCar.CarSourceType == 2);
                toIntent.putExtra("car_info_collect", tempTcBusinessCar.Collect == 1);
                toIntent.putExtra("car_info_id", tempTcBusinessCar.CarId);

                getCurContext().startActivity(toIntent);
            }
        }
    };

    private final View.OnClickListener mFilterItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            final int vId = v.getId();

            switch (vId) {
                case R.id.tc_filter_ok:
                    // OK is the only filter action that reloads. Choosing values in the dialog
                    // only changes the labels and the TcApplication fields.
                    curPageIndex = 1;
                    mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
                    if (mFilterPopupWindow != null) {
                        mFilterPopupWindow.dismiss();
                    }
                    break;
                case R.id.tc_filter_brand_parent:
                    // The brand picker's reply is handled in onActivityResult under the
                    // SELECT_BRAND result code.
                    getCurContext().toActivityForResult(SelectBrandPage.class, TcConstant.SELECT_BRAND);
                    break;
                case R.id.tc_filter_series_parent:

                    // A series list needs a brand, so the brand's Id is passed to the series page.
                    // Without a brand, only a toast is shown.
                    if (TcApplication.mFilterSelectBrand == null) {
                        getCurContext().showToastInThread("请先选择品牌");
                    } else {
                        Intent toIntent = new Intent(getCurContext(), SelectSeriesPage.class);
                        toIntent.putExtra("select_models_brandid",
                                TcApplication.mFilterSelectBrand.Id);
                        getCurContext().startActivityForResult(toIntent, TcConstant.SELECT_SERIES);
                    }
                    break;
                case R.id.tc_filter_level_parent: {
                    // Level, price, age and mileage share one list dialog. The label passed in
                    // decides which TcApplication field stores the pick.
                    initCommonDialog(v,"请选择级别", TcConstant.levelsList, mFilterLevel);
                }
                    break;
                case R.id.tc_filter_price_parent: {
                    initCommonDialog(v,"请选择价格", TcConstant.priceList, mFilterPrice);
                }
                    break;
                case R.id.tc_filter_car_age_parent: {
                    initCommonDialog(v,"请选择车龄", TcConstant.carAgeList, mFilterCarAge);
                }
                    break;
                case R.id.tc_filter_mile_parent: {
                    initCommonDialog(v,"请选择里程", TcConstant.milesList, mFilterMile);
                }
                    break;

                case R.id.tc_filter_reset:
                    // Resets the labels and the TcApplication selections without reloading. The
                    // list changes only when OK is pressed.
                    mFilterBrand.setText("不限");
                    mFilterSeries.setText("不限");
                    mFilterLevel.setText("不限");
                    mFilterPrice.setText("不限");
                    mFilterCarAge.setText("不限");
                    mFilterMile.setText("不限");
                    TcApplication.clearSelectFilter();

                    break;
                default:
                    break;
            }
        }
    };

    private PopupWindow mFilterPopupWindow;

    private PullDownView pullDownView;
    private ScrollOverListView listView;
    private View footerView;
    private boolean hasFooterView = false;

    private TextView mFilterBrand, mFilterSeries, mFilterLevel, mFilterPrice, mFilterCarAge,
            mFilterMile;
    private View mFilterDialog;
    private String mCurCityID;

    private Button preBtn, fastBtn, nexBtn;
    private int color_gray_light, color_gray_dark;

    /**
     * Footer pager. Each button changes curPageIndex and queues a reload. updatePage turns prev
     * off on page 1 and next on the last page.
     */
    private final View.OnClickListener pageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int vId = v.getId();

            switch (vId) {
                case R.id.pre_btn:
                    curPageIndex--;
                    mUIHandler.sendEmptyMessage(SHOW_PROGRESS);

                    break;
                case R.id.fast_btn: {
                    View mPageDialog = getCurContext().getLayoutInflater().inflate(
                            R.layout.tc_common_list_dialog, null);
                    mPageDialog.setBackgroundResource(R.drawable.bg_feedback);
                    TextView mTitle = (TextView) mPageDialog
                            .findViewById(R.id.tc_common_list_dialog_title);
                    mTitle.setText("请选择页码");
                    ListView mListView = (ListView) mPageDialog
                            .findViewById(R.id.tc_common_list_content);

                    final TcCommonListDialogAdapter mTcCommonListDialogAdapter = new TcCommonListDialogAdapter(
                            getCurContext());
                    // getData yields the labels "1" to pageCount, one entry per page.
                    mTcCommonListDialogAdapter.setListDatas(getData());
                    mListView.setAdapter(mTcCommonListDialogAdapter);

                    if (pagePopupWindow != null) {
                        if (pagePopupWindow.isShowing()) {
                            pagePopupWindow.dismiss();
                        }
                        pagePopupWindow = null;
                    }
                    pagePopupWindow = new PopupWindow(getCurContext());

                    // The popup is half the screen wide and, after the shift back, as tall as the
                    // full screen width. For a 1080 px wide screen it is 540 by 1080.
                    int tempW = TcApplication.getInstance().getScreenWidth() >> 1;

                    pagePopupWindow.setWidth(tempW);
                    pagePopupWindow.setHeight(tempW << 1);

                    pagePopupWindow.setBackgroundDrawable(getCurContext().getResources()
                            .getDrawable(R.drawable.bg_feedback));
                    pagePopupWindow.setOutsideTouchable(true);
                    pagePopupWindow.setFocusable(true);
                    pagePopupWindow.setContentView(mPageDialog);
                    // Anchored to the bottom of the window and lifted by two thirds of the
                    // button's height, for example 60 px for a 90 px button.
                    pagePopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, v.getHeight() * 2 / 3);
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                long id) {
                            // List positions start at 0 and pages at 1, so tapping the third entry
                            // loads page 3.
                            curPageIndex = position + 1;
                            mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
                            pagePopupWindow.dismiss();
                        }
                    });
                }

                    break;
                case R.id.next_btn:
                    curPageIndex++;
                    mUIHandler.sendEmptyMessage(SHOW_PROGRESS);

                    break;
                default:
                    break;
            }
        }
    };

    private PopupWindow pagePopupWindow;

    /**
     * Only its type matters to the handler. A String obj routes to the network-error view with its
     * retry button.
     */
    private final String error_net = "您的设备未能连接网络,请稍候重试...";

    /**
     * Used when the system recreates the fragment. In that case init runs from onAttach once an
     * activity is available.
     */
    public BusinessCars() {

    }

    /**
     * Builds the filter view and pager footer straight away, so the passed activity must already
     * be able to inflate layouts.
     */
    public BusinessCars(TcActivity mTcActivity) {
        this.mTcActivity = mTcActivity;
        init();
    }

    /**
     * Creates the views that outlive each onCreateView: the filter panel and the pager footer.
     * Each filter row's parent carries the click listener, so the whole row is tappable. It also
     * records the stored city id so onStart can tell when the city changes.
     */
    private void init() {
        mFilterDialog = getCurContext().getLayoutInflater().inflate(R.layout.tc_filter_layout, null);

        mFilterBrand = (TextView) mFilterDialog.findViewById(R.id.tc_filter_brand);
        ((View) mFilterBrand.getParent()).setOnClickListener(mFilterItemClickListener);
        mFilterSeries = (TextView) mFilterDialog.findViewById(R.id.tc_filter_series);
        ((View) mFilterSeries.getParent()).setOnClickListener(mFilterItemClickListener);
        mFilterLevel = (TextView) mFilterDialog.findViewById(R.id.tc_filter_level);
        ((View) mFilterLevel.getParent()).setOnClickListener(mFilterItemClickListener);
        mFilterPrice = (TextView) mFilterDialog.findViewById(R.id.tc_filter_price);
        ((View) mFilterPrice.getParent()).setOnClickListener(mFilterItemClickListener);
        mFilterCarAge = (TextView) mFilterDialog.findViewById(R.id.tc_filter_car_age);
        ((View) mFilterCarAge.getParent()).setOnClickListener(mFilterItemClickListener);
        mFilterMile = (TextView) mFilterDialog.findViewById(R.id.tc_filter_mile);
        ((View) mFilterMile.getParent()).setOnClickListener(mFilterItemClickListener);

        footerView = getCurContext().getLayoutInflater().inflate(
                R.layout.business_car_bottom_btn_layout, null);
        preBtn = (Button) footerView.findViewById(R.id.pre_btn);
        preBtn.setOnClickListener(pageClickListener);
        fastBtn = (Button) footerView.findViewById(R.id.fast_btn);
        fastBtn.setOnClickListener(pageClickListener);
        nexBtn = (Button) footerView.findViewById(R.id.next_btn);
        nexBtn.setOnClickListener(pageClickListener);

        color_gray_light = getCurContext().getResources().getColor(R.color.gray);
        color_gray_dark = getCurContext().getResources().getColor(R.color.gray_dark);

        // When no city is stored, this falls back to a fixed default id, the same one onStart
        // uses.
        mCurCityID = PreferencesUtils.getStringPreference(getCurContext(),
                "user_config", "select_city_id", "201");
    }

    private void initListView() {

        // Pull-down triggers mPullDownListener.onRefresh, which loads page 1.
        pullDownView.setOnPullDownListener(new mPullDownListener());
        pullDownView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        listView = pullDownView.getListView();
        listView.setLayoutParams(pullDownView.getLayoutParams());
        listView.setDivider(getCurContext().getResources().getDrawable(R.color.transparent));
        listView.setDividerHeight(1);
        listView.setSelector(R.drawable.common_list_item_selector);

        // Load-more is turned off, so paging works only through the footer buttons.
        pullDownView.enableLoadMore(false);
        pullDownView.notifyDidDataLoad(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs only after the no-argument constructor, since the other constructor already called
        // init. getCurContext fills mTcActivity from the attached activity.
        if (mTcActivity == null) {
            getCurContext();
            init();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A list that already has rows, for example when the view is recreated from the back
        // stack, is not reloaded.
        if (mTcBusinessCarAdapter == null || mTcBusinessCarAdapter.getCount() <= 0)
            mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.business_car_layout, null);

        carNoData = root.findViewById(R.id.business_car_nodata);

        mCarFilterType = ((TextView) root.findViewById(R.id.business_car_type));
        mCarFilterType.setOnClickListener(mButtonClickListener);
        mCarFilterAddress = ((TextView) root.findViewById(R.id.business_car_address));
        mCarFilterAddress.setOnClickListener(mButtonClickListener);
        root.findViewById(R.id.business_car_filter).setOnClickListener(mButtonClickListener);
        root.findViewById(R.id.business_car_clear).setOnClickListener(mButtonClickListener);
        root.findViewById(R.id.business_car_to_dingzhi).setOnClickListener(mButtonClickListener);

        // Each new view's list is set up and shown the loaded rows, with the pager if it had one.
        pullDownView = (PullDownView) root.findViewById(R.id.business_car_list);
        initListView();
        if (mTcBusinessCarAdapter != null) {
            if (hasFooterView)
                listView.addFooterView(footerView);
            listView.setAdapter(mTcBusinessCarAdapter);
        }
        return root;
    }

    /**
     * Only set selections overwrite labels, so a label for an unset field keeps its current text.
     */
    private void initFilterDialog() {
        if (TcApplication.mFilterSelectBrand != null) {
            mFilterBrand.setText(TcApplication.mFilterSelectBrand.Name);
        }
        if (TcApplication.mFilterSelectSeries != null) {
            mFilterSeries.setText(TcApplication.mFilterSelectSeries.Value);
        }
        if (!TextUtils.isEmpty(TcApplication.mFilterSelectLevel)) {
            mFilterLevel.setText(TcApplication.mFilterSelectLevel);
        }
        if (!TextUtils.isEmpty(TcApplication.mFilterSelectPrice)) {
            mFilterPrice.setText(TcApplication.mFilterSelectPrice);
        }
        if (!TextUtils.isEmpty(TcApplication.mFilterSelectAge)) {
            mFilterCarAge.setText(TcApplication.mFilterSelectAge);
        }
        if (!TextUtils.isEmpty(TcApplication.mFilterSelectMile)) {
            mFilterMile.setText(TcApplication.mFilterSelectMile);
        }
    }

    /**
     * Sends a collect request for one car. The reply comes back through handleTask and the Boolean
     * branch of mUIHandler.
     */
    private void trackCar(boolean type, String params) {
        collectCarID = params;
        // Assumes getUserInfo is non-null. The only caller runs after a hasUserInfo check.
        final String evuId = ((TcApplication) TcApplication.getInstance()).getUserInfo().EuId;
        // The type is 1 when the flag is true and 2 otherwise. Only true is passed from this
        // class.
        String requestUrl = "Carid=" + params + "&EvuId=" + evuId + "&type=" + (type ? 1 : 2);
        final String apiUrl = "http://app.example/api/AddTrace";
        requestUrl = TcServerApi.getRequestUrl(apiUrl, requestUrl);
        // handleTask treats a String source element as this collect request and compares it with
        // the same endpoint address.
        Task mTask = new Task(apiUrl, requestUrl, null);
        mTask.setOwner(this);
        mTask.setType("get");
        mTask.execute();
    }

    /**
     * Shows a titled list of options in the activity's centered dialog. A pick writes the text
     * into the given label and into the matching TcApplication field.
     */
    private void initCommonDialog(View v, String title, final List<String> content, final TextView mContextTextView) {
        View mPageDialog = getCurContext().getLayoutInflater().inflate(
                R.layout.tc_common_list_dialog, null);
        mPageDialog.setBackgroundResource(R.drawable.bg_feedback);
        TextView mTitle = (TextView) mPageDialog.findViewById(R.id.tc_common_list_dialog_title);
        mTitle.setText(title);
        mTitle.setPadding(10, 10, 10, 10);
        mTitle.setBackgroundColor(getResources().getColor(R.color.gray_light));
        ListView mListView = (ListView) mPageDialog.findViewById(R.id.tc_common_list_content);

        final TcCommonListDialogAdapter mTcCommonListDialogAdapter = new TcCommonListDialogAdapter(
                getCurContext());
        mTcCommonListDialogAdapter.setListDatas(content);
        mListView.setAdapter(mTcCommonListDialogAdapter);

        // Shown through the activity's DIALOGCENTER slot and removed by the same id after a pick.
        getCurContext().showDialog(com.cyderix.common.utils.TcConstant.DIALOGCENTER, mPageDialog);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String temp = mTcCommonListDialogAdapter.getItem(position).toString();
                mContextTextView.setText(temp);

                // The target label's view id chooses the TcApplication field. Any other id only
                // updates the label.
                final int vId = mContextTextView.getId();
                switch (vId) {
                    case R.id.tc_filter_level:
                        TcApplication.mFilterSelectLevel = temp;
                        break;
                    case R.id.tc_filter_price:
                        TcApplication.mFilterSelectPrice = temp;
                        break;
                    case R.id.tc_filter_car_age:
                        TcApplication.mFilterSelectAge = temp;
                        break;
                    case R.id.tc_filter_mile:
                        TcApplication.mFilterSelectMile = temp;
                        break;
                    default:
                        break;
                }
                getCurContext().removeDialog(com.cyderix.common.utils.TcConstant.DIALOGCENTER);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == TcConstant.SELECT_CITYS) {
            curCityName = PreferencesUtils.getStringPreference(getCurContext(),
                    "user_config", "select_city_name", "北京");
            // The label may not exist yet if a result arrives before onCreateView has run.
            if (mCarFilterAddress != null)
                mCarFilterAddress.setText("地区：" + curCityName);
        } else if (resultCode == TcConstant.SELECT_BRAND) {
            // An empty name means no brand and shows 不限. loadData reads the brand from
            // TcApplication, not from this intent.
            String name = data.getStringExtra("select_models_name");
            if (TextUtils.isEmpty(name)) {
                mFilterBrand.setText("不限");
            } else {
                mFilterBrand.setText(name);
            }

            // A changed brand makes the shown series out of date, so its label goes back to 不限.
            if (data.getBooleanExtra("change_models", false)) {
                mFilterSeries.setText("不限");
            }
        } else if (resultCode == TcConstant.SELECT_SERIES) {
            // The series page's choice is read from TcApplication. The label shows its Value,
            // while loadData sends its Key.
            if (TcApplication.mFilterSelectSeries == null) {
                mFilterSeries.setText("不限");
            } else {
                mFilterSeries.setText(TcApplication.mFilterSelectSeries.Value);
            }
        }
    }

    /**
     * True when a brand or series is stored, or when any of the level, price, age or mileage
     * labels differs from 不限. updateListData uses it to pick the empty-state message.
     */
    private boolean isFilter() {
        final String tempLevel = mFilterLevel.getText().toString();
        final String tempPrice = mFilterPrice.getText().toString();
        final String tempAge = mFilterCarAge.getText().toString();
        final String tempMiles = mFilterMile.getText().toString();

        return (TcApplication.mFilterSelectBrand != null || TcApplication.mFilterSelectSeries != null
                || !tempLevel.equals("不限")
                || !tempPrice.equals("不限")
                || !tempAge.equals("不限")
                || !tempMiles.equals("不限"));
    }

    /**
     * A null or empty group shows one of three empty states. Network error gives retry, with the
     * custom-condition and clear buttons hidden. An active filter gives the clear button.
     * Otherwise only the plain tip is shown. A non-empty group shows the list.
     */
    private void updateListData(TcGroup<TcCar> mTcBusinessCars, boolean showNetError) {
        if (mTcBusinessCars == null || mTcBusinessCars.isEmpty()) {

            pullDownView.notifyDidRefresh(true);

            if (showNetError) {
                ((TextView) carNoData.findViewById(R.id.business_car_tip)).setText(getCurContext()
                        .getResources().getString(R.string.response_no_data));
                View retry = carNoData.findViewById(R.id.business_car_retry);
                retry.setVisibility(View.VISIBLE);
                retry.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
                    }
                });
                carNoData.findViewById(R.id.business_car_to_dingzhi).setVisibility(View.GONE);
                carNoData.findViewById(R.id.business_car_clear).setVisibility(View.GONE);
            } else if (isFilter()) {
                ((TextView) carNoData.findViewById(R.id.business_car_tip)).setText(getCurContext()
                        .getResources().getString(R.string.business_car_no_filter_data));
                carNoData.findViewById(R.id.business_car_retry).setVisibility(View.GONE);
                carNoData.findViewById(R.id.business_car_clear).setVisibility(View.VISIBLE);
            } else {
                ((TextView) carNoData.findViewById(R.id.business_car_tip)).setText(getCurContext()
                        .getResources().getString(R.string.car_no_data));
                carNoData.findViewById(R.id.business_car_retry).setVisibility(View.GONE);
                carNoData.findViewById(R.id.business_car_clear).setVisibility(View.GONE);
            }
            carNoData.setVisibility(View.VISIBLE);
            pullDownView.setVisibility(View.GONE);
        } else {
            carNoData.setVisibility(View.GONE);
            pullDownView.setVisibility(View.VISIBLE);
            pullDownView.notifyDidRefresh(true);

            // The adapter is created once and then reused with new data on each result.
            if (mTcBusinessCarAdapter == null) {
                mTcBusinessCarAdapter = new TcBusinessCarAdapter(getCurContext(),
                        mBusinessItemClickListener, mBusinessItemCollectListener);
            }

            updatePage();
            // hasFooterView keeps the footer from being added twice. It is removed first, then
            // added again only when there is more than one page.
            if (hasFooterView) {
                listView.removeFooterView(footerView);
                hasFooterView = false;
            }
            if (pageCount > 1) {
                // The footer change comes before setAdapter, since older ListView versions accept
                // footers only before an adapter is set.
                listView.addFooterView(footerView);
                hasFooterView = true;
            }
            listView.setAdapter(mTcBusinessCarAdapter);
            mTcBusinessCarAdapter.setData(mTcBusinessCars);
            // Scrolls back to the first row, because a new page or filter replaces every row.
            listView.setSelection(0);
        }
    }

    /**
     * Rounds up: with a page size of 10, a TotalCount of 45 gives 4 pages plus 1 for the
     * remainder, so 5 pages. On page 5, next is turned off and the label reads 5/5.
     */
    private void updatePage() {
        pageCount = TotalCount / TcConstant.MAX_LIST_COUNT;

        if (TotalCount % TcConstant.MAX_LIST_COUNT > 0) {
            pageCount++;
        }

        // Zero or one page shows 1/1 with all three buttons off. A TotalCount of 0 gets here.
        if (pageCount <= 1) {
            preBtn.setClickable(false);
            preBtn.setTextColor(color_gray_light);

            fastBtn.setText("1/1");

            fastBtn.setClickable(false);
            fastBtn.setTextColor(color_gray_light);

            nexBtn.setClickable(false);
            nexBtn.setTextColor(color_gray_light);
        } else {
            fastBtn.setText(curPageIndex + "/" + pageCount);

            fastBtn.setClickable(true);
            fastBtn.setTextColor(color_gray_dark);

            preBtn.setClickable(curPageIndex != 1);
            preBtn.setTextColor(curPageIndex != 1 ? color_gray_dark : color_gray_light);

            nexBtn.setClickable(curPageIndex != pageCount);
            nexBtn.setTextColor(curPageIndex != pageCount ? color_gray_dark : color_gray_light);
        }
    }

    /**
     * -1 until a result has been paged, so getData yields an empty list before then.
     */
    private int pageCount = -1;
    /**
     * Page number starting at 1, sent as pageindex. It is changed by the pager, filters, type,
     * city and refresh.
     */
    private int curPageIndex = 1;

    private List<String> getData() {
        final List<String> data = new ArrayList<String>();
        for (int i = 0; i < pageCount; i++) {
            data.add(String.valueOf(i + 1));
        }

        return data;
    }

    /**
     * Runs on the thread that created the fragment, normally the UI thread. This is where
     * worker-thread results are turned into view changes.
     */
    private final Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SHOW_PROGRESS) {
                getCurContext().showProgressDialog(
                        getCurContext().getString(R.string.progressing));
                // Waits 500 ms before loading. Each SHOW_PROGRESS queues its own LOAD_DATA, so
                // several quick requests each cause a load.
                mUIHandler.sendEmptyMessageDelayed(LOAD_DATA, 500);
                return;
            } else if (msg.what == LOAD_DATA) {
                loadData(false);
                return;
            } else if (msg.obj instanceof Boolean) {
                if ((Boolean) msg.obj) {
                    getCurContext().showToastInThread("收藏成功");
                    if (mTcBusinessCarAdapter != null)
                        mTcBusinessCarAdapter.updateBusinessCollectState(collectCarID);
                    collectCarID = null;
                } else {
                    getCurContext().showToastInThread("抱歉，收藏失败");
                }
                return;
            } else if (msg.obj instanceof String) {
                updateListData(null, true);
                return;
            }
            // A null obj from a failed parse ends up here and shows the empty state without a
            // retry button.
            updateListData((TcGroup<TcCar>) msg.obj, false);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // The city label is refreshed on every start, since the picker stores its choice in
        // preferences.
        curCityName = PreferencesUtils.getStringPreference(getCurContext(),
                "user_config", "select_city_name", "北京");
        mCarFilterAddress.setText("地区：" + curCityName);

        final String tempCityID = PreferencesUtils.getStringPreference(getCurContext(),
                "user_config", "select_city_id", "201");
        // curPageIndex is reset before the message is sent and mCurCityID after it. The load runs
        // at least 500 ms later on the same thread, so it sees the new id.
        if (!tempCityID.equals(mCurCityID)) {
            curPageIndex = 1;
            mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
            mCurCityID = tempCityID;
        }
    }

    private void loadData(boolean isRefresh) {
        // Without a network, the dialog is removed and the error text is posted. No request is
        // made.
        if (!TcApplication.isNetworkAvailable(getCurContext())) {
            getCurContext().removeProgressDialog();
            final Message msg = mUIHandler.obtainMessage(SHOW_DATA);
            msg.obj = error_net;
            mUIHandler.sendMessage(msg);
            return;
        }
        // A pull-down refresh always asks for page 1. curPageIndex itself is reset only when a
        // successful reply arrives.
        String requestUrl = "cityId=" + mCurCityID + "&pageindex="
                + (isRefresh ? 1 : curPageIndex) + "&pagesize=" + TcConstant.MAX_LIST_COUNT;
        final TcUser mTcUser = ((TcApplication) TcApplication.getInstance()).getUserInfo();
        if (mTcUser != null) {
            requestUrl += "&memberId=" + mTcUser.EuId;
        }
        // Any type label containing 个人 sends 1. Every other label, including the layout's initial
        // text, sends 2.
        requestUrl += "&carSourceType="
                + (mCarFilterType.getText().toString().contains("个人") ? "1" : "2");
        if (TcApplication.mFilterSelectBrand != null) {
            requestUrl += ("&MBrandId=" + TcApplication.mFilterSelectBrand.Id);
        }
        if (TcApplication.mFilterSelectSeries != null) {
            requestUrl += ("&SeriadId=" + TcApplication.mFilterSelectSeries.Key);
        }
        final String tempLevel = mFilterLevel.getText().toString();
        if (!tempLevel.equals("不限")) {
            // Level sends the label text URL-encoded. Price, age and mileage send the label's
            // position in the matching TcConstant list, so the third price entry sends Price=2.
            requestUrl += ("&Level=" + URLEncoder.urlEncoder(tempLevel));
        }
        final String tempPrice = mFilterPrice.getText().toString();
        if (!tempPrice.equals("不限")) {
            requestUrl += ("&Price=" + TcConstant.priceList.indexOf(tempPrice));
        }
        final String tempAge = mFilterCarAge.getText().toString();
        if (!tempAge.equals("不限")) {
            requestUrl += ("&Age=" + TcConstant.carAgeList.indexOf(tempAge));
        }
        final String tempMiles = mFilterMile.getText().toString();
        if (!tempMiles.equals("不限")) {
            requestUrl += ("&mileage=" + TcConstant.milesList.indexOf(tempMiles));
        }

        final String apiUrl = "http://app.example/api/CarSource";
        requestUrl = TcServerApi.getRequestUrl(apiUrl, requestUrl);
        // handleTask reads a Boolean source element of true as a refresh.
        Task mTask = new Task(isRefresh, requestUrl, null);
        mTask.setOwner(this);
        mTask.setType("get");
        mTask.execute();
    }

    @Override
    public void handleTask(Task task, int operation) {
        // Only the source element's type is used below, to tell a collect reply from a list reply.
        final Object srcElement = task.getSrcElement();
        // Operations 4 and 5 are handled as failures: a list load gets the same String error
        // message as a missing network, a collect a failed collect. Operations 3 and 6 carry a
        // body to parse. All other codes are ignored, and the progress dialog stays up for them.
        switch (operation) {
            case IEvent.OP_FAIL:
            case IEvent.OP_CANCEL:
                Message msg = mUIHandler.obtainMessage(SHOW_DATA);
                // For a collect with a String source, the failure becomes Boolean.FALSE. For a
                // list load, the error text routes to the retry view.
                msg.obj = srcElement instanceof String ? Boolean.FALSE : error_net;
                mUIHandler.sendMessage(msg);
                getCurContext().removeProgressDialog();
                break;
            case IEvent.OP_SUCCESS:
            case IEvent.OP_TOKEN:
                // The reply is copied to a String before the worker thread starts, so the thread
                // does not read the task.
                final String t = task.getResponseResult().toString();
                // Parse the response off the UI thread, then hand the result to mUIHandler
                new Thread(new Runnable(){

                    @Override
                    public void run() {
                        // obj starts as null (false for a collect) so that any exception below
                        // still posts a message and removes the progress dialog.
                        Message msg = mUIHandler.obtainMessage(SHOW_DATA);
                        msg.obj = srcElement instanceof String ? false : null;
                        try {
                            final JSONObject jo = new JSONObject(t);
                            // The source is compared with the collect endpoint address. A missing
                            // Success key counts as failure.
                            if (srcElement instanceof String
                                    && srcElement.equals("http://app.example/api/AddTrace")) {
                                boolean isSuccess = false;
                                if (jo.has("Success")) {
                                    isSuccess = jo.getBoolean("Success");
                                }
                                msg.obj = isSuccess;
                            } else {
                                // ItemCount is read before the rows are parsed. optInt gives 0
                                // when it is absent, which updatePage shows as 1/1. Both this
                                // value and curPageIndex below are written on the worker thread
                                // before the message is posted.
                                TotalCount = jo.optInt("ItemCount");

                                TcGroup<TcCar> mTcBusinessCars = (TcGroup<TcCar>) JSONVerify.comsume(
                                        new GroupParser(new TcBusinessCarParser()), t);

                                // Only a refresh that produced a group moves back to page 1,
                                // matching the page 1 that loadData requested.
                                if (srcElement instanceof Boolean && (Boolean) srcElement
                                        && mTcBusinessCars != null) {
                                    curPageIndex = 1;
                                }

                                msg.obj = mTcBusinessCars;
                            }

                        } catch (AMarsException ae) {
                            // Parse errors appear as toasts only when DEBUG is set. Either way,
                            // the message keeps its default obj.
                            if (com.cyderix.common.utils.TcConstant.DEBUG)
                                getCurContext().showToastInThread(ae.getMessage());
                        } catch (JSONException je) {
                            if (com.cyderix.common.utils.TcConstant.DEBUG)
                                getCurContext().showToastInThread(je.getMessage());
                        }
                        // Reached after success and after either caught exception, so the handler
                        // gets a result and the dialog closes.
                        mUIHandler.sendMessage(msg);
                        getCurContext().removeProgressDialog();
                    }}).start();
                break;
            default:
                break;
        }
    }

    /**
     * Bridges PullDownView gestures to loading. onLoadMore is left empty because load-more is
     * turned off in initListView.
     */
    private class mPullDownListener implements PullDownView.OnPullDownListener {

        @Override
        public void onRefresh() {
            // Calls loadData directly, skipping the progress dialog and the 500 ms delay.
            loadData(true);
        }

        @Override
        public void onLoadMore() {

        }
    }

    @Override
    public void onLoadData(View tabView) {
        mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    /**
     * Re-reads the host when the cached activity is missing or finishing. It returns null if
     * neither a cached activity nor an attached one exists.
     */
    private TcActivity getCurContext() {
        if (mTcActivity == null || mTcActivity.isFinishing()) {
            if (getActivity() != null) {
                mTcActivity = (TcActivity) getActivity();
            }
        }
        return mTcActivity;
    }

    /**
     * Item count of the last list reply, set from ItemCount. updatePage divides it into pages.
     */
    private int TotalCount = 30;

    /**
     * SHOW_DATA is the what value of the result messages that loadData and handleTask send.
     */
    public static final int SHOW_PROGRESS = 0;
    /**
     * Handled by calling loadData(false). Only SHOW_PROGRESS queues it, after the delay.
     */
    public static final int LOAD_DATA = 1;
    public static final int SHOW_DATA = 2;
}
