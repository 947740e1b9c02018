/*
 * ListView that paints an extra header view pinned over its top rows. Measure and layout size and
 * place the header like a child. configureHeaderView then asks the adapter for the state of the
 * first visible position. Depending on that state it hides the header, pins it at y = 0, or slides
 * it up and fades it as a section's last row leaves. dispatchDraw paints it after the rows, so it
 * sits on top. With an adapter that is not an IPinnedHeaderAdapter, the header is never shown.
 */
package com.cyderix.shou.common.render.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyderix.shou.common.base.IPinnedHeaderAdapter;
import com.cyderix.shou.common.base.IPinnedHeaderListView;

/**
 * 分组标题悬停在顶部的列表. 标题内容由适配器 (IPinnedHeaderAdapter) 设置
 */
public class PinnedHeaderListView extends ListView implements
		IPinnedHeaderListView {

	private IPinnedHeaderAdapter mAdapter;

	/**
	 * 悬停的标题, null 时不显示
	 */
	private View mHeaderView;

	private boolean mHeaderViewVisible;

	private int mHeaderViewWidth;

	private int mHeaderViewHeight;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		// The header stays hidden until the next configureHeaderView call says otherwise.
		mHeaderViewVisible = false;
		// 标题覆盖在列表上面, 去掉渐隐边缘
		if (mHeaderView != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// 只有分组的适配器才有悬停标题 (城市列表没有)
		mAdapter = adapter instanceof IPinnedHeaderAdapter ? (IPinnedHeaderAdapter) adapter
				: null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			// The header is measured with the list's own specs; it is never added through addView.
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderViewWidth = mHeaderView.getMeasuredWidth();
			mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	@Override
	public void configureHeaderView(int position) {
		if (mHeaderView == null || mAdapter == null) {
			return;
		}
		int state = mAdapter.getPinnedHeaderState(position);
		switch (state) {
		case IPinnedHeaderAdapter.PINNED_HEADER_GONE:
			mHeaderViewVisible = false;
			break;
		case IPinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
			mAdapter.configurePinnedHeader(mHeaderView, position, 255);
			// Laid out again only when an earlier push-up moved it off y = 0.
			if (mHeaderView.getTop() != 0) {
				mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			}
			mHeaderView.setAlpha(1f);
			mHeaderViewVisible = true;
			break;
		case IPinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
			// 本组最后一行向上移出时, 标题随它一起被推上去并逐渐变淡
			View firstView = getChildAt(0);
			if (firstView == null) {
				break;
			}
			int bottom = firstView.getBottom();
			int y;
			int alpha;
			// The header's bottom follows the first row's bottom. With a 40 px header and a row
			// bottom of 10, y = -30 and alpha = 255 × 10 / 40 = 63.
			if (bottom < mHeaderViewHeight) {
				y = bottom - mHeaderViewHeight;
				alpha = 255 * (mHeaderViewHeight + y) / mHeaderViewHeight;
			} else {
				y = 0;
				alpha = 255;
			}
			mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
			if (mHeaderView.getTop() != y) {
				mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
			}
			mHeaderView.setAlpha(alpha / 255f);
			mHeaderViewVisible = true;
			break;
		}
		// Redraws so dispatchDraw shows the header's new state.
		invalidate();
	}

	@Override
	public void setSpecifiedSection(int position) {
		setSelection(position);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderView != null && mHeaderViewVisible) {
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}
}
