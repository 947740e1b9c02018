/*
 * Abstract base for sectioned list adapters. initSectionIndexer builds a table of start positions
 * from per-section row counts. The SectionIndexer methods delegate to that table, and return an
 * empty array or -1 before it is set. As the list's scroll listener it passes the first visible
 * position to an IPinnedHeaderListView. That list then calls back getPinnedHeaderState and
 * configurePinnedHeader to decide how the floating section header looks. Subclasses still supply
 * the rows and their views.
 */
package com.cyderix.shou.common.adapter;

import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyderix.shou.R;
import com.cyderix.shou.common.base.IPinnedHeaderAdapter;
import com.cyderix.shou.common.base.IPinnedHeaderListView;

/**
 * 分组列表适配器基类: 分组索引 + 固定在顶部的分组标题 (PinnedHeaderListView).
 * 它同时是列表的滚动监听, 让顶部标题跟着第一行所在的分组变化.
 */
public abstract class MyBaseAdapter extends BaseAdapter implements SectionIndexer,
        AbsListView.OnScrollListener, IPinnedHeaderAdapter {

    /**
     * 分组索引 initSectionIndexer 之前为空
     */
    protected SectionIndexer mIndexer;

    /**
     * @param sections
     *            分组名称
     * @param counts
     *            每组的行数, 与 sections 按下标对应. {A,B,C},{2,3,2} 的起始位置为 0,2,5
     */
    public void initSectionIndexer(String[] sections, int[] counts) {
        mIndexer = new MySectionIndexer(sections, counts);
    }

    @Override
    public Object[] getSections() {
        return mIndexer == null ? new Object[0] : mIndexer.getSections();
    }

    @Override
    public int getPositionForSection(int section) {
        return mIndexer == null ? -1 : mIndexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mIndexer == null ? -1 : mIndexer.getSectionForPosition(position);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Only has an effect when this adapter is set as the scroll listener of a list that
        // implements IPinnedHeaderListView.
        if (view instanceof IPinnedHeaderListView) {
            ((IPinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public int getPinnedHeaderState(int position) {
        if (mIndexer == null || position < 0 || getCount() == 0) {
            return PINNED_HEADER_GONE;
        }
        int section = getSectionForPosition(position);
        if (section < 0) {
            return PINNED_HEADER_GONE;
        }
        // 本组最后一行: 标题被下一组的标题推上去
        int nextSectionPosition = getPositionForSection(section + 1);
        // Only the row just before the next section's start pushes the header up: with starts
        // 0,2,5 that is rows 1 and 4. The last section never does, because getPositionForSection
        // returns -1 past the end.
        if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
            return PINNED_HEADER_PUSHED_UP;
        }
        return PINNED_HEADER_VISIBLE;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        int section = getSectionForPosition(position);
        if (header == null || section < 0) {
            return;
        }
        // The header layout must hold a TextView with id shortName; the alpha argument is not read
        // here.
        TextView shortName = (TextView) header.findViewById(R.id.shortName);
        if (shortName != null) {
            shortName.setText((String) getSections()[section]);
        }
    }

    /**
     * 按每组行数计算起始位置的分组索引
     */
    private static class MySectionIndexer implements SectionIndexer {

        private final String[] mSections;

        /**
         * 每组的起始位置
         */
        private final int[] mPositions;

        MySectionIndexer(String[] sections, int[] counts) {
            // Starts are running sums of the counts: {2,3,2} gives {0,2,5}. Sections beyond the
            // length of counts add no rows, so they all start at the total.
            mSections = sections == null ? new String[0] : sections;
            int length = counts == null ? 0 : Math.min(mSections.length, counts.length);
            mPositions = new int[mSections.length];
            int position = 0;
            for (int i = 0; i < mSections.length; i++) {
                mPositions[i] = position;
                if (i < length) {
                    position += counts[i];
                }
            }
        }

        @Override
        public Object[] getSections() {
            return mSections;
        }

        @Override
        public int getPositionForSection(int section) {
            if (section < 0 || section >= mSections.length) {
                return -1;
            }
            return mPositions[section];
        }

        /**
         * 起始位置不大于 position 的最后一组 (行数为 0 的组被跳过)
         */
        @Override
        public int getSectionForPosition(int position) {
            if (position < 0 || mPositions.length == 0 || position < mPositions[0]) {
                return -1;
            }
            int low = 0;
            int high = mPositions.length - 1;
            // Binary search for the last start that is at or below position. Rounding mid up keeps
            // the loop from stalling when high = low + 1. With starts {0,2,5}, position 4 gives 1
            // and position 9 gives 2, since there is no upper bound. Empty sections share a start
            // with the next section, so the later section wins.
            while (low < high) {
                int mid = (low + high + 1) >>> 1;
                if (mPositions[mid] <= position) {
                    low = mid;
                } else {
                    high = mid - 1;
                }
            }
            return low;
        }
    }
}
