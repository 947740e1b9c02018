/*
 * Runs the account screens end to end under Robolectric against AppTest's test server: logging in
 * from the main page, reused and automatic logins, password reset by SMS code, the main page
 * header, the user centre with its update check and logout, and the error messages of login and
 * reset. Tests drive views by their visible text with find and tap, check toasts with toast, and
 * read server-side state such as SMS codes and passwords through server.store(). Login state is
 * checked through TcApplication and the user_config shared preferences the app writes.
 */
package com.cyderix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.cyderix.shou.global.TcApplication;
import com.cyderix.shou.global.TcAutoLoginService;
import com.cyderix.shou.module.ForgetPwdPage;
import com.cyderix.shou.module.LoginPage;
import com.cyderix.shou.module.SelectCityPage;
import com.cyderix.shou.module.UserCenterPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Log in, auto-login, forgotten password, the 我的 header, the user centre and the update checks. */
public class AccountTest extends AppTest {

    private static TcApplication app() {
        return (TcApplication) TcApplication.getInstance();
    }

    private static SharedPreferences prefs() {
        // The same preference file whose keys UserCenterPage.toLogout clears, so tests can read
        // and seed saved logins here.
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_config", Context.MODE_PRIVATE);
    }

    private static View root(Activity page) {
        return page.getWindow().getDecorView();
    }

    /** The texts of the dialogs on screen. */
    private static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also returns dialogs already dismissed, so only those still showing
            // are read.
            if (dialog.isShowing()) {
                out.addAll(texts(dialog.getWindow().getDecorView()));
            }
        }
        return out;
    }

    /** MainPage's title-bar personal-centre button and its popup entry. */
    private static <T extends Activity> T personalCentre(MainPage main) throws Exception {
        // The first right-hand title bar view opens a popup; its main_more_btn entry leads to
        // LoginPage when logged out and to UserCenterPage when logged in, and the caller's type
        // says which one is expected.
        main.getTitleBar().getRightLayout().getChildAt(0).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.main_more_btn).performClick();
        return follow(main);
    }

    @Test
    public void logInFromTheStartThenPickACity() throws Exception {
        MainPage main = openMain();
        LoginPage login = personalCentre(main);
        login.mLoginUsername.setText("13800000001");
        login.mLoginPwd.setText("123456");
        tap(find(root(login), "登录"));
        toast("登录成功");
        // After a successful login the page finishes and starts the city picker.
        waitUntil("the city picker", () -> login.isFinishing());
        assertEquals(SelectCityPage.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app().hasUserInfo());
        assertEquals("1001", app().getUserInfo().EuId);
        // tb_login_info holds the saved login answer, which includes the user's name.
        assertTrue(prefs().getString("tb_login_info", "").contains("张三"));
    }

    @Test
    public void loginPageFillsInAndRetriesTheSavedCredentials() throws Exception {
        ActivityController<LoginPage> first = Robolectric.buildActivity(LoginPage.class).setup();
        first.get().mLoginUsername.setText("13800000002");
        first.get().mLoginPwd.setText("abc123");
        // The first instance is stopped and destroyed without logging in, so the second one must
        // rebuild its fields from preferences.
        first.pause().stop().destroy(); // left without logging in: onStop keeps what was typed
        LoginPage login = start(new Intent(RuntimeEnvironment.getApplication(), LoginPage.class));
        assertEquals("13800000002", login.mLoginUsername.getText().toString());
        assertEquals("abc123", login.mLoginPwd.getText().toString());
        // The second instance retries the login at once: its progress dialog shows and the user is
        // not yet known, and then user 1002 arrives.
        assertTrue(dialogTexts().toString(), dialogTexts().contains(login.getString(R.string.progressing)));
        assertFalse(app().hasUserInfo());
        waitUntil("the retried login", () -> app().hasUserInfo());
        assertEquals("1002", app().getUserInfo().EuId);
    }

    @Test
    public void autoLoginServiceLogsTheSavedUserInAtStart() throws Exception {
        prefs().edit().putString("input_username", "13800000001").putString("input_pwd", "123456").commit();
        Activity splash = launch();
        // The splash screen starts the auto-login service; its Intent is reused to start the
        // service by hand, since Robolectric does not run started services on its own.
        Intent intent = shadowOf(splash).getNextStartedService();
        assertEquals(TcAutoLoginService.class.getName(), intent.getComponent().getClassName());
        ServiceController<TcAutoLoginService> service = Robolectric.buildService(TcAutoLoginService.class, intent)
                .create().startCommand(0, 1);
        waitUntil("the automatic login", () -> app().hasUserInfo());
        assertEquals("1001", app().getUserInfo().EuId);
        assertTrue(prefs().getString("tb_login_info", "").contains("1001"));
        assertFalse("stopped itself, so its 60-second timer goes", shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void resetAForgottenPasswordThenLogInWithIt() throws Exception {
        MainPage main = openMain();
        LoginPage login = personalCentre(main);
        tap(find(root(login), "忘记密码?"));
        ForgetPwdPage forget = follow(login);
        forget.mInputPhone.setText("13800000002");
        tap(find(root(forget), "重新获取验证码"));
        toast("验证码已发送,请注意查收");
        waitUntil("the SMS code", () -> server.store().smsCodes.containsKey("13800000002"));
        // While the resend countdown runs, the button shows a bracketed counter and cannot be
        // tapped again.
        assertTrue(forget.mVerificationBtn.getText().toString().startsWith("重新获取验证码("));
        assertFalse(forget.mVerificationBtn.isClickable());
        // The code is read from the test server's store, where the SMS request put it.
        forget.mInputVerification.setText(server.store().smsCodes.get("13800000002").code);
        tap(find(root(forget), "下一步"));
        waitUntil("the new-password step", () -> forget.mResetPwd.isShown());
        assertFalse(forget.mVerification.isShown());
        assertEquals("您的手机号是: 13800000002", forget.mCurInputUserPhone.getText().toString());
        forget.mInputNewPwd.setText("newpw9");
        forget.mInputNewPwd2.setText("newpw9");
        tap(find(root(forget), "确定"));
        toast("密码重置成功");
        assertTrue(forget.isFinishing());
        // Logging in with the new password shows that the server stored it for the right member.
        logIn("13800000002", "newpw9");
        assertEquals("1002", app().getUserInfo().EuId);
    }

    @Test
    public void myTabHeaderShowsTheUserAndCompany() throws Exception {
        View before = root(openMain());
        // When logged out, the header shows the login prompt and an empty company label.
        assertTrue(texts(before).toString(), texts(before).containsAll(List.of("请登陆", "所属公司：")));
        logIn("13800000001", "123456");
        View after = root(openMain());
        assertTrue(texts(after).toString(), texts(after).containsAll(List.of("张三", "所属公司：北京诚信二手车行")));
    }

    @Test
    public void userCentreShowsTheUserChecksUpdatesAndLogsOut() throws Exception {
        logIn("13800000001", "123456");
        // what LoginPage.onStop keeps of the typed login
        prefs().edit().putString("input_username", "13800000001").putString("input_pwd", "123456").commit();
        // With VersionCode 1 on the server there is no newer version, so the check answers with
        // the latest-version dialog; setting it to 2 later brings the new-version dialog.
        server.store().obj("appVersion").addProperty("VersionCode", 1);
        MainPage main = openMain();
        UserCenterPage centre = personalCentre(main);
        assertTrue(texts(root(centre)).containsAll(List.of("个人中心", "张三", "北京诚信二手车行")));

        tap(find(root(centre), "检查更新"));
        String checking = centre.getString(R.string.update_progressing);
        String latest = centre.getString(R.string.latest_version);
        waitUntil("the answer", () -> dialogTexts().contains(latest));
        // the progress shown while checking, closed with the answer
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
                && checking.equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage())) && !d.isShowing()));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "知道了").performClick();
        waitUntil("the answer closed", () -> !dialogTexts().contains(latest));
        server.store().obj("appVersion").addProperty("VersionCode", 2);
        tap(find(root(centre), "检查更新"));
        waitUntil("the update dialog", () -> dialogTexts().contains("发现新版本 1.1.0"));

        tap(find(root(centre), "退出登录"));
        assertTrue(centre.isFinishing());
        assertFalse(app().hasUserInfo());
        // After logout the login page keeps the user name but has an empty password, and the
        // auto-login service, given 3.5 seconds, logs nobody in.
        LoginPage login = start(new Intent(RuntimeEnvironment.getApplication(), LoginPage.class));
        assertEquals("13800000001", login.mLoginUsername.getText().toString());
        assertEquals("", login.mLoginPwd.getText().toString());
        ServiceController<TcAutoLoginService> service = Robolectric.buildService(TcAutoLoginService.class)
                .create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 3500;
        waitUntil("the delayed retry's time", () -> System.currentTimeMillis() > end);
        assertFalse(app().hasUserInfo());
        service.destroy();
    }

    @Test
    public void mainPageChecksForANewerVersionAtStart() throws Exception {
        server.store().obj("appVersion").addProperty("VersionCode", 1);
        openMain();
        // Waits 1.5 seconds, so a dialog would have had time to appear.
        long end = System.currentTimeMillis() + 1500;
        waitUntil("the check", () -> System.currentTimeMillis() > end);
        assertFalse(dialogTexts().toString(), dialogTexts().stream().anyMatch(t -> t.startsWith("发现新版本")));
        server.store().obj("appVersion").addProperty("VersionCode", 2);
        openMain();
        waitUntil("the update dialog", () -> dialogTexts().contains("发现新版本 1.1.0"));
    }

    @Test
    public void loginRefusesEmptyFieldsAndShowsTheServersMessageForAWrongPassword() throws Exception {
        LoginPage login = start(new Intent(RuntimeEnvironment.getApplication(), LoginPage.class));
        tap(find(root(login), "登录"));
        // Each missing field is reported in turn: the user name first, then the password, then the
        // server's message for a wrong password.
        toast("请输入用户名...");
        login.mLoginUsername.setText("13800000001");
        tap(find(root(login), "登录"));
        toast("请输入密码...");
        login.mLoginPwd.setText("654321");
        tap(find(root(login), "登录"));
        toast("用户名或密码错误");
        assertFalse(login.isFinishing());
        assertFalse(app().hasUserInfo());
    }

    @Test
    public void forgottenPasswordRefusesMissingInputAWrongCodeAndUnequalPasswords() throws Exception {
        ForgetPwdPage forget = start(new Intent(RuntimeEnvironment.getApplication(), ForgetPwdPage.class));
        tap(find(root(forget), "重新获取验证码"));
        toast("请输入手机号...");
        forget.mInputPhone.setText("13800000001");
        // Next is refused when no code has been entered, before any SMS was requested.
        tap(find(root(forget), "下一步"));
        toast("请输入正确的验证码");
        tap(find(root(forget), "重新获取验证码"));
        waitUntil("the SMS code", () -> server.store().smsCodes.containsKey("13800000001"));
        String code = server.store().smsCodes.get("13800000001").code;
        // Picks a wrong code that can never equal the real one.
        forget.mInputVerification.setText(code.equals("000000") ? "111111" : "000000");
        tap(find(root(forget), "下一步"));
        toast("验证码错误");
        assertFalse(forget.mResetPwd.isShown());
        forget.mInputVerification.setText(code);
        tap(find(root(forget), "下一步"));
        waitUntil("the new-password step", () -> forget.mResetPwd.isShown());
        // Each password field is checked in order before the two are compared.
        tap(find(root(forget), "确定"));
        toast("请输入新密码");
        forget.mInputNewPwd.setText("aaa111");
        tap(find(root(forget), "确定"));
        toast("请再次输入新密码");
        forget.mInputNewPwd2.setText("aaa222");
        tap(find(root(forget), "确定"));
        toast("两次输入的密码不一致");
        assertFalse(forget.isFinishing());
        // The failed attempts leave the member's stored password unchanged.
        assertEquals("123456", server.store().memberByMobile("13800000001").Password);
    }
}
