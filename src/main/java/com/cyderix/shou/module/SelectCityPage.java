/*
 * Lets the user choose a city in two steps: first a province list read from a bundled asset with a
 * location row at the top, then the cities of the tapped province fetched from the server. The
 * "save_select_result" extra decides where the choice goes. If it is set or absent, the choice is
 * written to the "user_config" preferences. If it is false, the choice is returned in the result
 * intent. mSelectTcProvince holds the last tapped province and tempProvinces the loaded province
 * list. Tapping the title header posts tempProvinces to mUIHandler again, which shows the province
 * list. A location broadcast rewrites the location row's name.
 */
package com.cyderix.shou.module;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.common.entlty.TcGroup;
import com.cyderix.common.parser.GroupParser;
import com.cyderix.common.view.TcTitleBar;
import com.cyderix.shou.R;
import com.cyderix.shou.common.adapter.TcSelectCityAdapter;
import com.cyderix.shou.common.parser.TcCityParser;
import com.cyderix.shou.common.parser.TcProvinceParser;
import com.cyderix.shou.common.render.view.PinnedHeaderListView;
import com.cyderix.shou.common.util.JSONVerify;
import com.cyderix.shou.common.util.PreferencesUtils;
import com.cyderix.shou.common.util.TcConstant;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.entlty.TcCity;
import com.cyderix.shou.entlty.TcProvince;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import java.io.InputStream;
import java.util.List;

public class SelectCityPage extends TcActivity {

    /**
     * loadData chooses its branch by these two values, so callers pass these same constants.
     */
    public static final String LOADING_PROVINCE = "loading_province";
    public static final String LOADING_CITYS = "loading_citys";

    @ViewInject(id = R.id.tc_main_title_parent)
    public View mMainTitleParent;

    @ViewInject(id = R.id.tc_main_title)
    public TextView mMainTitle;

    @ViewInject(id = R.id.pinned_header_listview)
    public PinnedHeaderListView mPinnedHeaderListView;

    private TcSelectCityAdapter mTcSelectCityAdapter;
    /**
     * This field is set each time a province row is tapped and read when a city is saved. A city
     * row can therefore only be chosen after a province was picked.
     */
    private TcProvince mSelectTcProvince;
    /**
     * This field stays null until the asset load finishes. It is re-posted to show the provinces
     * again and patched by onReceive when a location arrives.
     */
    private List<TcProvince> tempProvinces;

    /**
     * 结果是否直接保存到偏好设置
     */
    private boolean needSaveResult;

    @Override
    public void initLayout() {
        setTcContentView(R.layout.tc_pinned_header_listview_layout);

        // When the extra is missing, the default true makes the page save to preferences instead
        // of returning extras.
        needSaveResult = getIntent().getBooleanExtra("save_select_result", true);

        TcTitleBar mTcTitleBar = getTitleBar();
        mTcTitleBar.setLogo(R.drawable.button_selector_back);
        mTcTitleBar.getLeftTextView().setVisibility(View.GONE);

        mTcTitleBar.setTitleText("城市选择");
        mTcTitleBar.setTitleTextBold(true);
        mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) getResources().getDimension(
                R.dimen.text_size_level5)));
        mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);

        mMainTitleParent.setOnClickListener(mSelectProvinceClickListener);

        initAdapter();
        // The header starts hidden because the first list shows provinces, not one province's
        // cities.
        changeTitleParentState(null);
        loadData(LOADING_PROVINCE, null);

        ((TcApplication) TcApplication.getInstance()).requestLocation();
    }

    private void initAdapter() {
        mTcSelectCityAdapter = new TcSelectCityAdapter(this);
        mTcSelectCityAdapter.updateOnClickListener(mItemListClickListener);
        mPinnedHeaderListView.setAdapter(mTcSelectCityAdapter);
        // This list has no pinned header and no scroll listener.
        mPinnedHeaderListView.setPinnedHeaderView(null);
        mPinnedHeaderListView.setOnScrollListener(null);
        mPinnedHeaderListView.setVerticalScrollBarEnabled(false);
    }

    private void changeTitleParentState(String title) {
        // The header is hidden first and shown again only for a non-empty title, so null or ""
        // leaves it hidden.
        mMainTitleParent.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(title)) {
            mMainTitleParent.setVisibility(View.VISIBLE);
            mMainTitle.setText(title);
        }
    }

    private final View.OnClickListener mItemListClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Row tags hold the Integer position. getItem returns a TcCity in the city list and a
            // TcProvince in the province list.
            int position = (Integer) v.getTag();
            TcApplication application = (TcApplication) TcApplication
                    .getInstance();
            Object obj = mTcSelectCityAdapter.getItem(position);
            if (obj instanceof TcCity) {
                // In save mode, the city name, city id and the earlier province's id are written
                // to preferences, then the application is updated. The result carries no intent,
                // so the caller reads the choice from preferences.
                if (needSaveResult) {
                    PreferencesUtils.setStringPreferences(SelectCityPage.this,
                            "user_config", "select_city_name", ((TcCity) obj).Name);
                    PreferencesUtils.setStringPreferences(SelectCityPage.this,
                            "user_config", "select_city_id", ((TcCity) obj).Id);
                    PreferencesUtils.setStringPreferences(SelectCityPage.this,
                            "user_config", "select_province_id", mSelectTcProvince.Id);
                    application.setSelectCity();
                    setResult(TcConstant.SELECT_CITYS, null);
                } else {
                    // In return mode, only the city name and id go back to the caller; the
                    // province id is not included.
                    Intent data = new Intent();
                    data.putExtra("select_city_name",
                            ((TcCity) obj).Name);
                    data.putExtra("select_city_id", ((TcCity) obj).Id);
                    setResult(TcConstant.SELECT_CITYS, data);
                }
                finish();//返回结果给上一级页面
            } else {
                mSelectTcProvince = (TcProvince) obj;
                // The location row is recognised by the Id sentinel that loadData gives it, not by
                // its position.
                if (mSelectTcProvince.Id.equals("定位城市")) {
                    // While the name still holds the placeholder, no city has been located yet, so
                    // the user gets a toast and the page stays open.
                    if (mSelectTcProvince.Name.contains("正在定位...")) {
                        showToastInThread("正在定位...");
                    } else {
                        // Choosing the located city takes the same two paths as a city row, but
                        // the data comes from the application's located city instead of a list
                        // item.
                        if (needSaveResult) {
                            application.saveLocationCity();
                            setResult(TcConstant.SELECT_CITYS, null);
                        } else {
                            Intent data = new Intent();
                            data.putExtra("select_city_name",
                                    application.getLocalCity());
                            data.putExtra("select_city_id",
                                    application.getLocalCityID());
                            setResult(TcConstant.SELECT_CITYS, data);
                        }

                        finish();//返回结果给上一级页面
                    }
                } else {
                    // A normal province puts its name in the header and requests its cities; the
                    // list is replaced when the response arrives.
                    changeTitleParentState(mSelectTcProvince.Name);
                    loadData(LOADING_CITYS, mSelectTcProvince.Id);
                }

            }
        }
    };

    private final View.OnClickListener mSelectProvinceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Going back to the provinces reuses the stored list through the same handler, which
            // also dismisses the dialog and scrolls to the top.
            changeTitleParentState(null);
            Message msg = new Message();
            msg.obj = tempProvinces;
            mUIHandler.sendMessage(msg);
        }
    };

    /**
     * 加载数据
     */
    private void loadData(String loading, String provinceId) {
        // Province branch: the "province" asset is read and parsed on a worker thread, and the
        // location row is added before the list is handed over.
        if (loading == LOADING_PROVINCE) {
            showProgressDialog(getString(R.string.progressing));
            new Thread(new Runnable() {

                @Override
                public void run() {
                    byte[] buffer = null;

                    AssetManager assetManager = getAssets();
                    InputStream is = null;
                    try {
                        is = assetManager.open("province");
                    } catch (Exception e) {
                    }
                    try {
                        int length = is.available();
                        buffer = new byte[length];
                        is.read(buffer);
                        is.close();
                    } catch (Exception e) {
                    }
                    String json = new String(buffer);

                    TcGroup<TcProvince> mTcProvinces = (TcGroup<TcProvince>) JSONVerify
                            .comsume(
                                    new GroupParser<TcProvince>(
                                            new TcProvinceParser()), json);

                    // A location row is inserted at index 0. Its Name holds the located city as
                    // known at load time; onReceive puts in the city located later.
                    TcProvince curProvice = new TcProvince();
                    curProvice.Id = "定位城市";
                    curProvice.Name = "定位城市   "
                            + ((TcApplication) TcApplication.getInstance())
                            .getLocalCity();
                    mTcProvinces.add(0, curProvice);

                    Message msg = new Message();
                    msg.obj = mTcProvinces;
                    mUIHandler.sendMessage(msg);
                    // tempProvinces is assigned on the worker thread after the message is posted.
                    tempProvinces = mTcProvinces;
                }
            }).start();
        } else if (loading == LOADING_CITYS) {

            // Cities come from the server. The query carries only the province id, so a province
            // with Id 12 gives "provinceId=12".
            String params = "provinceId=" + provinceId;
            String requestUrl = TcServerApi.getRequestUrl(
                    "http://shouapp.example/api/CityInfo", params);
            executeHttp(loading, requestUrl);
        }
    }

    @Override
    public void onTcStart(Object srcElement) {
        // The dialog shown here is dismissed in mUIHandler once the parsed cities arrive.
        showProgressDialog(getString(R.string.progressing));
    }

    @Override
    public void onTcSuccess(Object srcElement, final String t) {
        // The city response is parsed off the main thread. If parsing throws, no message is
        // posted, so the handler does not run for that response.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    TcGroup<TcCity> mTcCitys = (TcGroup<TcCity>) JSONVerify.comsume(
                            new GroupParser<TcCity>(new TcCityParser()), t);

                    Message msg = new Message();
                    msg.obj = mTcCitys;
                    mUIHandler.sendMessage(msg);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    private final Handler mUIHandler = new Handler() {
        public void handleMessage(Message msg) {
            // One handler serves both lists: the adapter takes whichever list arrives, and the
            // view jumps to the first row.
            removeProgressDialog();
            mTcSelectCityAdapter.setSectionAdapter((List) msg.obj);
            if (mPinnedHeaderListView != null) {
                mPinnedHeaderListView.setSelection(0);
            }
        };
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the broadcast first, and then the location result is applied
        // here.
        super.onReceive(context, intent);
        // A location broadcast puts the located city into the location row and redraws the
        // current rows; the list itself is not reloaded.
        if ("Locate_result".equals(intent.getAction())) {
            if (tempProvinces != null) {
                // Index 0 is always the location row inserted in loadData. Only its Name changes,
                // and its Id sentinel stays.
                tempProvinces.get(0).Name = "定位城市   "
                        + ((TcApplication) TcApplication.getInstance()).getLocalCity();
            }
            if (mTcSelectCityAdapter != null) {
                // The adapter is only told to redraw. When the city list is showing, the new name
                // appears only after the user returns to the provinces.
                mTcSelectCityAdapter.notifyDataSetChanged();
            }
        }
    }
}
