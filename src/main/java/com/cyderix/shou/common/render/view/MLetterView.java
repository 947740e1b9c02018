package com.cyderix.shou.common.render.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyderix.shou.common.base.ILetterChangedListener;
import com.cyderix.shou.global.TcApplication;

/**
 *@ClassName: MLetterView 
 *@Description: 字母控件
 */
public class MLetterView extends View {
	private ILetterChangedListener onTouchingLetterChangedListener;
	/** 字符*/
	private String[] INDEXINDICATOR = { "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z" };
	/** 选中字母位置*/
	private int choosePosition = -1;
	/** 是否显示背景*/
	private boolean showBkg = false;
	/** 背景颜色*/
	private final static String BGCOLOR = "#40000000"; 
	/** 选中字体颜色*/
	private final static String BFCOLOR = "#ff3399ff";
	/** 宽*/
	private int mWidth = -1;
	/** 高*/
	private int mHeight = -1;
	/** 单个字符高度*/
	private int mSingleHeight = -1;
	/** 字体大小*/
	private final static float FONTSIZE = TcApplication.getSize(15);
	/**
	 * Created in onLayout, so onDraw relies on at least one layout pass having run first.
	 */
	private Paint paint = null;
	
	/**
	 * @param context
	 */
	public MLetterView(Context context) {
		super(context);
	}
	
	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public MLetterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * @param context
	 * @param attrs
	 */
	public MLetterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 获取索引字符
	 * @return the iNDEXINDICATOR
	 */
	public String[] getINDEXINDICATOR() {
		return INDEXINDICATOR;
	}

	/**
	 * 设置索引字符
	 * @param iNDEXINDICATOR the iNDEXINDICATOR to set
	 */
	public void setINDEXINDICATOR(String[] iNDEXINDICATOR) {
		INDEXINDICATOR = iNDEXINDICATOR;
	}

	/* (non-Javadoc)
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		//初始化宽
		if (changed) {
			mWidth = getWidth();		
		}
		//初始化高
		if (changed) {
			mHeight = getHeight();
		}
		//初始化单个字符高度
		if (changed) {
			// Computed again whenever the view's frame changes, so a later size change reaches it;
			// setINDEXINDICATOR does not update it. Example: 520 px / 26 = 20 px per letter; integer
			// division drops the remainder. An empty array throws ArithmeticException here.
			mSingleHeight = mHeight / INDEXINDICATOR.length;
		}
		if (null == paint) {
			paint = new Paint();
		}
	}

	/**
	 * 绘制
	 * @param canvas
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//设置背景色
		if (showBkg) {
			canvas.drawColor(Color.parseColor(BGCOLOR));
		} else {
			canvas.drawColor(Color.TRANSPARENT);
		}
		//绘制
		for (int i = 0; i < INDEXINDICATOR.length; i++) {
			if(showBkg) {
				//字符白色
				paint.setColor(Color.WHITE);
			} else {
				//字符灰色
				paint.setColor(Color.GRAY);
			}
			//字体大小
			paint.setTextSize(FONTSIZE);
			//抗锯齿
			paint.setAntiAlias(true);
			//选中字符颜色
			if (i == choosePosition) {
				//选中字符色
				paint.setColor(Color.parseColor(BFCOLOR));
				//设置粗体
				paint.setFakeBoldText(true);
			}
			//索引坐标
			float xPos = (mWidth - paint.measureText(INDEXINDICATOR[i]))/2; 
			// The baseline sits at the bottom of slot i: with 20 px slots, letter 0 is drawn at
			// y=20 and letter 1 at y=40.
			float yPos = mSingleHeight * i + mSingleHeight;
			//绘制索引
			canvas.drawText(INDEXINDICATOR[i], xPos, yPos, paint);
			//初始化画笔
			paint.reset();	
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		//获取事件类型
		final int action = event.getAction();
		//点击Y坐标
		final float clickPositionY = event.getY();
		final int oldChoosePosition = choosePosition;
		final ILetterChangedListener listener = onTouchingLetterChangedListener;
		// Maps touch y onto an index. Example: y=130, height 520, 26 letters gives 6.5, truncated
		// to 6 ("G"). Touches above or below the view can give values out of range, which the
		// checks below reject.
		final int curChoosePosition = (int) ((clickPositionY / mHeight) * INDEXINDICATOR.length);
		switch (action) {
		//按下
		case MotionEvent.ACTION_DOWN:
			showBkg = true; //显示背景
			// The listener fires only when the index changes. Without a listener, nothing is
			// highlighted, but the background still shows.
			if (oldChoosePosition != curChoosePosition && listener != null) {
				if (curChoosePosition >= 0 && curChoosePosition < INDEXINDICATOR.length){
					//回调接口
					listener.onTouchingLetterChanged(INDEXINDICATOR[curChoosePosition]);
					choosePosition = curChoosePosition;
					invalidate();
				}
			}
			break;
		//离开
		case MotionEvent.ACTION_UP:
		// A parent that takes the gesture over sends a cancel in place of the up.
		case MotionEvent.ACTION_CANCEL:
			showBkg = false; //隐藏背景
			choosePosition = -1;
			invalidate();
			break;
		//移动
		case MotionEvent.ACTION_MOVE:
			if (oldChoosePosition != curChoosePosition && listener != null) {
				if (curChoosePosition >= 0 && curChoosePosition < INDEXINDICATOR.length ) {
					//回调接口
					listener.onTouchingLetterChanged(INDEXINDICATOR[curChoosePosition]);
					choosePosition = curChoosePosition;
					invalidate();
				}
			}
			break;
		}
		// Always consuming the event keeps MOVE and UP events coming after the DOWN.
		return true;
	}


	/**
	 * 事件接口
	 * @param onTouchingLetterChangedListener
	 */
	public void setOnTouchingLetterChangedListener(ILetterChangedListener onTouchingLetterChangedListener){
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}
}
