/*
 * Contract to configure a list's header view or set its section by position.
 */
package com.cyderix.shou.common.base;

public interface IPinnedHeaderListView {

    void configureHeaderView(int position);

    void setSpecifiedSection(int position);
}
