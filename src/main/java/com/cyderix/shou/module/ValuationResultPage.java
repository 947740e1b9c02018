/*
 * Shows a valuation result passed as a Parcelable, covering the model name, valuation, new-car and
 * dealer prices with tax added, and an optional source price. The valuation in Message is read as
 * "low-high" and compared with the reference range from MinPrice and MaxPrice. setImageAll uses
 * that comparison to choose a bar image and move the two valuation labels to fixed dp positions.
 * The four bounds stay in fields so the warning icon can pass them to the help page.
 */
package com.cyderix.shou.module;

import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyderix.shou.R;
import com.cyderix.shou.common.util.StringUtils;
import com.cyderix.shou.entlty.TcValuationResult;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

public class ValuationResultPage extends TcActivity {

	private TcValuationResult mcarModel;
	private String mCarSourcePrice;
	private String mCarPrice;
	private TextView mCarNameTextView;
	private TextView mCMinTextView;
	private TextView mVendorPriceTextView;
	private TextView mDealerPriceTextView;
	private TextView mPriceAllTextView;
	private RelativeLayout mCenterPriceLayout;
	private TextView mValuationTextView;
	private TextView mTMinTextView;
	private TextView mTMaxTextView;

	private ImageView mWarnImageView;

	private ImageView mImageView;

	private TextView mVMinTextView;
	private TextView mVMaxTextView;
	/**
	 * Valuation (v) and reference (t) bounds, reset to 0 by setUiSize. A 0 reference bound is
	 * shown as no data.
	 */
	private double vMin = 0;
	private double vMax = 0;
	private double tMax = 0;
	private double tMin = 0;

	@Override
	public void initLayout() {
		setTcContentView(R.layout.activity_valuation_result_page);
		mTcTitleBar = getTitleBar();
		mTcTitleBar.setLogo(R.drawable.button_selector_back);
		mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
		mTcTitleBar.setTitleText("估价结果");
		mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) getResources()
				.getDimension(R.dimen.text_size_level5)));
		mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);

		// Order matters: initData writes into views found by initUI. The listener reads the bound
		// fields only when clicked, after initData has set them.
		initUI();
		initData();
		setListener();
	}

	public void toFeedBack(View v) {
		toActivity(FeedBackPage.class);
	}

	private void initUI() {
		TextView resultFeedBack = (TextView) findViewById(R.id.valuation_result_feebBack);
		resultFeedBack.setText(Html
				.fromHtml(getString(R.string.valuation_result_tip)));
		mImageView = (ImageView) findViewById(R.id.image);
		mWarnImageView = (ImageView) findViewById(R.id.warn);
		mCarNameTextView = (TextView) findViewById(R.id.car_name);
		mVMinTextView = (TextView) findViewById(R.id.min_v);
		mCMinTextView = (TextView) findViewById(R.id.price_c);
		mVMaxTextView = (TextView) findViewById(R.id.max_v);
		mTMinTextView = (TextView) findViewById(R.id.min_t);
		mTMaxTextView = (TextView) findViewById(R.id.max_t);
		mValuationTextView = (TextView) findViewById(R.id.valuation_txt);
		mVendorPriceTextView = (TextView) findViewById(R.id.valuation_detail_newcar_price_sum);
		mDealerPriceTextView = (TextView) findViewById(R.id.valuation_detail_newcar_price_sale);
		mPriceAllTextView = (TextView) findViewById(R.id.price_all);
		mCenterPriceLayout = (RelativeLayout) findViewById(R.id.price_c_layout);
	}

	private void initData() {
		mcarModel = getIntent().getParcelableExtra("valuation_models");
		mCarSourcePrice = getIntent().getStringExtra("valuation_models_price");
		// Without a result nothing is filled, and the views keep their layout defaults.
		if (mcarModel != null) {
			// 设置评估价格
			if (!TextUtils.isEmpty(mCarSourcePrice)) {
				// An empty price, which ValuationPage always sends, hides the centre block.
				mCenterPriceLayout.setVisibility(View.VISIBLE);
				mCMinTextView.setText(mCarSourcePrice + "万");
			} else {
				mCenterPriceLayout.setVisibility(View.GONE);
			}

			// 设置位置
			String mileage = StringUtils.getMileage(mcarModel
					.getKilometerString());
			String ontheyear = mcarModel.getCarOnTheYear();
			ontheyear = StringUtils.getOnTheYearDateValuation(ontheyear);

			String cityName = null;
			if (cityName == null) {
				cityName = "";
			}
			// The summary line is set only when both mileage and year format to non-empty text.
			// The third format argument is an empty city name.
			if (!TextUtils.isEmpty(mileage) && !TextUtils.isEmpty(ontheyear))
				mPriceAllTextView.setText(String.format(
						getString(R.string.valuation_detail_price_all),
						mileage, ontheyear, cityName));

			// 车辆信息
			mCarPrice = mcarModel.Message;
			// The normalised valuation text is later split by setUiSize into a low and high bound.
			mCarPrice = StringUtils.getDouble(mCarPrice);
			String vendorPrice = mcarModel.VendorPrice;
			String dealerPrice = mcarModel.ReferencePrice;

			String maxPrice = mcarModel.MaxPrice;
			String minPrice = mcarModel.MinPrice;

			mCarNameTextView.setText(mcarModel.getCarBrandName());
			mValuationTextView.setText(mCarPrice + "万");

			setTotalAndDealerPrice(vendorPrice, dealerPrice);
			setUiSize(maxPrice, minPrice);

		}
	}

	/**
	 * The same rule applies to both prices. Empty text or a value of 0 shows the no-data string.
	 * Otherwise getTaxPrice adds tax to make the total, and the format gets the total, the base
	 * price and the tax in that order.
	 */
	private void setTotalAndDealerPrice(String vendorPrice, String dealerPrice) {
		// 新车价格
		if (TextUtils.isEmpty(vendorPrice)) {
			mVendorPriceTextView
					.setText(R.string.valuation_detail_newcar_price_sum_nodata);
		} else {
			double price = Double.valueOf(StringUtils
					.getDoubleString(vendorPrice));
			if (price == 0) {
				mVendorPriceTextView
						.setText(R.string.valuation_detail_newcar_price_sum_nodata);
			} else {
				double taxPrice = StringUtils.getTaxPrice(price);
				double totalPrice = price + taxPrice;
				mVendorPriceTextView.setText(String.format(
						getString(R.string.valuation_detail_newcar_price_sum),
						totalPrice, price, taxPrice));
			}
		}
		// 4S店价格
		if (TextUtils.isEmpty(dealerPrice)) {
			mDealerPriceTextView
					.setText(R.string.valuation_detail_newcar_price_sale_nodata);
		} else {
			double price = Double.valueOf(StringUtils
					.getDoubleString(dealerPrice));
			if (price == 0) {
				mDealerPriceTextView
						.setText(R.string.valuation_detail_newcar_price_sale_nodata);
			} else {
				double taxPrice = StringUtils.getTaxPrice(price);
				double totalPrice = price + taxPrice;
				mDealerPriceTextView.setText(String.format(
						getString(R.string.valuation_detail_newcar_price_sale),
						totalPrice, price, taxPrice));
			}
		}
	}

	/**
	 * Each call first zeroes all four bounds. An empty reference string keeps its bound at 0. Any
	 * exception, such as a non-numeric part, returns silently with the fields as set so far.
	 */
	private void setUiSize(String max, String min) {
		tMax = 0;
		tMin = 0;
		vMin = 0;
		vMax = 0;
		try {
			String maxString = StringUtils.getDoubleString(max);
			String minString = StringUtils.getDoubleString(min);
			if (!TextUtils.isEmpty(maxString)) {
				tMax = Double.valueOf(maxString);
			}
			if (!TextUtils.isEmpty(minString)) {
				tMin = Double.valueOf(minString);
			}
			// Only a two-part value draws the chart. "10.8-12.5" and "12.5-10.8" both give vMin
			// 10.8 and vMax 12.5, while a single number such as "11.2" leaves the image and labels
			// as they were.
			String[] parts = mCarPrice.split("-");
			if (parts != null && parts.length == 2) {
				double first = Double.valueOf(parts[0]);
				double second = Double.valueOf(parts[1]);
				if (first >= second) {
					vMax = first;
					vMin = second;
				} else {
					vMax = second;
					vMin = first;
				}
				initImage(vMin, vMax, tMin, tMax);
			}

		} catch (Exception e) {
			return;
		}
	}

	private void setListener() {
		// The help page receives all four bounds plus the source price, which may be empty.
		mWarnImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ValuationResultPage.this,
						ValuationDetailHelpPage.class);
				intent.putExtra("tmax", tMax);
				intent.putExtra("tmin", tMin);
				intent.putExtra("vmax", vMax);
				intent.putExtra("vmin", vMin);
				intent.putExtra("cvalue", mCarSourcePrice);
				startActivity(intent);
			}
		});
	}

	private void initImage(double vLow, double vHigh, final double tLow,
			final double tHigh) {

		// The bar grows horizontally from zero width about its centre over 500 ms. The labels
		// share one animation that grows them vertically from their bottom-right corner.
		ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1f, 1f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scaleAnimation.setDuration(500);
		mImageView.startAnimation(scaleAnimation);

		ScaleAnimation scaleAnimation1 = new ScaleAnimation(1f, 1f, 0, 1f,
				Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
		scaleAnimation1.setDuration(500);

		mTMinTextView.startAnimation(scaleAnimation1);
		mTMaxTextView.startAnimation(scaleAnimation1);

		mVMinTextView.startAnimation(scaleAnimation1);
		mVMaxTextView.startAnimation(scaleAnimation1);

		// A zero reference bound shows the no-data string. The valuation bounds are always
		// formatted, as initImage is only reached after both parsed.
		if (tLow == 0) {
			mTMinTextView.setText(R.string.car_detail_no_data_soon);
		} else {
			mTMinTextView.setText(String.format(
					getString(R.string.car_detail_price_all), tLow));
		}
		if (tHigh == 0) {
			mTMaxTextView.setText(R.string.car_detail_no_data_soon);
		} else {
			mTMaxTextView.setText(String.format(
					getString(R.string.car_detail_price_all), tHigh));
		}
		mVMinTextView.setText(String.format(
				getString(R.string.car_detail_price_all), vLow));
		mVMaxTextView.setText(String.format(
				getString(R.string.car_detail_price_all), vHigh));
		setImageAll(vLow, vHigh, tLow, tHigh);
	}

	/**
	 * Chooses the bar image from how the valuation range sits against the reference range, which
	 * may be a single point when tLow equals tHigh. It also chooses a left, right or side
	 * placement for the valuation labels. Example: t 10–15 and v 12–18 give vLow above tLow, vHigh
	 * above tHigh and vLow below tHigh, so image c with right placement.
	 */
	private void setImageAll(double vLow, double vHigh, final double tLow,
			final double tHigh) {
		// 中间 1 (tmax = tmin)
		if (tLow == tHigh) {
			// With a point reference, a range wholly below it gives s02. A range crossing it gives
			// s01, and one ending exactly on it gives s02_1.
			if (vLow < tLow) { // Ⅳ
				if (vHigh < tLow) { // s02
					mImageView.setImageResource(R.drawable.valuation_detail_s02);
					setImage_left();
				} else if (vHigh > tLow) {// s01
					mImageView
							.setImageResource(R.drawable.valuation_detail_s01);
					setImage_side();
				} else {// s02_1
					mImageView
							.setImageResource(R.drawable.valuation_detail_s02_1);
					setImage_side();
				}

			} else if (vLow > tLow) { // Ⅱ
				mImageView.setImageResource(R.drawable.valuation_detail_s03);
				setImage_right();
			} else { // s03_1
				mImageView.setImageResource(R.drawable.valuation_detail_s03_1);
				setImage_side();
			}
		} else {// 中间 3 (tmax != tmin)
			if (vLow > tLow) { // Ⅰ
				if (vHigh > tHigh) { // Ⅰ
					if (vLow < tHigh) { // c
						mImageView
								.setImageResource(R.drawable.valuation_detail_c);
						setImage_right();
					} else if (vLow == tHigh) { // f0
						mImageView
								.setImageResource(R.drawable.valuation_detail_f0);
						setImage_right();
					} else { // f
						mImageView
								.setImageResource(R.drawable.valuation_detail_f);
						setImage_right();
					}
				} else if (vHigh < tHigh) {// Ⅲ
					// A valuation range strictly inside the reference range changes the image
					// only, and the label positions stay where they were.
					mImageView.setImageResource(R.drawable.valuation_detail_a);
				} else {// c0
					mImageView.setImageResource(R.drawable.valuation_detail_c0);
					setImage_right();
				}
			} else if (vLow < tLow) { // Ⅳ
				if (vHigh < tHigh) { // Ⅳ
					if (vHigh < tLow) { // e
						mImageView
								.setImageResource(R.drawable.valuation_detail_e);
						setImage_left();
					} else if (vHigh > tLow) {// b
						mImageView
								.setImageResource(R.drawable.valuation_detail_b);
						setImage_left();
					} else {// e0
						mImageView
								.setImageResource(R.drawable.valuation_detail_e0);
						setImage_left();
					}
				} else if (vHigh > tHigh) {// d
					mImageView.setImageResource(R.drawable.valuation_detail_d);
					setImage_side();
				} else { // d02
					mImageView
							.setImageResource(R.drawable.valuation_detail_d02);
					setImage_side();
				}
			} else { // 3种重合tLow=vLow
				// Both ranges start at the same value here, so only the upper ends are compared.
				if (vHigh < tHigh) {
					mImageView.setImageResource(R.drawable.valuation_detail_b0);
					setImage_left();
				} else if (vHigh == tHigh) {// d00
					mImageView.setImageResource(R.drawable.valuation_detail_d00);
					setImage_side();
				} else {// d01
					mImageView.setImageResource(R.drawable.valuation_detail_d01);
					setImage_side();
				}
			}
		}
	}

	/**
	 * Positions are in dp inside an AbsoluteLayout, with both labels 90×20 at y 36. Left puts them
	 * at x 2 and 155, right at 55 and 210, and side at 2 and 210.
	 */
	private void setImage_left() {
		mVMinTextView.setLayoutParams(getLayoutParams(90, 20, 2, 36));
		mVMaxTextView.setLayoutParams(getLayoutParams(90, 20, 155, 36));

	}

	private void setImage_right() {
		mVMinTextView.setLayoutParams(getLayoutParams(90, 20, 55, 36));
		mVMaxTextView.setLayoutParams(getLayoutParams(90, 20, 210, 36));
	}

	private void setImage_side() {
		mVMinTextView.setLayoutParams(getLayoutParams(90, 20, 2, 36));
		mVMaxTextView.setLayoutParams(getLayoutParams(90, 20, 210, 36));
	}

	/**
	 * Every argument is converted from dp to pixels with dip2px before building the width, height,
	 * x, y params.
	 */
	private AbsoluteLayout.LayoutParams getLayoutParams(int widthDp,
			int heightDp, int xDp, int yDp) {
		return new AbsoluteLayout.LayoutParams(TcApplication.dip2px(widthDp),
				TcApplication.dip2px(heightDp), TcApplication
						.dip2px(xDp), TcApplication.dip2px(yDp));
	}
}
