/*
 * Splash screen: turns off the shared TcConstant.DEBUG flag, shows a full-screen background image,
 * starts TcAutoLoginService, and starts a thread that sleeps 1.5 s before messaging a main-thread
 * Handler, which opens MainPage and finishes this activity.
 */
package com.cyderix.shou;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.cyderix.common.utils.TcConstant;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcAutoLoginService;

public class OOBE extends TcActivity implements Runnable {

    private final static int OOBE_WAIT_TIMEOUT = 1500;

    @Override
    public void initLayout() {
        TcConstant.DEBUG = false;
        initContentView();
        startService(new Intent(this, TcAutoLoginService.class));
        (new Thread(this)).start();
    }

    private void initContentView() {
        FrameLayout mFrameLayout = new FrameLayout(this);
        mFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mFrameLayout.setBackgroundResource(R.drawable.oobe_info);
        setContentView(mFrameLayout);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // A first Back press is swallowed so the splash cannot be left early; other keys return
        // false without reaching super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(OOBE_WAIT_TIMEOUT);
        } catch (Exception e) {

        }
        // The handler was created on the main thread with the activity, so the screen switch runs
        // there; the message is sent even if the sleep is interrupted.
        mUIHandler.sendEmptyMessage(0);
    }

    // 界面更新器
    private final Handler mUIHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            toActivity(MainPage.class);
            finish();
        }
    };
}
