/*
 * Callback contract that receives the index letter string whenever it changes.
 */
package com.cyderix.shou.common.base;

/**
 * 事件回调：索引字母发生变化
 */
public interface ILetterChangedListener {

    void onTouchingLetterChanged(String s);

}
