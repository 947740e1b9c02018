/*
 * Vertical container with a pull-to-refresh header above a ScrollOverListView, plus a load-more
 * footer inside the list. A negative top margin equal to the header's height hides it. The list's
 * over-scroll callbacks move that margin and step mHeaderState through idle, pull, release and
 * refreshing, and letting go in release calls onRefresh. Load-more starts from a footer tap or,
 * when enabled, from scrolling near the end, and flags allow only one request at a time. Callers
 * end each request with notifyDidRefresh, notifyDidDataLoad or notifyDidLoadMore, which reset the
 * state and the footer.
 */
package com.cyderix.shou.common.render.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyderix.shou.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新、底部加载更多的列表容器. 上面是隐藏的刷新头, 下面是 ScrollOverListView
 */
public class PullDownView extends LinearLayout implements
		ScrollOverListView.OnScrollOverListener {

	/**
	 * 刷新和加载更多的回调
	 */
	public interface OnPullDownListener {
		void onRefresh();

		void onLoadMore();
	}

	/** 刷新头的状态: 隐藏, 下拉中, 松开可刷新, 刷新中 */
	private static final int HEADER_IDLE = 0;
	private static final int HEADER_PULL = 1;
	private static final int HEADER_RELEASE = 2;
	private static final int HEADER_REFRESHING = 3;

	private View mHeaderView;
	private TextView mHeaderTextView;
	private TextView mHeaderDateView;
	private View mHeaderLoadingView;
	private View mHeaderArrowView;

	private View mFooterView;
	private TextView mFooterTextView;
	private View mFooterLoadingView;

	private ScrollOverListView mListView;

	private OnPullDownListener mOnPullDownListener;

	/**
	 * Header height in px from resources; both the hidden margin and the release threshold are
	 * measured against it.
	 */
	private int mHeaderHeight;
	private int mHeaderState = HEADER_IDLE;

	/**
	 * 是否可以加载更多 (显示底部)
	 */
	private boolean isLoadMoreEnabled = false;
	/**
	 * True from loadMore until a notify call. Meanwhile it blocks further loads and the start of a
	 * pull.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Set by notifyDidLoadMore(true) and cleared only when a pull refresh starts.
	 */
	private boolean isNoMore = false;

	/**
	 * 滑到距底部 mAutoFetchIndex 行以内时自动加载更多
	 */
	private boolean isAutoFetchMore = false;
	private int mAutoFetchIndex = 0;

	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeaderHeight = getResources().getDimensionPixelSize(
				R.dimen.pulldown_headerview_height);
		mHeaderView = inflater.inflate(R.layout.pulldown_header, this, false);
		mHeaderTextView = (TextView) mHeaderView
				.findViewById(R.id.pulldown_header_text);
		mHeaderDateView = (TextView) mHeaderView
				.findViewById(R.id.pulldown_header_date);
		mHeaderLoadingView = mHeaderView
				.findViewById(R.id.pulldown_header_loading);
		mHeaderArrowView = mHeaderView.findViewById(R.id.pulldown_header_arrow);
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight);
		// A negative margin equal to the height puts the whole header above the visible area.
		headerParams.topMargin = -mHeaderHeight;
		addView(mHeaderView, headerParams);

		mListView = new ScrollOverListView(context);
		mListView.setOnScrollOverListener(this);
		mListView.setOnScrollListener(mOnScrollListener);
		// Height 0 with weight 1 gives the list all space below the header.
		addView(mListView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		// 底部要在调用者 setAdapter 之前加上
		mFooterView = inflater.inflate(R.layout.pulldown_footer, mListView,
				false);
		mFooterTextView = (TextView) mFooterView
				.findViewById(R.id.pulldown_footer_text);
		mFooterLoadingView = mFooterView
				.findViewById(R.id.pulldown_footer_loading);
		mFooterView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		// Not selectable, so it is not treated as a list item; taps reach it through its own click
		// listener.
		mListView.addFooterView(mFooterView, null, false);

		setHeaderState(HEADER_IDLE);
		updateFooter();
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		mOnPullDownListener = listener;
	}

	public ScrollOverListView getListView() {
		return mListView;
	}

	public void enableAutoFetchMore(boolean enable, int index) {
		isAutoFetchMore = enable;
		mAutoFetchIndex = index;
	}

	public void enableLoadMore(boolean enable) {
		isLoadMoreEnabled = enable;
		if (!enable) {
			isLoadingMore = false;
		}
		updateFooter();
	}

	/**
	 * 数据第一次加载后调用, 恢复到空闲状态
	 */
	public void notifyDidDataLoad(boolean isNoData) {
		// isNoData is not read here. Unlike notifyDidRefresh, this does not stamp the update time.
		isLoadingMore = false;
		setHeaderState(HEADER_IDLE);
		updateFooter();
	}

	/**
	 * 刷新 (或任一次加载) 完成
	 */
	public void notifyDidRefresh(boolean isNoData) {
		// Only a refresh started by a pull stamps the time shown on the header.
		if (mHeaderState == HEADER_REFRESHING) {
			mHeaderDateView.setText(getResources().getString(
					R.string.app_list_header_refresh_last_update)
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
							.format(new Date()));
			mHeaderDateView.setVisibility(View.VISIBLE);
		}
		setHeaderState(HEADER_IDLE);
		isLoadingMore = false;
		updateFooter();
	}

	/**
	 * 加载更多完成
	 * 
	 * @param noMore
	 *            已经加载全部
	 */
	public void notifyDidLoadMore(boolean noMore) {
		isLoadingMore = false;
		isNoMore = noMore;
		updateFooter();
	}

	private void loadMore() {
		// Footer taps and auto-fetch both come through here. The guards drop calls while a load or
		// refresh runs, and after the last page.
		if (!isLoadMoreEnabled || isLoadingMore || isNoMore
				|| mHeaderState == HEADER_REFRESHING) {
			return;
		}
		// Set before the listener runs, so any loadMore call made during onLoadMore returns at the
		// guard.
		isLoadingMore = true;
		updateFooter();
		if (mOnPullDownListener != null) {
			mOnPullDownListener.onLoadMore();
		}
	}

	private void updateFooter() {
		if (!isLoadMoreEnabled) {
			// 两个子控件都隐藏时底部高度为 0
			mFooterTextView.setVisibility(View.GONE);
			mFooterLoadingView.setVisibility(View.GONE);
			return;
		}
		mFooterTextView.setVisibility(View.VISIBLE);
		if (isLoadingMore) {
			mFooterTextView.setText(R.string.app_list_footer_more_ing);
			mFooterLoadingView.setVisibility(View.VISIBLE);
		} else if (isNoMore) {
			mFooterTextView.setText(R.string.app_list_footer_more_over);
			mFooterLoadingView.setVisibility(View.GONE);
		} else {
			mFooterTextView.setText(R.string.app_list_footer_more);
			mFooterLoadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Fires on every scroll frame, so loadMore's guards keep it from starting repeated loads.
	 */
	private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// totalItemCount includes the footer: with 20 rows plus the footer and an index of 3,
			// loading starts once first + visible reaches 18. totalItemCount > 1 skips a list that
			// holds only the footer.
			if (isAutoFetchMore && visibleItemCount > 0
					&& totalItemCount > 1
					&& firstVisibleItem + visibleItemCount >= totalItemCount
							- mAutoFetchIndex) {
				loadMore();
			}
		}
	};

	private int getHeaderMargin() {
		return ((LinearLayout.LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	private void setHeaderMargin(int margin) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeaderView
				.getLayoutParams();
		params.topMargin = margin;
		// Setting the params again makes the changed margin trigger a new layout.
		mHeaderView.setLayoutParams(params);
	}

	private void setHeaderState(int state) {
		mHeaderState = state;
		// Only idle and refreshing set the margin; in pull and release, moveHeader owns it.
		switch (state) {
		case HEADER_IDLE:
			setHeaderMargin(-mHeaderHeight);
			mHeaderTextView.setText(R.string.app_list_header_refresh_down);
			mHeaderArrowView.setVisibility(View.VISIBLE);
			mHeaderArrowView.setRotation(0);
			mHeaderLoadingView.setVisibility(View.GONE);
			break;
		case HEADER_PULL:
			mHeaderTextView.setText(R.string.app_list_header_refresh_down);
			mHeaderArrowView.setVisibility(View.VISIBLE);
			mHeaderArrowView.setRotation(0);
			mHeaderLoadingView.setVisibility(View.GONE);
			break;
		case HEADER_RELEASE:
			mHeaderTextView.setText(R.string.app_list_header_refresh_up);
			mHeaderArrowView.setVisibility(View.VISIBLE);
			mHeaderArrowView.setRotation(180);
			mHeaderLoadingView.setVisibility(View.GONE);
			break;
		case HEADER_REFRESHING:
			setHeaderMargin(0);
			mHeaderTextView.setText(R.string.app_list_header_refreshing);
			mHeaderArrowView.setVisibility(View.GONE);
			mHeaderLoadingView.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public boolean onListViewTopAndPullDown(int delta) {
		// A pull only starts from idle and not while loading more; returning false leaves the
		// motion to the list.
		if (mHeaderState != HEADER_IDLE || isLoadingMore) {
			return false;
		}
		setHeaderState(HEADER_PULL);
		moveHeader(delta);
		return true;
	}

	@Override
	public boolean onMotionMove(MotionEvent ev, int delta) {
		if (mHeaderState != HEADER_PULL && mHeaderState != HEADER_RELEASE) {
			return false;
		}
		moveHeader(delta);
		// Once pushed fully back up, the state returns to idle so the list scrolls normally again.
		if (getHeaderMargin() <= -mHeaderHeight) {
			// 推回到顶部, 还给列表滚动
			setHeaderState(HEADER_IDLE);
		}
		return true;
	}

	/**
	 * 头部跟随手指, 移动距离减半
	 */
	private void moveHeader(int delta) {
		// The header moves half the finger distance: a 120 px drag moves it 60 px. Crossing margin
		// 0 flips between pull and release.
		int margin = getHeaderMargin() + delta / 2;
		if (margin < -mHeaderHeight) {
			margin = -mHeaderHeight;
		}
		setHeaderMargin(margin);
		if (margin >= 0 && mHeaderState == HEADER_PULL) {
			setHeaderState(HEADER_RELEASE);
		} else if (margin < 0 && mHeaderState == HEADER_RELEASE) {
			setHeaderState(HEADER_PULL);
		}
	}

	@Override
	public boolean onMotionUp(MotionEvent ev) {
		// Release starts a refresh and pins the header at margin 0 until notifyDidRefresh.
		// isNoMore is reset so loading more works again after the refresh.
		if (mHeaderState == HEADER_RELEASE) {
			setHeaderState(HEADER_REFRESHING);
			isNoMore = false;
			if (mOnPullDownListener != null) {
				mOnPullDownListener.onRefresh();
			}
			return true;
		} else if (mHeaderState == HEADER_PULL) {
			// Letting go before the threshold hides the header without refreshing.
			setHeaderState(HEADER_IDLE);
			return true;
		}
		return false;
	}
}
