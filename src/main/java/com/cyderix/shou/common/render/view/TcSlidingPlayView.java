/*
 * A FrameLayout holding a full-size ViewPager of caller-supplied pages and a row of dot images
 * along the bottom. addView is overridden so each view added becomes a new page plus a new dot,
 * while initView adds the frame's own children through super.addView. The adapter shows the views
 * in mPageViews directly, attaching and detaching those same objects. updatePageLine repaints the
 * dots whenever the page, the page count or the dot images change.
 */
package com.cyderix.shou.common.render.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 可左右滑动的图片页, 底部圆点指示当前页
 */
public class TcSlidingPlayView extends FrameLayout {

	private ViewPager mViewPager;

	private LinearLayout mPageLineLayout;

	/**
	 * Pages in order; the adapter reads its count and views from here, and the i-th dot belongs to
	 * the i-th page.
	 */
	private final List<View> mPageViews = new ArrayList<View>();

	private PagerAdapter mPagerAdapter;

	/**
	 * 当前页和其它页圆点的图片
	 */
	private int mSelectedRes = 0;
	/**
	 * 0 means no image, so dots stay blank until setPageLineImage gives real resources.
	 */
	private int mNormalRes = 0;

	public TcSlidingPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		mViewPager = new ViewPager(context);
		mPagerAdapter = new PagerAdapter() {

			@Override
			public int getCount() {
				return mPageViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page view is also the key object returned by instantiateItem.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = mPageViews.get(position);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView((View) object);
			}
		};
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				updatePageLine();
			}
		});
		// super.addView is needed because this class's addView turns a view into a page.
		super.addView(mViewPager, -1, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mPageLineLayout = new LinearLayout(context);
		mPageLineLayout.setOrientation(LinearLayout.HORIZONTAL);
		mPageLineLayout.setGravity(Gravity.CENTER);
		// 5dp in pixels, e.g. density 2.0 gives 10px of padding on each side.
		int padding = (int) (5 * getResources().getDisplayMetrics().density);
		mPageLineLayout.setPadding(padding, padding, padding, padding);
		super.addView(mPageLineLayout, -1, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	/**
	 * @param selectedRes
	 *            当前页圆点
	 * @param normalRes
	 *            其它页圆点
	 */
	public void setPageLineImage(int selectedRes, int normalRes) {
		mSelectedRes = selectedRes;
		mNormalRes = normalRes;
		updatePageLine();
	}

	public void setPageLineHorizontalGravity(int gravity) {
		// The caller picks the horizontal placement; vertical centring is always kept.
		mPageLineLayout.setGravity(gravity | Gravity.CENTER_VERTICAL);
	}

	/**
	 * 添加一页
	 */
	@Override
	public void addView(View page) {
		mPageViews.add(page);
		// The pager learns the new count before the matching dot is added.
		mPagerAdapter.notifyDataSetChanged();

		ImageView point = new ImageView(getContext());
		// 3dp on the left and right of each dot keeps them apart.
		int margin = (int) (3 * getResources().getDisplayMetrics().density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(margin, 0, margin, 0);
		mPageLineLayout.addView(point, params);
		updatePageLine();
	}

	private void updatePageLine() {
		// The pager's current item decides which dot gets mSelectedRes.
		int current = mViewPager.getCurrentItem();
		for (int i = 0; i < mPageLineLayout.getChildCount(); i++) {
			int res = i == current ? mSelectedRes : mNormalRes;
			ImageView point = (ImageView) mPageLineLayout.getChildAt(i);
			// A resource of 0 is skipped, so that dot keeps its previous image.
			if (res != 0) {
				point.setImageResource(res);
			}
		}
	}
}
