/*
 * Tests the seek and sale posts of the 我的 tab: publishing them from the manager pages, checking
 * the forms, working with the posts and favourites in each list, and the failure paths. Each test
 * logs member 1001 in (or stays logged out for the form checks), reaches a page and then
 * alternates between taps and direct HTTP calls to the stub server, which stand in for actions
 * taken on another phone. Forms are started for a result; the test captures their request intent
 * and feeds the form's result code back to the manager page, which then reloads. Helpers read list
 * rows through the adapter, clear the recorded page starts between steps, and stop or restart the
 * server or remove the network to make calls fail.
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
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyderix.common.view.wheel.AbWheelView;
import com.cyderix.shou.common.render.view.PullDownView;
import com.cyderix.shou.entlty.TcSeekSaleCar;
import com.cyderix.shou.global.TcApplication;
import com.cyderix.shou.module.LoginPage;
import com.cyderix.shou.module.PublishSaleCarPage;
import com.cyderix.shou.module.PublishSeekCarPage;
import com.cyderix.shou.module.SaleCarDetailPage;
import com.cyderix.shou.module.SaleManagerPage;
import com.cyderix.shou.module.SeekManagerPage;
import com.cyderix.stub.Reply;
import com.cyderix.stub.ShouServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Native graphics mode lets Bitmap.compress and BitmapFactory work on real pixels, which the photo
 * upload and its size check need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishTest extends AppTest {

    /** Opens the app, logs the first seed member in and opens 我的 -> the given entry's manager page. */
    private <T extends Activity> T manager(int entry) throws Exception {
        // The main page opens first and the login follows; the 我的 tab is then shown and the entry
        // tapped.
        MainPage main = openMain();
        logIn("13800000001", "123456");
        find(main.getWindow().getDecorView(), "我的").performClick();
        main.findViewById(entry).performClick();
        T page = follow(main);
        // Drains the starts that the main page recorded, so later checks on getNextStartedActivity
        // see only new pages.
        clear(main);
        return page;
    }

    /** The list of a manager page's tab (0 or 1), once it shows rows. */
    private static ListView list(Activity page, int tab) {
        // Unlike the list helper in ConditionsTest this one waits for at least one adapter entry,
        // which includes header and footer views.
        List<View> lists = new ArrayList<>();
        views(page.getWindow().getDecorView(), PullDownView.class, lists);
        ListView lv = ((PullDownView) lists.get(tab)).getListView();
        waitUntil("the rows", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        return lv;
    }

    /**
     * Also descends into a matched view, so a PullDownView nested inside another one would be
     * collected after its parent.
     */
    private static void views(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** All texts of a view, shown or not. */
    private static String allText(View v) {
        // Walks hidden views too and ends each text with '|', so a row's joined texts can be
        // searched with contains.
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(allText(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** Shows the page that caller started for a result; request[0] is its intent. */
    private static <T extends Activity> T forResult(Activity caller, Intent[] request) throws Exception {
        // One-slot array, as a lambda can only capture effectively final locals.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitUntil("a page started for a result", () -> (next[0] = shadowOf(caller).getNextStartedActivityForResult()) != null);
        // Hands the intent back through request so the test can later pass it to receiveResult on
        // the caller.
        request[0] = next[0].intent;
        // Clears the caller's recorded starts before showing the form, so later checks see only
        // the starts that come after.
        clear(caller);
        return start(next[0].intent);
    }

    /** Forgets the pages started so far (the host keeps one list for all pages). */
    private static void clear(Activity any) {
        // The empty loop bodies are intended: each call removes one recorded start, so the loops
        // run until both queues are empty.
        while (shadowOf(any).getNextStartedActivityForResult() != null) {
        }
        while (shadowOf(any).getNextStartedActivity() != null) {
        }
    }

    /** The view of a row that takes taps: the row or one inside it. */
    private static View listener(View v) {
        // Returns the first view in depth-first order that has a click listener, or the given view
        // when no child has one, so a row with no listener anywhere is still returned.
        if (v.hasOnClickListeners() || !(v instanceof ViewGroup)) {
            return v;
        }
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View in = listener(((ViewGroup) v).getChildAt(i));
            if (in.hasOnClickListeners()) {
                return in;
            }
        }
        return v;
    }


    /** Calls the server as the app does (signed, through the proxy); a body makes it a form POST. */
    private static String call(String name, String params, String body) throws Exception {
        // Both the API name and the signed query go into the URL; the host name is the one the app
        // uses, not the server's port.
        URL url = new URL("http://app.example/api/" + name + "?" + ShouServer.signedQuery(params));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // With a body the request becomes a form POST, as setDoOutput switches the default method;
        // with null it stays a GET.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request; a server error status makes getInputStream
        // throw, which fails the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The row (as the adapter draws it) whose texts hold the given text, or null. */
    private static View row(ListView lv, String text) {
        ListAdapter a = lv.getAdapter();
        // Adapter positions include header and footer views, so a match may be any of them; the
        // first match wins.
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, lv);
            if (allText(v).contains(text)) {
                return v;
            }
        }
        return null;
    }

    /** Taps the 确定 of the alert that the page shows. */
    private static void confirm() {
        // Always the left button, the confirm side of the app's alerts.
        ShadowDialog.getLatestDialog().findViewById(R.id.tc_dialog_btn_left).performClick();
    }

    /** The BIDs or SIDs of a list's rows, in order; none while its no-data view is shown. */
    private static List<Integer> ids(ListView lv) {
        List<Integer> out = new ArrayList<>();
        // Unwraps the HeaderViewListAdapter so the loop sees data rows only.
        ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        // The check on the list's grandparent runs before every row, so the result is empty while
        // that container is hidden, for example while the no-data view shows.
        for (int i = 0; ((View) lv.getParent().getParent()).isShown() && i < a.getCount(); i++) {
            // Adding BID and SID gives one id for either kind of list, as long as each row sets
            // only one of them.
            out.add(((TcSeekSaleCar) a.getItem(i)).BID + ((TcSeekSaleCar) a.getItem(i)).SID);
        }
        return out;
    }

    /** Taps the button of a row (as the adapter draws it) and confirms the alert. */
    private static void confirmOn(ListView lv, int row, int button) {
        // Draws a fresh row at an adapter position, which counts header views too.
        lv.getAdapter().getView(row, null, lv).findViewById(button).performClick();
        confirm();
    }

    /** Taps the list's 查看更多 footer and waits until the list holds the given number of rows. */
    private static void more(ListView lv, int rows) {
        // The last adapter entry is the 查看更多 footer; tapping it asks for the next page.
        tap(lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv));
        waitUntil(rows + " rows", () -> ids(lv).size() == rows);
    }

    private static void jpeg(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        // A plain 1600 x 1200 image, so the size checked after upload can be traced from these
        // numbers.
        Bitmap b = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Picks brand 奥迪, series A4L and, when asked, the first model on a publish form. */
    private static void pickCar(Activity form, View brand, View series, View model) throws Exception {
        // Brand before series before model, because each picker needs the previous choice.
        tap(brand);
        pick(form, "奥迪");
        tap(series);
        pick(form, "A4L");
        if (model != null) {
            tap(model);
            pick(form, "2013款 2.0 TFSI 舒适型");
        }
    }

    /** The device's media scanner, which Android asks when a page hands a file:// photo target to the camera. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers with a Bundle whose EXTRA_STREAM is a file URI built from the path in arg.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Publishes a seek post from the manager page and checks that it shows in the list with its
     * area, and that the next form is filled with the same contact and phone.
     */
    @Test
    public void publishSeekPostFromMySeekPosts() throws Exception {
        SeekManagerPage page = manager(R.id.message_jiqiu);
        ListView mine = list(page, 0);
        tap(find(page.getWindow().getDecorView(), "发布急求"));
        Intent[] request = new Intent[1];
        PublishSeekCarPage form = forResult(page, request);
        pickCar(form, form.seekCarBrand, form.seekCarSeries, null);
        tap(form.seekCarCity1);
        pick(form, "河北", "石家庄");
        form.mCarContact.setText("王先生");
        form.mCarPhone.setText("13912345678");
        form.seekCarDescript.setText("要白色的");
        tap(find(form.getWindow().getDecorView(), "发布"));
        toast("发布成功");
        assertTrue(form.isFinishing());
        // Passing the form's result code back lets the manager page reload its list.
        shadowOf(page).receiveResult(request[0], shadowOf(form).getResultCode(), null);
        waitUntil("the new post in my list", () -> row(mine, "要白色的") != null);
        assertTrue(allText(row(mine, "要白色的")).contains("投放地区：石家庄"));
        // the contact and phone are remembered for the next post
        tap(find(page.getWindow().getDecorView(), "发布急求"));
        PublishSeekCarPage again = forResult(page, request);
        assertEquals("王先生", again.mCarContact.getText().toString());
        assertEquals("13912345678", again.mCarPhone.getText().toString());
    }

    @Test
    public void publishSalePostWithPhotosFromMySalePosts() throws Exception {
        SaleManagerPage page = manager(R.id.message_jishou);
        ListView mine = list(page, 0);
        tap(find(page.getWindow().getDecorView(), "发布急售"));
        Intent[] request = new Intent[1];
        PublishSaleCarPage form = forResult(page, request);
        // The sale form also needs a model, so all three pickers are used.
        pickCar(form, form.saleCarBrand, form.saleCarSeries, form.saleCarModel);
        form.mTcCarPublishMiles.setText("3.5");
        tap(form.mTcCarCardTime);
        Dialog date = ShadowDialog.getLatestDialog();
        ((AbWheelView) date.findViewById(R.id.tc_car_publish_year)).setCurrentItem(18); // two years ago
        date.findViewById(R.id.okBtn).performClick();
        // Expected card date: two years before the current year, and the current month padded to
        // two digits, so March gives "03".
        int year = Calendar.getInstance().get(Calendar.YEAR) - 2;
        String month = String.format("%02d", Calendar.getInstance().get(Calendar.MONTH) + 1);
        // Waits for the date dialog to close before reading the field.
        waitUntil("the dialog to close", () -> !date.isShowing());
        assertEquals(year + "-" + month, form.mTcCarCardTime.getText().toString());
        form.mTcCarPublishPreSale.setText("8.8");
        tap(form.mTcCarCardCity);
        pick(form, "广东", "广州");
        tap(form.saleCarCity1);
        pick(form, "河北", "石家庄");
        form.mCarContact.setText("李女士");
        form.mCarPhone.setText("13912345678");
        form.saleCarDescript.setText("一手车");
        // photo 1 from the camera, photo 2 from the album
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        tap(form.findViewById(R.id.sale_car_pic1));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pic_dialog_photograp).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The test plays the camera: it writes the JPEG to the path that the page asked the photo
        // to be saved at.
        File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        jpeg(shot, Color.RED);
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertNotNull(form.findViewById(R.id.sale_car_pic1).getTag());
        // Once the photo is taken in, the page has deleted the camera's file.
        assertFalse("the camera's file is removed", shot.exists());
        tap(form.findViewById(R.id.sale_car_pic2));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pic_dialog_album).performClick();
        ShadowActivity.IntentForResult album = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album/a.jpg");
        jpeg(picked, Color.BLUE);
        // The album result carries the picked image as a file URI in the result's data.
        shadowOf(form).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertNotNull(form.findViewById(R.id.sale_car_pic2).getTag());
        // Drops the camera and album starts, so later checks see only new starts.
        clear(form);
        // the upload fails while the server is down; the form stays for another try
        int port = server.port();
        server.stop();
        tap(find(form.getWindow().getDecorView(), "发布"));
        // Only the start of the failure toast is checked, so either network failure message
        // passes.
        waitUntil("the failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("网络"));
        assertFalse(form.isFinishing());
        server = ShouServer.start(port);
        tap(find(form.getWindow().getDecorView(), "发布"));
        toast("发布成功");
        assertTrue(form.isFinishing());
        shadowOf(page).receiveResult(request[0], shadowOf(form).getResultCode(), null);
        waitUntil("the new post in my list", () -> row(mine, "投放地区：石家庄") != null);
        // Asks for post 13, which the asserts expect to be the one just published.
        String detail = call("GetSaveItem", "sId=13&memberId=1001", null);
        // Splitting on "/photo/up/" gives 3 pieces only when the text holds exactly two photo
        // paths.
        assertTrue(detail, detail.contains("\"一手车\"") && detail.contains("\"8.8\"")
                && detail.split("/photo/up/", -1).length == 3);
        // taken at 1600 x 1200, each photo is uploaded at 1024 or less on its longest side
        Matcher photo = Pattern.compile("http://[^\"]*/photo/up/[^\"]*").matcher(detail);
        while (photo.find()) {
            byte[] data = new URL(photo.group()).openStream().readAllBytes();
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, size);
            // Both the 1600 x 1200 photos come back 800 wide, half their width.
            assertEquals(800, size.outWidth);
        }
    }

    @Test
    public void mySeekPostsRestartDeleteAndSeekFavouritesRemoveCall() throws Exception {
        // Makes seek post 5 a favourite of member 1001 before the page loads, so the favourites
        // tab has a row.
        call("AddBuyAndSellFavorite", "id=5&Memberid=1001&type=1", null);
        SeekManagerPage page = manager(R.id.message_jiqiu);
        ListView mine = list(page, 0);
        // restart the expired post
        row(mine, "已过期").findViewById(R.id.seek_car_my_item_restar).performClick();
        confirm();
        toast("恭喜，操作成功");
        // The restarted post loses its expired mark and shows as posted just now.
        assertNull(row(mine, "已过期"));
        assertNotNull(row(mine, "刚刚"));
        // delete one
        View first = row(mine, "投放地区：");
        int before = mine.getAdapter().getCount();
        first.findViewById(R.id.seek_car_my_del).performClick();
        confirm();
        toast("恭喜，操作成功");
        // Waits on the adapter count, since the list reloads after the delete.
        waitUntil("one row less", () -> mine.getAdapter().getCount() == before - 1);
        // favourites: call the contact, then remove the favourite
        tap(find(page.getWindow().getDecorView(), "急求收藏"));
        ListView favs = list(page, 1);
        row(favs, "王师傅").findViewById(R.id.seek_car_my_del).performClick();
        Dialog phone = ShadowDialog.getLatestDialog();
        // The phone dialog shows the favourite's contact number before any call is made.
        assertEquals("13755268013", ((TextView) phone.findViewById(R.id.tc_dialog_input_phone)).getText().toString());
        phone.findViewById(R.id.tc_dialog_btn_call).performClick();
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13755268013", dial.getDataString());
        row(favs, "王师傅").findViewById(R.id.seek_car_my_item_restar).performClick();
        confirm();
        toast("恭喜，操作成功");
        waitUntil("no favourites", () -> find(page.getWindow().getDecorView(), "王师傅") == null);
        // The favourite is gone on the server as well, not just from the screen.
        assertFalse(call("GetSelfBuyList", "buyType=2&pageindex=1&pagesize=30&memberId=1001", null).contains("王师傅"));
    }

    @Test
    public void mySalePostsRestartDeleteOpenAndSaleFavouritesRemoveOpen() throws Exception {
        call("AddBuyAndSellFavorite", "id=5&Memberid=1001&type=2", null);
        // Post 11 belongs to member 1001, so it is both a sale post and a favourite.
        call("AddBuyAndSellFavorite", "id=11&Memberid=1001&type=2", null); // one's own post
        SaleManagerPage page = manager(R.id.message_jishou);
        ListView mine = list(page, 0);
        row(mine, "已过期").findViewById(R.id.seek_car_my_item_restar).performClick();
        confirm();
        toast("恭喜，操作成功");
        assertNull(row(mine, "已过期"));
        int before = mine.getAdapter().getCount();
        row(mine, "投放地区：").findViewById(R.id.seek_car_my_del).performClick();
        confirm();
        toast("恭喜，操作成功");
        waitUntil("one row less", () -> mine.getAdapter().getCount() == before - 1);
        // A row of my sales takes taps on an inner view, so listener finds the view that opens the
        // detail page.
        listener(row(mine, "投放地区：")).performClick();
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(SaleCarDetailPage.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getIntExtra("car_info_id", 0) > 0);
        // favourites: open one, then remove it
        tap(find(page.getWindow().getDecorView(), "急售收藏"));
        ListView favs = list(page, 1);
        row(favs, "刘先生").performClick();
        open = shadowOf(page).getNextStartedActivity();
        assertEquals(5, open.getIntExtra("car_info_id", 0));
        assertTrue(open.getBooleanExtra("car_info_collect", false));
        row(favs, "马经理").findViewById(R.id.business_car_item_collection).performClick();
        confirm();
        toast("恭喜，操作成功");
        waitUntil("one favourite less", () -> find(page.getWindow().getDecorView(), "马经理") == null);
        assertFalse(call("GetSaleCollect", "pageindex=1&pagesize=30&memberId=1001", null).contains("马经理"));
        // Removing a favourite leaves the post itself in the sale list.
        assertTrue("the post itself stays", call("GetSaleList", "pageindex=1&pagesize=30&memberId=1001", null).contains("马经理"));
    }

    /** A copy of the first seed post of a kind with a new id and age; the server reads the seed when first asked. */
    private void copy(String kind, String id, int n) {
        // deepCopy keeps the seed post unchanged while the copy gets its own id and age.
        JsonObject o = server.store().arr(kind).get(0).getAsJsonObject().deepCopy();
        o.addProperty(id, n);
        // HoursAgo rises with n, so each copy has its own age.
        o.addProperty("HoursAgo", 300 + n);
        server.store().arr(kind).add(o);
    }

    @Test
    public void aRefusedOrOfflineDeleteKeepsMySeekListsAndTheirPages() throws Exception {
        // 26 copies, ids 100 to 125; the 12 seed ids plus the 20 copies from 106 make the 32
        // favourites.
        for (int i = 100; i < 126; i++) { // 32 seek posts of member 1001 and 32 seek favourites
            copy("seekPosts", "BID", i);
        }
        for (int id : new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}) {
            call("AddBuyAndSellFavorite", "id=" + id + "&Memberid=1001&type=1", null);
        }
        for (int i = 106; i < 126; i++) {
            call("AddBuyAndSellFavorite", "id=" + i + "&Memberid=1001&type=1", null);
        }
        SeekManagerPage page = manager(R.id.message_jiqiu);
        ListView mine = list(page, 0);
        waitUntil("page 1", () -> ids(mine).size() == 30);
        // Row 6's post is deleted directly on the server, so the app's own delete of it is
        // refused.
        call("UpdateBuyInfoStatus", "type=1&buyId=" + ids(mine).get(6) + "&memberId=1001", null); // on another phone
        confirmOn(mine, 6, R.id.seek_car_my_del);
        toast("该信息不存在或已删除");
        // The refused delete leaves page 1 in place; page 2 brings the total to 32 - 1 = 31.
        more(mine, 31); // page 2 follows page 1

        tap(find(page.getWindow().getDecorView(), "急求收藏"));
        ListView favs = list(page, 1);
        ConnectivityManager cm = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Removing the active network makes the delete fail before it is sent; the earlier value
        // is put back below.
        shadowOf(cm).setActiveNetworkInfo(null);
        confirmOn(favs, 5, R.id.seek_car_my_item_restar);
        toast("抱歉，操作失败");
        assertEquals(30, ids(favs).size());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Deletes the post behind favourite row 6 on the server, so removing that favourite in the
        // app is refused.
        call("DeleteBuyAndSaleItem", "type=1&buyId=" + ids(favs).get(6) + "&memberId=1001", null);
        confirmOn(favs, 6, R.id.seek_car_my_item_restar);
        toast("该收藏不存在");
        // 32 favourites less the one whose post is gone leave 31.
        more(favs, 31);
        // lists whose answer is no JSON keep the rows on screen
        server.register("/api/GetSelfBuyList", req -> Reply.text("<html>稍后再试</html>"));
        CarsTest.pullDown(favs);
        toast("数据加载失败,请稍后再试");
        assertEquals(31, ids(favs).size());
        tap(find(page.getWindow().getDecorView(), "我的急求"));
        CarsTest.pullDown(mine);
        toast("数据加载失败,请稍后再试");
        assertEquals(31, ids(mine).size());
    }

    @Test
    public void deletingSaleFavouritesReloadsTheirPageAndAFailedDeleteKeepsMySales() throws Exception {
        // 61 copies, ids 100 to 160; all of them become favourites below, enough for three pages.
        for (int i = 100; i < 161; i++) { // 61 sale favourites, the newest first
            copy("salePosts", "SID", i);
        }
        for (int i = 200; i < 227; i++) { // and 31 sale posts of member 1001
            // Copies seed post 6, so every copy belongs to member 1001 too.
            JsonObject o = server.store().arr("salePosts").get(6).getAsJsonObject().deepCopy();
            o.addProperty("SID", i);
            server.store().arr("salePosts").add(o);
        }
        for (int i = 100; i < 161; i++) {
            call("AddBuyAndSellFavorite", "id=" + i + "&Memberid=1001&type=2", null);
        }
        SaleManagerPage page = manager(R.id.message_jishou);
        tap(find(page.getWindow().getDecorView(), "急售收藏"));
        ListView favs = list(page, 1);
        waitUntil("page 1", () -> ids(favs).size() == 30);
        more(favs, 60);
        // Two page loads: 30 + 30 + 1 = 61 rows.
        more(favs, 61);
        confirmOn(favs, 60, R.id.business_car_item_collection); // the last page's only row
        toast("恭喜，操作成功");
        // After removing the last page's only row, 60 rows remain and none is shown twice.
        waitUntil("60 rows", () -> ids(favs).size() == 60);
        assertEquals(60, ids(favs).stream().distinct().count());
        confirmOn(favs, 5, R.id.business_car_item_collection); // page 1 is fetched again, page 2 goes
        toast("恭喜，操作成功");
        waitUntil("30 rows", () -> ids(favs).size() == 30);
        // Removing a row of page 1 reloads page 1 only, and favourite 160 heads it.
        assertEquals(160, (int) ids(favs).get(0));

        // Makes 61 favourites again, and a new manager page reads them from scratch.
        call("AddBuyAndSellFavorite", "id=155&Memberid=1001&type=2", null); // 61 again, on another phone
        call("AddBuyAndSellFavorite", "id=100&Memberid=1001&type=2", null);
        SaleManagerPage again = start(new Intent(RuntimeEnvironment.getApplication(), SaleManagerPage.class));
        tap(find(again.getWindow().getDecorView(), "急售收藏"));
        ListView favs2 = list(again, 1);
        waitUntil("page 1", () -> ids(favs2).size() == 30);
        confirmOn(favs2, 0, R.id.business_car_item_collection); // not the last page: page 1 again
        toast("恭喜，操作成功");
        // The removal reloads page 1, and favourite 155 heads it.
        waitUntil("page 1 again", () -> ids(favs2).size() == 30 && ids(favs2).get(0) == 155);
        call("DeleteBuyAndSaleItem", "type=2&buyId=" + ids(favs2).get(5) + "&memberId=1001", null);
        confirmOn(favs2, 5, R.id.business_car_item_collection);
        toast("该收藏不存在");
        // Of 60 favourites the one whose post is gone drops out: 59 after the next page.
        more(favs2, 59);

        ListView mine = list(again, 0);
        waitUntil("page 1", () -> ids(mine).size() == 30);
        server.stop(); // lists that fail to load keep their rows
        CarsTest.pullDown(favs2);
        toast("数据加载失败,请稍后再试");
        assertEquals(59, ids(favs2).size());
        tap(find(again.getWindow().getDecorView(), "我的急售"));
        // Selecting row 29, the end of page 1, asks for page 2, which fails with the server down.
        mine.setSelection(29); // at the end: page 2 is asked for by itself, once
        toast("数据加载失败,请稍后再试");
        // After the failure the footer text is hidden.
        assertFalse(mine.findViewById(R.id.pulldown_footer_text).isShown());
        confirmOn(mine, 0, R.id.seek_car_my_del);
        toast("抱歉，操作失败");
        // The failed delete keeps all 30 rows of page 1.
        assertEquals(30, ids(mine).size());
    }

    private static View popup(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private static void submitSays(Activity form, String text) {
        // Clears earlier toasts, so a repeated message is not matched from an earlier submit.
        ShadowToast.reset();
        tap(find(form.getWindow().getDecorView(), "发布"));
        toast(text);
    }

    @Test
    public void seekFormChecksAndPostAreas() throws Exception {
        PublishSeekCarPage form = start(new Intent(RuntimeEnvironment.getApplication(), PublishSeekCarPage.class));
        // The form is started directly without a login, so it is the logged-out form that is
        // checked.
        submitSays(form, "车辆品牌不能为空!");
        tap(form.seekCarSeries);
        toast("请先选择品牌");
        tap(form.seekCarBrand);
        pick(form, "奥迪");
        submitSays(form, "车辆车系不能为空!");
        tap(form.seekCarModel);
        toast("请先选择车系");
        tap(form.seekCarSeries);
        pick(form, "A4L");
        tap(form.seekCarBrand); // another brand clears the series
        pick(form, "宝马");
        assertEquals("", form.seekCarSeries.getText().toString());
        tap(form.seekCarSeries);
        pick(form, "3系");
        tap(form.seekCarModel);
        pick(form, "2013款 320Li 时尚型");
        tap(form.seekCarSeries); // another series clears the model
        pick(form, "X1");
        assertEquals("", form.seekCarModel.getText().toString());
        submitSays(form, "联系人不能为空！");
        form.mCarContact.setText("王先生");
        submitSays(form, "手机号不能为空！");
        form.mCarPhone.setText("13912345678");
        submitSays(form, "至少选择一个投放区域！");
        // three areas at most; the same city twice counts once; replace one, delete one
        for (String[] city : new String[][] {{"河北", "石家庄"}, {"河北", "石家庄"}, {"广东", "广州"}, {"江苏", "南京"}}) {
            // Picks the first area field to fill: city1 while city2 is hidden, else city2 while it
            // is empty, else city3. Traced with the loop's cities: 石家庄 goes to city1, the repeated
            // 石家庄 leaves city2 empty, 广州 fills city2 and 南京 fills city3.
            TextView blank = !form.seekCarCity2.isShown() ? form.seekCarCity1
                    : form.seekCarCity2.getText().length() == 0 ? form.seekCarCity2 : form.seekCarCity3;
            tap(blank);
            pick(form, city);
        }
        assertEquals(List.of("石家庄", "广州", "南京"), List.of(form.seekCarCity1.getText().toString(),
                form.seekCarCity2.getText().toString(), form.seekCarCity3.getText().toString()));
        tap(form.seekCarCity2);
        // The replace entry of the area's popup lets the pick change that area in place.
        popup(R.id.seek_sale_dialog_replace).performClick();
        pick(form, "广东", "深圳");
        tap(form.seekCarCity1);
        popup(R.id.seek_sale_dialog_delete).performClick();
        // Deleting city1 moves the other areas up and empties the last one.
        assertEquals(List.of("深圳", "南京", ""), List.of(form.seekCarCity1.getText().toString(),
                form.seekCarCity2.getText().toString(), form.seekCarCity3.getText().toString()));
        // logged out, publishing asks for the login
        tap(find(form.getWindow().getDecorView(), "发布"));
        // With every field valid, publishing while logged out opens the login page.
        assertEquals(LoginPage.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saleFormChecks() throws Exception {
        PublishSaleCarPage form = start(new Intent(RuntimeEnvironment.getApplication(), PublishSaleCarPage.class));
        submitSays(form, "车辆品牌不能为空!");
        tap(form.saleCarBrand);
        pick(form, "奥迪");
        submitSays(form, "车辆车系不能为空!");
        tap(form.saleCarSeries);
        pick(form, "A4L");
        submitSays(form, "车辆车型不能为空!");
        tap(form.saleCarModel);
        pick(form, "2013款 2.0 TFSI 舒适型");
        tap(form.saleCarSeries); // another series clears the model
        pick(form, "Q5");
        assertEquals("", form.saleCarModel.getText().toString());
        tap(form.saleCarModel);
        pick(form, "2013款 2.0T 进取型");
        tap(form.saleCarBrand); // another brand clears the series and the model
        pick(form, "宝马");
        assertEquals("", form.saleCarSeries.getText().toString() + form.saleCarModel.getText());
        tap(form.saleCarSeries);
        pick(form, "3系");
        tap(form.saleCarModel);
        pick(form, "2013款 320Li 时尚型");
        submitSays(form, "行驶里程不可为空！");
        // A lone "." and 60.5 are refused; 60 is the largest mileage accepted.
        form.mTcCarPublishMiles.setText(".");
        submitSays(form, "请检查行驶里程是否在0-60万公里之间！");
        form.mTcCarPublishMiles.setText("60.5");
        submitSays(form, "请检查行驶里程是否在0-60万公里之间！");
        form.mTcCarPublishMiles.setText("60");
        tap(form.mTcCarCardTime);
        Dialog date = ShadowDialog.getLatestDialog();
        ((AbWheelView) date.findViewById(R.id.tc_car_publish_year)).setCurrentItem(21);
        date.findViewById(R.id.okBtn).performClick();
        assertEquals("未上牌", form.mTcCarCardTime.getText().toString());
        submitSays(form, "预售价格不能为空！");
        form.mTcCarPublishPreSale.setText(".");
        // ".", 0.1 and 1000 are refused; 0.2 is the lowest price accepted.
        submitSays(form, "价格区间为0.20到999.99万之间");
        form.mTcCarPublishPreSale.setText("0.1");
        submitSays(form, "价格区间为0.20到999.99万之间");
        form.mTcCarPublishPreSale.setText("1000");
        submitSays(form, "价格区间为0.20到999.99万之间");
        form.mTcCarPublishPreSale.setText("0.2");
        submitSays(form, "车牌所在地不能为空！");
        tap(form.mTcCarCardCity);
        pick(form, "广东", "广州");
        submitSays(form, "联系人不能为空！");
        form.mCarContact.setText("李女士");
        submitSays(form, "手机号不能为空！");
        form.mCarPhone.setText("13912345678");
        submitSays(form, "至少选择一个投放区域！");
        tap(form.saleCarCity1);
        pick(form, "广东", "深圳");
        // Picking a post area leaves the card city unchanged.
        assertEquals("广州", form.mTcCarCardCity.getText().toString());
        tap(find(form.getWindow().getDecorView(), "发布"));
        assertEquals(LoginPage.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quotaRefusedOrUnreachableOpensNoForm() throws Exception {
        for (int i = 0; i < 5; i++) { // member 1001 has 5 current seek posts: now 10, the limit
            // Five form POSTs of seek posts for member 1001, each answered with true.
            assertTrue(call("AddBuyItem", "", "memberId=1001&mBrandId=1&seriesId=101&linkMan=a&mobile=1&postArea=201")
                    .contains("true"));
        }
        SeekManagerPage page = manager(R.id.message_jiqiu);
        list(page, 0);
        tap(find(page.getWindow().getDecorView(), "发布急求"));
        // The quota check runs when the publish button is tapped, and no form opens.
        toast("您已有10条有效急求信息，最多可同时发布10条");
        server.stop();
        tap(find(page.getWindow().getDecorView(), "发布急求"));
        // With the server down the check times out, and still no form is started.
        toast("验证超时,请稍后再试~");
        assertNull(shadowOf(page).getNextStartedActivityForResult());
    }
}
