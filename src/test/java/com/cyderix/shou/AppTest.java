package com.cyderix.shou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyderix.shou.global.TcApplication;
import com.cyderix.shou.module.LoginPage;
import com.cyderix.stub.ShouServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's pages under Robolectric against the replacement server, which each test starts afresh.
 * The app's URLs reach the server through the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ShouServer server;

    @Before
    public void startServer() {
        String port = System.getProperty("shou.port");
        if (port == null) {
            ShouServer.verbose = false;
            server = ShouServer.start(0);
            port = String.valueOf(server.port());
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    /** The user leaves the app: its process-wide state (filters, flags, current page) is reset for the next test. */
    @After
    public void stopServer() {
        ((TcApplication) TcApplication.getInstance()).exitApp();
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper, its clock kept with real time, until the condition holds (ten seconds at most). */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Starts the page that the launcher names in the manifest. */
    protected static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** Builds and shows the page that an intent names, as the system would on startActivity. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> page = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    /** Waits for the page that `from` starts next, then shows it. */
    protected static <T extends Activity> T follow(Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil("a page started by " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return start(next[0]);
    }

    /** Starts the app from the launcher and waits out the splash: the page that the user sees first. */
    protected static MainPage openMain() throws Exception {
        return follow(launch());
    }

    /**
     * Logs in a member who picked a city before (so no city picker follows) on the login page, as a user would;
     * the page closes once the server said yes.
     */
    protected static void logIn(String name, String password) throws Exception {
        ((TcApplication) TcApplication.getInstance()).setSelectCity();
        LoginPage page = start(new Intent(RuntimeEnvironment.getApplication(), LoginPage.class));
        page.mLoginUsername.setText(name);
        page.mLoginPwd.setText(password);
        find(page.getWindow().getDecorView(), "登录").performClick();
        waitUntil("the login", page::isFinishing);
    }

    /** Taps a view as a finger would: the nearest view, it or a parent, that listens for clicks takes the tap. */
    protected static void tap(View v) {
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Waits for the toast with the text, then forgets the toasts shown so far. */
    protected static void toast(String text) {
        waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /**
     * Follows the picker that `caller` started for a result: once the picker has loaded, taps the view that shows
     * each text in turn (a row of its list before any other view), then hands the picker's result back to `caller`.
     */
    protected static void pick(Activity caller, String... texts) throws Exception {
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        waitUntil("a page started for a result", () -> (asked[0] = shadowOf(caller).getNextStartedActivityForResult())
                != null && asked[0].requestCode >= 0);
        // Robolectric logs each start in two lists: the picker's entry in the plain one goes too, so that a later
        // follow() waits for the page started next instead of taking the picker again
        shadowOf(caller).getNextStartedActivity();
        Activity picker = start(asked[0].intent);
        View root = picker.getWindow().getDecorView();
        View list = root.findViewById(R.id.pinned_header_listview);
        for (String text : texts) {
            View[] hit = new View[1];
            waitUntil(text + " in " + picker.getClass().getSimpleName(), () -> !progressShown(picker)
                    && ((list != null && (hit[0] = find(list, text)) != null) || (hit[0] = find(root, text)) != null));
            tap(hit[0]);
        }
        waitUntil("the picker to close", picker::isFinishing);
        shadowOf(caller).receiveResult(asked[0].intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }

    /** Whether the page shows its progress dialog. */
    protected static boolean progressShown(Activity page) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()
                    && ((ContextWrapper) d.getContext()).getBaseContext() == page) {
                return true;
            }
        }
        return false;
    }

    /** The shown view whose text is exactly the given one. */
    protected static TextView find(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts that a page shows, in view order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
