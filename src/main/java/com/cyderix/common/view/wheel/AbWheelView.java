/*
 * Draws a vertical picker wheel over an AbWheelAdapter, with the current item on the centre line
 * and neighbours fading toward the edges. Drags and flings feed pixel deltas into doScroll.
 * doScroll keeps mScrollOffset within about half a row by stepping mCurrentItem through
 * changeCurrentItem, which notifies listeners. After the finger lifts, a Scroller drives a fling
 * or a snap, advanced one frame at a time by mScrollRunnable on a main-looper Handler.
 * onScrollStep follows a fling with a snap so the offset returns to zero. stopScrolling,
 * touch-down and detach cancel any queued frame.
 */
package com.cyderix.common.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮选择器
 * 
 * <p>
 * 中间一行是当前项, 用 centerSelectDrawable 标出, label 画在当前值的右边. 可拖动和快速滑动, 停下时对齐到一项.
 * 当前项改变 (包括 setCurrentItem) 时通知 changing listener. 字号单位 px.
 */
public class AbWheelView extends View {

	/**
	 * 可见的行数
	 */
	private static final int VISIBLE_ITEMS = 5;

	/**
	 * 行高 = 字号 × ITEM_HEIGHT_SCALE
	 */
	private static final float ITEM_HEIGHT_SCALE = 1.8f;

	/**
	 * Pixels, as Paint.setTextSize takes them; 24 px text gives 43 px rows (24 × 1.8 = 43.2,
	 * truncated).
	 */
	private static final int DEFAULT_VALUE_TEXT_SIZE = 24;

	private static final int DEFAULT_LABEL_TEXT_SIZE = 22;

	/**
	 * Its alpha byte is the base alpha that onDraw fades rows from.
	 */
	private static final int VALUE_TEXT_COLOR = 0xF0000000;

	/**
	 * Milliseconds for the snap back onto a row.
	 */
	private static final int SNAP_DURATION = 300;

	/**
	 * 动画帧间隔 ms
	 */
	private static final int FRAME_DELAY = 16;

	private AbWheelAdapter mAdapter;

	private boolean mCyclic = false;

	private String mLabel;

	private int mCurrentItem = 0;

	private Drawable mCenterSelectDrawable;

	private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Copied before each notification, so a listener may add listeners inside onChanged without
	 * breaking the loop.
	 */
	private final List<AbOnWheelChangedListener> mChangingListeners = new ArrayList<AbOnWheelChangedListener>();

	/**
	 * 当前项相对中线的偏移 px, 向下为正
	 */
	private float mScrollOffset = 0;

	/**
	 * Y of the previous touch event; each move scrolls by the difference from it.
	 */
	private float mLastTouchY;

	/**
	 * While true, onScrollStep returns at once, so a frame that is already queued cannot move the
	 * wheel under the finger.
	 */
	private boolean mTouching = false;

	private VelocityTracker mVelocityTracker;

	private Scroller mScroller;

	/**
	 * The Scroller always starts at 0, so the difference from this last read position is the delta
	 * for each frame.
	 */
	private int mLastScrollerY;

	private int mMinFlingVelocity;

	private int mMaxFlingVelocity;

	/**
	 * Frames run on the main looper, the same thread that delivers touch and draw calls.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			onScrollStep();
		}
	};

	public AbWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mValuePaint.setColor(VALUE_TEXT_COLOR);
		mValuePaint.setTextSize(DEFAULT_VALUE_TEXT_SIZE);
		mValuePaint.setTextAlign(Paint.Align.CENTER);
		mLabelPaint.setColor(VALUE_TEXT_COLOR);
		mLabelPaint.setTextSize(DEFAULT_LABEL_TEXT_SIZE);
		mLabelPaint.setTextAlign(Paint.Align.LEFT);
		mScroller = new Scroller(context, new DecelerateInterpolator());
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setAdapter(AbWheelAdapter adapter) {
		mAdapter = adapter;
		stopScrolling();
		int count = getItemsCount();
		// Clamps a current index that is past the end of the new adapter; setCurrentItem notifies
		// listeners of the change. An empty adapter leaves the index as it is.
		if (count > 0 && mCurrentItem >= count) {
			setCurrentItem(count - 1);
		}
		requestLayout();
		invalidate();
	}

	public AbWheelAdapter getAdapter() {
		return mAdapter;
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	public void setLabel(String label) {
		mLabel = label;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * 设置当前项 超出范围时取边界值 (循环时取模). 改变时通知 changing listener
	 */
	public void setCurrentItem(int index) {
		stopScrolling();
		changeCurrentItem(index);
		invalidate();
	}

	public void setValueTextSize(int size) {
		mValuePaint.setTextSize(size);
		requestLayout();
		invalidate();
	}

	public void setLabelTextSize(int size) {
		mLabelPaint.setTextSize(size);
		requestLayout();
		invalidate();
	}

	public void setLabelTextColor(int color) {
		mLabelPaint.setColor(color);
		invalidate();
	}

	public void setCenterSelectDrawable(Drawable drawable) {
		mCenterSelectDrawable = drawable;
		invalidate();
	}

	public void addChangingListener(AbOnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	private int getItemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private int getItemHeight() {
		// Kept at 1 or more so the row height stays positive even when the text size is below 1
		// px.
		return Math.max(1, (int) (mValuePaint.getTextSize() * ITEM_HEIGHT_SCALE));
	}

	private void changeCurrentItem(int index) {
		int count = getItemsCount();
		if (count <= 0) {
			return;
		}
		if (mCyclic) {
			// Double modulo keeps negative indexes in range: with 10 items, -1 becomes ((-1 % 10)
			// + 10) % 10 = 9.
			index = ((index % count) + count) % count;
		} else {
			index = Math.max(0, Math.min(count - 1, index));
		}
		// Returns without notifying when the index is unchanged, so listeners only hear real
		// changes.
		if (index == mCurrentItem) {
			return;
		}
		int old = mCurrentItem;
		mCurrentItem = index;
		for (AbOnWheelChangedListener listener : new ArrayList<AbOnWheelChangedListener>(
				mChangingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	/**
	 * 按 delta px 滚动 (向下为正), 越过半行时换当前项.
	 * 
	 * @return 是否到了不循环滚轮的边界
	 */
	private boolean doScroll(float delta) {
		int count = getItemsCount();
		if (count <= 0) {
			mScrollOffset = 0;
			return true;
		}
		int itemHeight = getItemHeight();
		mScrollOffset += delta;
		int target = mCurrentItem;
		// Each half row passed moves one item and shifts the offset by a full row. With 43 px rows
		// and an offset of 30 (above 21.5), target drops by one and the offset becomes -13.
		// Non-cyclic wheels stop stepping at the first and last items.
		while (mScrollOffset > itemHeight / 2f && (mCyclic || target > 0)) {
			target--;
			mScrollOffset -= itemHeight;
		}
		while (mScrollOffset < -itemHeight / 2f && (mCyclic || target < count - 1)) {
			target++;
			mScrollOffset += itemHeight;
		}
		// At the ends of a non-cyclic wheel the offset is clamped to a third of a row; atEdge
		// tells onScrollStep to end a fling there.
		boolean atEdge = false;
		if (!mCyclic) {
			// 边界上最多拉出 1/3 行
			float limit = itemHeight / 3f;
			if (target == 0 && mScrollOffset > limit) {
				mScrollOffset = limit;
				atEdge = true;
			} else if (target == count - 1 && mScrollOffset < -limit) {
				mScrollOffset = -limit;
				atEdge = true;
			}
		}
		// Listeners hear every item change during a drag or fling, not only when the wheel comes
		// to rest.
		changeCurrentItem(target);
		invalidate();
		return atEdge;
	}

	private void stopScrolling() {
		mHandler.removeCallbacks(mScrollRunnable);
		mScroller.forceFinished(true);
		// Dropping the offset makes the wheel jump straight to rest on the current item.
		mScrollOffset = 0;
	}

	/**
	 * 对齐到当前项
	 */
	private void startSnap() {
		mScroller.forceFinished(true);
		mLastScrollerY = 0;
		// Scrolls by minus the rounded offset so the wheel ends on the row: an offset of 13
		// scrolls -13 px over 300 ms.
		mScroller.startScroll(0, 0, 0, -Math.round(mScrollOffset), SNAP_DURATION);
		mHandler.removeCallbacks(mScrollRunnable);
		mHandler.post(mScrollRunnable);
	}

	private void startFling(int velocityY) {
		mScroller.forceFinished(true);
		mLastScrollerY = 0;
		// The fling starts at 0 and onScrollStep only uses differences between positions. The huge
		// bounds leave the fling practically unbounded.
		mScroller.fling(0, 0, 0, velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
		mHandler.removeCallbacks(mScrollRunnable);
		mHandler.post(mScrollRunnable);
	}

	private void onScrollStep() {
		if (mTouching) {
			return;
		}
		boolean running = mScroller.computeScrollOffset();
		int y = mScroller.getCurrY();
		int delta = y - mLastScrollerY;
		mLastScrollerY = y;
		// A zero delta skips doScroll and counts as not at the edge.
		boolean atEdge = delta != 0 && doScroll(delta);
		// Frames keep being posted while the Scroller runs and no edge is hit. When a fling ends
		// or hits an edge, any leftover offset starts a snap. When a snap finishes with a rounded
		// offset of 0, the offset is set exactly to 0.
		if (running && !atEdge && !mScroller.isFinished()) {
			mHandler.postDelayed(mScrollRunnable, FRAME_DELAY);
		} else if (Math.round(mScrollOffset) != 0) {
			startSnap();
		} else {
			mScrollOffset = 0;
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false for a disabled or empty wheel leaves the touch to other views.
		if (!isEnabled() || getItemsCount() <= 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouching = true;
			// Touch-down stops a running fling or snap but keeps the offset, so the drag continues
			// from where the wheel stopped.
			mHandler.removeCallbacks(mScrollRunnable);
			mScroller.forceFinished(true);
			mLastTouchY = event.getY();
			if (getParent() != null) {
				// Stops parents such as scroll views from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			doScroll(event.getY() - mLastTouchY);
			mLastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouching = false;
			// Velocity in px per second, capped at the system maximum fling speed.
			mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
			int velocityY = (int) mVelocityTracker.getYVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			// A cancel always snaps; only an UP faster than the system minimum fling speed starts
			// a fling.
			if (event.getAction() == MotionEvent.ACTION_UP
					&& Math.abs(velocityY) > mMinFlingVelocity) {
				startFling(velocityY);
			} else {
				startSnap();
			}
			break;
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removes queued frames so the Handler keeps no work for a detached view, and rests the
		// wheel on the current item.
		mHandler.removeCallbacks(mScrollRunnable);
		mScroller.forceFinished(true);
		mScrollOffset = 0;
	}

	/**
	 * 数值区的宽度 (不含 label)
	 */
	private float getValueWidth() {
		int maxLength = mAdapter == null ? 0 : mAdapter.getMaximumLength();
		// Width budget is the adapter's maximum length in widths of "0"; 4 characters at 13 px
		// each give 52 px.
		return maxLength * mValuePaint.measureText("0");
	}

	private float getLabelWidth() {
		return mLabel == null || mLabel.length() == 0 ? 0 : mLabelPaint.measureText(mLabel);
	}

	private float getLabelGap() {
		// The gap between value and label is a quarter of the value text size, and 0 when there is
		// no label.
		return mLabel == null || mLabel.length() == 0 ? 0 : mValuePaint.getTextSize() / 4;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int itemHeight = getItemHeight();
		// Adds half a row of side room: 52 px of values, no label and 43 px rows give ceil(52 +
		// 21.5) = 74 px, plus padding.
		int width = (int) Math.ceil(getValueWidth() + getLabelGap() + getLabelWidth()
				+ itemHeight / 2f) + getPaddingLeft() + getPaddingRight();
		int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		width = Math.max(width, getSuggestedMinimumWidth());
		height = Math.max(height, getSuggestedMinimumHeight());
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		int itemHeight = getItemHeight();
		// Rows are placed relative to the vertical centre of the padded area, where row 0 (the
		// current item) sits.
		float centerY = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom()) / 2f;

		// 中间选中行
		if (mCenterSelectDrawable != null) {
			mCenterSelectDrawable.setBounds(0, (int) (centerY - itemHeight / 2f), width,
					(int) (centerY + itemHeight / 2f));
			mCenterSelectDrawable.draw(canvas);
		}

		int count = getItemsCount();
		if (count <= 0) {
			return;
		}
		float valueWidth = getValueWidth();
		float labelSpace = getLabelGap() + getLabelWidth();
		// 数值和 label 一起居中
		float valueCenterX = getPaddingLeft()
				+ (width - getPaddingLeft() - getPaddingRight() - labelSpace) / 2f;
		Paint.FontMetrics fm = mValuePaint.getFontMetrics();
		// Shift from a row's centre to its text baseline, so each value is centred vertically in
		// its row.
		float baselineShift = -(fm.ascent + fm.descent) / 2f;
		int baseColor = mValuePaint.getColor();
		// The unsigned shift takes the colour's top byte. The colour is restored after the loop
		// because setAlpha changes the shared paint.
		int baseAlpha = baseColor >>> 24;

		canvas.save();
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(),
				height - getPaddingBottom());
		// Draws one row past the five visible rows on each side (i from -3 to 3), so rows sliding
		// in during a scroll are already painted.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = mCurrentItem + i;
			if (mCyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = mAdapter.getItem(index);
			if (text == null) {
				continue;
			}
			float y = centerY + i * itemHeight + mScrollOffset;
			// 离中线越远越淡
			float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (half + 0.5f)));
			int alpha = (int) (baseAlpha * (1f - 0.7f * distance));
			mValuePaint.setAlpha(alpha);
			canvas.drawText(text, valueCenterX, y + baselineShift, mValuePaint);
		}
		mValuePaint.setColor(baseColor);
		canvas.restore();

		// label 在当前值的右边
		if (labelSpace > 0) {
			Paint.FontMetrics lfm = mLabelPaint.getFontMetrics();
			// The label stays fixed beside the centre row and does not scroll with the values.
			canvas.drawText(mLabel, valueCenterX + valueWidth / 2f + getLabelGap(),
					centerY - (lfm.ascent + lfm.descent) / 2f, mLabelPaint);
		}
	}
}
