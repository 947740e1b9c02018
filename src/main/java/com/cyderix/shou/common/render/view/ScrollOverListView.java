/*
 * A ListView that reports each finger drag to an OnScrollOverListener and offers downward drags
 * made while the list is at its top as a pull-down. onTouchEvent keeps the previous raw Y between
 * events and asks onMotionMove first, then onListViewTopAndPullDown. Once either claims a move,
 * the list's own touch state is cancelled and the outer view keeps the gesture until up or cancel.
 */
package com.cyderix.shou.common.render.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 能告诉外层 (PullDownView) 是否滑到顶部, 以及手指拖动距离的列表
 */
public class ScrollOverListView extends ListView {

	/**
	 * 拖动事件回调, 返回 true 表示事件已被处理
	 */
	public interface OnScrollOverListener {

		/**
		 * 列表在顶部时继续向下拖, delta 为本次移动距离 (向下为正)
		 */
		boolean onListViewTopAndPullDown(int delta);

		boolean onMotionMove(MotionEvent ev, int delta);

		boolean onMotionUp(MotionEvent ev);
	}

	private OnScrollOverListener mOnScrollOverListener;

	/**
	 * Raw screen Y of the previous event, so a delta is not changed when the list itself moves.
	 */
	private int mLastY;

	/**
	 * 本次拖动已交给外层处理
	 */
	private boolean isOverScrolling;

	public ScrollOverListView(Context context) {
		super(context);
	}

	public void setOnScrollOverListener(OnScrollOverListener listener) {
		mOnScrollOverListener = listener;
	}

	/**
	 * 第一行完全显示
	 */
	public boolean isAtTop() {
		// An empty list counts as at the top, so pulling down on it still reaches the listener.
		if (getCount() == 0 || getChildCount() == 0) {
			return true;
		}
		return getFirstVisiblePosition() == 0
				&& getChildAt(0).getTop() >= getListPaddingTop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mOnScrollOverListener == null) {
			return super.onTouchEvent(ev);
		}
		int y = (int) ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = y;
			isOverScrolling = false;
			break;
		case MotionEvent.ACTION_MOVE: {
			int delta = y - mLastY;
			mLastY = y;
			boolean handled = mOnScrollOverListener.onMotionMove(ev, delta);
			// Only a downward move at the top becomes a pull-down, e.g. Y going from 300 to 312
			// gives delta 12.
			if (!handled && delta > 0 && isAtTop()) {
				handled = mOnScrollOverListener.onListViewTopAndPullDown(delta);
			}
			if (handled) {
				if (!isOverScrolling) {
					// 外层接管拖动后, 取消列表自己的按下/点击状态
					isOverScrolling = true;
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					// Sent once per claimed gesture so the list drops its pressed item and scroll
					// tracking.
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean handled = mOnScrollOverListener.onMotionUp(ev);
			// After a claimed drag the up is swallowed, so the list never sees it as a click.
			if (isOverScrolling) {
				isOverScrolling = false;
				return true;
			}
			if (handled) {
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
