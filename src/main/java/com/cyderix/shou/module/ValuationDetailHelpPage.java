/*
 * Shows the valuation help figures passed in as Intent extras: two price ranges and an optional
 * car source price, each end of a range shown as a label followed by a formatted price.
 */
package com.cyderix.shou.module;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.shou.R;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

/**
 * 估价说明: 车源参考价区间 (tmin/tmax), 估价区间 (vmin/vmax), 车源价格 (cvalue)
 */
public class ValuationDetailHelpPage extends TcActivity {

	@ViewInject(id = R.id.min_t)
	public TextView mTMinTextView;

	@ViewInject(id = R.id.max_t)
	public TextView mTMaxTextView;

	@ViewInject(id = R.id.min_v)
	public TextView mVMinTextView;

	@ViewInject(id = R.id.max_v)
	public TextView mVMaxTextView;

	@ViewInject(id = R.id.car_scoure_layout)
	public View mCarScoureLayout;

	@ViewInject(id = R.id.car_scoure)
	public TextView mCarScoure;

	@Override
	public void initLayout() {
		setTcContentView(R.layout.valuation_help_layout);

		mTcTitleBar = getTitleBar();
		mTcTitleBar.setLogo(R.drawable.button_selector_back);
		mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
		mTcTitleBar.setTitleText("估价说明");
		mTcTitleBar.setTitleTextBold(true);
		mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) getResources()
				.getDimension(R.dimen.text_size_level5)));
		mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);

		// A missing double extra reads as 0, which shows the no-data text for the t range and a
		// formatted 0 for the v range.
		double tMax = getIntent().getDoubleExtra("tmax", 0);
		double tMin = getIntent().getDoubleExtra("tmin", 0);
		double vMax = getIntent().getDoubleExtra("vmax", 0);
		double vMin = getIntent().getDoubleExtra("vmin", 0);
		String cValue = getIntent().getStringExtra("cvalue");

		// 参考价为 0 表示没有数据
		setPrice(mTMinTextView, R.string.valuation_detail_min_str, tMin, true);
		setPrice(mTMaxTextView, R.string.valuation_detail_max_str, tMax, true);
		setPrice(mVMinTextView, R.string.valuation_detail_min_str, vMin, false);
		setPrice(mVMaxTextView, R.string.valuation_detail_max_str, vMax, false);

		// An empty or missing cvalue hides the whole car source row.
		if (TextUtils.isEmpty(cValue)) {
			mCarScoureLayout.setVisibility(View.GONE);
		} else {
			mCarScoureLayout.setVisibility(View.VISIBLE);
			mCarScoure.setText(String.format(
					getString(R.string.valuation_detail_car_scoure), cValue));
		}
	}

	private void setPrice(TextView textView, int labelRes, double price,
			boolean zeroIsNoData) {
		String priceText;
		// The comparison is exact: only a price of exactly 0 with zeroIsNoData set counts as no
		// data, while 0.01 is still formatted.
		if (zeroIsNoData && price == 0) {
			priceText = getString(R.string.car_detail_no_data_soon);
		} else {
			priceText = String.format(getString(R.string.car_detail_price_all),
					price);
		}
		// The label string and the price text are joined with no separator, so any spacing must
		// come from the string resources.
		textView.setText(getString(labelRes) + priceText);
	}
}
