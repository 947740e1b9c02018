/*
 * Inflates a dialog layout with a title, content text, two input fields and two buttons into this
 * RelativeLayout, and gives setters to fill them. Both constructors call init, which caches the
 * child views, so the setters work as soon as the view exists. Each int overload turns a string
 * resource into text with Context.getString and hands it to the String overload. Every setter does
 * nothing, or returns null, when its view is missing from the inflated layout. Empty text hides
 * the title or content, and each button call makes that button visible again.
 */
package com.cyderix.shou.common.render.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyderix.shou.R;

public class MCommonDialogView  extends RelativeLayout{

    /**
     * Used for inflating the layout and resolving string resource ids.
     */
    private Context mContext;

    private TextView mCommonDialogTitle;            //标题

    private TextView mCommonDialogContent;          //内容

    private EditText mCommonDialogEdit1;            //输入框1

    private EditText mCommonDialogEdit2;            //输入框2

    private Button mCommonDialogLeftBtn;           //左边按钮

    private Button mCommonDialogRightBtn;          //右边按钮

    /**
     * 由标题、内容、两个输入框、左边按钮和右边按钮构成
     *
     * @param context
     */
    public MCommonDialogView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public MCommonDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * 初始化控件，findViewById
     */
    public void init() {
        // With this view as root, the children are attached here and the returned view is this
        // layout, so findViewById searches the inflated tree.
        View v = LayoutInflater.from(mContext).inflate(R.layout.tc_common_dialog, this);
        mCommonDialogTitle = (TextView) v.findViewById(R.id.tc_common_dialog_title);
        mCommonDialogContent = (TextView) v.findViewById(R.id.tc_common_dialog_content);
        mCommonDialogEdit1 = (EditText) v.findViewById(R.id.tc_common_dialog_edit1);
        mCommonDialogEdit2 = (EditText) v.findViewById(R.id.tc_common_dialog_edit2);
        // The left button is bound to the cancel id and the right button to the submit id.
        mCommonDialogLeftBtn = (Button) v.findViewById(R.id.tc_common_dialog_cancel);
        mCommonDialogRightBtn = (Button) v.findViewById(R.id.tc_common_dialog_submit);
    }


    /**
     * 设置标题
     * @param titleId       值的id
     */
    public void initDialogTitle(int titleId) {
        // An id with no string resource makes getString throw Resources.NotFoundException.
        initDialogTitle(mContext.getString(titleId));
    }

    /**
     * 初始化title
     * 如果值为空，则隐藏，否则显示并且给值
     * @param title         值本身
     */
    public void initDialogTitle(String title) {
        if (mCommonDialogTitle != null) {
            // TextUtils.isEmpty is true for null or "", so a title of " " is still shown.
            boolean isEmpty = TextUtils.isEmpty(title);
            if (isEmpty) {
                mCommonDialogTitle.setVisibility(View.GONE);
            } else {
                // Brings back a title that an earlier empty call hid with GONE.
                if (mCommonDialogTitle.getVisibility() != View.VISIBLE) {
                    mCommonDialogTitle.setVisibility(View.VISIBLE);
                }
                mCommonDialogTitle.setText(title);
            }
        }
    }

    /**
     * 初始化内容
     * @param contentId
     */
    public void initDialogContent(int contentId) {
        initDialogContent(mContext.getString(contentId));
    }

    /**
     * 初始化内容
     * @param content
     */
    public void initDialogContent(String content) {
        if (mCommonDialogContent != null) {
            boolean isEmpty = TextUtils.isEmpty(content);
            // As with the title, null or "" hides the content view entirely so it takes no space.
            if (isEmpty) {
                mCommonDialogContent.setVisibility(View.GONE);
            } else {
                if (mCommonDialogContent.getVisibility() != View.VISIBLE) {
                    mCommonDialogContent.setVisibility(View.VISIBLE);
                }
                mCommonDialogContent.setText(content);
            }
        }
    }

    /**
     * 初始化左边按钮
     * @param stringId
     * @param backgroundId
     * @param mClickListener
     * @return
     */
    public View initLeftButton(int stringId, int backgroundId, View.OnClickListener mClickListener){
        return initLeftButton(mContext.getString(stringId), backgroundId, mClickListener);
    }

    /**
     * 初始化左边按钮
     * @param stringId
     * @param mClickListener
     * @return
     */
    public View initLeftButton(int stringId, View.OnClickListener mClickListener) {
    	 // -1 tells the full overload to leave the button's current background unchanged.
    	 return initLeftButton(mContext.getString(stringId), -1, mClickListener);
    }

    /**
     * 初始化左边按钮
     * @param string
     * @param mClickListener
     * @return
     */
    public View initLeftButton(String string, View.OnClickListener mClickListener) {
   	 return initLeftButton(string, -1, mClickListener);
   }
    
    /**
     * 初始化左边按钮
     * 如果当前隐藏，则显示
     * 设置名字
     * 设置监听
     * 设置背景
     * @param string         按钮文字
     * @param backgroundId   按钮背景，-1时不设置
     * @param mClickListener 点击事件
     * @return 左边按钮，控件不存在时为null
     */
    public View initLeftButton(String string, int backgroundId, View.OnClickListener mClickListener) {
        if (mCommonDialogLeftBtn != null) {
            if (mCommonDialogLeftBtn.getVisibility() != View.VISIBLE) {
                mCommonDialogLeftBtn.setVisibility(View.VISIBLE);
            }
            mCommonDialogLeftBtn.setText(string);
            // A null listener keeps whatever listener was set before; it is not cleared.
            if (mClickListener != null) {
                mCommonDialogLeftBtn.setOnClickListener(mClickListener);
            }
            // Only ids other than -1 replace the background.
            if (backgroundId != -1) {
                mCommonDialogLeftBtn.setBackgroundResource(backgroundId);
            }
            // The Button is returned so the caller can adjust it further.
            return mCommonDialogLeftBtn;
        }
        return null;
    }

    /**
     * Declared as TextView because Button extends TextView; same behaviour as the left button
     * overloads.
     */
    public TextView initRightButton(int stringId, View.OnClickListener mClickListener) {
    	return initRightButton(mContext.getString(stringId), -1, mClickListener);
    }
    
    public TextView initRightButton(int stringId, int backgroundId, View.OnClickListener mClickListener) {
    	return initRightButton(mContext.getString(stringId), backgroundId, mClickListener);
    }
    
    /**
     * 初始化右边按钮控件的地方
     * 其他部分和左边的基本一致
     * @param string
     * @param backgroundId
     * @param mClickListener
     * @return
     */
    public TextView initRightButton(String string, int backgroundId, View.OnClickListener mClickListener) {

        if (mCommonDialogRightBtn != null) {
            if (mCommonDialogRightBtn.getVisibility() != View.VISIBLE) {
                mCommonDialogRightBtn.setVisibility(View.VISIBLE);
            }
            mCommonDialogRightBtn.setText(string);
            if (mClickListener != null) {
                mCommonDialogRightBtn.setOnClickListener(mClickListener);
            }
            if (backgroundId != -1) {
                mCommonDialogRightBtn.setBackgroundResource(backgroundId);
            }
            return mCommonDialogRightBtn;
        }
        return null;
    }

    /**
     * 对外 获取输入框
     * @param isFirst 区分是第一个输入框，还是第二个输入框
     * @return
     */
    public EditText getCommonDialogInput(boolean isFirst){
        // true gives the first input, false the second; either can be null if the layout lacks
        // that id.
        return isFirst?mCommonDialogEdit1:mCommonDialogEdit2;
    }
}
