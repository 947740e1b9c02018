/*
 * Serves a list of strings by index, returning null for any index outside the list, and reports a
 * maximum length that is either the fixed value given at construction or, when that value is -1,
 * the largest TcStrUtils.strLength over all items.
 */
package com.cyderix.common.view.wheel;

import com.cyderix.common.utils.TcStrUtils;

import java.util.List;

public class AbStringWheelAdapter implements AbWheelAdapter {

    public static final int DEFAULT_LENGTH = -1;

    /**
     * Held by reference, not copied, so later edits to the caller's list change what getItem and
     * getItemsCount return.
     */
    private List<String> items;

    private int length = DEFAULT_LENGTH;

    public AbStringWheelAdapter(List<String> items, int length) {

        this.items = items;
        this.length = length;
    }

    public AbStringWheelAdapter(List<String> items) {

        this(items, DEFAULT_LENGTH);
    }

    @Override
    public String getItem(int index) {

        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }

        return null;
    }

    @Override
    public int getItemsCount() {

        return items.size();
    }

    @Override
    public int getMaximumLength() {

        int maxLength;
        if (this.length != DEFAULT_LENGTH) {
            maxLength = this.length;
        } else {
            maxLength = 0;
            for (int i = 0; i < items.size(); i++) {
                int itemLength = TcStrUtils.strLength(items.get(i));
                if (maxLength < itemLength) {
                    maxLength = itemLength;
                }
            }
        }

        return maxLength;
    }
}
