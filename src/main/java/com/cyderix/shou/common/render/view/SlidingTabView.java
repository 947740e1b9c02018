/*
 * A vertical layout with a row of tabs above a ViewPager that shows one Fragment per tab.
 * addItemViews builds each tab as a FrameLayout holding a title TextView and a top-right message
 * TextView, then installs a FragmentPagerAdapter from the hosting FragmentActivity's fragment
 * manager. The three tab lists grow together, so one index refers to the same tab in each. Page
 * changes and colour setters all go through selectTab, which marks the matching frame selected and
 * recolours titles. Clicking the current tab again calls the listener's onLoadData instead of
 * paging.
 */
package com.cyderix.shou.common.render.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyderix.shou.common.base.ITabClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 上面是 tab 栏, 下面是 ViewPager (每页一个 Fragment)
 */
public class SlidingTabView extends LinearLayout {

	private LinearLayout mTabLayout;

	private ViewPager mViewPager;

	/**
	 * tab 的文字, 每个 tab 右上角的提示
	 */
	private final List<TextView> mTabItems = new ArrayList<TextView>();
	/**
	 * Kept index-aligned with mTabItems; mTabTexts lets getMessageTextView find a tab by its
	 * title.
	 */
	private final List<TextView> mMessageItems = new ArrayList<TextView>();
	private final List<String> mTabTexts = new ArrayList<String>();

	private int mTabTextColor = Color.BLACK;
	private int mTabSelectColor = Color.BLACK;
	/**
	 * 0 means addTab puts no background on new tab frames.
	 */
	private int mTabBackgroundResource = 0;
	/**
	 * Size in sp, used for titles made later and pushed to existing ones by setTabTextSize.
	 */
	private int mTabTextSize = 16;

	private ITabClickListener mTabClickListener;

	public SlidingTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(LinearLayout.VERTICAL);

		mTabLayout = new LinearLayout(context);
		mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
		mTabLayout.setGravity(Gravity.CENTER);
		addView(mTabLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mViewPager = new ViewPager(context);
		// FragmentPagerAdapter 按容器 id 添加 Fragment
		mViewPager.setId(View.generateViewId());
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Swiping to a page updates the tab row to match.
				selectTab(position);
			}
		});
		// Height 0 with weight 1 lets the pager take all height the tab row leaves.
		addView(mViewPager, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	public void setTabTextColor(int color) {
		mTabTextColor = color;
		// Goes through selectTab so the selected tab keeps mTabSelectColor; before any tabs exist
		// nothing changes.
		selectTab(mViewPager.getCurrentItem());
	}

	public void setTabSelectColor(int color) {
		mTabSelectColor = color;
		selectTab(mViewPager.getCurrentItem());
	}

	/**
	 * 每个 tab 的背景
	 */
	public void setTabBackgroundResource(int resId) {
		mTabBackgroundResource = resId;
		for (TextView tab : mTabItems) {
			((View) tab.getParent()).setBackgroundResource(resId);
		}
	}

	/**
	 * tab 栏的背景
	 */
	public void setTabLayoutBackgroundResource(int resId) {
		mTabLayout.setBackgroundResource(resId);
	}

	public void setTabTextSize(int size) {
		mTabTextSize = size;
		for (TextView tab : mTabItems) {
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}
	}

	/**
	 * Affects only tabs that already exist, so it has to be called after addItemViews.
	 */
	public void setTabPadding(int left, int top, int right, int bottom) {
		for (TextView tab : mTabItems) {
			tab.setPadding(left, top, right, bottom);
		}
	}

	/**
	 * 添加 tab 和对应的页面
	 * 
	 * @param tabDrawables
	 *            tab 文字上方的图标, 可以为 null
	 */
	public void addItemViews(List<String> tabTexts, List<Fragment> fragments,
			List<Drawable> tabDrawables, ITabClickListener listener) {
		mTabClickListener = listener;
		// tabTexts sets the tab count; a non-null tabDrawables must have an entry for each text.
		for (int i = 0; i < tabTexts.size(); i++) {
			addTab(tabTexts.get(i), tabDrawables == null ? null : tabDrawables
					.get(i), i);
		}

		// A copy, so later changes to the caller's list do not alter what the adapter returns.
		final List<Fragment> mFragments = new ArrayList<Fragment>(fragments);
		// The view must live in a FragmentActivity, or this cast throws.
		FragmentActivity activity = (FragmentActivity) getContext();
		mViewPager.setAdapter(new FragmentPagerAdapter(activity
				.getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				return mFragments.get(position);
			}

			@Override
			public int getCount() {
				return mFragments.size();
			}
		});
		// Colours the tab of the page shown first.
		selectTab(mViewPager.getCurrentItem());
	}

	private void addTab(String text, Drawable drawable, final int index) {
		Context context = getContext();
		FrameLayout tabParent = new FrameLayout(context);
		if (mTabBackgroundResource != 0) {
			tabParent.setBackgroundResource(mTabBackgroundResource);
		}

		TextView tab = new TextView(context);
		tab.setText(text);
		tab.setGravity(Gravity.CENTER);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTabTextSize);
		tab.setTextColor(mTabTextColor);
		if (drawable != null) {
			tab.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null,
					null);
		}
		// Lets the title draw the selected and pressed state of its parent frame.
		tab.setDuplicateParentStateEnabled(true);
		tabParent.addView(tab, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		// 提示 (背景由页面设置)
		TextView message = new TextView(context);
		message.setGravity(Gravity.CENTER);
		tabParent.addView(message, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP
						| Gravity.RIGHT));

		tabParent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mViewPager.getCurrentItem() == index) {
					// 当前 tab 被再次点击
					if (mTabClickListener != null) {
						mTabClickListener.onLoadData(v);
					}
				} else {
					// Changing the page fires onPageSelected, which recolours the tabs.
					mViewPager.setCurrentItem(index);
				}
			}
		});

		// Width 0 with weight 1 gives every tab an equal share of the row.
		mTabLayout.addView(tabParent, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		mTabItems.add(tab);
		mMessageItems.add(message);
		mTabTexts.add(text);
	}

	private void selectTab(int position) {
		for (int i = 0; i < mTabItems.size(); i++) {
			boolean selected = i == position;
			View tabParent = (View) mTabItems.get(i).getParent();
			tabParent.setSelected(selected);
			mTabItems.get(i).setTextColor(
					selected ? mTabSelectColor : mTabTextColor);
		}
	}

	/**
	 * tab 的提示控件
	 */
	public TextView getMessageTextView(String tabText) {
		// Finds the first tab with exactly this title, or returns null when none matches.
		int index = mTabTexts.indexOf(tabText);
		return index < 0 ? null : mMessageItems.get(index);
	}
}
