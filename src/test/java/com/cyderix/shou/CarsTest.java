/*
 * Robolectric tests that drive MainPage's car list and CarDetailPage against the test server
 * reached through server, whose store supplies every expected count. Each test starts with open or
 * openLoggedIn. These clear the static filter in TcApplication, launch the splash and build
 * MainPage from the intent the splash starts. The static helpers then look views up from the decor
 * view and click them. Every reload goes through load, which needs the progress indicator to show
 * and then hide, so each action passed to it must start a request. The seeded helper filters the
 * store's cars by city id and source type, and its results are compared with the adapter's rows,
 * at most 30 per page.
 */
package com.cyderix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.RadioButton;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyderix.shou.common.render.view.PullDownView;
import com.cyderix.shou.common.render.view.LinearLayoutForListView;
import com.cyderix.shou.entlty.TcCar;
import com.cyderix.shou.module.AddConditionPage;
import com.cyderix.shou.module.CarDetailPage;
import com.cyderix.shou.module.LoginPage;
import com.cyderix.shou.module.SelectCityPage;
import com.cyderix.stub.Reply;
import com.cyderix.shou.global.TcApplication;
import com.cyderix.stub.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/** The car-source tab (车源) of MainPage and the car detail page, against the replacement server. */
public class CarsTest extends AppTest {

    // ---- helpers ----

    static View root(MainPage main) {
        // Every view lookup of the helpers starts from MainPage's window decor view.
        return main.getWindow().getDecorView();
    }

    static ListView list(MainPage main) {
        // The list sits inside a PullDownView; rows and pullDown need the inner ListView, whose
        // adapter holds the loaded cars.
        return ((PullDownView) root(main).findViewById(R.id.business_car_list)).getListView();
    }

    /** The cars the list shows. */
    static List<TcCar> rows(MainPage main) {
        // Only TcCar items are collected, so other adapter entries are skipped. A null adapter
        // before the first load yields an empty list, which open relies on while it waits.
        List<TcCar> out = new ArrayList<>();
        ListAdapter a = list(main).getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (a.getItem(i) instanceof TcCar)
                out.add((TcCar) a.getItem(i));
        return out;
    }

    /** Runs a user action that loads the list, and waits for the load to end. */
    static void load(Activity page, String what, Runnable action) {
        // The action runs first. Waiting for the indicator to show before waiting for it to hide
        // stops the second wait from passing at once on an idle page. An action that starts no
        // load makes the first wait fail with a message such as "next page started".
        action.run();
        waitUntil(what + " started", () -> progressShown(page));
        waitUntil(what, () -> !progressShown(page));
    }

    static void click(View root, int id) {
        // performClick returns true only when a click listener ran, so a button wired to nothing
        // fails here.
        assertTrue(root.findViewById(id).performClick());
    }

    static PopupWindow popup() {
        // The application's latest popup window is the one the last click opened: the type choice,
        // the filter or the page list.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The seed's cars of a city and type that pass a test. */
    List<Store.CarSource> seeded(String city, int type, Predicate<Store.CarSource> p) {
        // Expectations are computed from the store, not fixed numbers; the tests compare type 1
        // with personal rows and type 2 with business rows.
        List<Store.CarSource> out = new ArrayList<>();
        for (Store.CarSource c : server.store().cars.values())
            if (c.CityId.equals(city) && c.CarSourceType == type && p.test(c))
                out.add(c);
        return out;
    }

    static String pager(MainPage main) {
        // The page button's text holds the current page and the page count, for example "1/2".
        return ((Button) root(main).findViewById(R.id.fast_btn)).getText().toString();
    }

    /** Drags the list down by 400 px and lets go: the pull-down refresh. */
    static void pullDown(ListView lv) {
        // All events share one timestamp. The down at y=100, eight moves from 150 to 500 in 50 px
        // steps, and the up at 500 make the 400 px drag.
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 150; y <= 500; y += 50)
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    /**
     * Kept as a field so changeTheCityAndTheLocatedCity can walk MainPage's lifecycle around the
     * city picker; each call of open sets it.
     */
    ActivityController<MainPage> mainPage;

    /** Opens the app from the launcher (the splash, then MainPage) and waits for the first cars. */
    MainPage open() throws Exception {
        // the filter is kept in statics, which a new process starts without
        TcApplication.clearSelectFilter();
        // MainPage is built only after the splash has started it, using the intent the splash
        // sent, so MainPage receives the same extras.
        Activity splash = launch();
        // A one-element array lets the lambda keep the intent, because locals captured by a lambda
        // must be effectively final.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null value is
        // stored right away.
        waitUntil("the main page", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // setup takes MainPage through create, start and resume and makes its window visible.
        mainPage = Robolectric.buildActivity(MainPage.class, next[0]).setup();
        MainPage main = mainPage.get();
        // The first load ends with either rows or the no-data panel (for example, for a city
        // without cars), so either ends the wait.
        waitUntil("the first cars", () -> !rows(main).isEmpty() || root(main).findViewById(R.id.business_car_nodata).isShown());
        // Rows can appear before the indicator hides. Waiting here keeps a later load from
        // mistaking this load's indicator for its own.
        waitUntil("the first load", () -> !progressShown(main));
        return main;
    }

    /** Logs the seed member in and opens the app on the car sources (personal, 北京). */
    MainPage openLoggedIn() throws Exception {
        // Logging in before the page opens makes it start logged in; serverFailuresAndTheLoginGate
        // calls open alone to get the logged-out page.
        logIn("13800000001", "123456");
        return open();
    }

    static String label(Activity page, int id) {
        // Looked up on the activity, so the helper serves MainPage and CarDetailPage alike.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Opens the filter popup and returns it. */
    static View filter(MainPage main) {
        click(root(main), R.id.business_car_filter);
        // The content of the latest popup is returned, so each call yields the popup its own click
        // opened; the tests take a new view for every use.
        return popup().getContentView();
    }

    /** Picks a choice in the filter's list dialog for a row (level, price, age, mileage). */
    static void choose(View filter, int row, String choice) {
        ((View) filter.findViewById(row).getParent()).performClick();
        // Clicking the row's parent opens a list dialog, which is the latest dialog here.
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = d.findViewById(R.id.tc_common_list_content);
        // Every item whose text equals choice is clicked. If none matches, the label stays
        // unchanged and the assertion below fails unless it already showed choice.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (choice.equals(lv.getAdapter().getItem(i).toString()))
                lv.performItemClick(null, i, i);
        assertEquals(choice, ((TextView) filter.findViewById(row)).getText().toString());
    }

    /** The car of the store for a listed row. */
    Store.CarSource car(TcCar row) {
        // Maps a row to its store record by CarId, for fields the row lacks, such as the city id
        // or the series key.
        return server.store().car(row.CarId);
    }

    /** Switches the list to business cars (商家). */
    static void business(MainPage main) {
        // Both clicks run inside load because only the business entry's click starts the reload.
        load(main, "business cars", () -> {
            click(root(main), R.id.business_car_type);
            popup().getContentView().findViewById(R.id.business_car_type_business).performClick();
        });
    }

    // ---- jobs ----

    @Test
    public void browsePersonalAndBusinessPageByPage() throws Exception {
        MainPage main = openLoggedIn();
        // The expected personal count for "201" is the whole seed with no cap, so all personal
        // cars must fit on page 1.
        assertEquals(seeded("201", 1, c -> true).size(), rows(main).size());
        assertTrue(rows(main).stream().allMatch(c -> c.CarSourceType == 1));

        business(main);
        assertEquals("类型：商家", ((TextView) root(main).findViewById(R.id.business_car_type)).getText().toString());
        int all = seeded("201", 2, c -> true).size();
        // Business cars of "201" span two pages: 30 on page 1 and all - 30 on page 2. For example,
        // 45 seeded cars leave 15 rows on page 2.
        assertEquals(30, rows(main).size());
        assertEquals("1/2", pager(main));
        load(main, "next page", () -> click(root(main), R.id.next_btn));
        assertEquals("2/2", pager(main));
        assertEquals(all - 30, rows(main).size());
        load(main, "previous page", () -> click(root(main), R.id.pre_btn));
        assertEquals("1/2", pager(main));
        click(root(main), R.id.fast_btn);
        // The page list has one entry per page, so item 1 is page 2.
        ListView pages = popup().getContentView().findViewById(R.id.tc_common_list_content);
        assertEquals(2, pages.getAdapter().getCount());
        load(main, "jump to page 2", () -> pages.performItemClick(null, 1, 1));
        assertEquals("2/2", pager(main));

        pullDown(list(main));
        // A pull-down goes back to page 1 and refills it with 30 rows; the pager text is polled
        // instead of going through load.
        waitUntil("the refresh to page 1", () -> "1/2".equals(pager(main)));
        assertEquals(30, rows(main).size());

        // a new type starts from page 1
        load(main, "next page", () -> click(root(main), R.id.next_btn));
        // Switching type while on page 2 must bring the whole personal seed, which only page 1 can
        // show.
        load(main, "personal cars", () -> {
            click(root(main), R.id.business_car_type);
            popup().getContentView().findViewById(R.id.business_car_type_person).performClick();
        });
        assertEquals(seeded("201", 1, c -> true).size(), rows(main).size());
    }

    @Test
    public void noDataAndNoNetworkStates() throws Exception {
        // 唐山 has no cars
        com.cyderix.shou.common.util.PreferencesUtils.setStringPreferences(RuntimeEnvironment.getApplication(),
                "user_config", "select_city_id", "303");
        // The city id is preset in preferences before the app opens, so the first load asks for
        // city "303" and shows the no-data panel.
        MainPage main = openLoggedIn();
        View none = root(main).findViewById(R.id.business_car_nodata);
        assertTrue(none.isShown());
        assertEquals("暂无车源", label(main, R.id.business_car_tip));
        // The clear-filter button stays hidden because no filter is set.
        assertFalse(root(main).findViewById(R.id.business_car_clear).isShown());

        // The current network info is saved so it can be restored later; setting it to null makes
        // the page see no connection.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        business(main);
        // Without a network the tip reads "暂无数据" and a retry button appears.
        assertEquals("暂无数据", label(main, R.id.business_car_tip));
        assertTrue(root(main).findViewById(R.id.business_car_retry).isShown());

        shadowOf(cm).setActiveNetworkInfo(network);
        // After the network is restored, retry reloads the business list of "303", which is empty.
        // The no-car tip returns and the retry button hides.
        load(main, "the retry", () -> click(root(main), R.id.business_car_retry));
        assertEquals("暂无车源", label(main, R.id.business_car_tip));
        assertFalse(root(main).findViewById(R.id.business_car_retry).isShown());
    }

    @Test
    public void filterByBrandThenSeries() throws Exception {
        MainPage main = openLoggedIn();
        business(main);
        View filter = filter(main);
        ((View) filter.findViewById(R.id.tc_filter_series).getParent()).performClick();
        // The series row needs a brand first; clicking it without one only shows this toast.
        toast("请先选择品牌");

        ((View) filter.findViewById(R.id.tc_filter_brand).getParent()).performClick();
        // pick chooses "宝马" on the page that the brand row opened.
        pick(main, "宝马");
        assertEquals("宝马", ((TextView) filter.findViewById(R.id.tc_filter_brand)).getText().toString());
        // OK applies the chosen brand and reloads the list.
        load(main, "the brand's cars", () -> filter.findViewById(R.id.tc_filter_ok).performClick());
        // The expected count is the seed's business cars with brand id "2", uncapped, so they must
        // all fit on one page.
        assertEquals(seeded("201", 2, c -> c.BrandId.equals("2")).size(), rows(main).size());
        assertTrue(rows(main).stream().allMatch(c -> c.CarTitle.startsWith("宝马")));

        View again = filter(main);
        ((View) again.findViewById(R.id.tc_filter_series).getParent()).performClick();
        // peek leaves the intent in place for pick; the series page must receive the chosen
        // brand's id "2" as select_models_brandid.
        assertEquals("2", shadowOf(main).peekNextStartedActivityForResult().intent.getStringExtra("select_models_brandid"));
        pick(main, "X1");
        assertEquals("X1", ((TextView) again.findViewById(R.id.tc_filter_series)).getText().toString());
        load(main, "the series' cars", () -> again.findViewById(R.id.tc_filter_ok).performClick());
        // The X1 rows are expected to be exactly the seed's cars with series key "202".
        assertEquals(seeded("201", 2, c -> c.SeriesKey.equals("202")).size(), rows(main).size());
        assertTrue(rows(main).stream().allMatch(c -> c.CarTitle.startsWith("宝马X1")));

        // the brand page's clear button: no brand and no series
        View third = filter(main);
        ((View) third.findViewById(R.id.tc_filter_brand).getParent()).performClick();
        // "清除" on the brand page clears the series too, since the series depends on the brand.
        pick(main, "清除");
        assertEquals("不限", ((TextView) third.findViewById(R.id.tc_filter_brand)).getText().toString());
        assertEquals("不限", ((TextView) third.findViewById(R.id.tc_filter_series)).getText().toString());
        // The selection lives in TcApplication's static fields, which the clear sets to null.
        assertNull(TcApplication.mFilterSelectBrand);
        assertNull(TcApplication.mFilterSelectSeries);
        load(main, "all cars", () -> third.findViewById(R.id.tc_filter_ok).performClick());
        // With no conditions left, the first page is full again at 30 rows.
        assertEquals(30, rows(main).size());
    }

    @Test
    public void levelPriceAgeAndMileageEachNarrowTheList() throws Exception {
        MainPage main = openLoggedIn();
        business(main);
        int all = seeded("201", 2, c -> true).size();
        // Each entry holds a row id, the choice text and the predicate the rows must pass. The
        // bounds differ: price includes 8 and excludes 12, age excludes 3 and includes 5, and
        // mileage is below 5.
        Object[][] filters = {
                {R.id.tc_filter_level, "SUV", (Predicate<Store.CarSource>) c -> "SUV".equals(server.store().series(c.SeriesKey).Level)},
                {R.id.tc_filter_price, "8-12万", (Predicate<Store.CarSource>) c -> c.Price >= 8 && c.Price < 12},
                {R.id.tc_filter_car_age, "3-5年", (Predicate<Store.CarSource>) c -> server.store().ageYears(c) > 3 && server.store().ageYears(c) <= 5},
                {R.id.tc_filter_mile, "五万公里以下", (Predicate<Store.CarSource>) c -> c.Mileage < 5}};
        for (Object[] f : filters) {
            @SuppressWarnings("unchecked")
            Predicate<Store.CarSource> p = (Predicate<Store.CarSource>) f[2];
            // Each pass opens the popup anew and resets it, so only one condition applies at a
            // time.
            View filter = filter(main);
            filter.findViewById(R.id.tc_filter_reset).performClick();
            choose(filter, (Integer) f[0], (String) f[1]);
            load(main, (String) f[1], () -> filter.findViewById(R.id.tc_filter_ok).performClick());
            // n, the matching seed count, must lie between 1 and all - 1, so each condition
            // removes some cars and keeps some.
            int n = seeded("201", 2, p).size();
            assertTrue(f[1] + " narrows", n > 0 && n < all);
            // Only page 1 shows, so the expected row count is n capped at 30: n = 12 gives 12
            // rows, n = 40 gives 30.
            assertEquals(f[1].toString(), Math.min(n, 30), rows(main).size());
            // Rows are checked through their store records because the predicates read store
            // fields such as the series level and the age.
            assertTrue(f[1].toString(), rows(main).stream().allMatch(c -> p.test(car(c))));
        }

        // reset: every label 不限 and no reload until OK
        View filter = filter(main);
        // Reset rewrites every label to "不限" and sets the statics, such as mFilterSelectMile, to
        // null.
        filter.findViewById(R.id.tc_filter_reset).performClick();
        for (int id : new int[] {R.id.tc_filter_brand, R.id.tc_filter_series, R.id.tc_filter_level,
                R.id.tc_filter_price, R.id.tc_filter_car_age, R.id.tc_filter_mile})
            assertEquals("不限", ((TextView) filter.findViewById(id)).getText().toString());
        assertNull(TcApplication.mFilterSelectMile);
        // Idling the main looper runs whatever reset posted; the indicator stays hidden, showing
        // that reset alone started no load.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(progressShown(main));
        load(main, "all cars", () -> filter.findViewById(R.id.tc_filter_ok).performClick());
        // OK with nothing selected brings back both pages of business cars.
        assertEquals("1/2", pager(main));

        // no match, then clear
        View none = filter(main);
        // 跑车 with 3万以下 is expected to match no seeded business car, which shows the no-match tip.
        choose(none, R.id.tc_filter_level, "跑车");
        choose(none, R.id.tc_filter_price, "3万以下");
        load(main, "no match", () -> none.findViewById(R.id.tc_filter_ok).performClick());
        assertEquals("没有符合筛选条件的车源，换个条件试试", label(main, R.id.business_car_tip));
        // The clear button drops the filter and reloads both pages; the static level becomes null.
        load(main, "cleared", () -> click(root(main), R.id.business_car_clear));
        assertEquals("1/2", pager(main));
        assertNull(TcApplication.mFilterSelectLevel);
    }

    /** The host's geocoder: the device stands in 深圳, 广东. */
    @Implements(Geocoder.class)
    public static class ShenzhenGeocoder {
        /**
         * While this shadow is configured, Robolectric runs this method in place of
         * Geocoder.getFromLocation. It ignores the coordinates and max and returns one address, so
         * any location resolves to 深圳, 广东.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address a = new Address(Locale.CHINA);
            a.setAdminArea("广东");
            a.setLocality("深圳");
            return List.of(a);
        }
    }

    @Test
    @Config(shadows = ShenzhenGeocoder.class)
    public void changeTheCityAndTheLocatedCity() throws Exception {
        // The location service is set up before the app opens; the GPS provider is enabled, and
        // here is delivered later by simulateLocation.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.54);
        here.setLongitude(114.06);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // on page 2 of 商家, a new city starts from page 1
        MainPage main = openLoggedIn();
        business(main);
        load(main, "next page", () -> click(root(main), R.id.next_btn));
        click(root(main), R.id.business_car_address);
        // Stopping MainPage before pick and restarting it afterwards reproduces the lifecycle it
        // goes through under the picker.
        mainPage.pause().stop(); // MainPage is under the picker, and back on top after it
        // pick chooses the province 河北, then the city 保定.
        pick(main, "河北", "保定");
        mainPage.restart().start().resume();
        assertEquals("地区：保定", label(main, R.id.business_car_address));
        // Rows of the previous city can remain for a while, so the wait lasts until every row is
        // in "302" and the load has ended.
        waitUntil("保定's cars", () -> !rows(main).isEmpty() && rows(main).stream().allMatch(c -> car(c).CityId.equals("302")) && !progressShown(main));
        assertEquals(seeded("302", 2, c -> true).size(), rows(main).size());

        // the location arrives while the picker is open: its row shows and picks the located city
        click(root(main), R.id.business_car_address);
        mainPage.pause().stop();
        // This time the picker is started by hand from the captured request, so a location can
        // reach it while it is open.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        SelectCityPage picker = start(asked.intent);
        View cities = picker.getWindow().getDecorView();
        // Until a location arrives, the row reads "定位城市   正在定位...", with three spaces before the
        // status.
        waitUntil("the locating row", () -> find(cities, "定位城市   正在定位...") != null);
        // The simulated fix passes through the shadowed geocoder, which names it 深圳.
        shadowOf(lm).simulateLocation(here);
        waitUntil("the located row", () -> find(cities, "定位城市   深圳") != null);
        tap(find(cities, "定位城市   深圳"));
        // The picker ran outside MainPage, so its result and code are delivered to MainPage by
        // hand together with the request intent.
        shadowOf(main).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        mainPage.restart().start().resume();
        assertEquals("地区：深圳", label(main, R.id.business_car_address));
        // Picking the located row must load the cars of city "502".
        waitUntil("深圳's cars", () -> !rows(main).isEmpty() && rows(main).stream().allMatch(c -> car(c).CityId.equals("502")) && !progressShown(main));
    }

    @Test
    public void collectACarFromTheList() throws Exception {
        MainPage main = openLoggedIn();
        View icon = null;
        // Only laid-out children are scanned, not the whole adapter. The collect icon's tag holds
        // that row's TcCar, and the first row with Collect 0 is taken.
        for (int i = 0; i < list(main).getChildCount() && icon == null; i++) {
            View v = list(main).getChildAt(i).findViewById(R.id.business_car_item_collection);
            if (v != null && v.getTag() instanceof TcCar && ((TcCar) v.getTag()).Collect == 0)
                icon = v;
        }
        assertNotNull(icon);
        String id = ((TcCar) icon.getTag()).CarId;
        icon.performClick();
        toast("收藏成功");
        // The store must now hold a trace of "1001" for that car.
        assertTrue(server.store().isTraced("1001", id));
        TcCar row = rows(main).stream().filter(c -> c.CarId.equals(id)).findFirst().get();
        // After the reply, the row's TcCar is marked Collect 1.
        assertEquals(1, row.Collect);
        // A fresh view for the same position is built from the adapter; clicking its icon for a
        // collected car gives the manage toast.
        list(main).getAdapter().getView(rows(main).indexOf(row), null, list(main))
                .findViewById(R.id.business_car_item_collection).performClick();
        toast("请到我的意向车源中管理");
    }

    @Test
    public void openACarAndItsRecommendedCars() throws Exception {
        MainPage main = openLoggedIn();
        // a car whose seller's phone is shown as text, so SMS is offered
        View shown = null;
        // Only laid-out rows are scanned; ContractType 1 on a row's TcCar is the case the test
        // needs.
        for (int i = 0; i < list(main).getChildCount() && shown == null; i++) {
            View v = list(main).getChildAt(i).findViewById(R.id.business_car_item_collection);
            if (v != null && v.getTag() instanceof TcCar && ((TcCar) v.getTag()).ContractType == 1)
                shown = list(main).getChildAt(i);
        }
        assertNotNull(shown);
        TcCar first = (TcCar) shown.findViewById(R.id.business_car_item_collection).getTag();
        Store.CarSource c = car(first);
        shown.performClick();
        // follow is expected to return the CarDetailPage that the row's click started.
        CarDetailPage detail = follow(main);
        waitUntil("the detail", () -> label(detail, R.id.car_detail_name).length() > 0 && !progressShown(detail));
        assertEquals(first.CarTitle, label(detail, R.id.car_detail_name));
        // The price text pads the label with spaces and appends 万; for example, Price 10 gives "价
        // 格：10万".
        assertEquals("价       格：" + first.Price + "万", label(detail, R.id.car_detail_business_price));
        // The registration date is checked by form only: four digits, then two, then two.
        assertTrue(label(detail, R.id.car_detail_business_cardtime).matches("上牌时间：\\d{4}-\\d{2}-\\d{2}"));
        assertEquals(c.LinkMan, label(detail, R.id.car_detail_contact_name));
        // A car with no photos still shows one page, so 0 photos give 1 and 3 photos give 3.
        assertEquals(Math.max(1, c.Photos), countPages(detail));

        // the two recommended lists: same price band, then same series
        LinearLayoutForListView rec = detail.mCarDetailRecommendCars;
        // The price-band list is checked when the page opens.
        assertTrue(detail.mRadio0.isChecked());
        List<String> priceRows = recommended(rec);
        ((RadioButton) detail.findViewById(R.id.car_detail_radio1)).performClick();
        // Clicking radio1 rebuilds the same container with the series list, so each list is read
        // right after its button is checked.
        List<String> serialRows = recommended(rec);
        assertFalse(priceRows.isEmpty() || serialRows.isEmpty());
        assertNotEquals(priceRows, serialRows);
        // Every car in the series list must share the opened car's series key.
        assertTrue(serialRows.stream().allMatch(id -> server.store().car(id).SeriesKey.equals(c.SeriesKey)));

        // add this car to the intent list from the title bar
        detail.getTitleBar().getRightLayout().getChildAt(0).performClick();
        toast("添加意向成功");
        assertTrue(server.store().isTraced("1001", c.CarId));

        // a recommended car withdrawn meanwhile: the server refuses to collect it
        View gone = rec.getChildAt(rec.getChildCount() - 1);
        // The last recommended row's car is removed from the store under the store's lock, so the
        // server no longer knows it when the collect arrives.
        TcCar withdrawn = (TcCar) gone.findViewById(R.id.business_car_item_collection).getTag();
        synchronized (server.store()) {
            server.store().cars.remove(withdrawn.CarId);
        }
        gone.findViewById(R.id.business_car_item_collection).performClick();
        toast("添加意向失败");
        // A refused collect leaves the row's Collect at 0.
        assertEquals(0, withdrawn.Collect);

        // collect a recommended car, then open it
        View row = rec.getChildAt(0);
        TcCar other = (TcCar) row.findViewById(R.id.business_car_item_collection).getTag();
        row.findViewById(R.id.business_car_item_collection).performClick();
        toast("添加意向成功");
        assertTrue(server.store().isTraced("1001", other.CarId));
        // Opening a recommended car finishes this detail page and starts another one with that
        // car's id.
        rec.getChildAt(0).performClick();
        assertTrue(detail.isFinishing());
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(other.CarId, next.getStringExtra("car_info_id"));
        CarDetailPage opened = start(next);
        waitUntil("its detail", () -> label(opened, R.id.car_detail_name).length() > 0 && !progressShown(opened));
        // In the new page the car is already collected, so the title button gives the manage
        // toast.
        opened.getTitleBar().getRightLayout().getChildAt(0).performClick();
        toast("请到我的意向车源中管理");

        // the seller: the phone dialog, then a call; SMS when the phone is shown as text
        detail.findViewById(R.id.car_detail_contact).performClick();
        // The contact dialog shows first.Mobile as text; its call button starts a tel: intent for
        // the same number.
        Dialog phone = ShadowDialog.getLatestDialog();
        assertEquals(first.Mobile, ((TextView) phone.findViewById(R.id.tc_dialog_input_phone)).getText().toString());
        phone.findViewById(R.id.tc_dialog_btn_call).performClick();
        assertEquals("tel:" + first.Mobile, shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.car_detail_sms).performClick();
        // The SMS intent goes to the seller's number, and its body names the car.
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals("smsto:" + first.Mobile, sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(first.CarTitle));

        // a number given as an image: the phone dialog shows that image, not its address
        Store.CarSource pictured = seeded("201", 2, s -> s.ContractType != 1).get(0);
        // A car with ContractType other than 1 is opened directly by id; its number arrives as a
        // bitmap set as the contact view's background.
        CarDetailPage imaged = start(new Intent(main, CarDetailPage.class).putExtra("car_info_id", pictured.CarId));
        View number = imaged.findViewById(R.id.car_detail_contact);
        waitUntil("the number image", () -> number.getBackground() instanceof BitmapDrawable);
        number.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView pic = dialog.findViewById(R.id.tc_dialog_phone_pic);
        // The dialog must show the very bitmap the contact view holds, not a copy, while its text
        // field stays empty.
        waitUntil("the image in the dialog", () -> pic.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) pic
                .getDrawable()).getBitmap() == ((BitmapDrawable) number.getBackground()).getBitmap());
        assertEquals("", ((TextView) dialog.findViewById(R.id.tc_dialog_input_phone)).getText().toString());
    }

    /** The ids of the recommended cars that the detail shows. */
    static List<String> recommended(LinearLayoutForListView rec) {
        // The ids are read from each child's collect-icon tag in display order, so two lists can
        // be compared as sequences.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rec.getChildCount(); i++)
            out.add(((TcCar) rec.getChildAt(i).findViewById(R.id.business_car_item_collection).getTag()).CarId);
        return out;
    }

    /**
     * Counting dots gives the page count; for example, three photos give three dots and a result
     * of 3.
     */
    static int countPages(CarDetailPage detail) {
        // the slider holds the pages, then one dot per page
        return ((ViewGroup) detail.mTcSlidingPlayView.getChildAt(1)).getChildCount();
    }

    @Test
    public void dingzhiOpensAddConditionWithTheFilter() throws Exception {
        MainPage main = openLoggedIn();
        View none = filter(main);
        // The same conditions as the no-match case of the level test leave the list empty.
        choose(none, R.id.tc_filter_level, "跑车");
        choose(none, R.id.tc_filter_price, "3万以下");
        load(main, "no match", () -> none.findViewById(R.id.tc_filter_ok).performClick());
        // The custom-order button of the no-match panel starts a page whose intent sets
        // user_filter_data to true.
        click(root(main), R.id.business_car_to_dingzhi);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("user_filter_data", false));
        AddConditionPage add = start(next);
        List<String> shown = texts(add.getWindow().getDecorView());
        // AddConditionPage must show both chosen conditions among its texts.
        assertTrue(shown.toString(), shown.contains("跑车") && shown.contains("3万以下"));
    }

    @Test
    public void serverFailuresAndTheLoginGate() throws Exception {
        // logged out: every action of the tab asks for a login first
        MainPage main = open();
        // Type, city and filter each start LoginPage; since getNextStartedActivity removes each
        // intent, every check sees its own click's intent.
        for (int id : new int[] {R.id.business_car_type, R.id.business_car_address, R.id.business_car_filter}) {
            click(root(main), id);
            assertEquals(LoginPage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // While logged out the list still shows rows, and both collecting and opening the first
        // one go to login.
        list(main).getChildAt(0).findViewById(R.id.business_car_item_collection).performClick();
        assertEquals(LoginPage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        list(main).getChildAt(0).performClick();
        assertEquals(LoginPage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Success false: the list shows no cars; the detail page closes
        server.register("/api/CarSource", req -> Reply.fail("服务器忙"));
        // Both the list and the item endpoints answer with Success false.
        server.register("/api/CarSourceItem", req -> Reply.fail("服务器忙"));
        // The pull-down reload fails, and the page shows the no-data panel with the no-car tip.
        pullDown(list(main));
        waitUntil("the failed list", () -> root(main).findViewById(R.id.business_car_nodata).isShown());
        assertEquals("暂无车源", label(main, R.id.business_car_tip));
        // The car id is passed directly, while the item endpoint is failing.
        CarDetailPage detail = start(new Intent(main, CarDetailPage.class).putExtra("car_info_id", "100001"));
        // The title button is clicked before the item reply; the failed reply must still close the
        // page.
        detail.getTitleBar().getRightLayout().getChildAt(0).performClick(); // before the detail arrived
        waitUntil("the page to close", detail::isFinishing);
        // The toast reports the failed detail load.
        assertEquals("数据加载失败,请稍后再试", ShadowToast.getTextOfLatestToast());
    }
}
