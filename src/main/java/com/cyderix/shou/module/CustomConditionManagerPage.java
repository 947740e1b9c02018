/*
 * Shows custom-condition car sources for one "book_id" in two swipeable tabs. initLayout reads the
 * id and sets up the title bar, then initAbSlidingTabView builds two MyBusinessCar fragments for
 * it: flag false for personal sources and true for dealer sources. It hands these fragments to the
 * SlidingTabView with labels in the same order.
 */
package com.cyderix.shou.module;

import android.support.v4.app.Fragment;
import android.view.View;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.shou.R;
import com.cyderix.shou.common.base.ITabClickListener;
import com.cyderix.shou.common.render.view.SlidingTabView;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import java.util.ArrayList;
import java.util.List;

public class CustomConditionManagerPage extends TcActivity implements ITabClickListener
{


	@ViewInject(id = R.id.mAbSlidingTabView)
	public SlidingTabView mAbSlidingTabView;

	/**
	 * getStringExtra gives null when the intent has no "book_id". Both fragments receive whatever
	 * value it holds.
	 */
	private String bookId;

	private MyBusinessCar mSelfSaleCar;

	private MyBusinessCar mBusinessSaleCar;

	@Override
	public void initLayout()
	{
		setTcContentView(R.layout.activity_main_page);

        // Read before initAbSlidingTabView, because both fragments take it in their constructors.
        bookId = getIntent().getStringExtra("book_id");

		mTcTitleBar = getTitleBar();
		mTcTitleBar.setLogo(R.drawable.button_selector_back);
		mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
		mTcTitleBar.setTitleText("定制车源");

		mTcTitleBar.setTitleTextBold(true);

		mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) getResources().getDimension(
				R.dimen.text_size_level5)));

		mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);

        initAbSlidingTabView();

	}

	/**
     * 初始化slidingTab
     */
    private void initAbSlidingTabView()
    {
        // With only two pages and a limit of 2, both fragments stay alive while the user switches
        // tabs.
        mAbSlidingTabView.getViewPager().setOffscreenPageLimit(2);


        mSelfSaleCar = new MyBusinessCar(this, bookId, null, false);


		mBusinessSaleCar = new MyBusinessCar(this, bookId, null, true);

        // Index 0 must stay the personal fragment and index 1 the dealer one, so that each matches
        // its label in tabTexts.
        List<Fragment> mFragments = new ArrayList<Fragment>();
        mFragments.add(mSelfSaleCar);
        mFragments.add(mBusinessSaleCar);

        List<String> tabTexts = new ArrayList<String>();
        tabTexts.add("个人车源");
		tabTexts.add("商家车源");

        mAbSlidingTabView.setTabTextColor(getResources().getColor(R.color.sliding_text_normal));
        mAbSlidingTabView.setTabSelectColor(getResources().getColor(R.color.sliding_text_select));
        mAbSlidingTabView.setTabBackgroundResource(R.drawable.tab_bg);
        mAbSlidingTabView.setTabLayoutBackgroundResource(R.drawable.slide_top);
        mAbSlidingTabView.setTabTextSize(TcApplication.px2dip((int) getResources()
                .getDimension(R.dimen.text_size_level4)));
        // Passing this registers the page as the tab click listener, so tab clicks reach
        // onLoadData.
        mAbSlidingTabView.addItemViews(tabTexts, mFragments, null,this);
        mAbSlidingTabView.setTabPadding(20, 8, 20, 8);

    }

	/**
	 * Left empty, so a tab click triggers no extra loading here.
	 */
	@Override
	public void onLoadData(View tabView)
	{

	}

}
