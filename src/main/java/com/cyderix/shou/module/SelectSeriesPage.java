/*
 * Lists the series of one brand, taken from the select_models_brandid extra, and returns the
 * tapped series as the result with code TcConstant.SELECT_SERIES. The reply is parsed into a
 * TcGroup of TcSeries on a worker thread and handed to mUIHandler, which fills the adapter; a row
 * tap then ends the page.
 */
package com.cyderix.shou.module;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.common.entlty.TcGroup;
import com.cyderix.shou.R;
import com.cyderix.shou.common.adapter.TcSelectSeriesAdapter;
import com.cyderix.shou.common.parser.TcSeriesParser;
import com.cyderix.shou.common.render.view.PinnedHeaderListView;
import com.cyderix.shou.common.util.TcConstant;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.entlty.TcSeries;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

/**
 * 车系选择: 列出品牌 (select_models_brandid) 的车系, 按子品牌分组. 结果码 666
 */
public class SelectSeriesPage extends TcActivity {

	@ViewInject(id = R.id.tc_main_title_parent)
	public View mMainTitleParent;

	@ViewInject(id = R.id.pinned_header_listview)
	public PinnedHeaderListView mPinnedHeaderListView;

	private TcSelectSeriesAdapter mTcSelectSeriesAdapter;

	@Override
	public void initLayout() {
		setTcContentView(R.layout.tc_pinned_header_listview_layout);

		mTcTitleBar = getTitleBar();
		mTcTitleBar.setLogo(R.drawable.button_selector_back);
		mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
		mTcTitleBar.clearRightView();

		// 清除: 返回 666 但不带车系
		View clearSeries = mInflater.inflate(R.layout.tc_car_condition_clear,
				null);
		// The clear button returns the same result code with no select_models_seriesid extra, so
		// the caller can tell a clear from a pick by the missing extra.
		clearSeries.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent toIntent = new Intent();
				setResult(TcConstant.SELECT_SERIES, toIntent);
				finish();
			}
		});
		mTcTitleBar.addRightView(clearSeries);

		mTcTitleBar.setTitleText("车系选择");
		mTcTitleBar.setTitleTextBold(true);
		mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) getResources()
				.getDimension(R.dimen.text_size_level5)));
		mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);

		// The title row is not used here, because the page has only one level.
		mMainTitleParent.setVisibility(View.GONE);

		initAdapter();

		loadData(getIntent().getStringExtra("select_models_brandid"));
	}

	@Override
	protected void onDestroy() {
		mTcSelectSeriesAdapter.removeOverlay();
		super.onDestroy();
	}

	private void initAdapter() {
		mTcSelectSeriesAdapter = new TcSelectSeriesAdapter(this);
		mTcSelectSeriesAdapter.updateOnClickListener(mItemListClickListener);
		mPinnedHeaderListView.setAdapter(mTcSelectSeriesAdapter);
		mPinnedHeaderListView.setPinnedHeaderView(getLayoutInflater().inflate(
				R.layout.list_short_header, mPinnedHeaderListView, false));
		mPinnedHeaderListView.setOnScrollListener(mTcSelectSeriesAdapter);
		mPinnedHeaderListView.setVerticalScrollBarEnabled(false);
	}

	private void loadData(String brandId) {
		// A missing brand extra is concatenated as brandId=null.
		String params = "brandId=" + brandId;
		String requestUrl = TcServerApi.getRequestUrl(TcServerApi.seriesUrl,
				params);
		// The url constant is the request tag; onTcSuccess does not read it, because this page
		// makes only one kind of request.
		executeHttp(TcServerApi.seriesUrl, requestUrl);
	}

	@Override
	public void onTcStart(Object srcElement) {
		showProgressDialog(getString(R.string.progressing));
	}

	@Override
	public void onTcSuccess(Object srcElement, final String t) {
		// 解析在子线程进行, 结果交给 mUIHandler
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Any parse exception is caught below and shown as a toast, so no message
					// reaches mUIHandler.
					TcGroup<TcSeries> mTcSeries = new TcSeriesParser().parse2(t);
					Message msg = new Message();
					msg.obj = mTcSeries;
					mUIHandler.sendMessage(msg);
				} catch (Exception e) {
					showToastInThread(e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Messages carry no what value; each one holds a parsed TcGroup from onTcSuccess.
	 */
	private final Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			removeProgressDialog();
			mTcSelectSeriesAdapter.setSectionAdapter((TcGroup<TcSeries>) msg.obj);
			// 车系按子品牌分组, 不用字母索引
			mTcSelectSeriesAdapter.initParams(mPinnedHeaderListView, false);
		};
	};

	private final View.OnClickListener mItemListClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 行的 tag 就是车系本身
			TcSeries mTcSeries = (TcSeries) v.getTag();
			Intent toIntent = new Intent();
			toIntent.putExtra("select_models_seriesid", mTcSeries);
			setResult(TcConstant.SELECT_SERIES, toIntent);
			finish();
		}
	};
}
