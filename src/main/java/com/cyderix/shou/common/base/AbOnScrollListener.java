/*
 * Callbacks for reaching either scroll end, for scrolling stopping, and for scrolling by a
 * distance.
 */
package com.cyderix.shou.common.base;

public interface AbOnScrollListener {

    /*滚动到右边	 */
    void onScrollToRight();

    /* * 滚动到左边 */
    void onScrollToLeft();

    /* * 滚动停止 */
    void onScrollStoped();

    /* * 滚动 */
    void onScroll(int scrollDistance);
}
