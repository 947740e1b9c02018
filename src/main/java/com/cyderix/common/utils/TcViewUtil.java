/*
 * Measures a view that has not been laid out yet, building width and height specs from its layout
 * params, so its measured size can be read before it is shown.
 */
package com.cyderix.common.utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * 控件工具
 */
public class TcViewUtil {

	/**
	 * 测量还没有显示的控件 之后可以读 getMeasuredWidth/getMeasuredHeight
	 */
	public static void measureView(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// The parent spec is 0 (UNSPECIFIED, size 0). A fixed width becomes EXACTLY that size;
		// MATCH_PARENT and WRAP_CONTENT are measured unconstrained.
		int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
		int heightSpec;
		// Only a positive fixed height is exact; 0, MATCH_PARENT and WRAP_CONTENT are all measured
		// with no height limit.
		if (lp.height > 0) {
			heightSpec = View.MeasureSpec.makeMeasureSpec(lp.height,
					View.MeasureSpec.EXACTLY);
		} else {
			heightSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
		}
		view.measure(widthSpec, heightSpec);
	}
}
