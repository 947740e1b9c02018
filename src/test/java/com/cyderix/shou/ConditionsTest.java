package com.cyderix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cyderix.shou.common.render.view.PullDownView;
import com.cyderix.shou.module.CarDetailPage;
import com.cyderix.shou.module.IntentCarsManagerPage;
import com.cyderix.shou.module.MyBusinessCar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The 我的 tab's intent cars, custom conditions and the new-match badge, from the app's start. */
public class ConditionsTest extends AppTest {

    /** Logs the seed member 1001 in, starts the app and shows the 我的 tab. */
    static MainPage mine() throws Exception {
        logIn("13800000001", "123456");
        // the login opens the city picker on a first run: not part of these jobs
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        MainPage main = openMain();
        find(main.getWindow().getDecorView(), "我的").performClick();
        return main;
    }

    /** Taps the entry with the given id on the 我的 tab and shows the page it opens. */
    static <T extends Activity> T open(MainPage main, int entry) throws Exception {
        main.getWindow().getDecorView().findViewById(entry).performClick();
        return follow(main);
    }

    /** The car list of a MyBusinessCar tab (0 personal, 1 business), once it has loaded. */
    static ListView cars(Activity page, int tab) {
        List<View> lists = new ArrayList<>();
        views(page.getWindow().getDecorView(), PullDownView.class, lists);
        ListView list = ((PullDownView) lists.get(tab)).getListView();
        waitUntil("the cars of tab " + tab, () -> list.getAdapter() != null || !((View) lists.get(tab).getParent()).isShown());
        return list;
    }

    static void views(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) {
            out.add(v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                views(((android.view.ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void intentCarsInTwoTabsOpenOne() throws Exception {
        IntentCarsManagerPage page = open(mine(), R.id.message_yixiang);
        List<String> texts = texts(page.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("我的意向车源", "个人车源", "商家车源")));
        ListView personal = cars(page, 0);
        waitUntil("personal cars", () -> rows(personal) == 1);
        ListView business = cars(page, 1);
        waitUntil("business cars", () -> rows(business) == 1);
        View row = personal.getAdapter().getView(personal.getHeaderViewsCount(), null, personal);
        row.performClick();
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(CarDetailPage.class.getName(), detail.getComponent().getClassName());
        assertEquals("100037", detail.getStringExtra("car_info_id"));
        assertTrue(detail.getBooleanExtra("car_info_collect", false));
    }

    /** Confirms the alert that a tap opened, with its left (OK) or right button. */
    static void confirm(String text, boolean ok) {
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(texts(alert.getWindow().getDecorView()).contains(text));
        alert.findViewById(ok ? R.id.tc_dialog_btn_left : R.id.tc_dialog_btn_right).performClick();
    }

    /** The user flings the list to its end, as the list tells its scroll listener. */
    static void scrollToEnd(ListView list) {
        int n = list.getAdapter().getCount();
        shadowOf(list).getOnScrollListener().onScroll(list, n - 3, 3, n);
    }

    static String car(ListView list, int i) {
        return ((com.cyderix.shou.entlty.TcCar) list.getAdapter().getItem(list.getHeaderViewsCount() + i)).CarId;
    }

    static View row(ListView list, int i) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    @Test
    public void removeAnIntentCar() throws Exception {
        IntentCarsManagerPage page = open(mine(), R.id.message_yixiang);
        ListView personal = cars(page, 0);
        waitUntil("personal cars", () -> rows(personal) == 1);
        row(personal, 0).findViewById(R.id.business_car_item_collection).performClick();
        confirm("您确定要删除此信息?", true);
        waitUntil("the removal", () -> "恭喜，操作成功".equals(toast()));
        waitUntil("the emptied list", () -> find(page.getWindow().getDecorView(), page.getString(R.string.response_no_data)) != null);
        assertFalse(server.store().isTraced("1001", "100037"));
        assertTrue(server.store().isTraced("1001", "100001"));
    }

    @Test
    public void intentCarsArePaged() throws Exception {
        synchronized (server.store()) {
            for (com.cyderix.stub.Store.CarSource c : server.store().cars.values()) {
                if (c.CarSourceType == 2) {
                    server.store().addTrace("1001", c.CarId);
                }
            }
        }
        IntentCarsManagerPage page = open(mine(), R.id.message_yixiang);
        find(page.getWindow().getDecorView(), "商家车源").performClick();
        ListView business = cars(page, 1);
        waitUntil("the first page", () -> rows(business) == 30);
        scrollToEnd(business);
        waitUntil("the second page", () -> rows(business) == 60);
        scrollToEnd(business);
        waitUntil("the last page", () -> rows(business) == 69);
        // removing a car of the first page re-fetches that page; paging goes on from there
        String second = car(business, 1);
        row(business, 0).findViewById(R.id.business_car_item_collection).performClick();
        confirm("您确定要删除此信息?", true);
        waitUntil("the removal", () -> "恭喜，操作成功".equals(toast()));
        waitUntil("the first page again", () -> second.equals(car(business, 0)));
        assertEquals(30, rows(business));
        scrollToEnd(business);
        waitUntil("the next page", () -> rows(business) == 60);
        scrollToEnd(business);
        waitUntil("the last page", () -> rows(business) == 68);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 68; i++) {
            ids.add(car(business, i));
        }
        assertEquals(68, new java.util.HashSet<>(ids).size());
    }
}
