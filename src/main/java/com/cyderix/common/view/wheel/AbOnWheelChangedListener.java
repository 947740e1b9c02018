/*
 * Callback receiving a wheel together with its old and new integer values.
 */
package com.cyderix.common.view.wheel;

public interface AbOnWheelChangedListener {

    void onChanged(AbWheelView wheel, int oldValue, int newValue);
}
