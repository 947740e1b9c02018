/*
 * Drives the app from its first screen: the launched activity must be OOBE, it must lead to a
 * MainPage and be finishing by then, and the main page's car list must fill before the tab labels,
 * the Beijing region and a mileage text are checked. The second test expects a toast after the
 * first back press and a finish only after the second.
 */
package com.cyderix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.cyderix.shou.common.render.view.PullDownView;

import org.junit.Test;

import java.util.List;

public class StartTest extends AppTest {

    @Test
    public void splashThenMainPageWithTheCitysCarSources() throws Exception {
        Activity splash = launch();
        assertEquals(OOBE.class, splash.getClass());
        MainPage main = follow(splash);
        assertTrue(splash.isFinishing());
        View root = main.getWindow().getDecorView();
        ListView cars = ((PullDownView) root.findViewById(R.id.business_car_list)).getListView();
        // The list may exist before its data arrives, so both a non-null adapter and more than one
        // row are awaited before the texts are read.
        waitUntil("the car sources", () -> cars.getAdapter() != null && cars.getAdapter().getCount() > 1);
        List<String> texts = texts(root);
        assertTrue(texts.toString(), texts.containsAll(List.of("车源", "看看", "我的", "地区：北京")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("万公里")));
    }

    @Test
    public void backTwiceQuicklyExits() throws Exception {
        MainPage main = openMain();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        toast("再按一次退出程序");
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
