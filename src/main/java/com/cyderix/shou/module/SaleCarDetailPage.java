/*
 * Shows the details of one car for sale and lets the user add it to favorites. initLayout reads
 * the intent, builds the title bar with a collect icon, sizes the image carousel and starts the
 * detail request. Responses come to onTcSuccess, which parses them on a new thread and posts the
 * result to mUIHandler. There a Boolean updates the collect state, and anything else fills the
 * text views and carousel. The car and isCollected fields are shared by these paths, and the page
 * closes when no car could be loaded.
 */
package com.cyderix.shou.module;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyderix.common.MarsBitmap;
import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.common.view.TcTitleBar;
import com.cyderix.shou.R;
import com.cyderix.shou.common.parser.TcSaleDetailCarParser;
import com.cyderix.shou.common.render.view.LinearLayoutForListView;
import com.cyderix.shou.common.render.view.TcSlidingPlayView;
import com.cyderix.shou.common.util.DateUtils;
import com.cyderix.shou.common.util.ImageTools;
import com.cyderix.shou.common.util.JSONVerify;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.entlty.TcSaleDetailCar;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import org.json.JSONObject;

public class SaleCarDetailPage extends TcActivity {
    /**
     * Taken from the "car_info_id" extra, or 0 when it is absent. Both the detail request and the
     * favorite request send it.
     */
    private int SID;
    /**
     * Member id of the logged-in user, or "0" when the application holds no user info.
     */
    private String evuId;
    /**
     * Starts from the "car_info_collect" extra and becomes true only after a successful favorite
     * response. It picks the title-bar icon and decides whether trackCar sends a request.
     */
    private boolean isCollected;
    @ViewInject(id = R.id.car_detail_business_name)
    public TextView mCarDetailBusinessName;
    @ViewInject(id = R.id.mAbSlidingPlayView)
    public TcSlidingPlayView mTcSlidingPlayView;
    @ViewInject(id = R.id.car_detail_business_descript)
    public TextView mCarDetailBusinessDescript;
    @ViewInject(id = R.id.car_detail_recommend)
    public RadioGroup mCarDetailRecommend;
    @ViewInject(id = R.id.car_detail_contact)
    public TextView mCarDetailContact;
    @ViewInject(id = R.id.car_detail_sms)
    public ImageView mCarDetailSMS;
    @ViewInject(id = R.id.car_detail_type)
    public ImageView mCarDetailType;

    /**
     * Read when the activity is constructed. It is the carousel width and the base of its height.
     */
    private int slidingWith = TcApplication.getInstance().getScreenWidth();
    /**
     * Written on the background parse thread in onTcSuccess and null until a detail response
     * parses. toPhone and onTcFailure check it.
     */
    private TcSaleDetailCar mTcSaleDetailCar;
    private MarsBitmap mMarsBitmap;
    /**
     * Placeholder that MarsBitmap shows in each carousel page while its image loads.
     */
    private Bitmap mLoadingBitmap;
    @ViewInject(id = R.id.car_detail_business_age)
    public TextView mCarDetailAge;
    @ViewInject(id = R.id.car_detail_business_price)
    public TextView mCarDetailPrice;
    @ViewInject(id = R.id.car_detail_mile)
    public TextView mCarDetailMile;
    @ViewInject(id = R.id.car_detail_business_cardtime)
    public TextView mCarDetailCardTime;
    @ViewInject(id = R.id.car_detail_contact_name)
    public TextView mCarDetailContactName;
    @ViewInject(id = R.id.car_detail_recommend_cars)
    public LinearLayoutForListView mCarDetailRecommendCars;
    @ViewInject(id = R.id.car_detail_name)
    public TextView mCarDetailName;
    @ViewInject(id = R.id.car_detail_publish_time)
    public TextView mCarDetailTime;

    /**
     * Kept as a field so mUIHandler can switch its image once a favorite request succeeds.
     */
    private ImageView collectImgView;

    @Override
    public void initLayout() {
        setTcContentView(R.layout.activity_car_detail_page);
        TcTitleBar mTcTitleBar = getTitleBar();
        mTcTitleBar.setLogo(R.drawable.button_selector_back);
        mTcTitleBar.getLeftTextView().setVisibility(View.GONE);

        // Must run before the icon is chosen below, because isCollected is only set from the
        // intent here.
        initIntent();
        mTcTitleBar.clearRightView();
        mTcTitleBar.getRightLayout().setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        collectImgView = (ImageView) mInflater.inflate(R.layout.tc_car_detail_add_intent, null);
        if (isCollected) {
            collectImgView.setImageResource(R.drawable.car_detail_collect);
        } else {
            collectImgView.setImageResource(R.drawable.car_detail_nocollect);
        }
        collectImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackCar(SID);
            }
        });
        mTcTitleBar.addRightView(collectImgView);
        mTcTitleBar.setTitleText("详情页");
        mTcTitleBar.setTitleTextBold(true);
        mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) getResources().getDimension(R.dimen.text_size_level5)));
        mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);

        // Height is two thirds of the width, so a 1080px-wide screen gives a 1080x720 carousel.
        mTcSlidingPlayView.setLayoutParams(new LinearLayout.LayoutParams(slidingWith, slidingWith * 2 / 3));
        mMarsBitmap = MarsBitmap.create(this);
        mLoadingBitmap = ImageTools.getImageBitmap(this, R.drawable.default_img_detail);

        // Results reach the views only through mUIHandler on the main thread, so the sections
        // hidden below are hidden before any response can fill the page.
        loadData();

        mCarDetailRecommendCars.setVisibility(View.GONE);
        mCarDetailRecommend.setVisibility(View.GONE);
        mCarDetailBusinessName.setVisibility(View.GONE);
        mCarDetailType.setVisibility(View.INVISIBLE);
    }

    private void initIntent() {
        SID = getIntent().getIntExtra("car_info_id", 0);
        evuId = "0";
        // Without stored user info, evuId stays "0" and is sent as the member id.
        if (((TcApplication) TcApplication.getInstance()).hasUserInfo()) {
            evuId = ((TcApplication) TcApplication.getInstance()).getUserInfo().EuId;
        }
        isCollected = getIntent().getBooleanExtra("car_info_collect", false);
    }

    /**
     * Created on the main thread when the activity is built, so handleMessage runs there even
     * though the worker thread in onTcSuccess posts to it. A Boolean is a favorite result;
     * anything else, including null, is treated as car detail.
     */
    private final Handler mUIHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Closes the dialog that onTcStart opened, whichever request has finished.
            removeProgressDialog();
            if (msg.obj instanceof Boolean) {
                if ((Boolean) msg.obj) {
                    showToastInThread("收藏成功");
                    if (collectImgView != null) {
                        collectImgView.setImageResource(R.drawable.car_detail_collect);
                    }
                    isCollected = true;
                } else {
                    showToastInThread("收藏失败");
                }
            } else {
                // A null object reaches both calls below, and each one shows the failure toast and
                // calls finish.
                updateCarUI((TcSaleDetailCar) msg.obj);
                initSlidingPlayView((TcSaleDetailCar) msg.obj);
            }
        }
    };

    /**
     * Fills the text views from the parsed car. For example, the licence time gets a label prefix,
     * and the SMS button is hidden in every case.
     */
    private void updateCarUI(TcSaleDetailCar mTcSaleDetailCar) {
        if (mTcSaleDetailCar == null) {
            showToastInThread("数据加载失败,请稍后再试");
            finish();
        } else {
            mCarDetailName.setText(mTcSaleDetailCar.Title);
            mCarDetailTime.setText(DateUtils.getCurDate(mTcSaleDetailCar.PublishTime));
            mCarDetailMile.setText(mTcSaleDetailCar.getMileage());
            mCarDetailCardTime.setText("上牌时间：" + mTcSaleDetailCar.OnLicenceTime);
            mCarDetailAge.setText(mTcSaleDetailCar.getAge());
            mCarDetailPrice.setText(mTcSaleDetailCar.getPrice());
            // Newlines become <br> because Html.fromHtml treats a plain newline as whitespace and
            // would merge the description into one paragraph.
            mCarDetailBusinessDescript.setText(Html.fromHtml(mTcSaleDetailCar.Description.replace("\n", "<br>")));
            mCarDetailContact.setText(mTcSaleDetailCar.Mobile);
            mCarDetailSMS.setVisibility(View.GONE);
            mCarDetailContactName.setText(mTcSaleDetailCar.Linkman);
        }
    }

    /**
     * Adds one carousel page per image URL with centered page indicators. When the list is null or
     * empty, a single page shows the default image instead.
     */
    private void initSlidingPlayView(TcSaleDetailCar mTcSaleDetailCar) {
        if (mTcSaleDetailCar == null) {
            showToastInThread("数据加载失败,请稍后再试");
            finish();
        } else {
            mTcSlidingPlayView.setPageLineImage(R.drawable.pointred, R.drawable.point);
            mTcSlidingPlayView.setPageLineHorizontalGravity(Gravity.CENTER);
            int picsCount = 0;
            if (mTcSaleDetailCar.Images != null) {
                picsCount = mTcSaleDetailCar.Images.size();
            }
            if (picsCount <= 0) {
                View mPlayView = mInflater.inflate(R.layout.tc_car_detail_sliding_item_view, null);
                ImageView mPlayImage = (ImageView) mPlayView.findViewById(R.id.mPlayImage);
                mPlayImage.setImageResource(R.drawable.default_img_detail);
                mTcSlidingPlayView.addView(mPlayView);
            } else {
                for (int i = 0; i < picsCount; i++) {
                    View mPlayView = mInflater.inflate(R.layout.tc_car_detail_sliding_item_view, null);
                    ImageView mPlayImage = (ImageView) mPlayView.findViewById(R.id.mPlayImage);
                    // MarsBitmap loads the URL into the view and shows mLoadingBitmap until it
                    // arrives.
                    mMarsBitmap.display(mPlayImage, mTcSaleDetailCar.Images.get(i), mLoadingBitmap);
                    mTcSlidingPlayView.addView(mPlayView);
                }
            }
        }
    }

    private void loadData() {
        // For SID 42 and no logged-in user, this builds "sId=42&memberId=0" before getRequestUrl
        // joins it to the endpoint.
        String parmData = "sId=" + SID + "&memberId=" + evuId;
        parmData = TcServerApi.getRequestUrl("http://shouapp.example/api/GetSaveItem", parmData);
        // The request is tagged with this activity as srcElement, so onTcSuccess takes the detail
        // branch.
        executeHttp(this, parmData);
    }

    @Override
    public void onTcStart(Object srcElement) {
        // Called when any request starts; mUIHandler dismisses the dialog afterwards.
        showProgressDialog(getString(R.string.progressing));
    }

    @Override
    public void onTcSuccess(final Object srcElement, final String t) {
        // Parsing runs off the main thread. The result is only handed over by message and never
        // touches views here.
        new Thread(new Runnable() {
            public void run() {
                Message msg = new Message();
                try {
                    // The favorite request is tagged with its URL literal, so identity comparison works
                    if (srcElement == "http://shouapp.example/api/AddBuyAndSellFavorite") {
                        // Preset to false so a JSON parse exception still leaves a Boolean, and
                        // the handler shows the failure toast. A reply without "Success" also
                        // counts as failure.
                        msg.obj = false;
                        JSONObject json = new JSONObject(t);
                        boolean isSuccess = false;
                        if (json.has("Success")) {
                            isSuccess = json.getBoolean("Success");
                        }
                        msg.obj = isSuccess;
                    } else {
                        // The parsed car is stored in the field for toPhone and onTcFailure. If
                        // consuming the reply throws, msg.obj stays null and the handler closes
                        // the page.
                        mTcSaleDetailCar = (TcSaleDetailCar) JSONVerify.comsume(new TcSaleDetailCarParser(), t);
                        if (mTcSaleDetailCar != null) {
                            msg.obj = mTcSaleDetailCar;
                        } else {
                            msg.obj = null;
                        }
                    }
                } catch (Exception e) {
                }
                // Sent even after an exception, so the progress dialog is always removed.
                mUIHandler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void onTcFailure(Object srcElement, Throwable t, int errorNo, String strMsg) {
        // The page closes only if no car was ever loaded, so a failed favorite request after the
        // details are shown leaves the page open.
        super.onTcFailure(srcElement, t, errorNo, strMsg);
        if (mTcSaleDetailCar == null) {
            finish();
        }
    }

    /**
     * Does nothing until the details have loaded. After that it opens the application's phone
     * dialog with the seller's Mobile number.
     */
    public void toPhone(View v) {
        if (mTcSaleDetailCar != null) {
            ((TcApplication) TcApplication.getInstance()).showPhoneDialog(this, getLayoutInflater().inflate(R.layout.tc_dialog_phone_layout, null), mTcSaleDetailCar.Mobile);
        }
    }

    /**
     * A car already collected only gets a toast pointing to the management screen, and no request
     * is sent. Otherwise it sends a favorite request with type=2, tagged with the URL string so
     * onTcSuccess routes the reply to the Boolean branch.
     */
    private void trackCar(int SID) {
        if (isCollected) {
            showToastInThread("请到我的急售管理中管理");
        } else {
            String parmData = "id=" + SID + "&Memberid=" + evuId + "&type=2";
            parmData = TcServerApi.getRequestUrl("http://shouapp.example/api/AddBuyAndSellFavorite", parmData);
            executeHttp("http://shouapp.example/api/AddBuyAndSellFavorite", parmData);
        }
    }
}
