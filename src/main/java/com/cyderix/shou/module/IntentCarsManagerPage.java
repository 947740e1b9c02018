/*
 * Shows the user's intended cars in two swipeable tabs, one for personal sellers and one for
 * business sellers. Each tab is backed by a MyBusinessCar fragment created for the current user's
 * EuId. The title bar is set up first; initAbSlidingTabView then builds the fragments and tab
 * titles and hands them to the SlidingTabView.
 */
package com.cyderix.shou.module;

import android.support.v4.app.Fragment;
import android.view.View;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.shou.R;
import com.cyderix.shou.common.base.ITabClickListener;
import com.cyderix.shou.common.render.view.SlidingTabView;
import com.cyderix.shou.entlty.TcUser;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 意向车源管理主页面
 */
public class IntentCarsManagerPage extends TcActivity implements ITabClickListener {

	@ViewInject(id = R.id.mAbSlidingTabView)
	public SlidingTabView mAbSlidingTabView;

	private MyBusinessCar mBusinessSaleCar;
	private MyBusinessCar mSelfSaleCar;

	@Override
	public void initLayout() {
		setTcContentView(R.layout.activity_main_page);
		mTcTitleBar = getTitleBar();
		mTcTitleBar.setLogo(R.drawable.button_selector_back);
		mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
		mTcTitleBar.setTitleText("我的意向车源");
		mTcTitleBar.setTitleTextBold(true);
		mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) (getResources()
				.getDimension(R.dimen.text_size_level5))));
		mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);
		initAbSlidingTabView();

	}

	private void initAbSlidingTabView() {

		// With only two pages, an offscreen limit of 2 keeps both fragments alive instead of
		// recreating them on each swipe.
		mAbSlidingTabView.getViewPager().setOffscreenPageLimit(2);

		// 初始化Views
		TcUser mTcUser = ((TcApplication) TcApplication.getInstance())
				.getUserInfo();
		// The two fragments differ only in the last flag: false backs the personal tab and true
		// backs the business tab.
		mSelfSaleCar = new MyBusinessCar(IntentCarsManagerPage.this, null,
				mTcUser.EuId, false);

		mBusinessSaleCar = new MyBusinessCar(IntentCarsManagerPage.this, null,
				mTcUser.EuId, true);

		// Fragments and titles are paired by position, so index 0 is 个人车源 and index 1 is 商家车源.
		// Reordering one list without the other mislabels the tabs.
		List<Fragment> mFragments = new ArrayList<Fragment>();
		mFragments.add(mSelfSaleCar);
		mFragments.add(mBusinessSaleCar);

		List<String> tabTexts = new ArrayList<String>();
		tabTexts.add("个人车源");
		tabTexts.add("商家车源");

		mAbSlidingTabView.setTabTextColor(getResources().getColor(
				R.color.sliding_text_normal));
		mAbSlidingTabView.setTabSelectColor(getResources().getColor(
				R.color.sliding_text_select));
		mAbSlidingTabView.setTabBackgroundResource(R.drawable.tab_bg);
		mAbSlidingTabView.setTabLayoutBackgroundResource(R.drawable.slide_top);
		mAbSlidingTabView.setTabTextSize(TcApplication.px2dip((int) (getResources()
				.getDimension(R.dimen.text_size_level4))));
		// Passes this page as the ITabClickListener that receives the view's tab events.
		mAbSlidingTabView.addItemViews(tabTexts, mFragments, null,
				IntentCarsManagerPage.this);
		mAbSlidingTabView.setTabPadding(20, 8, 20, 8);

	}

	@Override
	public void onLoadData(View tabView) {

	}

}
