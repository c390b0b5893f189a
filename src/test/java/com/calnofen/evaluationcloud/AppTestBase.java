package com.calnofen.evaluationcloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calnofen.evaluationcloud.storage.SpUtils;
import com.calnofen.evaluationcloud.ui.activity.WebActivity;
import com.calnofen.evaluationcloud.ui.weight.dialog.LoadingDialog;
import com.elrorio.framework.http.HttpClient;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import standin.Backend;
import standin.StandIns;

/** Runs the app against the backend and storage stand-ins; each test starts from an empty server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String PHONE = "13812345678";
    protected static Backend backend;
    private static final File SDCARD = new File("target/sdcard").getAbsoluteFile();

    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
        backend = StandIns.backend();
    }

    @Before
    public void resetStandIns() {
        StandIns.reset();
        ShadowPayTask.reset();
        // A device's external storage stays put, and Config.FILE_PATH is read from it once;
        // Robolectric would give each test another folder.
        SDCARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
    }

    /** Lets the app's calls still on the wire answer in this test, not in the next one. */
    @After
    public void finishPendingRequests() throws Exception {
        Field instance = HttpClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        HttpClient client = (HttpClient) instance.get(null);
        if (client == null) {
            return;
        }
        Dispatcher calls = ((OkHttpClient) client.getRetrofit().callFactory()).dispatcher();
        long end = System.currentTimeMillis() + 5000;
        while (calls.runningCallsCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, letting network answers arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs PHONE in on the server and stores what LoginActivity stores; returns the token. */
    protected static String signIn() {
        String token = backend.login(PHONE);
        SpUtils.Companion.setIsLogin(true);
        SpUtils.Companion.setPhone(PHONE);
        SpUtils.Companion.setUserToken(token);
        return token;
    }

    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Waits until the activity starts another screen of the app, checks its class and returns the
     * intent. Intents for other apps (a gallery pick, a player) are passed over.
     */
    protected static Intent waitForStart(Activity from, Class<? extends Activity> expected) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The text of the text view {@code id} in {@code in}. */
    protected static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Taps a screen's two agreement links and checks the pages they open: {@code page} with router 0 and 1. */
    protected static void assertAgreementPages(Activity screen, String page) {
        screen.findViewById(R.id.tv_protocol).performClick();
        Intent opened = waitForStart(screen, WebActivity.class);
        assertEquals("用户协议", opened.getStringExtra("title"));
        assertEquals(page + "?router=0", opened.getStringExtra("url"));
        screen.findViewById(R.id.tv_privacy).performClick();
        opened = waitForStart(screen, WebActivity.class);
        assertEquals("隐私政策", opened.getStringExtra("title"));
        assertEquals(page + "?router=1", opened.getStringExtra("url"));
    }

    /** Waits for a shown dialog whose text view {@code textId} reads {@code text}. */
    protected static Dialog waitForDialog(int textId, String text) {
        return waitForDialog(textId, v -> v instanceof android.widget.TextView
                && text.equals(((android.widget.TextView) v).getText().toString()));
    }

    /**
     * Waits for a shown dialog, the newest first, holding a view {@code id} that meets {@code test}.
     * Other dialogs (a spinner of a call still on the wire) may be shown after it.
     */
    protected static Dialog waitForDialog(int id, Predicate<View> test) {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                Dialog d = shown.get(i);
                View v = d.isShowing() ? d.findViewById(id) : null;
                if (v != null && test.test(v)) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The finger drags the list down from near its top and lets go, which starts the refresh at once. */
    protected static void pull(SmartRefreshLayout refresh) {
        long t = SystemClock.uptimeMillis();
        float[] ys = {50, 80, 400};
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 64, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    /** Waits until MainActivity's start-up calls have answered: the last, the unfinished-order check, hides its spinner. */
    protected static void waitForMainStartUp() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoadingDialog && !ShadowDialog.getLatestDialog().isShowing());
    }
}
