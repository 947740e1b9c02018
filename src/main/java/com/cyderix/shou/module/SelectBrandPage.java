/*
 * Shows a screen for picking a brand from a list read from a bundled asset and returns the choice
 * to the calling screen. initLayout sets up the title bar with a clear button, builds the
 * pinned-header list and its adapter, and then starts loadData. loadData reads and parses the
 * asset on a worker thread and passes the brand group to mUIHandler. On the main thread,
 * mUIHandler fills the adapter and shows the letter index. Tapping a row or the clear button sets
 * result code SELECT_BRAND and finishes the activity.
 */
package com.cyderix.shou.module;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.common.entlty.TcGroup;
import com.cyderix.common.parser.GroupParser;
import com.cyderix.shou.R;
import com.cyderix.shou.common.adapter.TcSelectBrandAdapter;
import com.cyderix.shou.common.parser.TcBrandParser;
import com.cyderix.shou.common.render.view.MLetterView;
import com.cyderix.shou.common.render.view.PinnedHeaderListView;
import com.cyderix.shou.common.util.JSONVerify;
import com.cyderix.shou.common.util.TcConstant;
import com.cyderix.shou.entlty.TcBrand;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import java.io.InputStream;
import java.util.List;

public class SelectBrandPage extends TcActivity {

    @ViewInject(id = R.id.tc_main_title_parent)
    public View mMainTitleParent;

    @ViewInject(id = R.id.pinned_header_listview)
    public PinnedHeaderListView mPinnedHeaderListView;

    private TcSelectBrandAdapter mTcSelectBrandAdapter;

    @Override
    public void initLayout() {
        setTcContentView(R.layout.tc_pinned_header_listview_layout);

        // The title bar keeps only the back logo: the left text is hidden and existing right views
        // are cleared before the clear button is added.
        mTcTitleBar = getTitleBar();
        mTcTitleBar.setLogo(R.drawable.button_selector_back);
        mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
        mTcTitleBar.clearRightView();

        View clearBrand = mInflater.inflate(R.layout.tc_car_condition_clear,
                null);
        // The clear button returns SELECT_BRAND with an intent that has no extras, so the caller
        // gets the same code as for a pick and can only tell the two apart by the missing brand
        // extra.
        clearBrand.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent toIntent = new Intent();
                setResult(TcConstant.SELECT_BRAND, toIntent);
                finish();
            }
        });
        mTcTitleBar.addRightView(clearBrand);

        mTcTitleBar.setTitleText("品牌选择");
        mTcTitleBar.setTitleTextBold(true);
        mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) getResources().getDimension(
                R.dimen.text_size_level5)));
        mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);

        mMainTitleParent.setVisibility(View.GONE);

        // initAdapter has to run before loadData, because the handler writes into
        // mTcSelectBrandAdapter when the parsed data arrives.
        initAdapter();

        loadData();
    }

    @Override
    protected void onDestroy() {
        // The adapter is created in initLayout, and the adapter's overlay is removed here before
        // the activity is torn down.
        mTcSelectBrandAdapter.removeOverlay();
        super.onDestroy();
    }

    private void initAdapter() {
        mTcSelectBrandAdapter = new TcSelectBrandAdapter(this);
        mTcSelectBrandAdapter.updateOnClickListener(mItemListClickListener);
        mPinnedHeaderListView.setAdapter(mTcSelectBrandAdapter);
        mPinnedHeaderListView.setPinnedHeaderView(getLayoutInflater().inflate(
                R.layout.list_short_header, mPinnedHeaderListView, false));
        // The adapter is also the list's scroll listener, so it receives the list's scroll events.
        mPinnedHeaderListView.setOnScrollListener(mTcSelectBrandAdapter);
        mPinnedHeaderListView.setVerticalScrollBarEnabled(false);
    }

    private void loadData() {
        showProgressDialog("正在更新数据");
        new Thread(new Runnable() {

            @Override
            public void run() {
                byte[] buffer = null;

                AssetManager assetManager = getAssets();
                InputStream is = null;
                try {
                    is = assetManager.open("brandinfo");
                } catch (Exception e) {
                }
                try {
                    int length = is.available();
                    buffer = new byte[length];
                    is.read(buffer);
                    is.close();
                } catch (Exception e) {
                }
                // new String(byte[]) decodes with the platform default charset.
                String json = new String(buffer);

                TcGroup<TcBrand> mTcBrands = (TcGroup<TcBrand>) JSONVerify
                        .comsume(new GroupParser<TcBrand>(new TcBrandParser()),
                                json);
                // The parsed group goes to mUIHandler because the adapter and views must be
                // changed on the main thread; the Handler field is created with the activity, so
                // it runs there.
                Message msg = new Message();
                msg.obj = mTcBrands;
                mUIHandler.sendMessage(msg);
            }
        }).start();
    }

    private final Handler mUIHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The letter index is set up only after the brands are in the adapter, so initParams
            // and the touch listener work on a filled list.
            removeProgressDialog();
            mTcSelectBrandAdapter.setSectionAdapter((List) msg.obj);
            showLetterList();
        };
    };

    private void showLetterList() {
        mTcSelectBrandAdapter.initParams(mPinnedHeaderListView, true);
        MLetterView letterListView = (MLetterView) this
                .findViewById(R.id.MyLetterListView01);
        letterListView.setVisibility(View.VISIBLE);
        letterListView.setOnTouchingLetterChangedListener(mTcSelectBrandAdapter);
    }

    private final View.OnClickListener mItemListClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each row view carries its TcBrand as its tag, and the whole object is read back from
            // that tag.
            TcBrand mTcBrand = (TcBrand) v.getTag();
            Intent toIntent = new Intent();
            // The extra carries the whole TcBrand object rather than an id, so TcBrand must be
            // Parcelable or Serializable for this putExtra overload to apply.
            toIntent.putExtra("select_models_brandid", mTcBrand);
            setResult(TcConstant.SELECT_BRAND, toIntent);
            finish();
        }
    };
}
