/*
 * Callback contract that receives the index of the newly current item.
 */
package com.cyderix.shou.common.base;

public interface AbOnChangeListener {

    void onChange(int currentItem);

}
