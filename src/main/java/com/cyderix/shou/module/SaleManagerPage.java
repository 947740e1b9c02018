/*
 * Hosts the sale-management screen: initLayout sets the content view, styles the title bar and
 * then builds a sliding tab view with two fragments, one listing the user's own sales and one
 * their saved sales. The fragments are created in initAbSlidingTabView, so the fields holding them
 * stay null until initLayout has run. Activity results are passed on only to the first fragment.
 */
package com.cyderix.shou.module;

import android.content.Intent;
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

/**
 * 二手车售卖管理页面
 */
public class SaleManagerPage extends TcActivity implements ITabClickListener{
	@ViewInject(id = R.id.mAbSlidingTabView)
	public SlidingTabView mAbSlidingTabView;
	private SaleManagerMySale mSaleManagerMySale;
	private SaleManagerSaleCollection mSaleManagerSaleCollection;
	
	@Override
	public void onLoadData(View tabView) {
		
	}
	
	@Override
	public void initLayout() {
		this.setTcContentView(R.layout.activity_main_page);
		
		mTcTitleBar = this.getTitleBar();
		mTcTitleBar.setLogo(R.drawable.button_selector_back);
		mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
		mTcTitleBar.setTitleText("急售管理");
		mTcTitleBar.setTitleTextBold(true);
		// getDimension returns pixels, which px2dip converts before the value is passed as the
		// title text size; the same conversion is repeated for the tab text size.
		int txt_size = (int) SaleManagerPage.this.getResources().getDimension(R.dimen.text_size_level5);
		txt_size=TcApplication.px2dip(txt_size);
		mTcTitleBar.setTitleTextSize(txt_size);
		mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);
		initAbSlidingTabView();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The fragment is null until initAbSlidingTabView has run, and the collection fragment
		// never receives results from here.
		if (mSaleManagerMySale!=null) {
			mSaleManagerMySale.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * 初始化AbSlidingTabView界面
	 */
	private void initAbSlidingTabView() {
		// With only two pages, a limit of 2 keeps both fragments alive while switching between
		// tabs.
		mAbSlidingTabView.getViewPager().setOffscreenPageLimit(2);
		mSaleManagerMySale = new  SaleManagerMySale(SaleManagerPage.this);//数据加载类(Fragment)
		mSaleManagerSaleCollection = new  SaleManagerSaleCollection(SaleManagerPage.this);//数据加载类(Fragment)
		List<Fragment> mFragments = new ArrayList<Fragment>();
		// Fragments are added in the same order as their titles in tabTexts.
		mFragments.add(mSaleManagerMySale);
		mFragments.add(mSaleManagerSaleCollection);
				
		List<String> tabTexts = new ArrayList<String>();
		tabTexts.add("我的急售");
		tabTexts.add("急售收藏");
				
		mAbSlidingTabView.setTabTextColor(getResources().getColor(R.color.sliding_text_normal));
		mAbSlidingTabView.setTabSelectColor(getResources().getColor(R.color.sliding_text_select));
		mAbSlidingTabView.setTabBackgroundResource(R.drawable.tab_bg);
		mAbSlidingTabView.setTabLayoutBackgroundResource(R.drawable.slide_top);
		
		int txt_size = (int) SaleManagerPage.this.getResources().getDimension(R.dimen.text_size_level4);
		txt_size=TcApplication.px2dip(txt_size);
		mAbSlidingTabView.setTabTextSize(txt_size);
		
		mAbSlidingTabView.addItemViews(tabTexts, mFragments, null,SaleManagerPage.this);
		mAbSlidingTabView.setTabPadding(20, 8, 20, 8);
	}

}
