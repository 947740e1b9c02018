/*
 * Callback pair taking a wheel, for scrolling start and scrolling finish.
 */
package com.cyderix.common.view.wheel;

public interface AbOnWheelScrollListener {

    void onScrollingStarted(AbWheelView wheel);

    void onScrollingFinished(AbWheelView wheel);
}
