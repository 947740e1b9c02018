/*
 * Drives the buy/sell board through its own views under Robolectric, against the stub server whose
 * seed arrays some tests edit before the board is opened. member and openBoard reach the board as
 * a logged-in user. list, rows, titles and row read the seek tab (0) and the sale tab (1) through
 * the pager's adapter. filter, pick, pickByLetter and pickOption answer the filter popup, its
 * pickers and its option dialogs. Failures are made by stopping the server or by pointing the
 * proxy port at a gateway with via. Login, filters and flags carry over between calls within a
 * test, and AppTest's @After resets them.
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
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyderix.shou.common.render.view.PullDownView;
import com.cyderix.shou.common.util.PreferencesUtils;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.entlty.TcSeekSaleCar;
import com.cyderix.shou.global.TcApplication;
import com.cyderix.shou.module.LoginPage;
import com.cyderix.shou.module.SaleCarDetailPage;
import com.cyderix.shou.module.SeekSalePage;
import com.cyderix.shou.module.SelectCityPage;
import com.cyderix.shou.module.SelectModelsPage;
import com.cyderix.stub.ShouServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The buy/sell board (急求急售): its two lists, city, filters, favourites, calls and the sale detail. */
public class BoardTest extends AppTest {

    /** Logs the seed member in and opens the app. */
    private static MainPage member() throws Exception {
        // The login comes before openMain so that the main page starts with a member;
        // theBoardNeedsALogin shows that the same click without it leads to LoginPage.
        logIn("13800000001", "123456");
        return openMain();
    }

    /** 看看 -> 即求即售, and waits for the seek list. */
    private static SeekSalePage openBoard(MainPage main) throws Exception {
        // The 看看 text goes through tap, which climbs to the parent that listens for clicks;
        // look_up_sold is clicked directly.
        View root = main.getWindow().getDecorView();
        tap(find(root, "看看"));
        root.findViewById(R.id.look_up_sold).performClick();
        SeekSalePage board = follow(main);
        // The wait is for != 0 rather than > 0, so a city whose lists come back empty (rows gives
        // -1) also ends it.
        waitUntil("the seek list", () -> rows(board, 0) != 0);
        return board;
    }

    /** The list of tab 0 (seek) or 1 (sale). */
    private static ListView list(SeekSalePage board, int tab) {
        // getView is null until the tab's fragment has built its view; callers read that as
        // nothing loaded yet.
        View v = ((FragmentPagerAdapter) board.mAbSlidingTabView.getViewPager().getAdapter()).getItem(tab).getView();
        return v == null ? null : ((PullDownView) v.findViewById(R.id.seek_sale_car_list)).getListView();
    }

    /** Rows shown in a tab; -1 while its no-data view is shown, 0 before anything came. */
    private static int rows(SeekSalePage board, int tab) {
        ListView l = list(board, tab);
        if (l == null) {
            return 0;
        }
        // The list's grandparent is the part hidden while the no-data view shows, so -1 tells an
        // empty answer apart from a list that is still loading.
        if (((View) l.getParent().getParent()).getVisibility() != View.VISIBLE) {
            return -1;
        }
        // The list is wrapped with its pull-down views, and the wrapped adapter's count covers
        // only posts: 30 for a first page, not 30 plus the footer.
        return l.getAdapter() == null ? 0 : ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The titles of the rows of a tab, in order. */
    private static List<String> titles(SeekSalePage board, int tab) {
        List<String> out = new ArrayList<>();
        // Titles come from the adapter's data rather than from child views, so rows scrolled out
        // of sight count too, unlike row.
        HeaderViewListAdapter a = (HeaderViewListAdapter) list(board, tab).getAdapter();
        for (int i = 0; a != null && i < a.getWrappedAdapter().getCount(); i++) {
            out.add(((TcSeekSaleCar) a.getItem(i)).Title);
        }
        return out;
    }

    /** The shown row whose texts hold the given one. */
    private static View row(SeekSalePage board, int tab, String text) {
        // Only the rows the list has laid out as children are searched; a row off screen fails,
        // and the message lists the texts that were found.
        ListView l = list(board, tab);
        for (int i = 0; i < l.getChildCount(); i++) {
            if (texts(l.getChildAt(i)).contains(text)) {
                return l.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(l));
    }

    private static View filter(SeekSalePage board) {
        // The click shows a PopupWindow, and the application's shadow records only the latest one.
        // Tests call filter again after pressing OK to work on a fresh popup.
        board.getWindow().getDecorView().findViewById(R.id.seek_sale_filter).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void pullDown(ListView l) {
        // Pull-to-refresh takes the drag only while the list sits at its top, so the selection is
        // reset and the looper idled before the touch.
        l.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // Every event uses the same time t. The finger goes down at y 100, moves in seven steps to
        // 800 and lifts there: a 700-pixel drag.
        l.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        for (int y = 200; y <= 800; y += 100) {
            l.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        l.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 800, 0));
    }

    private JsonArray seed(String key) {
        // Tests change the server's seed through the array returned here, before the board asks
        // for it.
        return server.store().arr(key);
    }

    @Test
    public void lookupTellsTodaysNewPostsAndOpeningTheBoardClearsTheTip() throws Exception {
        // Every seek and sale post is pushed to at least 48 hours old, so only the three posts set
        // to 0 just below count as today's.
        for (String key : new String[] {"seekPosts", "salePosts"}) {
            for (JsonElement e : seed(key)) {
                JsonObject o = e.getAsJsonObject();
                o.addProperty("HoursAgo", Math.max(48, o.get("HoursAgo").getAsDouble()));
            }
        }
        seed("seekPosts").get(0).getAsJsonObject().addProperty("HoursAgo", 0);
        seed("salePosts").get(3).getAsJsonObject().addProperty("HoursAgo", 0);
        seed("salePosts").get(0).getAsJsonObject().addProperty("HoursAgo", 0); // 天津: not counted
        // nothing new today in the board's city (石家庄): no tip and no badge
        PreferencesUtils.setStringPreferences(RuntimeEnvironment.getApplication(), "user_config", "select_lookup_city_id", "301");
        MainPage quiet = member();
        tap(find(quiet.getWindow().getDecorView(), "看看"));
        // Nothing is meant to show here, so the wait is on the application's flag, and the looper
        // is idled once more so the views follow it before the checks.
        waitUntil("today's count", () -> TcApplication.has_update_seek_sale_tip == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(quiet.findViewById(R.id.jiqiu_jishou_tip).isShown());
        // A badge is drawn as the tab text's background; null means no badge.
        assertNull(quiet.mAbSlidingTabView.getMessageTextView("看看").getBackground());

        PreferencesUtils.setStringPreferences(RuntimeEnvironment.getApplication(), "user_config", "select_lookup_city_id", "201");
        // No logIn here: the member from the first visit stays logged in, since exitApp runs only
        // after the test.
        MainPage main = openMain();
        View root = main.getWindow().getDecorView();
        tap(find(root, "看看"));
        TextView count = (TextView) root.findViewById(R.id.jiqiu_jishou_count);
        waitUntil("today's count", count::isShown);
        // 2 = seek post 0 plus sale post 3. Sale post 0 is also new today but belongs to another
        // city.
        assertEquals("今日新增2条", count.getText().toString());
        TextView badge = main.mAbSlidingTabView.getMessageTextView("看看");
        assertNotNull(badge.getBackground());

        root.findViewById(R.id.look_up_sold).performClick();
        // The started board is only recorded, never built; the checks below are about the tip
        // hiding on the click itself.
        assertEquals(SeekSalePage.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(root.findViewById(R.id.jiqiu_jishou_tip).isShown());
        assertFalse(count.isShown());
        // Resuming the main page again makes it reread the flag, which the click cleared, so the
        // badge goes.
        new Instrumentation().callActivityOnResume(main); // back on MainPage: the badge follows the flag
        assertNull(badge.getBackground());
    }

    @Test
    public void theBoardNeedsALogin() throws Exception {
        MainPage main = openMain();
        View root = main.getWindow().getDecorView();
        tap(find(root, "看看"));
        assertFalse(root.findViewById(R.id.jiqiu_jishou_count).isShown());
        root.findViewById(R.id.look_up_sold).performClick();
        assertEquals(LoginPage.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The seed's 8 seek posts plus 35 copies of the first make 43. The copies get BIDs 100 to 134
     * and are 300 to 334 hours old, so they sort after every seed post.
     */
    @Test
    public void seekListIsPagedAndPullsToRefresh() throws Exception {
        JsonObject first = seed("seekPosts").get(0).getAsJsonObject();
        for (int i = 0; i < 35; i++) {
            JsonObject o = first.deepCopy();
            o.addProperty("BID", 100 + i);
            o.addProperty("HoursAgo", 300 + i);
            seed("seekPosts").add(o);
        }
        SeekSalePage board = openBoard(member());
        View root = board.getWindow().getDecorView();
        assertEquals(30, rows(board, 0));
        View row = row(board, 0, "王师傅");
        assertTrue(texts(row).toString(), texts(row).containsAll(List.of("宝马X1 2012款 xDrive28i", "王师傅", "收藏")));
        assertTrue(texts(row).toString(), texts(row).get(2).matches("[45]小时前")); // the host's clock runs behind
        assertTrue(texts(row(board, 0, "何师傅")).contains("已过期"));
        // Showing row 29, the last of the 30-row first page, makes the list fetch the next page:
        // 13 more rows, 43 in all.
        list(board, 0).setSelection(29); // scrolled to the end: the next page comes by itself
        waitUntil("page 2", () -> rows(board, 0) == 43);
        assertEquals("已全部加载",
                ((TextView) list(board, 0).findViewById(R.id.pulldown_footer_text)).getText().toString());
        pullDown(list(board, 0));
        // A refresh starts again from page 1 (30 rows), headed by the newest seed post.
        waitUntil("page 1 again", () -> rows(board, 0) == 30);
        assertEquals("宝马X1 2012款 xDrive28i", titles(board, 0).get(0));
        // Stopping the server makes the next requests fail to connect; @After stops the field's
        // server again.
        server.stop(); // a refresh that fails keeps the rows
        pullDown(list(board, 0));
        toast("数据加载失败,请稍后再试");
        assertEquals(30, rows(board, 0));
    }

    @Test
    public void saleListShowsTheCitysCurrentSalePosts() throws Exception {
        SeekSalePage board = openBoard(member());
        tap(find(board.getWindow().getDecorView(), "急售"));
        waitUntil("the sale list", () -> rows(board, 1) > 0);
        // 北京's five current sale posts, newest first; the expired one is left out
        assertEquals(List.of("宝马3系 2012款 328i 运动型", "长城哈弗H6 2012款 2.0T 四驱", "丰田卡罗拉 2013款 1.6L GL",
                "长城哈弗H6 2013款 1.5T 都市版", "比亚迪F3 2012款 1.5L 自动"), titles(board, 1));
        // 何经理's car was registered as many months before the server's start as the seed says
        int months = seed("salePosts").get(3).getAsJsonObject().get("LicenceMonthsAgo").getAsInt();
        // The registration year is worked out from the server's own start time through
        // monthsAgoMs, so the expected row text follows the store's clock rather than a fixed
        // year.
        String year = new SimpleDateFormat("yyyy", Locale.US).format(server.store().monthsAgoMs(months));
        assertTrue(texts(row(board, 1, "何经理")).contains(year + "年上牌 | 3.9万公里 | 26.9万 | 北京"));
        server.stop(); // a refresh that fails keeps the rows
        pullDown(list(board, 1));
        toast("数据加载失败,请稍后再试");
        assertEquals(5, rows(board, 1));
    }

    @Test
    public void pickingACityReloadsBothListsAndIsKept() throws Exception {
        SeekSalePage board = openBoard(member());
        // city checks what the board asked for, then answers the city picker with a province and
        // then a city.
        city(board, "广东", "广州");
        assertNotNull(find(board.getWindow().getDecorView(), "广州"));
        waitUntil("广州's lists", () -> rows(board, 0) == 3 && rows(board, 1) == 3);
        // The picked city is stored under the same preference key that the first test sets.
        assertEquals("501", PreferencesUtils.getStringPreference(board, "user_config", "select_lookup_city_id", ""));

        // a city without posts: the no-data view, without the retry button
        city(board, "河北", "石家庄");
        waitUntil("no data", () -> rows(board, 0) == -1 && rows(board, 1) == -1);
        // Three parents up from the list is the tab's page, which holds both the no-data text and
        // the retry button.
        View seek = (View) list(board, 0).getParent().getParent().getParent();
        assertNotNull(find(seek, board.getString(R.string.response_no_data)));
        assertFalse(seek.findViewById(R.id.seek_sale_car_retry).isShown());
    }

    private static void city(SeekSalePage board, String province, String city) throws Exception {
        board.getWindow().getDecorView().findViewById(R.id.seek_sale_city).performClick();
        // asked only peeks at the request, leaving it queued for pick, which takes it again.
        ShadowActivity.IntentForResult request = asked(board, SelectCityPage.class);
        // The board must ask with request code 888, and with save_select_result false so that the
        // picker does not store its answer.
        assertEquals(888, request.requestCode);
        assertFalse(request.intent.getBooleanExtra("save_select_result", true));
        pick(board, province, city);
    }

    /**
     * Picks a brand on the model picker as pick does, but jumps to its letter in the letter bar first; the letter's
     * overlay window shows and goes with the picker once the system destroys it.
     */
    private static void pickByLetter(SeekSalePage board, String letter, String brand) throws Exception {
        // This takes the request off the queue, unlike asked, and builds the picker through a
        // controller so that the test can later drive its destroy.
        ShadowActivity.IntentForResult asked = shadowOf(board).getNextStartedActivityForResult();
        ActivityController<SelectModelsPage> controller = Robolectric.buildActivity(SelectModelsPage.class,
                asked.intent).setup();
        SelectModelsPage picker = controller.get();
        // The letter's y position is worked out from the bar's height, so the bar must be laid out
        // first.
        waitUntil("the letter bar", () -> picker.mLetterView.isShown() && picker.mLetterView.getHeight() > 0);
        // The bar is read as 26 equal slots from A to Z, and y is the centre of the letter's slot.
        // For B with a 520-pixel bar: 520 × 1.5 / 26 = 30.
        float y = picker.mLetterView.getHeight() * (letter.charAt(0) - 'A' + 0.5f) / 26;
        long t = SystemClock.uptimeMillis();
        picker.mLetterView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        picker.mLetterView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
        assertEquals(letter, overlay());
        tap(find(picker.mPinnedHeaderListView, brand));
        // Tapping a brand finishes the picker at once, without waiting on the looper.
        assertTrue(picker.isFinishing());
        // The overlay window goes only once the picker is destroyed and the looper has run; the
        // result is then handed back as pick does.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(overlay());
        shadowOf(board).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The letter that the letter overlay's window shows, null while no such window is open. */
    private static String overlay() {
        // WindowManagerGlobal holds the root view of each added window, and the overlay's window
        // has the TextView itself as its root.
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v.getId() == R.id.overlay_text) {
                return ((TextView) v).getText().toString();
            }
        }
        return null;
    }

    /** What the page asked of the picker that it started last, which is of the given page. */
    private static ShadowActivity.IntentForResult asked(Activity page, Class<? extends Activity> picker) {
        ShadowActivity.IntentForResult request = shadowOf(page).peekNextStartedActivityForResult();
        assertEquals(picker.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    @Test
    public void seekListFiltersByBrandSeriesAndModelAndResets() throws Exception {
        SeekSalePage board = openBoard(member());
        View popup = filter(board);
        // The price row belongs to the sale tab's filter and is hidden on the seek tab.
        assertFalse(popup.findViewById(R.id.tc_filter_price_parent).isShown());
        popup.findViewById(R.id.tc_filter_brand_parent).performClick();
        ShadowActivity.IntentForResult request = asked(board, SelectModelsPage.class);
        assertEquals(333, request.requestCode);
        // Brand, series and model pickers are told apart by request codes 333, 334 and 335, and
        // the brand picker also gets 333 as its end_select_type.
        assertEquals(333, request.intent.getIntExtra("end_select_type", 0));
        pickByLetter(board, "B", "宝马");
        assertEquals("宝马", label(popup, R.id.tc_filter_brand));
        popup.findViewById(R.id.tc_filter_ok).performClick();
        waitUntil("宝马's seek posts", () -> titles(board, 0).equals(
                List.of("宝马X1 2012款 xDrive28i", "宝马3系 2012款 328i 运动型")));

        popup = filter(board);
        popup.findViewById(R.id.tc_filter_series_parent).performClick();
        request = asked(board, SelectModelsPage.class);
        assertEquals(334, request.requestCode);
        // The series picker is given the brand id that came back with 宝马, and the model picker the
        // series id of 3系.
        assertEquals("2", request.intent.getStringExtra("select_models_brandid"));
        pick(board, "3系");
        popup.findViewById(R.id.tc_filter_level_parent).performClick();
        request = asked(board, SelectModelsPage.class);
        assertEquals(335, request.requestCode);
        assertEquals("201", request.intent.getStringExtra("select_models_seriesid"));
        pick(board, "2012款 328i 运动型");
        assertEquals("2012款 328i 运动型", label(popup, R.id.tc_filter_level));
        popup.findViewById(R.id.tc_filter_ok).performClick();
        waitUntil("the model's seek post", () -> titles(board, 0).equals(List.of("宝马3系 2012款 328i 运动型")));

        popup = filter(board);
        popup.findViewById(R.id.tc_filter_reset).performClick();
        assertEquals(List.of("品牌", "不限", "车系", "不限", "车型", "不限"), texts(popup).subList(0, 6));
        popup.findViewById(R.id.tc_filter_ok).performClick();
        // Resetting and confirming brings back all 8 seed seek posts.
        waitUntil("all seek posts", () -> rows(board, 0) == 8);
    }

    @Test
    public void saleListFiltersAlsoByPriceAgeAndMileage() throws Exception {
        SeekSalePage board = openBoard(member());
        tap(find(board.getWindow().getDecorView(), "急售"));
        waitUntil("the sale list", () -> rows(board, 1) == 5);
        View popup = filter(board);
        popup.findViewById(R.id.tc_filter_brand_parent).performClick();
        pick(board, "长城");
        popup.findViewById(R.id.tc_filter_ok).performClick();
        waitUntil("长城's two sale posts", () -> rows(board, 1) == 2);

        popup = filter(board);
        popup.findViewById(R.id.tc_filter_car_age_parent).performClick();
        // The indexes are positions in the option dialog's list; the comments name the option at
        // each one.
        pickOption("请选择车龄", 4); // 3-5年
        popup.findViewById(R.id.tc_filter_price_parent).performClick();
        pickOption("请选择价格", 3); // 5-8万
        assertEquals("5-8万", label(popup, R.id.tc_filter_price));
        popup.findViewById(R.id.tc_filter_ok).performClick();
        // Of 长城's two sale posts, only the 2013 one fits both 3-5 years and 5-8万.
        waitUntil("the younger, cheaper one", () -> titles(board, 1).equals(List.of("长城哈弗H6 2013款 1.5T 都市版")));

        popup = filter(board);
        popup.findViewById(R.id.tc_filter_mile_parent).performClick();
        pickOption("请选择里程", 3); // 五万公里以下: it has run 11.9
        popup.findViewById(R.id.tc_filter_ok).performClick();
        waitUntil("none left", () -> rows(board, 1) == -1);
        popup = filter(board);
        popup.findViewById(R.id.tc_filter_mile_parent).performClick();
        pickOption("请选择里程", 0); // 不限 is sent as 0 and filters nothing
        popup.findViewById(R.id.tc_filter_ok).performClick();
        waitUntil("it again", () -> rows(board, 1) == 1);

        popup = filter(board);
        popup.findViewById(R.id.tc_filter_reset).performClick();
        for (int id : new int[] {R.id.tc_filter_brand, R.id.tc_filter_price, R.id.tc_filter_car_age, R.id.tc_filter_mile}) {
            assertEquals("不限", label(popup, id));
        }
        // Reset also rewrites the stored sale age filter in user_config; the test pins the value
        // it writes.
        assertEquals(-2457, PreferencesUtils.getIntPreference(board, "user_config", "filter_sale_age", 0));
        popup.findViewById(R.id.tc_filter_ok).performClick();
        waitUntil("all sale posts", () -> rows(board, 1) == 5);
    }

    private static String label(View popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    /** Picks an option of the list dialog that a price, age or mileage row opened. */
    private static void pickOption(String title, int index) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The title check makes sure the latest dialog is the option list that the row opened, not
        // an earlier one.
        assertNotNull(find(d.getWindow().getDecorView(), title));
        ListView options = (ListView) d.findViewById(R.id.tc_common_list_content);
        // The option's child view must already be laid out; its index is passed as both the
        // position and the id.
        options.performItemClick(options.getChildAt(index), index, index);
        assertFalse(d.isShowing());
    }

    @Test
    public void favouriteASeekPostOnce() throws Exception {
        SeekSalePage board = openBoard(member());
        View row = row(board, 0, "王师傅");
        ((View) row.findViewById(R.id.seek_car_collect_state).getParent()).performClick();
        toast("收藏成功");
        // The row is looked up again before its icon is read, rather than reused from before the
        // click.
        row = row(board, 0, "王师傅");
        assertEquals(R.drawable.seek_sale_collection, shadowOf(((TextView) row.findViewById(
                R.id.seek_car_collect_state)).getCompoundDrawables()[0]).getCreatedFromResId());
        ((View) row.findViewById(R.id.seek_car_collect_state).getParent()).performClick();
        toast("请到我的急求管理中管理");
        pullDown(list(board, 0)); // the server keeps it: still favourited after a refresh
        waitUntil("the refresh", () -> rows(board, 0) == 8);
        ((View) row(board, 0, "王师傅").findViewById(R.id.seek_car_collect_state).getParent()).performClick();
        toast("请到我的急求管理中管理");
    }

    @Test
    public void callASeekPostsContact() throws Exception {
        SeekSalePage board = openBoard(member());
        row(board, 0, "王师傅").findViewById(R.id.seek_car_item_linkman_parent).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("13755268013", ((TextView) d.findViewById(R.id.tc_dialog_input_phone)).getText().toString());
        d.findViewById(R.id.tc_dialog_btn_call).performClick();
        // Call leads to a dial intent with a tel: URI, not a direct call, and closes the dialog.
        Intent dial = shadowOf(board).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13755268013", dial.getDataString());
        assertFalse(d.isShowing());
    }

    @Test
    public void favouriteASalePostOnceAndNotAGoneOne() throws Exception {
        SeekSalePage board = openBoard(member());
        tap(find(board.getWindow().getDecorView(), "急售"));
        waitUntil("the sale list", () -> rows(board, 1) == 5);
        ImageView star = (ImageView) row(board, 1, "何经理").findViewById(R.id.business_car_item_collection);
        star.performClick();
        toast("收藏成功");
        star = (ImageView) row(board, 1, "何经理").findViewById(R.id.business_car_item_collection);
        assertEquals(R.drawable.business_collection_pressed, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        toast("请到我的急售管理中管理");

        get("http://app.example/api/UpdateBuyInfoStatus", "type=2&buyId=5&memberId=1002"); // its owner deletes 刘先生's
        // 刘先生's post is gone on the server, but the list still shows it: favouriting fails, and no
        // row is removed.
        row(board, 1, "刘先生").findViewById(R.id.business_car_item_collection).performClick();
        toast("抱歉，收藏失败");
        assertEquals(5, rows(board, 1));
    }

    @Test
    public void saleDetailShowsTheCarAndItsPhotosAndFavouritesAndCalls() throws Exception {
        SeekSalePage board = openBoard(member());
        tap(find(board.getWindow().getDecorView(), "急售"));
        waitUntil("the sale list", () -> rows(board, 1) == 5);
        row(board, 1, "何经理").performClick();
        // Peeking leaves the start queued so that follow can build the detail from it; the id 4
        // given here is the buyId that aSalePostGoneMeanwhileClosesItsDetail deletes.
        Intent open = shadowOf(board).peekNextStartedActivity();
        assertEquals(4, open.getIntExtra("car_info_id", 0));
        assertFalse(open.getBooleanExtra("car_info_collect", true));
        SaleCarDetailPage detail = follow(board);
        View root = detail.getWindow().getDecorView();
        waitUntil("the car", () -> find(root, "宝马3系 2012款 328i 运动型") != null);
        assertTrue(texts(root).toString(), texts(root).containsAll(List.of("详情页", "价       格：26.9万",
                "行驶里程：3.9万公里", "车       龄：4年",
                "急售宝马3系，一手车，无事故。", "何经理", "13628963564")));
        // The pager's adapter holds one page per photo: two for this post.
        assertEquals(2, ((ViewPager) detail.mTcSlidingPlayView.getChildAt(0)).getAdapter().getCount());
        ImageView photo = (ImageView) detail.mTcSlidingPlayView.findViewById(R.id.mPlayImage);
        waitUntil("the first photo (320 x 240 from the server)",
                () -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight() == 240);

        // The favourite star is the first view in the title bar's right layout, and its drawable
        // shows the state.
        ImageView star = (ImageView) detail.getTitleBar().getRightLayout().getChildAt(0);
        assertEquals(R.drawable.car_detail_nocollect, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        toast("收藏成功");
        assertEquals(R.drawable.car_detail_collect, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        toast("请到我的急售管理中管理");

        tap(find(root, "拨打电话"));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("13628963564", ((TextView) d.findViewById(R.id.tc_dialog_input_phone)).getText().toString());
    }

    /** Points the app's proxy setting at a port: the server's, or a gateway's. */
    private static void via(int port) {
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @Test
    public void aFailedFavouriteKeepsTheListsAndTheDetail() throws Exception {
        SeekSalePage board = openBoard(member());
        waitUntil("the sale list", () -> rows(board, 1) == 5);
        // The port is kept so that the server can come back later at the same address.
        int port = server.port();
        server.stop(); // the network fails
        ((View) row(board, 0, "王师傅").findViewById(R.id.seek_car_collect_state).getParent()).performClick();
        toast("抱歉，收藏失败");
        tap(find(board.getWindow().getDecorView(), "急售"));
        row(board, 1, "何经理").findViewById(R.id.business_car_item_collection).performClick();
        toast("抱歉，收藏失败");
        // a gateway on the way answers with a page that is no JSON
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", ex -> {
            byte[] page = "<html>稍后再试</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        gateway.start();
        via(gateway.getAddress().getPort());
        row(board, 1, "何经理").findViewById(R.id.business_car_item_collection).performClick();
        toast("抱歉，收藏失败");
        // After three failed favourites, both lists still show all their rows: 8 seek posts and 5
        // sale posts.
        assertEquals(8, rows(board, 0));
        assertEquals(5, rows(board, 1));

        // The new server goes into the field so that @After stops it too.
        server = ShouServer.start(port);
        via(port);
        row(board, 1, "何经理").performClick();
        SaleCarDetailPage detail = follow(board);
        waitUntil("the car", () -> find(detail.getWindow().getDecorView(), "何经理") != null);
        // The detail loads from the real server, and only then does its favourite go through the
        // gateway; its failure toast reads differently from the list's.
        via(gateway.getAddress().getPort());
        detail.getTitleBar().getRightLayout().getChildAt(0).performClick();
        toast("收藏失败");
        assertFalse(detail.isFinishing());
        gateway.stop(0);
    }

    @Test
    public void aSalePostGoneMeanwhileClosesItsDetail() throws Exception {
        SeekSalePage board = openBoard(member());
        tap(find(board.getWindow().getDecorView(), "急售"));
        waitUntil("the sale list", () -> rows(board, 1) == 5);
        get("http://app.example/api/UpdateBuyInfoStatus", "type=2&buyId=4&memberId=1003");
        row(board, 1, "何经理").performClick();
        SaleCarDetailPage detail = follow(board);
        waitUntil("the page to close", detail::isFinishing);
        assertEquals("数据加载失败,请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filterRules() throws Exception {
        SeekSalePage board = openBoard(member());
        View popup = filter(board);
        popup.findViewById(R.id.tc_filter_series_parent).performClick();
        toast("请先选择品牌");
        popup.findViewById(R.id.tc_filter_level_parent).performClick();
        toast("请先选择品牌");
        // pick also takes the plain start of each picker, so null here means that neither row
        // opened a picker.
        assertNull(shadowOf(board).getNextStartedActivity());
        popup.findViewById(R.id.tc_filter_brand_parent).performClick();
        pick(board, "宝马");
        popup.findViewById(R.id.tc_filter_level_parent).performClick();
        toast("请先选择车系");
        popup.findViewById(R.id.tc_filter_series_parent).performClick();
        pick(board, "3系");
        popup.findViewById(R.id.tc_filter_level_parent).performClick();
        pick(board, "2012款 328i 运动型");

        // another brand drops the series and the model picked under the old one
        popup.findViewById(R.id.tc_filter_brand_parent).performClick();
        pick(board, "奥迪");
        // Picking 奥迪 after 宝马/3系/model puts both lower rows back to 不限.
        assertEquals(List.of("品牌", "奥迪", "车系", "不限", "车型", "不限"), texts(popup).subList(0, 6));

        // the picker's 清除 gives back an empty brand: 不限
        popup.findViewById(R.id.tc_filter_brand_parent).performClick();
        pick(board, "清除");
        assertEquals("不限", label(popup, R.id.tc_filter_brand));

        // each tab keeps its own filter
        popup.findViewById(R.id.tc_filter_brand_parent).performClick();
        pick(board, "宝马");
        popup.findViewById(R.id.tc_filter_ok).performClick();
        tap(find(board.getWindow().getDecorView(), "急售"));
        // OK applies 宝马 to the seek tab only; the sale tab's popup still shows 不限.
        assertEquals("不限", label(filter(board), R.id.tc_filter_brand));
    }

    /** A signed call to the server as another client makes it (through the app's proxy). */
    private static void get(String url, String params) throws Exception {
        // getRequestUrl adds the app's signing to the parameters, and URL.openStream goes through
        // the http.proxyHost/Port system properties, so the made-up host reaches the stub server.
        String answer = new String(new URL(TcServerApi.getRequestUrl(url, params)).openStream().readAllBytes(), "UTF-8");
        // The answer is checked as text for "Success":true, and the body shows in the failure
        // message.
        assertTrue(answer, answer.contains("\"Success\":true"));
    }

    @Test
    public void salePriceAgeAndMileageStayForTheNextVisit() throws Exception {
        MainPage main = member();
        View root = main.getWindow().getDecorView();
        tap(find(root, "看看"));
        root.findViewById(R.id.look_up_sold).performClick();
        // The board is built through a controller so that the test can destroy it, as leaving the
        // page would.
        ActivityController<SeekSalePage> visit =
                Robolectric.buildActivity(SeekSalePage.class, shadowOf(main).getNextStartedActivity()).setup();
        SeekSalePage board = visit.get();
        tap(find(board.getWindow().getDecorView(), "急售"));
        waitUntil("the sale list", () -> rows(board, 1) == 5);
        View popup = filter(board);
        popup.findViewById(R.id.tc_filter_brand_parent).performClick();
        pick(board, "长城");
        popup.findViewById(R.id.tc_filter_price_parent).performClick();
        pickOption("请选择价格", 3); // 5-8万
        popup.findViewById(R.id.tc_filter_ok).performClick();
        waitUntil("one post", () -> rows(board, 1) == 1);
        visit.pause().stop().destroy();

        root.findViewById(R.id.look_up_sold).performClick();
        SeekSalePage again = follow(main);
        tap(find(again.getWindow().getDecorView(), "急售"));
        popup = filter(again);
        // A new visit drops the brand but keeps the price, so the sale list shows every 5-8万 post
        // of the city: two.
        assertEquals("不限", label(popup, R.id.tc_filter_brand));
        assertEquals("5-8万", label(popup, R.id.tc_filter_price));
        waitUntil("北京's sale posts of 5-8万", () -> titles(again, 1).equals(
                List.of("丰田卡罗拉 2013款 1.6L GL", "长城哈弗H6 2013款 1.5T 都市版")));
    }
}
