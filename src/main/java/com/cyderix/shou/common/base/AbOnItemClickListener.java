/*
 * Callback contract that receives the position of an item that was clicked.
 */
package com.cyderix.shou.common.base;

/**
 * 描述：Item被点击监听器
 */
public interface AbOnItemClickListener {

    void onClick(int position);

}
