package com.cyderix.shou.common.base;

import android.view.View;

/**
 * The adapter class of the PinnedHeaderListView.
 */
public interface IPinnedHeaderAdapter {

    /**
     * The three values getPinnedHeaderState returns: header hidden, shown in place, or pushed up.
     */
    public static final int PINNED_HEADER_GONE = 0;

    public static final int PINNED_HEADER_VISIBLE = 1;

    public static final int PINNED_HEADER_PUSHED_UP = 2;

    /**
     * Computes an integer indicating how the header view should be rendered.
     */
    int getPinnedHeaderState(int position);

    void configurePinnedHeader(View header, int position, int alpha);

}
