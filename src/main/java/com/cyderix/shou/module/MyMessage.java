/*
 * Fragment for the user's message tab. Its rows open pages for intent cars, car booking, seeking
 * and selling, and any of them sends a logged-out user to LoginPage instead. onStart fills the
 * company header from the application's user. While a user is logged in and the static
 * TcApplication.has_update_look_up_tip flag is 0, onStart also issues a GET task for booking count
 * info. handleTask parses the reply on a background thread, stores a preference flag and
 * broadcasts "user_message_custom", and updateMessageState reads that extra to show or hide the
 * booking indicator view. Every navigation, preference and broadcast call gets its activity
 * through getCurContext.
 */
package com.cyderix.shou.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyderix.common.base.IEvent;
import com.cyderix.common.base.IEventHandler;
import com.cyderix.common.base.Task;
import com.cyderix.common.exception.AMarsException;
import com.cyderix.shou.R;
import com.cyderix.shou.common.base.ITabClickListener;
import com.cyderix.shou.common.util.PreferencesUtils;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.entlty.TcUser;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMessage extends Fragment implements ITabClickListener, IEventHandler {

    /**
     * Activity used for navigation, preferences and broadcasts; it is either passed to the second
     * constructor or filled in later by getCurContext.
     */
    private TcActivity mTcActivity;

    private View dingcheView;
    private ImageView messageCompanyIcon;
    private TextView messageCompanyNick;
    private TextView messageCompanyName;

    /**
     * Leaves resolution of the activity to onAttach when this leaves the field null.
     */
    public MyMessage() {
        mTcActivity = (TcActivity) getActivity();
    }

    public MyMessage(TcActivity mTcActivity) {
        this.mTcActivity = mTcActivity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Resolves the activity only when the field is still null, so an activity given to the
        // second constructor is kept.
        if (mTcActivity == null) {
            getCurContext();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views found here are cached in fields; onStart and updateMessageState check them for
        // null before use.
        View root = inflater.inflate(R.layout.my_message_layout, null);
        root.findViewById(R.id.message_yixiang).setOnClickListener(mViewClickListener);
        root.findViewById(R.id.message_dingche).setOnClickListener(mViewClickListener);
        root.findViewById(R.id.message_company_info).setOnClickListener(mViewClickListener);
        root.findViewById(R.id.message_jiqiu).setOnClickListener(mViewClickListener);
        root.findViewById(R.id.message_jishou).setOnClickListener(mViewClickListener);

        dingcheView = root.findViewById(R.id.message_dingche_view);
        messageCompanyIcon = (ImageView) root.findViewById(R.id.message_company_icon);
        messageCompanyNick = (TextView) root.findViewById(R.id.message_company_nick);
        messageCompanyName = (TextView) root.findViewById(R.id.message_company_name);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // With a user, the header shows the pressed icon, EuName and the company prefix joined
        // with EvName; without one, it shows the plain icon, a login prompt and the bare prefix.
        TcUser mTcUser = ((TcApplication) TcApplication.getInstance()).getUserInfo();
        if (mTcUser != null) {
            if (messageCompanyIcon != null) {
                messageCompanyIcon.setImageResource(R.drawable.shanghu_icon_pressed);
            }
            if (messageCompanyNick != null) {
                messageCompanyNick.setText(mTcUser.EuName);
            }
            if (messageCompanyName != null) {
                messageCompanyName.setText("所属公司：".concat(mTcUser.EvName));
            }
        } else {
            if (messageCompanyIcon != null) {
                messageCompanyIcon.setImageResource(R.drawable.shanghu_icon);
            }
            if (messageCompanyNick != null) {
                messageCompanyNick.setText("请登陆");
            }
            if (messageCompanyName != null) {
                messageCompanyName.setText("所属公司：");
            }
        }
        // The request runs only when logged in and while the static flag is 0; handleTask sets the
        // flag to 1 after parsing, so later starts skip it.
        if (((TcApplication) TcApplication.getInstance()).hasUserInfo() && TcApplication.has_update_look_up_tip == 0) {
            loadCustomConditionNewData();
        }
    }

    /**
     * Every row except company info opens LoginPage when hasUserInfo is false, and its own page
     * otherwise.
     */
    private final View.OnClickListener mViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vId = v.getId();
            switch (vId) {
                case R.id.message_yixiang://意向车辆
                    if (!((TcApplication) TcApplication.getInstance()).hasUserInfo()) {
                        getCurContext().toActivity(LoginPage.class);
                    } else {
                        getCurContext().toActivity(IntentCarsManagerPage.class);
                    }
                    break;
                case R.id.message_dingche: // 订车
                    if (!((TcApplication) TcApplication.getInstance()).hasUserInfo()) {
                        getCurContext().toActivity(LoginPage.class);
                    } else {
                        getCurContext().toActivity(CustomConditionPage.class);

                        // Visiting the booking page clears the stored flag and hides the
                        // indicator, so the mark stays until the user opens that page.
                        PreferencesUtils.setBooleanPreferences(getCurContext(), "user_config", "has_user_message_custom", false);
                        if (dingcheView != null) {
                            dingcheView.setVisibility(View.GONE);
                        }
                    }
                    break;
                case R.id.message_jiqiu:
                    if (!((TcApplication) TcApplication.getInstance()).hasUserInfo()) {
                        getCurContext().toActivity(LoginPage.class);
                    } else {
                        getCurContext().toActivity(SeekManagerPage.class);
                    }
                    break;
                case R.id.message_jishou:
                    if (!((TcApplication) TcApplication.getInstance()).hasUserInfo()) {
                        getCurContext().toActivity(LoginPage.class);
                    } else {
                        getCurContext().toActivity(SaleManagerPage.class);
                    }
                    break;
                // Company info only acts when logged out; a logged-in tap does nothing.
                case R.id.message_company_info: // 去登陆
                    if (!((TcApplication) TcApplication.getInstance()).hasUserInfo()) {
                        getCurContext().toActivity(LoginPage.class);
                    }
                    break;
            }
        }
    };

    /**
     * Expects the boolean extra "has_user_message_custom" that handleTask broadcasts; a missing
     * extra reads as false and hides the view, and nothing happens before onCreateView has cached
     * the view.
     */
    public void updateMessageState(Intent intent) {
        if (dingcheView != null) {
            boolean hasUpdate = intent.getBooleanExtra("has_user_message_custom", false);
            if (hasUpdate) {
                dingcheView.setVisibility(View.VISIBLE);
            } else {
                dingcheView.setVisibility(View.GONE);
            }
        }
    }

    private void loadCustomConditionNewData() {
        // getUserInfo is dereferenced directly; onStart calls this only after hasUserInfo returns
        // true.
        String evuId = ((TcApplication) TcApplication.getInstance()).getUserInfo().EuId;

        // The query is "userid=" plus EuId, which TcServerApi.getRequestUrl combines with the
        // endpoint; setOwner(this) ties the task to this IEventHandler.
        String requestUrl = "userid=" + evuId;
        requestUrl = TcServerApi.getRequestUrl("http://api.example/api/BookCarCountInfo", requestUrl);
        Task mTask = new Task("http://api.example/api/BookCarCountInfo", requestUrl, null);
        mTask.setOwner(this);
        mTask.setType("get");
        mTask.execute();
    }

    @Override
    public void onLoadData(View tabView) {

    }

    @Override
    public void handleTask(Task task, int operation) {
        // OP_TOKEN is handled the same as OP_SUCCESS; any other operation is ignored.
        if (operation == IEvent.OP_SUCCESS || operation == IEvent.OP_TOKEN) {
            final String t = task.getResponseResult().toString();
            // Parse the response off the UI thread and notify listeners about new custom-condition results
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject json = new JSONObject(t);
                        // Missing keys default to false, so {"Success":true} alone sends nothing,
                        // while {"Success":true,"Result":true} stores the flag and broadcasts.
                        boolean isSuccess = false;
                        boolean mResult = false;
                        if (json.has("Success")) {
                            isSuccess = json.getBoolean("Success");
                        }
                        if (json.has("Result")) {
                            mResult = json.getBoolean("Result");
                        }
                        if (isSuccess && mResult) {
                            Intent toIntent = new Intent("user_message_custom");
                            toIntent.putExtra("has_user_message_custom", true);
                            PreferencesUtils.setBooleanPreferences(getCurContext(), "user_config", "has_user_message_custom", true);
                            getCurContext().sendBroadcast(toIntent);
                        }
                        // Set even when there is no new data; if parsing throws, the flag stays 0
                        // and the next onStart repeats the request.
                        TcApplication.has_update_look_up_tip = 1;
                    } catch (AMarsException e) {
                    } catch (JSONException e) {
                    }
                }
            }).start();
        }
    }

    /**
     * Returns the cached activity while it is not finishing, otherwise refreshes it from
     * getActivity; if both fail, the cached value is returned as is, which may be null or
     * finishing.
     */
    private TcActivity getCurContext() {
        if (mTcActivity != null && !mTcActivity.isFinishing()) {
            return mTcActivity;
        } else if (getActivity() != null) {
            mTcActivity = (TcActivity) getActivity();
            return mTcActivity;
        } else {
            return mTcActivity;
        }
    }
}
