/*
 * Drives the app from its start through the 我的 tab to check intent cars, custom conditions and the
 * new-match badge against the stub server's store. Each test logs member 1001 in, opens an entry
 * page and then alternates between taps on real views and direct edits or checks on the shared
 * store. Helpers find lists inside PullDownView widgets, wait for their adapters and read rows
 * without counting header or footer views. Store edits are made under a lock on the store, and
 * several tests stop the server midway to check the failure paths.
 */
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
import android.widget.TextView;

import com.cyderix.shou.common.render.view.PullDownView;
import com.cyderix.shou.entlty.TcBrand;
import com.cyderix.shou.entlty.TcCar;
import com.cyderix.shou.entlty.TcSeries;
import com.cyderix.shou.global.TcApplication;
import com.cyderix.shou.module.AddConditionPage;
import com.cyderix.shou.module.CarDetailPage;
import com.cyderix.shou.module.CustomConditionManagerPage;
import com.cyderix.shou.module.CustomConditionPage;
import com.cyderix.shou.module.IntentCarsManagerPage;
import com.cyderix.shou.module.MyBusinessCar;

import com.cyderix.stub.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The 我的 tab's intent cars, custom conditions and the new-match badge, from the app's start. */
public class ConditionsTest extends AppTest {

    /** Logs the seed member 1001 in, starts the app and shows the 我的 tab. */
    static MainPage mine() throws Exception {
        // Returns only the activity; tests that must pause and resume the main page call mineShown
        // to keep the controller.
        return mineShown().get();
    }

    /**
     * Splash, then main page, then 我的 tab, in that order; the controller is returned so a caller
     * can drive the main page's lifecycle later.
     */
    static ActivityController<MainPage> mineShown() throws Exception {
        // Logs in before launch, so the app starts with member 1001 already signed in.
        logIn("13800000001", "123456");
        Activity splash = launch();
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda store the intent, because a lambda can only capture
        // effectively final locals; the wait ends once the splash has started its next page.
        waitUntil("the main page", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // setup() runs create, start and resume, so the main page's views exist before the tab is
        // tapped.
        ActivityController<MainPage> shown = Robolectric.buildActivity(MainPage.class, next[0]).setup();
        tap(find(shown.get().getWindow().getDecorView(), "我的"));
        return shown;
    }

    /** Taps the entry with the given id on the 我的 tab and shows the page it opens. */
    static <T extends Activity> T open(MainPage main, int entry) throws Exception {
        // performClick only records the page start on the shadow; follow then builds and shows
        // that page.
        main.getWindow().getDecorView().findViewById(entry).performClick();
        return follow(main);
    }

    /** The car list of a MyBusinessCar tab (0 personal, 1 business), once it has loaded. */
    static ListView cars(Activity page, int tab) {
        // Collects every PullDownView in view-tree order, so index 0 is the first tab's list and
        // index 1 the second.
        List<View> lists = new ArrayList<>();
        views(page.getWindow().getDecorView(), PullDownView.class, lists);
        ListView list = ((PullDownView) lists.get(tab)).getListView();
        // Waits until the list has an adapter or its tab is hidden; a hidden tab may never load,
        // and the caller waits for rows afterwards.
        waitUntil("the cars of tab " + tab, () -> list.getAdapter() != null || !((View) lists.get(tab).getParent()).isShown());
        return list;
    }

    /**
     * Depth-first search that does not descend into a matched view, so a PullDownView nested
     * inside another match is not collected.
     */
    static void views(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) {
            out.add(v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                views(((android.view.ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /**
     * Counts data rows only: 0 with no adapter yet; for example 33 adapter entries with one header
     * and one footer give 31.
     */
    static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Expects one car in each tab, then taps the first personal row and checks that the detail
     * page opens with that car's id and its collected flag.
     */
    @Test
    public void intentCarsInTwoTabsOpenOne() throws Exception {
        IntentCarsManagerPage page = open(mine(), R.id.message_yixiang);
        List<String> texts = texts(page.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("我的意向车源", "个人车源", "商家车源")));
        ListView personal = cars(page, 0);
        waitUntil("personal cars", () -> rows(personal) == 1);
        ListView business = cars(page, 1);
        waitUntil("business cars", () -> rows(business) == 1);
        // Position getHeaderViewsCount() is the first data row; position 0 would be a header when
        // one is present.
        View row = personal.getAdapter().getView(personal.getHeaderViewsCount(), null, personal);
        row.performClick();
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(CarDetailPage.class.getName(), detail.getComponent().getClassName());
        assertEquals("100037", detail.getStringExtra("car_info_id"));
        assertTrue(detail.getBooleanExtra("car_info_collect", false));
    }

    /** Confirms the alert that a tap opened, with its left (OK) or right button. */
    static void confirm(String text, boolean ok) {
        // Takes the most recent dialog, so call this right after the tap that opened the alert.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(texts(alert.getWindow().getDecorView()).contains(text));
        // The left button confirms and the right one cancels, as confirmAOrCancel tests rely on.
        alert.findViewById(ok ? R.id.tc_dialog_btn_left : R.id.tc_dialog_btn_right).performClick();
    }

    /** The user flings the list to its end, as the list tells its scroll listener. */
    static void scrollToEnd(ListView list) {
        // n includes header and footer views, so the reported last visible item is the list's very
        // last entry.
        int n = list.getAdapter().getCount();
        // Reports first visible n-3 and 3 visible out of n; for n = 31 that covers items 28 to 30,
        // the end of the list, which is what makes the page load the next page.
        shadowOf(list).getOnScrollListener().onScroll(list, n - 3, 3, n);
    }

    static String car(ListView list, int i) {
        // Offsets by the header count, so i is a data-row index; the cast holds because these
        // lists' items are TcCar entries.
        return ((com.cyderix.shou.entlty.TcCar) list.getAdapter().getItem(list.getHeaderViewsCount() + i)).CarId;
    }

    static View row(ListView list, int i) {
        // Draws a fresh row view from the adapter with no recycled view; clicks on its children
        // reach the adapter's listeners.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    /**
     * Removing the only personal intent car empties the list and clears its trace on the server,
     * while car 100001 stays traced.
     */
    @Test
    public void removeAnIntentCar() throws Exception {
        IntentCarsManagerPage page = open(mine(), R.id.message_yixiang);
        ListView personal = cars(page, 0);
        waitUntil("personal cars", () -> rows(personal) == 1);
        row(personal, 0).findViewById(R.id.business_car_item_collection).performClick();
        confirm("您确定要删除此信息?", true);
        toast("恭喜，操作成功");
        waitUntil("the emptied list", () -> find(page.getWindow().getDecorView(), page.getString(R.string.response_no_data)) != null);
        assertFalse(server.store().isTraced("1001", "100037"));
        assertTrue(server.store().isTraced("1001", "100001"));
    }

    @Test
    public void intentCarsArePaged() throws Exception {
        // The store is shared with the server thread, so the edit is made under its lock.
        synchronized (server.store()) {
            for (com.cyderix.stub.Store.CarSource c : server.store().cars.values()) {
                // Traces every car whose CarSourceType is 2 for member 1001, so the business tab
                // has enough rows for several pages.
                if (c.CarSourceType == 2) {
                    server.store().addTrace("1001", c.CarId);
                }
            }
        }
        IntentCarsManagerPage page = open(mine(), R.id.message_yixiang);
        tap(find(page.getWindow().getDecorView(), "商家车源"));
        ListView business = cars(page, 1);
        // Pages hold 30 rows: 30, then 60, then 69 after the third page.
        waitUntil("the first page", () -> rows(business) == 30);
        // a removal called off, with the cancel button or the Back key: paging goes on after the first page
        row(business, 0).findViewById(R.id.business_car_item_collection).performClick();
        confirm("您确定要删除此信息?", false);
        row(business, 0).findViewById(R.id.business_car_item_collection).performClick();
        ShadowDialog.getLatestDialog().onBackPressed();
        // Only after both cancels does paging go on; the scroll asks for page 2.
        scrollToEnd(business);
        waitUntil("the second page", () -> rows(business) == 60);
        scrollToEnd(business);
        waitUntil("the last page", () -> rows(business) == 69);
        // removing a car of the first page re-fetches that page; paging goes on from there
        String second = car(business, 1);
        row(business, 0).findViewById(R.id.business_car_item_collection).performClick();
        confirm("您确定要删除此信息?", true);
        toast("恭喜，操作成功");
        waitUntil("the first page again", () -> second.equals(car(business, 0)));
        // Exactly one page of 30 is shown after the refetch; the rows loaded earlier are dropped.
        assertEquals(30, rows(business));
        scrollToEnd(business);
        waitUntil("the next page", () -> rows(business) == 60);
        scrollToEnd(business);
        // One car fewer than before: 69 - 1 = 68.
        waitUntil("the last page", () -> rows(business) == 68);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 68; i++) {
            ids.add(car(business, i));
        }
        // A set of the 68 ids must still hold 68, so no car shows up twice across the pages loaded
        // after the refetch.
        assertEquals(68, new java.util.HashSet<>(ids).size());
    }

    /** Taps a filter row of AddConditionPage and picks an entry of the list dialog it shows. */
    static void choose(AddConditionPage page, int row, String text) {
        // The filter row opens a list dialog; the latest dialog is the one just opened.
        page.findViewById(row).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.tc_common_list_content);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared as Strings, and every matching entry is clicked.
            if (text.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    static ListView conditions(CustomConditionPage page, int n) {
        // Waits for the adapter, for exactly n rows and for the list's parent to be visible, so
        // the check does not pass on a list that is still hidden.
        waitUntil(n + " conditions", () -> page.mCustomConditionListView.getAdapter() != null
                && page.mCustomConditionListView.getAdapter().getCount() == n && page.mCustomConditionParent.isShown());
        return page.mCustomConditionListView;
    }

    /** The texts of a list row's visible views. */
    static List<String> rowTexts(ListView list, int i) {
        List<String> out = new ArrayList<>();
        visibleTexts(list.getAdapter().getView(i, null, list), out);
        return out;
    }

    static void visibleTexts(View v, List<String> out) {
        // An invisible or gone view hides its whole subtree, so nothing under it is collected.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped, so the expected row texts list only the labels that show
        // words.
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).length() > 0) {
            out.add(((android.widget.TextView) v).getText().toString());
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                visibleTexts(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** A condition of member 1001 made `daysAgo` days ago, with no filter but city, brand and series. */
    void condition(String brand, String series, double daysAgo) {
        synchronized (server.store()) {
            // Builds the row directly in the store under its lock, because the server thread reads
            // the same list.
            Store.Condition c = new Store.Condition();
            // Takes the next id from the store so the new condition does not clash with the seed
            // ids 9001 and 9002.
            c.EvNId = server.store().newConditionId();
            c.userid = "1001";
            c.cityId = "201";
            c.MBrandId = brand;
            c.SeriadId = series;
            c.Level = "";
            // createdMs is daysAgo days before the store's clock; for daysAgo 0 the condition
            // stays valid for the next 7 days.
            c.createdMs = server.store().now() - (long) (daysAgo * Store.DAY);
            c.validUntilMs = c.createdMs + 7 * Store.DAY;
            server.store().conditions.add(c);
        }
    }

    @Test
    public void conditionsListedAndTheirCarsCollected() throws Exception {
        CustomConditionPage page = open(mine(), R.id.message_dingche);
        assertTrue(texts(page.getWindow().getDecorView()).contains("定制消息"));
        ListView list = conditions(page, 2);
        // Row 0 is a live condition with 4 matches; row 1 is expired, so it offers a restart and
        // has no count.
        assertEquals(List.of("北京/宝马/X1", "近期共有 4条车源满足条件", "删除"), rowTexts(list, 0));
        assertEquals(List.of("北京/奇瑞/瑞虎", "已过期，如有需要请选择启用", "重新启用", "删除"), rowTexts(list, 1));
        list.getAdapter().getView(1, null, list).findViewById(R.id.condition_item_parent).performClick();
        // Tapping the expired row starts no page.
        assertNull(shadowOf(page).getNextStartedActivity());
        list.getAdapter().getView(0, null, list).findViewById(R.id.condition_item_parent).performClick();
        Activity cars = follow(page);
        assertEquals(CustomConditionManagerPage.class, cars.getClass());
        assertTrue(texts(cars.getWindow().getDecorView()).containsAll(List.of("定制车源", "个人车源", "商家车源")));
        ListView personal = cars(cars, 0);
        ListView business = cars(cars, 1);
        // The 4 matches may be split between the two tabs, so only the sum is checked.
        waitUntil("4 matching cars", () -> rows(personal) + rows(business) == 4);
        // collect a car, then take it back out of the intent list
        String id = car(business, 0);
        row(business, 0).findViewById(R.id.business_car_item_collection).performClick();
        toast("恭喜，操作成功");
        assertTrue(server.store().isTraced("1001", id));
        row(business, 0).findViewById(R.id.business_car_item_collection).performClick();
        confirm("您确定要删除此信息?", true);
        toast("恭喜，操作成功");
        assertFalse(server.store().isTraced("1001", id));
        // After the removal the list reloads, and its first row shows as not collected.
        waitUntil("the list again", () -> rows(business) > 0 && ((TcCar) business.getAdapter().getItem(business.getHeaderViewsCount())).Collect == 0);
    }

    @Test
    public void addACondition() throws Exception {
        MainPage main = mine();
        main.findViewById(R.id.message_dingche).performClick();
        // The controller is built here rather than through open, so the page can be paused and
        // resumed below to make it reload.
        ActivityController<CustomConditionPage> shown = Robolectric.buildActivity(CustomConditionPage.class,
                shadowOf(main).getNextStartedActivity()).setup();
        CustomConditionPage page = shown.get();
        // Waits for the two seed conditions before adding, so the count check later is against a
        // loaded list.
        conditions(page, 2);
        tap(find(page.getWindow().getDecorView(), "添加"));
        AddConditionPage add = follow(page);
        assertTrue(texts(add.getWindow().getDecorView()).containsAll(List.of("添加条件", "北京")));
        // Each OK tap is expected to stop at the first missing field: brand first, then series.
        add.findViewById(R.id.tc_add_condition_ok).performClick();
        toast("请选择品牌");
        add.findViewById(R.id.tc_filter_series_parent).performClick();
        toast("请先选择品牌");
        add.findViewById(R.id.tc_filter_brand_parent).performClick();
        pick(add, "宝马");
        add.findViewById(R.id.tc_add_condition_ok).performClick();
        toast("请选择车系");
        add.findViewById(R.id.tc_filter_series_parent).performClick();
        pick(add, "3系");
        add.findViewById(R.id.tc_filter_city_parent).performClick();
        // City is picked as province then city, and the saved condition's city must be the one
        // named 上海.
        pick(add, "上海", "上海");
        choose(add, R.id.tc_filter_level_parent, "中型车");
        choose(add, R.id.tc_filter_price_parent, "18-24万");
        choose(add, R.id.tc_filter_car_age_parent, "3-5年");
        choose(add, R.id.tc_filter_mile_parent, "五万公里以下");
        add.findViewById(R.id.tc_add_condition_ok).performClick();
        waitUntil("the save", () -> add.isFinishing());
        toast("保存成功");
        Store.Condition c = server.store().conditions.get(server.store().conditions.size() - 1);
        // Checks the stored condition's fields as the server saved them from the form.
        assertEquals(List.of("1001", "2", "201", "中型车", 6, 4, 3),
                List.of(c.userid, c.MBrandId, c.SeriadId, c.Level, c.Price, c.Age, c.Driving));
        assertEquals("上海", server.store().cityName(c.cityId));
        // back on the list page, which reloads
        shown.pause().resume();
        ListView list = conditions(page, 3);
        assertEquals("上海/宝马/3系/中型车/3-5年/五万公里以下/18-24万", rowTexts(list, 0).get(0));
    }

    @Test
    public void atMostFiveConditions() throws Exception {
        // Three more conditions plus the two seed ones give member 1001 five, the cap.
        condition("2", "201", 0);
        condition("3", "302", 0);
        condition("3", "303", 0);
        CustomConditionPage page = open(mine(), R.id.message_dingche);
        conditions(page, 5);
        tap(find(page.getWindow().getDecorView(), "添加"));
        toast("最多只能添加5个条件");
        assertNull(shadowOf(page).getNextStartedActivity());
        // from the car-source filter (no count check in the app) the server refuses a sixth
        TcApplication.mFilterSelectBrand = new TcBrand();
        TcApplication.mFilterSelectBrand.Id = "1";
        TcApplication.mFilterSelectSeries = new TcSeries();
        TcApplication.mFilterSelectSeries.Key = "101";
        AddConditionPage add = start(new Intent(page, AddConditionPage.class).putExtra("user_filter_data", true));
        add.findViewById(R.id.tc_add_condition_ok).performClick();
        toast("最多只能添加5个条件");
        // The form stays open after the refusal, and the store still holds five conditions.
        assertFalse(add.isFinishing());
        assertEquals(5, server.store().conditionsOf("1001").size());
    }

    @Test
    public void deleteConditionsUntilNoneLeft() throws Exception {
        CustomConditionPage page = open(mine(), R.id.message_dingche);
        ListView list = conditions(page, 2);
        list.getAdapter().getView(0, null, list).findViewById(R.id.condition_item_delete).performClick();
        // Cancel with the right button: the row stays.
        confirm("删除后将不能恢复", false);
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.condition_item_delete).performClick();
        confirm("是否删除该条件?", true);
        toast("恭喜，操作成功");
        assertEquals(1, list.getAdapter().getCount());
        // The first delete removed seed condition 9001 from the store.
        assertNull(server.store().condition("9001"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.condition_item_delete).performClick();
        confirm("是否删除该条件?", true);
        toast("恭喜，操作成功");
        // With no conditions left the page switches to its no-data view.
        assertTrue(page.mConditionNoData.isShown());
        assertTrue(server.store().conditionsOf("1001").isEmpty());
    }

    @Test
    public void restartAnExpiredCondition() throws Exception {
        CustomConditionPage page = open(mine(), R.id.message_dingche);
        ListView list = conditions(page, 2);
        list.getAdapter().getView(1, null, list).findViewById(R.id.condition_item_restart).performClick();
        // Restarting renews the condition for 7 days, so the row shows a match count again.
        confirm("重启后有效期为7天", true);
        toast("恭喜，操作成功");
        assertEquals(List.of("北京/奇瑞/瑞虎", "近期共有 3条车源满足条件", "删除"), rowTexts(list, 1));
        // Checks against 6 days rather than 7 to leave room for the time spent between the restart
        // and this check.
        assertTrue(server.store().condition("9002").validUntilMs > server.store().now() + 6 * Store.DAY);
        // now the row opens its matches
        list.getAdapter().getView(1, null, list).findViewById(R.id.condition_item_parent).performClick();
        // The opened page gets the condition's id as the book_id extra.
        assertEquals("9002", follow(page).getIntent().getStringExtra("book_id"));
    }

    @Test
    public void failingConditionActions() throws Exception {
        // Series 101 has no car, so this condition has 0 matches; it is listed first.
        condition("1", "101", 0); // no car of that series
        CustomConditionPage page = open(mine(), R.id.message_dingche);
        ListView list = conditions(page, 3);
        assertEquals("近期共有 0条车源满足条件", rowTexts(list, 0).get(1));
        list.getAdapter().getView(0, null, list).findViewById(R.id.condition_item_parent).performClick();
        toast("抱歉，目前无车源满足此条件");
        assertNull(shadowOf(page).getNextStartedActivity());
        // the condition went away elsewhere: the server refuses to delete or restart it
        synchronized (server.store()) {
            // Removes seed condition 9002 behind the app's back; the list still shows it as its
            // third row.
            server.store().conditions.remove(server.store().condition("9002"));
        }
        list.getAdapter().getView(2, null, list).findViewById(R.id.condition_item_restart).performClick();
        confirm("是否重新启用该条定制?", true);
        toast("抱歉，操作失败");
        list.getAdapter().getView(2, null, list).findViewById(R.id.condition_item_delete).performClick();
        confirm("是否删除该条件?", true);
        toast("抱歉，操作失败");
        // The two refused actions leave all three rows in place.
        assertEquals(3, list.getAdapter().getCount());
        // the server is down: the delete fails and the list stays
        server.stop();
        list.getAdapter().getView(0, null, list).findViewById(R.id.condition_item_delete).performClick();
        confirm("是否删除该条件?", true);
        toast("抱歉，操作失败");
        // With the server stopped, the list stays on screen rather than switching to the no-data
        // view.
        assertTrue(page.mCustomConditionParent.isShown());
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void newMatchesLightTheBadgeUntilOrdersAreOpened() throws Exception {
        ActivityController<MainPage> shown = mineShown();
        MainPage main = shown.get();
        // The dot on the 我的 entry and the badge on the 我的 tab both signal new matches.
        View dot = main.findViewById(R.id.message_dingche_view);
        TextView badge = main.mAbSlidingTabView.getMessageTextView("我的");
        waitUntil("the dot", dot::isShown);
        // A lit badge has a background drawable; the test checks it is gone after the conditions
        // page has been opened and the main page resumed.
        assertNotNull(badge.getBackground());
        main.findViewById(R.id.message_dingche).performClick();
        assertEquals(CustomConditionPage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dot.isShown());
        // Pausing and resuming the main page makes it check the count again, which clears the
        // badge.
        shown.pause().resume();
        assertNull(badge.getBackground());
    }

    @Test
    public void noBadgeWithoutNewMatches() throws Exception {
        synchronized (server.store()) {
            // Without condition 9001, which has the matching cars, no condition has new matches.
            server.store().conditions.remove(server.store().condition("9001"));
        }
        MainPage main = mine();
        // has_update_look_up_tip turning 1 marks the count request as answered; idling the main
        // looper then runs the UI updates that the answer posted.
        waitUntil("the count request", () -> TcApplication.has_update_look_up_tip == 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(main.findViewById(R.id.message_dingche_view).isShown());
        assertNull(main.mAbSlidingTabView.getMessageTextView("我的").getBackground());
    }

    @Test
    public void intentCarsWhenTheServerIsDown() throws Exception {
        MainPage main = mine();
        IntentCarsManagerPage shown = open(main, R.id.message_yixiang);
        ListView personal = cars(shown, 0);
        waitUntil("personal cars", () -> rows(personal) == 1);
        // Stops the server after the list has loaded, so only the removal and the reopening fail.
        server.stop();
        // removing fails: the list stays
        row(personal, 0).findViewById(R.id.business_car_item_collection).performClick();
        confirm("您确定要删除此信息?", true);
        toast("抱歉，收藏失败");
        assertEquals(1, rows(personal));
        assertTrue(personal.isShown());
        // Opens the page a second time on the same main page; with the server down it shows no
        // data and no retry button.
        IntentCarsManagerPage page = open(main, R.id.message_yixiang);
        waitUntil("the empty list", () -> find(page.getWindow().getDecorView(), page.getString(R.string.response_no_data)) != null);
        assertFalse(page.findViewById(R.id.seek_sale_car_retry).isShown());
    }
}
