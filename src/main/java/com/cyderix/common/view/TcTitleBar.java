/*
 * Horizontal title bar built in code. initView creates, left to right, a back view, a left text, a
 * title that takes the remaining width, and a right-side container. Callers change it through the
 * getters and setters, which only act on these children. The back view stays GONE until setLogo
 * gives it an icon. Tapping it finishes the hosting Activity when the view's context is an
 * Activity.
 */
package com.cyderix.common.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 标题栏 [logo(返回)][左侧文字][标题][右侧布局]
 * 
 * <p>
 * logo 在 setLogo 之后才显示, 点击 logo 关闭所在的 Activity.
 */
public class TcTitleBar extends LinearLayout {

	private static final int DEFAULT_HEIGHT_DIP = 48;

	private static final int DEFAULT_TITLE_SIZE_SP = 20;

	private TextView mLogoView;

	private TextView mLeftTextView;

	private TextView mTitleTextButton;

	private LinearLayout mRightLayout;

	public TcTitleBar(Context context) {
		this(context, null);
	}

	public TcTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// 48 dip is only a minimum; taller children can still make the bar taller.
		setMinimumHeight(dip2px(DEFAULT_HEIGHT_DIP));
		int padding = dip2px(8);

		mLogoView = new TextView(context);
		mLogoView.setPadding(padding, 0, padding, 0);
		mLogoView.setGravity(Gravity.CENTER_VERTICAL);
		mLogoView.setText("返回");
		mLogoView.setTextColor(Color.WHITE);
		mLogoView.setVisibility(View.GONE);
		// If getContext() is a wrapper such as a ContextThemeWrapper rather than the Activity
		// itself, the instanceof test fails and the tap does nothing.
		mLogoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 返回: 关闭所在页面
				if (getContext() instanceof Activity) {
					((Activity) getContext()).finish();
				}
			}
		});
		addView(mLogoView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT));

		mLeftTextView = new TextView(context);
		mLeftTextView.setTextColor(Color.WHITE);
		mLeftTextView.setGravity(Gravity.CENTER_VERTICAL);
		mLeftTextView.setPadding(padding, 0, padding, 0);
		addView(mLeftTextView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT));

		mTitleTextButton = new TextView(context);
		mTitleTextButton.setTextColor(Color.WHITE);
		mTitleTextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TITLE_SIZE_SP);
		mTitleTextButton.setGravity(Gravity.CENTER);
		mTitleTextButton.setSingleLine(true);
		mTitleTextButton.setEllipsize(TextUtils.TruncateAt.END);
		// Width 0 with weight 1 gives the title whatever space the side views leave. Long titles
		// are ellipsized instead of pushing the right layout off screen.
		addView(mTitleTextButton, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

		mRightLayout = new LinearLayout(context);
		mRightLayout.setOrientation(LinearLayout.HORIZONTAL);
		mRightLayout.setGravity(Gravity.CENTER_VERTICAL);
		addView(mRightLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT));
	}

	private int dip2px(float dip) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 8 dip at density 1.33 is
		// 10.64, which gives 11.
		return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
	}

	public TextView getLeftTextView() {
		return mLeftTextView;
	}

	public TextView getTitleTextButton() {
		return mTitleTextButton;
	}

	public LinearLayout getRightLayout() {
		return mRightLayout;
	}

	public void addRightView(View v) {
		// Views are appended after any already present, so call clearRightView first when
		// rebuilding the right side.
		mRightLayout.addView(v);
	}

	public void clearRightView() {
		mRightLayout.removeAllViews();
	}

	public void setTitleBarBackground(int resId) {
		setBackgroundResource(resId);
	}

	public void setTitleText(String text) {
		mTitleTextButton.setText(text);
	}

	public void setTitleTextBold(boolean bold) {
		mTitleTextButton.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}

	/**
	 * @param size
	 *            字号 单位 sp
	 */
	public void setTitleTextSize(int size) {
		mTitleTextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	/**
	 * 显示 logo (返回按钮)
	 */
	public void setLogo(int resId) {
		// The icon goes left of the existing text, so both show. Passing 0 removes the icon but
		// still makes the view visible.
		mLogoView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
		mLogoView.setVisibility(View.VISIBLE);
	}
}
