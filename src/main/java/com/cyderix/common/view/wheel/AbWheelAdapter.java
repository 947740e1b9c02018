/*
 * Indexed string source exposing an item count and a maximum item length.
 */
package com.cyderix.common.view.wheel;

public interface AbWheelAdapter {

    String getItem(int index);

    int getItemsCount();

    int getMaximumLength();
}
