/*
 * Shows a two-tab page of car listings, with a "seek" fragment (SeekCar) at tab 0 and a "sale"
 * fragment (SaleCar) at tab 1, each filtered by a city and a brand, series and model. The sale tab
 * also filters by price, car age and mileage. Each tab's filter values live in the seek_* or
 * sale_* fields and are mirrored in the "user_config" preferences, as "name,id" strings or as
 * integer indexes. The preferences are read back by initCityInfo and initFilterCondition when the
 * page is built and on every resume. The filter button opens a popup whose rows start
 * SelectModelsPage or a list dialog; onActivityResult feeds picks to the setters, which clear
 * dependent levels. OK pushes the current tab's values into its fragment and reloads it.
 */
package com.cyderix.shou.module;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.shou.R;
import com.cyderix.shou.common.adapter.TcCommonListDialogAdapter;
import com.cyderix.shou.common.base.ITabClickListener;
import com.cyderix.shou.common.render.view.SlidingTabView;
import com.cyderix.shou.common.util.PreferencesUtils;
import com.cyderix.shou.common.util.TcConstant;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import java.util.ArrayList;
import java.util.List;

import static com.cyderix.common.utils.TcConstant.DIALOGCENTER;

/**
 * 寻车-在售页面
 */
public class SeekSalePage extends TcActivity implements ITabClickListener {

    /**
     * Bound by the ViewInject annotation. Its ViewPager's current item decides, throughout this
     * class, which filter set is read and written: 0 (or less) means the seek tab and anything
     * else the sale tab.
     */
    @ViewInject(id = R.id.mAbSlidingTabView)
    public SlidingTabView mAbSlidingTabView;

    /**
     * Shows the current city name. mCurCityID is the id passed to both fragments; both are filled
     * from preferences in initCityInfo and replaced when a city result arrives.
     */
    private TextView mCurCity;
    private String mCurCityID;

    /**
     * Both fragments are created in initAbSlidingTabView, so they stay null until initLayout
     * reaches that call; onActivityResult checks them for null before forwarding.
     */
    private SeekCar mSeekCar;
    private SaleCar mSaleCar;

    /**
     * Order matters here. mCurCity must be inflated before initCityInfo sets its text, and
     * initCityInfo and initFilterCondition must run before initAbSlidingTabView so the fragments
     * start with the stored city and filter ids.
     */
    @Override
    public void initLayout() {
        setTcContentView(R.layout.activity_main_page);
        mTcTitleBar = getTitleBar();
        mTcTitleBar.setLogo(R.drawable.button_selector_back);
        mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
        mTcTitleBar.setTitleText("急求急售");
        mTcTitleBar.setTitleTextBold(true);
        // The dimension is read in pixels and converted with TcApplication.px2dip before it is
        // used as the title size.
        mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) getResources().getDimension(R.dimen.text_size_level5)));
        mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);

        mTcTitleBar.clearRightView();
        // The right area wraps its content's width and fills the bar's height, so the inflated
        // city label and filter button fit in the title bar.
        mTcTitleBar.getRightLayout().setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        View moreView = mInflater.inflate(R.layout.seek_sale_right_layout, null);
        mCurCity = (TextView) moreView.findViewById(R.id.seek_sale_city);
        mCurCity.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The city picker's answer is handled in onActivityResult, which switches
                        // on the result code; the city branch runs only when that code equals
                        // TcConstant.SELECT_CITYS.
                        Intent toIntent = new Intent(
                                SeekSalePage.this,
                                SelectCityPage.class);
                        toIntent.putExtra("save_select_result", false);
                        startActivityForResult(toIntent, TcConstant.SELECT_CITYS);
                    }
                });
        // The filter button opens the filter popup; the button view itself is passed on and kept
        // selected while the popup is shown.
        moreView.findViewById(R.id.seek_sale_filter).setOnClickListener(mFilterClickListener);

        mTcTitleBar.addRightView(moreView);

        initCityInfo();
        initFilterCondition();
        initAbSlidingTabView();
    }

    /**
     * Falls back to fixed defaults when no city has been saved. This is also called from onResume,
     * so a city stored while another page was open is picked up on return. It only refreshes the
     * field and label; the fragments receive a new city only through the city result or the filter
     * OK button.
     */
    private void initCityInfo() {
        mCurCityID = PreferencesUtils.getStringPreference(this,
                "user_config", "select_lookup_city_id", "201");
        String curCityName = PreferencesUtils.getStringPreference(
                this, "user_config", "select_lookup_city_name", "北京");
        mCurCity.setText(curCityName);
    }

    /**
     * onActivityResult runs before onResume when returning from a child page, so preference values
     * written there are read straight back here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initCityInfo();
        initFilterCondition();
    }

    /**
     * clearFilter(true) empties the six stored brand, series and model strings so the next visit
     * starts without them. The stored price, age and mileage indexes are not touched by that mode
     * and persist.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearFilter(true);
    }

    /**
     * The dialog view and the six label TextViews are replaced by each initFilter call. The
     * setters and clearFilter(false) write into these labels, so they need initFilter to have run
     * at least once.
     */
    private View mFilterDialog;
    private PopupWindow mFilterPopupWindow;
    private TextView mFilterBrand;
    private TextView mFilterSeries;
    private TextView mFilterModels;
    private TextView mFilterPrice;
    private TextView mFilterCarAge;
    private TextView mFilterMile;

    //显示Filter对话框
    private final View.OnClickListener mFilterClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup content is rebuilt on every open, using the current tab, so it always
            // shows that tab's stored values and hides the sale-only rows on the seek tab.
            initFilter(mAbSlidingTabView.getViewPager().getCurrentItem() <= 0);
            final int tempW = TcApplication.getInstance().getScreenWidth();
            final int tempH = TcApplication.getInstance().getScreenHeight();
            // Any earlier popup is dismissed and dropped before a new one is built, so two filter
            // popups are never open at the same time.
            if (mFilterPopupWindow != null) {
                if (mFilterPopupWindow.isShowing()) {
                    mFilterPopupWindow.dismiss();
                }
                mFilterPopupWindow = null;
            }
            mFilterPopupWindow = new PopupWindow(SeekSalePage.this);
            // The popup takes the full screen size as reported by TcApplication and is anchored
            // below the button, 15 pixels lower.
            mFilterPopupWindow.setWidth(tempW);
            mFilterPopupWindow.setHeight(tempH);
            // A background drawable combined with outside-touchable and focusable lets a touch
            // outside the popup, or the back key, dismiss it.
            mFilterPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
            mFilterPopupWindow.setOutsideTouchable(true);
            mFilterPopupWindow.setFocusable(true);
            mFilterPopupWindow.setContentView(mFilterDialog);
            mFilterPopupWindow.showAsDropDown(v, 0, 15);
            // OK and reset share the same listener as the filter rows; they are attached after
            // each reinflation because the old views are discarded.
            mFilterDialog.findViewById(R.id.tc_filter_ok).
                    setOnClickListener(mFilterItemClickListener);
            mFilterDialog.findViewById(R.id.tc_filter_reset).
                    setOnClickListener(mFilterItemClickListener);

            // Selection is set to true below and cleared on dismiss, so the button looks pressed
            // exactly as long as the popup is open.
            mFilterPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    v.setSelected(false);
                }
            });
            v.setSelected(true);
        }
    };

    //在售价格
    private int mCarPrice = TcConstant.INVAILD;
    /**
     * mCarPrice, mCarAge and mCarMile hold indexes into TcConstant.prices, carAge and miles (and
     * into the matching lists); TcConstant.INVAILD means no selection. Only the sale tab sends
     * them to a fragment.
     */
    private int mCarAge = TcConstant.INVAILD;
    private int mCarMile = TcConstant.INVAILD;

    /**
     * One listener serves every filter row (their ids are the parents of the label TextViews,
     * wired in initFilter), plus the reset and OK buttons, by switching on the clicked view's id.
     */
    private final View.OnClickListener mFilterItemClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set only by the OK branch, from the current tab, to choose which fragment gets the
            // new parameters.
            boolean isSeek = false;
            int vId = v.getId();
            switch (vId) {
                case R.id.tc_filter_brand_parent:
                    //品牌
                    toModelPage(TcConstant.END_SELECT_BRAND);
                    break;
                case R.id.tc_filter_series_parent:
                    //车系
                    if (TextUtils.isEmpty(getBrandID())) {
                        showToastInThread("请先选择品牌");
                        break;
                    }
                    toModelPage(TcConstant.END_SELECT_SERIES);
                    break;
                case R.id.tc_filter_level_parent:
                    //车型
                    if (TextUtils.isEmpty(getBrandID())) {
                        showToastInThread("请先选择品牌");
                        break;
                    }
                    if (TextUtils.isEmpty(getSeriesID())) {
                        showToastInThread("请先选择车系");
                        break;
                    }
                    toModelPage(TcConstant.END_SELECT_MODEL);
                    break;
                case R.id.tc_filter_price_parent:
                    //预算
                    initCommonDialog(v, "请选择价格",
                            TcConstant.priceList, mFilterPrice);
                    break;
                case R.id.tc_filter_car_age_parent:
                    //车龄
                    initCommonDialog(v, "请选择车龄",
                            TcConstant.carAgeList, mFilterCarAge);
                    break;
                case R.id.tc_filter_mile_parent:
                    //里程
                    initCommonDialog(v, "请选择里程",
                            TcConstant.milesList, mFilterMile);
                    break;
                case R.id.tc_filter_reset:
                    //重置

                    clearFilter(false);

                    break;
                case R.id.tc_filter_ok:
                    //确定
                    if (mFilterPopupWindow != null) {
                        mFilterPopupWindow.dismiss();
                    }
                    if (mAbSlidingTabView.getViewPager().getCurrentItem() <= 0) {
                        isSeek = true;
                    }
                    if (isSeek) {
                        mSeekCar.updateLoadParams(mCurCityID, getBrandID(),
                                getSeriesID(), getModelID());
                        mSeekCar.loadData(true, true);
                    } else {
                        mSaleCar.updateLoadParams(
                                mCurCityID,
                                getBrandID(),
                                getSeriesID(),
                                getModelID(),
                                mCarPrice,
                                mCarAge,
                                mCarMile);
                        mSaleCar.loadData(true, true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Inflates a fresh filter layout and wires each row's parent view. Each label is filled from
     * the tab's stored "name,id" string: split on the comma, index 0 becomes the label text and
     * index 1 becomes the id field. Example: "X,12" shows X and sets the id to "12". An empty
     * preference leaves the layout's default text and keeps the field as it was.
     */
    private void initFilter(boolean isSeek) {
        mFilterDialog = mInflater.inflate(R.layout.tc_filter_layout2, null);
        //品牌
        mFilterBrand = (TextView) mFilterDialog.findViewById(R.id.tc_filter_brand);
        ((View) mFilterBrand.getParent()).setOnClickListener(mFilterItemClickListener);
        String tempBrand;
        if (isSeek) {
            tempBrand = PreferencesUtils.getStringPreference(this, "user_config",
                    "filter_seek_brand", "");
        } else {
            tempBrand = PreferencesUtils.getStringPreference(this, "user_config",
                    "filter_sale_brand", "");
        }
        if (!TextUtils.isEmpty(tempBrand)) {
            String[] brand = tempBrand.split(",");
            mFilterBrand.setText(brand[0]);
            if (isSeek) {
                seek_MbID = brand[1];
            } else {
                sale_MbID = brand[1];
            }
        }
        //车系
        mFilterSeries = (TextView) mFilterDialog.findViewById(R.id.tc_filter_series);
        ((View) mFilterSeries.getParent()).setOnClickListener(mFilterItemClickListener);
        String tempSeries;
        if (isSeek) {
            tempSeries = PreferencesUtils.getStringPreference(this, "user_config",
                    "filter_seek_series", "");
        } else {
            tempSeries = PreferencesUtils.getStringPreference(this, "user_config",
                    "filter_sale_series", "");
        }
        if (!TextUtils.isEmpty(tempSeries)) {
            String[] series = tempSeries.split(",");
            mFilterSeries.setText(series[0]);
            if (isSeek) {
                seek_MSerialID = series[1];
            } else {
                sale_MSerialID = series[1];
            }
        }
        //车型
        mFilterModels = (TextView) mFilterDialog.findViewById(R.id.tc_filter_level);
        ((View) mFilterModels.getParent()).setOnClickListener(mFilterItemClickListener);
        String tempModels;
        if (isSeek) {
            tempModels = PreferencesUtils.getStringPreference(this, "user_config",
                    "filter_seek_model", "");
        } else {
            tempModels = PreferencesUtils.getStringPreference(this, "user_config",
                    "filter_sale_model", "");
        }
        if (!TextUtils.isEmpty(tempModels)) {
            String[] model = tempModels.split(",");
            mFilterModels.setText(model[0]);
            if (isSeek) {
                seek_MCarID = model[1];
            } else {
                sale_MCarID = model[1];
            }
        }
        // 预算
        mFilterPrice = (TextView) mFilterDialog.findViewById(R.id.tc_filter_price);
        ((View) mFilterPrice.getParent()).setOnClickListener(mFilterItemClickListener);
        ((View) mFilterPrice.getParent()).setVisibility(isSeek ? View.GONE : View.VISIBLE);
        // Price, age and mileage apply only to the sale tab. A stored index other than INVAILD
        // replaces the field and picks the label text from TcConstant.prices; the age and mileage
        // blocks below do the same with carAge and miles.
        if (!isSeek) {
            int tempPrice = PreferencesUtils.getIntPreference(this, "user_config",
                    "filter_sale_price", TcConstant.INVAILD);
            if (tempPrice != TcConstant.INVAILD) {
                mCarPrice = tempPrice;
                mFilterPrice.setText(TcConstant.prices[mCarPrice]);
            }
        }
        // 车龄
        mFilterCarAge = (TextView) mFilterDialog.findViewById(R.id.tc_filter_car_age);
        ((View) mFilterCarAge.getParent()).setOnClickListener(mFilterItemClickListener);
        ((View) mFilterCarAge.getParent()).setVisibility(isSeek ? View.GONE : View.VISIBLE);
        if (!isSeek) {
            int tempCarAge = PreferencesUtils.getIntPreference(this, "user_config",
                    "filter_sale_age", TcConstant.INVAILD);
            if (tempCarAge != TcConstant.INVAILD) {
                mCarAge = tempCarAge;
                mFilterCarAge.setText(TcConstant.carAge[mCarAge]);
            }
        }
        // 里程
        mFilterMile = (TextView) mFilterDialog.findViewById(R.id.tc_filter_mile);
        ((View) mFilterMile.getParent()).setOnClickListener(mFilterItemClickListener);
        ((View) mFilterMile.getParent()).setVisibility(isSeek ? View.GONE : View.VISIBLE);
        if (!isSeek) {
            int tempCarMile = PreferencesUtils.getIntPreference(this, "user_config",
                    "filter_sale_mile", TcConstant.INVAILD);
            if (tempCarMile != TcConstant.INVAILD) {
                mCarMile = tempCarMile;
                mFilterMile.setText(TcConstant.miles[mCarMile]);
            }
        }
    }

    /**
     * Parses the same preferences as initFilter, but fills both tabs' id fields and the three sale
     * indexes without touching any view. This lets it run from initLayout and onResume before the
     * dialog exists. Empty or INVAILD values leave the field unchanged, so a field stays null
     * until something is stored.
     */
    private void initFilterCondition() {
        String tempBrand = PreferencesUtils.getStringPreference(this,
                "user_config", "filter_seek_brand", "");
        if (!TextUtils.isEmpty(tempBrand)) {
            String[] brand = tempBrand.split(",");
            seek_MbID = brand[1];
        }
        tempBrand = PreferencesUtils.getStringPreference(this,
                "user_config", "filter_sale_brand", "");
        if (!TextUtils.isEmpty(tempBrand)) {
            String[] brand = tempBrand.split(",");
            sale_MbID = brand[1];
        }
        //车系
        String tempSeries = PreferencesUtils.getStringPreference(this,
                "user_config", "filter_seek_series", "");
        if (!TextUtils.isEmpty(tempSeries)) {
            String[] series = tempSeries.split(",");
            seek_MSerialID = series[1];
        }
        tempSeries = PreferencesUtils.getStringPreference(this,
                "user_config", "filter_sale_series", "");
        if (!TextUtils.isEmpty(tempSeries)) {
            String[] series = tempSeries.split(",");
            sale_MSerialID = series[1];
        }
        //车型
        String tempModels = PreferencesUtils.getStringPreference(this,
                "user_config", "filter_seek_model", "");
        if (!TextUtils.isEmpty(tempModels)) {
            String[] model = tempModels.split(",");
            seek_MCarID = model[1];
        }
        tempModels = PreferencesUtils.getStringPreference(this,
                "user_config", "filter_sale_model", "");
        if (!TextUtils.isEmpty(tempModels)) {
            String[] model = tempModels.split(",");
            sale_MCarID = model[1];
        }
        // 预算
        int tempPrice = PreferencesUtils.getIntPreference(
                this, "user_config", "filter_sale_price", TcConstant.INVAILD);
        if (tempPrice != TcConstant.INVAILD) {
            mCarPrice = tempPrice;
        }
        // 车龄
        int tempCarAge = PreferencesUtils.getIntPreference(
                this, "user_config", "filter_sale_age", TcConstant.INVAILD);
        if (tempCarAge != TcConstant.INVAILD) {
            mCarAge = tempCarAge;
        }
        // 里程
        int tempCarMile = PreferencesUtils.getIntPreference(
                this, "user_config", "filter_sale_mile", TcConstant.INVAILD);
        if (tempCarMile != TcConstant.INVAILD) {
            mCarMile = tempCarMile;
        }
    }

    /**
     * Applies a brand pick to the current tab. If that tab already has a non-null brand id that
     * differs from the new one, the series and model are cleared first, along with their stored
     * strings and labels. Example: a stored brand "5" changed to "7" resets both to "不限", while
     * picking "5" again keeps them. An empty id stores "" and shows "不限"; otherwise "name,id" is
     * stored.
     */
    private void setBrandID(String brandName, String brandId) {
        if (mAbSlidingTabView.getViewPager().getCurrentItem() <= 0) {
            if (seek_MbID != null && !seek_MbID.equals(brandId)) {
                setSeriesID("", "");
                setModelID("", "");
            }
            seek_MbID = brandId;
            if (TextUtils.isEmpty(brandId)) {
                PreferencesUtils.setStringPreferences(
                        this,
                        "user_config",
                        "filter_seek_brand",
                        "");
            } else {
                PreferencesUtils.setStringPreferences(
                        this,
                        "user_config",
                        "filter_seek_brand",
                        brandName + "," + brandId);
            }
        } else {
            if (sale_MbID != null && !sale_MbID.equals(brandId)) {
                setSeriesID("", "");
                setModelID("", "");
            }
            sale_MbID = brandId;
            if (TextUtils.isEmpty(brandId)) {
                PreferencesUtils.setStringPreferences(
                        this,
                        "user_config",
                        "filter_sale_brand",
                        "");
            } else {
                PreferencesUtils.setStringPreferences(
                        this,
                        "user_config",
                        "filter_sale_brand",
                        brandName + "," + brandId);
            }
        }
        if (TextUtils.isEmpty(brandId)) {
            mFilterBrand.setText("不限");
        } else {
            mFilterBrand.setText(brandName);
        }
    }

    /**
     * Returns null if the current tab has had no brand stored or set yet.
     */
    private String getBrandID() {
        return mAbSlidingTabView.getViewPager().getCurrentItem() <= 0 ? seek_MbID : sale_MbID;
    }

    /**
     * Follows the same pattern as setBrandID, one level down: a changed series clears only the
     * model, and the value is stored as "name,id", or "" when the id is empty.
     */
    private void setSeriesID(String seriesName, String seriesID) {
        if (mAbSlidingTabView.getViewPager().getCurrentItem() <= 0) {
            if (seek_MSerialID != null && !seek_MSerialID.equals(seriesID)) {
                setModelID("", "");
            }
            seek_MSerialID = seriesID;
            if (TextUtils.isEmpty(seriesID)) {
                PreferencesUtils.setStringPreferences(
                        this,
                        "user_config",
                        "filter_seek_series",
                        "");
            } else {
                PreferencesUtils.setStringPreferences(
                        this,
                        "user_config",
                        "filter_seek_series",
                        seriesName + "," + seriesID);
            }
        } else {
            if (sale_MSerialID != null && !sale_MSerialID.equals(seriesID)) {
                setModelID("", "");
            }
            sale_MSerialID = seriesID;
            if (TextUtils.isEmpty(seriesID)) {
                PreferencesUtils.setStringPreferences(
                        this,
                        "user_config",
                        "filter_sale_series",
                        "");
            } else {
                PreferencesUtils.setStringPreferences(
                        this,
                        "user_config",
                        "filter_sale_series",
                        seriesName + "," + seriesID);
            }
        }
        if (TextUtils.isEmpty(seriesID)) {
            mFilterSeries.setText("不限");
        } else {
            mFilterSeries.setText(seriesName);
        }
    }

    private String getSeriesID() {
        return mAbSlidingTabView.getViewPager().getCurrentItem() <= 0 ? seek_MSerialID : sale_MSerialID;
    }

    /**
     * This is the lowest level, so nothing further is cleared; it only updates the current tab's
     * model id, its stored string and its label.
     */
    private void setModelID(String modelName, String modelID) {
        if (mAbSlidingTabView.getViewPager().getCurrentItem() <= 0) {
            seek_MCarID = modelID;
            if (TextUtils.isEmpty(modelID)) {
                PreferencesUtils.setStringPreferences(
                        this,
                        "user_config",
                        "filter_seek_model",
                        "");
            } else {
                PreferencesUtils.setStringPreferences(
                        this,
                        "user_config",
                        "filter_seek_model",
                        modelName + "," + modelID);
            }
        } else {
            sale_MCarID = modelID;
            if (TextUtils.isEmpty(modelID)) {
                PreferencesUtils.setStringPreferences(
                        this,
                        "user_config",
                        "filter_sale_model",
                        "");
            } else {
                PreferencesUtils.setStringPreferences(
                        this,
                        "user_config",
                        "filter_sale_model",
                        modelName + "," + modelID);
            }
        }
        if (TextUtils.isEmpty(modelID)) {
            mFilterModels.setText("不限");
        } else {
            mFilterModels.setText(modelName);
        }
    }

    /**
     * Like the other getters, this reads the field of whichever tab is showing at the moment of
     * the call.
     */
    private String getModelID() {
        return mAbSlidingTabView.getViewPager().getCurrentItem() <= 0 ? seek_MCarID : sale_MCarID;
    }

    //跳转到车型界面
    private void toModelPage(int endValue) {
        // endValue is used both as the "end_select_type" extra and as the request code. A brand
        // pick needs no parent id, a series pick is given the brand id, and a model pick is given
        // the series id.
        Intent toIntent = new Intent(
                SeekSalePage.this,
                SelectModelsPage.class);
        toIntent.putExtra("end_select_type", endValue);
        if (endValue == TcConstant.END_SELECT_SERIES) {
            toIntent.putExtra("select_models_brandid", getBrandID());
        } else if (endValue == TcConstant.END_SELECT_MODEL) {
            toIntent.putExtra("select_models_seriesid", getSeriesID());
        }
        startActivityForResult(toIntent, endValue);
    }

    /**
     * With clearAll true, only the six stored brand, series and model strings are emptied; fields,
     * labels and the integer preferences stay as they are, so no dialog views are needed. With
     * false, the setters clear the current tab's ids and labels, and the three sale values are
     * reset in memory and on screen.
     */
    private void clearFilter(boolean clearAll) {

        if (clearAll) {
            PreferencesUtils.setStringPreferences(
                    this,
                    "user_config",
                    "filter_seek_brand",
                    "");
            PreferencesUtils.setStringPreferences(
                    this,
                    "user_config",
                    "filter_sale_brand",
                    "");
            PreferencesUtils.setStringPreferences(
                    this,
                    "user_config",
                    "filter_seek_series",
                    "");
            PreferencesUtils.setStringPreferences(
                    this,
                    "user_config",
                    "filter_sale_series",
                    "");
            PreferencesUtils.setStringPreferences(
                    this,
                    "user_config",
                    "filter_seek_model",
                    "");
            PreferencesUtils.setStringPreferences(this,
                    "user_config", "filter_sale_model", "");
        } else {
            setBrandID("", "");
            setSeriesID("", "");
            setModelID("", "");
            mFilterPrice.setText("不限");
            mCarPrice = TcConstant.INVAILD;
            mFilterCarAge.setText("不限");
            mCarAge = TcConstant.INVAILD;
            mFilterMile.setText("不限");
            mCarMile = TcConstant.INVAILD;

            // clearAll is false inside this branch, so the stored sale indexes are reset only when
            // the sale tab (item > 0) is showing.
            if (clearAll ||
                    mAbSlidingTabView.getViewPager().getCurrentItem() > 0) {
                PreferencesUtils.setIntPreferences(
                        this,
                        "user_config",
                        "filter_sale_price",
                        TcConstant.INVAILD);
                PreferencesUtils.setIntPreferences(
                        this,
                        "user_config",
                        "filter_sale_age",
                        TcConstant.INVAILD);
                PreferencesUtils.setIntPreferences(
                        this,
                        "user_config",
                        "filter_sale_mile",
                        TcConstant.INVAILD);
            }
        }
    }

    /**
     * Required by ITabClickListener and left empty; loading is started from the filter OK button
     * and the city result.
     */
    @Override
    public void onLoadData(View tabView) {
    }

    /**
     * Shows a centered list dialog built from content. When an item is picked, its text goes into
     * the given label, and the label's id selects which index field and preference to update. The
     * index comes from indexOf on the same TcConstant list, and initFilter uses it on the parallel
     * array, so the list and array must share their order. Example: picking the third entry stores
     * 2, which later shows prices[2].
     */
    private void initCommonDialog(
            View v,
            String title,
            final List<String> content,
            final TextView mContextTextView) {
        View mPageDialog = mInflater.inflate(R.layout.tc_common_list_dialog, null);
        mPageDialog.setBackgroundResource(R.drawable.bg_feedback);
        TextView mTitle = (TextView) mPageDialog.findViewById(R.id.tc_common_list_dialog_title);
        mTitle.setText(title);
        mTitle.setPadding(10, 10, 10, 10);
        mTitle.setBackgroundColor(getResources().getColor(R.color.gray_light));
        ListView mListView = (ListView) mPageDialog.findViewById(R.id.tc_common_list_content);
        final TcCommonListDialogAdapter mTcCommonListDialogAdapter
                = new TcCommonListDialogAdapter(this);
        mTcCommonListDialogAdapter.setListDatas(content);
        mListView.setAdapter(mTcCommonListDialogAdapter);
        // The dialog is shown under the DIALOGCENTER id; removeDialog below closes it with that
        // same id.
        showDialog(DIALOGCENTER, mPageDialog);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String temp = mTcCommonListDialogAdapter.getItem(position).toString();
                mContextTextView.setText(temp);
                int vId = mContextTextView.getId();
                switch (vId) {
                    case R.id.tc_filter_price:
                        //在售价格
                        mCarPrice = TcConstant.priceList.indexOf(temp);
                        PreferencesUtils.setIntPreferences(
                                SeekSalePage.this,
                                "user_config",
                                "filter_sale_price",
                                mCarPrice);
                        break;
                    case R.id.tc_filter_car_age:
                        //车龄
                        mCarAge = TcConstant.carAgeList.indexOf(temp);
                        PreferencesUtils.setIntPreferences(
                                SeekSalePage.this,
                                "user_config",
                                "filter_sale_age",
                                mCarAge);
                        break;
                    case R.id.tc_filter_mile:
                        //里程
                        mCarMile = TcConstant.milesList.indexOf(temp);
                        PreferencesUtils.setIntPreferences(
                                SeekSalePage.this,
                                "user_config",
                                "filter_sale_mile",
                                mCarMile);
                        break;
                    default:
                        break;
                }
                removeDialog(DIALOGCENTER);
            }
        });
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional data
     * from it.  The <var>resultCode</var> will be
     * {@link #RESULT_CANCELED} if the activity explicitly returned that,
     * didn't return any result, or crashed during its operation.
     * <p>
     * <p>You will receive this call immediately before onResume() when your
     * activity is re-starting.
     * <p>
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     * @see #startActivityForResult
     * @see #createPendingResult
     * @see #setResult(int)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is first forwarded to both fragments, if they exist. The page then acts on
        // the result code, not the request code, and only when data is present.
        if (mSeekCar != null) {
            mSeekCar.onActivityResult(requestCode, resultCode, data);
        }
        if (mSaleCar != null) {
            mSaleCar.onActivityResult(requestCode, resultCode, data);
        }
        if (data != null) {
            switch (resultCode) {
                case TcConstant.END_SELECT_BRAND:
                    //品牌ID返回
                    String mbID = data.getStringExtra("select_models_brandid");
                    String brandName = data.getStringExtra("select_models_brandname");
                    setBrandID(brandName, mbID);
                    break;
                case TcConstant.END_SELECT_SERIES:
                    //车系ID返回
                    String mSerialID = data.getStringExtra("select_models_seriesid");
                    String seriesName = data.getStringExtra("select_models_seriesname");
                    setSeriesID(seriesName, mSerialID);
                    break;
                case TcConstant.END_SELECT_MODEL:
                    //车型ID返回
                    String mCarID = data.getStringExtra("select_models_modelsid");
                    String modelName = data.getStringExtra("select_models_modelsname");
                    setModelID(modelName, mCarID);
                    break;
                case TcConstant.SELECT_CITYS:
                    //城市返回
                    String mCurCityName = data.getStringExtra("select_city_name");
                    // A result without a city name is ignored. If the returned id matches the
                    // current one, only the label changes; otherwise both fragments get the new
                    // city through their single-argument overloads and reload, and the id and name
                    // are saved for initCityInfo.
                    if (!TextUtils.isEmpty(mCurCityName)) {
                        mCurCity.setText(mCurCityName);
                        String mCurCityID = data.getStringExtra("select_city_id");
                        if (!mCurCityID.equals(this.mCurCityID)) {
                            this.mCurCityID = mCurCityID;
                            mSeekCar.updateLoadParams(mCurCityID);
                            mSeekCar.loadData(true);
                            mSaleCar.updateLoadParams(mCurCityID);
                            mSaleCar.loadData(true);

                            PreferencesUtils.setStringPreferences(
                                    this,
                                    "user_config",
                                    "select_lookup_city_id",
                                    mCurCityID);
                            PreferencesUtils.setStringPreferences(
                                    this,
                                    "user_config",
                                    "select_lookup_city_name",
                                    mCurCityName);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the two tabs. The fragments are given the stored filter values before being added, so
     * the first load already uses them.
     */
    private void initAbSlidingTabView() {

        // With only two pages, a limit of 2 keeps both fragments retained while switching tabs.
        mAbSlidingTabView.getViewPager().setOffscreenPageLimit(2);

        mSeekCar = new SeekCar(this);
        // The seek and sale ids here are the stored filters that initFilterCondition has read.
        mSeekCar.updateLoadParams(mCurCityID, seek_MbID, seek_MSerialID, seek_MCarID);

        mSaleCar = new SaleCar(this);
        mSaleCar.updateLoadParams(mCurCityID, sale_MbID, sale_MSerialID, sale_MCarID,
                mCarPrice, mCarAge, mCarMile);

        // The seek fragment must stay at index 0 and the sale fragment at index 1, because every
        // tab test in this class treats item 0 as seek. The tab texts follow the same order.
        List<Fragment> mFragments = new ArrayList<Fragment>();
        mFragments.add(mSeekCar);
        mFragments.add(mSaleCar);


        List<String> tabTexts = new ArrayList<String>();
        tabTexts.add("急求");
        tabTexts.add("急售");

        mAbSlidingTabView.setTabTextColor(getResources().getColor(R.color.sliding_text_normal));
        mAbSlidingTabView.setTabSelectColor(getResources().getColor(R.color.sliding_text_select));
        mAbSlidingTabView.setTabBackgroundResource(R.drawable.tab_bg);
        mAbSlidingTabView.setTabLayoutBackgroundResource(R.drawable.slide_top);
        mAbSlidingTabView.setTabTextSize(
                TcApplication.px2dip(
                        (int) getResources().getDimension(R.dimen.text_size_level4)));
        // This page is passed as the tab click listener, which is why it implements onLoadData.
        mAbSlidingTabView.addItemViews(tabTexts, mFragments, null, this);
        mAbSlidingTabView.setTabPadding(20, 8, 20, 8);
    }

    /**
     * The seek_* ids belong to tab 0 and the sale_* ids to tab 1. Each stays null until read from
     * preferences or set, and an empty string means no restriction ("不限").
     */
    private String seek_MbID; //品牌id
    private String seek_MSerialID; //车系id
    private String seek_MCarID; //车型id
    private String sale_MbID; //品牌id
    private String sale_MSerialID; //车系id
    private String sale_MCarID; //车型id
}
