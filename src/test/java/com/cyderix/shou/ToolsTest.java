/*
 * Exercises the 看看 tab's tools through clicks and direct activity calls, against a test server
 * whose store the tests edit mid-test to force empty answers. openTool logs in and follows the
 * chosen entry to its page, registration drives the latest date picker, and value fills month and
 * mileage, then follows to the result page. Checks read the shown texts, toasts and the next
 * started intent. A null next intent shows that no page or browser was opened.
 */
package com.cyderix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.cyderix.shou.entlty.TcValuationResult;
import com.cyderix.shou.module.FeedBackPage;
import com.cyderix.shou.module.MovedQueryPage;
import com.cyderix.shou.module.ValuationDetailHelpPage;
import com.cyderix.shou.module.ValuationPage;
import com.cyderix.shou.module.ValuationResultPage;
import com.cyderix.stub.ToolEndpoints;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/** The tools of the 看看 tab: the emission-standard query, the valuation calculator and the feedback page. */
public class ToolsTest extends AppTest {

    /** From the app's start, logged in: the 看看 tab, then the tool behind the given entry. */
    private static Activity openTool(int entry) throws Exception {
        MainPage main = openMain();
        logIn("13800000001", "123456");
        View root = main.getWindow().getDecorView();
        ((View) find(root, "看看").getParent()).performClick();
        // entry is a view id inside the tab, such as R.id.look_up_standard or
        // R.id.look_up_valuation, and the page that click starts is what gets returned.
        root.findViewById(entry).performClick();
        return follow(main);
    }

    private static View root(Activity page) {
        return page.getWindow().getDecorView();
    }

    private static void registration(ValuationPage page, int year, int month) {
        tap(find(root(page), "上牌时间"));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 5 is passed as 4; the day is fixed at 1
        // because only year and month are shown.
        dialog.updateDate(year, month - 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** With the model chosen: a month and a mileage; values the car and shows the result page. */
    private static ValuationResultPage value(ValuationPage page, String month, String km) throws Exception {
        // The fields are set directly, skipping the picker, so the page's own checks see exactly
        // these strings.
        page.mValuationModelTime.setText(month);
        page.mValuationModelMile.setText(km);
        find(root(page), "开始估价").performClick();
        return follow(page);
    }

    @Test
    public void movedQueryShowsThePickedCitysStandard() throws Exception {
        MovedQueryPage page = (MovedQueryPage) openTool(R.id.look_up_standard);
        tap(find(root(page), "迁入城市"));
        // Province first, then city; the city field then shows only the city name.
        pick(page, "河北", "保定");
        assertEquals("保定", page.mQueryCity.getText().toString());
        find(root(page), "查询").performClick();
        // The query answer arrives after the click, so the result panel is awaited rather than
        // checked at once.
        waitUntil("the result", () -> page.mQueryResult.isShown());
        List<String> texts = texts(root(page));
        assertTrue(texts.toString(), texts.containsAll(List.of("河北省车辆管理所", "国3排放标准(欧3)",
                "2010年标准：迁入车辆须达到国3排放标准。")));
        // Tapping the office name opens an ACTION_VIEW intent whose wd query parameter carries
        // that name.
        page.mQUeryVehicle.performClick();
        Intent search = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("河北省车辆管理所", search.getData().getQueryParameter("wd"));
    }

    @Test
    public void movedQueryAsksForTheShownCityAndTellsWhenThereIsNoStandard() throws Exception {
        // the city chosen last on the car-source tab
        RuntimeEnvironment.getApplication().getSharedPreferences("user_config", Context.MODE_PRIVATE).edit()
                .putString("select_city_id", "202").putString("select_city_name", "天津").commit();
        // No city is picked here, so 天津 showing in the field comes from the user_config
        // preferences written above.
        MovedQueryPage page = start(new Intent(RuntimeEnvironment.getApplication(), MovedQueryPage.class));
        assertEquals("天津", page.mQueryCity.getText().toString());
        find(root(page), "查询").performClick();
        waitUntil("the result", () -> page.mQueryResult.isShown());
        assertEquals("天津市公安交通管理局车辆管理所", page.mQUeryVehicle.getText().toString());
        assertEquals("国4排放标准(欧4)", page.mQueryEmissions.getText().toString());

        // Dropping every standard with City_Id 202 makes the second query for 天津 come back empty.
        server.store().arr("accessStandards").asList()
                .removeIf((JsonElement e) -> e.getAsJsonObject().get("City_Id").getAsString().equals("202"));
        find(root(page), "查询").performClick();
        toast("抱歉，暂无查询结果");
        // With no result the panel stays hidden, and tapping the office name starts nothing, as
        // the null next intent below shows.
        assertFalse(page.mQueryResult.isShown());
        page.mQUeryVehicle.performClick();
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void valuationOfAPickedModelShowsTheRangeAndItsHelp() throws Exception {
        ValuationPage page = (ValuationPage) openTool(R.id.look_up_valuation);
        tap(find(root(page), "车型"));
        pick(page, "本田", "雅阁", "2013款 2.4L 豪华版");
        assertEquals("本田 雅阁 2013款 2.4L 豪华版", page.mValuationModelName.getText().toString());
        Calendar c = Calendar.getInstance();
        // The year two before the current one, month 5; the expected field text pads the month to
        // two digits, as in YEAR-05.
        registration(page, c.get(Calendar.YEAR) - 2, 5);
        String month = (c.get(Calendar.YEAR) - 2) + "-05";
        waitUntil("the month", () -> month.equals(page.mValuationModelTime.getText().toString()));
        page.mValuationModelMile.setText("30000");
        find(root(page), "开始估价").performClick();
        ValuationResultPage result = follow(page);

        // The range shown comes from the parcelable passed to the result page; Message holds
        // low-high, so "12.5-14.3" splits into 12.5 and 14.3, shown as 12.50万 and 14.30万.
        TcValuationResult shown = result.getIntent().getParcelableExtra("valuation_models");
        String[] range = shown.Message.split("-");
        List<String> texts = texts(root(result));
        assertTrue(texts.toString(), texts.containsAll(List.of("本田 雅阁 2013款 2.4L 豪华版", shown.Message + "万",
                (c.get(Calendar.YEAR) - 2) + "年05上牌，行驶3.0万公里")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("新车全款约") && t.contains("厂商指导价22.00万")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("4S店全款约") && t.contains("4S店报价20.46万")));
        assertTrue(texts.toString(), texts.containsAll(List.of(
                String.format("%.2f万", Double.parseDouble(range[0])), String.format("%.2f万", Double.parseDouble(range[1])))));

        result.findViewById(R.id.warn).performClick();
        ValuationDetailHelpPage help = follow(result);
        assertEquals("最低：" + String.format("%.2f万", Double.parseDouble(range[0])),
                help.mVMinTextView.getText().toString());
        assertEquals("最高：" + String.format("%.2f万", Double.parseDouble(range[1])),
                help.mVMaxTextView.getText().toString());
        assertEquals("最低：" + String.format("%.2f万", Double.parseDouble(shown.MinPrice)),
                help.mTMinTextView.getText().toString());
        // For this result the car-source layout must stay hidden on the help page.
        assertFalse(help.mCarScoureLayout.isShown());
    }

    @Test
    public void valuationChecksEachFieldInTurn() throws Exception {
        // Started directly, without login or the tab, to check the page's field checks on their
        // own.
        ValuationPage page = start(new Intent(RuntimeEnvironment.getApplication(), ValuationPage.class));
        find(root(page), "开始估价").performClick();
        toast("请选择车型");
        // Request and result code 125 with a model id and name stand for the model picker's
        // answer, so no picker page is opened.
        page.onActivityResult(125, 125, new Intent().putExtra("select_models_modelsid", "30201")
                .putExtra("select_models_name", "本田 雅阁"));
        find(root(page), "开始估价").performClick();
        toast("请选择上牌日期");
        Calendar c = Calendar.getInstance();
        // A registration month one ahead of now is rejected; %tY-%tm formats it as a four-digit
        // year and two-digit month.
        c.add(Calendar.MONTH, 1);
        page.mValuationModelTime.setText(String.format("%tY-%tm", c, c));
        find(root(page), "开始估价").performClick();
        toast("请选择正确的上牌日期");
        page.mValuationModelTime.setText("2012-05");
        find(root(page), "开始估价").performClick();
        toast("请输入行驶里程");

        // the picker's clear: no model again
        page.onActivityResult(125, 125, new Intent());
        // After the empty picker result, the model check fails first again, even though a valid
        // month is still set.
        find(root(page), "开始估价").performClick();
        toast("请选择车型");
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void unknownModelIsNotValued() throws Exception {
        ValuationPage page = start(new Intent(RuntimeEnvironment.getApplication(), ValuationPage.class));
        page.onActivityResult(125, 125, new Intent().putExtra("select_models_modelsid", "30201")
                .putExtra("select_models_name", "本田 雅阁"));
        // The model is removed from the store after it is chosen, so only the valuation request
        // finds no model.
        server.store().models.remove("30201");
        page.mValuationModelTime.setText("2012-05");
        page.mValuationModelMile.setText("30000");
        find(root(page), "开始估价").performClick();
        toast("暂无该车型估价");
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void theLastThreeValuationsReopenFromTheHistory() throws Exception {
        ValuationPage page = start(new Intent(RuntimeEnvironment.getApplication(), ValuationPage.class));
        // Four models are valued in turn; the history keeps the last three, newest first, so 奥迪
        // A4L drops out and 比亚迪 F3 comes first.
        String[][] models = {{"10101", "奥迪 A4L"}, {"20101", "宝马 3系"}, {"30101", "本田 飞度"}, {"40101", "比亚迪 F3"}};
        for (String[] m : models) {
            page.onActivityResult(125, 125, new Intent().putExtra("select_models_modelsid", m[0])
                    .putExtra("select_models_name", m[1]));
            value(page, "2012-05", "30000");
        }
        // A fresh page must read the history saved by the valuations above.
        ValuationPage again = start(new Intent(RuntimeEnvironment.getApplication(), ValuationPage.class));
        assertEquals("比亚迪 F3", again.mValuationModelHistory1.getText().toString());
        assertEquals("本田 飞度", again.mValuationModelHistory2.getText().toString());
        assertEquals("宝马 3系", again.mValuationModelHistory3.getText().toString());
        assertTrue(again.mValuationModelHistory3.isShown());
        assertFalse(texts(root(again)).contains("奥迪 A4L"));

        // The second history slot holds 本田 飞度 and reopens it with its stored 2012-05 and 30000,
        // shown as 2012年05上牌，行驶3.0万公里.
        again.mValuationModelHistory2.performClick();
        ValuationResultPage result = follow(again);
        assertTrue(texts(root(result)).contains("本田 飞度"));
        assertTrue(texts(root(result)).contains("2012年05上牌，行驶3.0万公里"));
    }

    @Test
    public void feedbackFromThePersonalCentreReachesTheInbox() throws Exception {
        MainPage main = openMain();
        logIn("13800000001", "123456");
        // The title bar's first right child opens a popup window, and its main_more_btn leads to
        // the personal centre.
        main.getTitleBar().getRightLayout().getChildAt(0).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.main_more_btn).performClick();
        Activity centre = follow(main);
        tap(find(root(centre), "意见反馈"));
        FeedBackPage page = follow(centre);
        page.mFeedBackContent.setText("估价偏低");
        page.mFeedBackContact.setText("13800000001");
        find(root(page), "提交").performClick();
        toast("感谢您的宝贵意见和建议");
        // The feedback inbox is read from the server store, and its conversations text must carry
        // both the content and the contact number.
        String inbox = server.store().<ToolEndpoints.Inbox>ext("feedback", ToolEndpoints.Inbox::new)
                .conversations.toString();
        assertTrue(inbox, inbox.contains("估价偏低") && inbox.contains("13800000001"));
    }

    @Test
    public void feedbackNeedsContentAndANetwork() throws Exception {
        FeedBackPage page = start(new Intent(RuntimeEnvironment.getApplication(), FeedBackPage.class));
        find(root(page), "提交").performClick();
        toast("请输入反馈内容");
        page.mFeedBackContent.setText("很好用");
        // The content is set first so the empty-content check passes, then a null active network
        // makes the connection check the one that fails.
        shadowOf((ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        find(root(page), "提交").performClick();
        toast("您的设备未能连接网络,请稍候重试...");
    }
}
