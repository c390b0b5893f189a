/*
 * Follows the real start-up path for inspection rather than checking anything. SplashActivity runs
 * its full lifecycle, then the virtual clock moves 1.5 s forward and the intent it started is
 * launched as the next screen. The main looper is then pumped for about two seconds of real time
 * so that network replies can be handled. After that, the visible texts of the screen and of any
 * open dialog are printed, and both are drawn into one PNG.
 */
package com.calnofen.evaluationcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnofen.evaluationcloud.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandIns;

/**
 * The start: runs the app the way Android does (TheApplication, then the launcher SplashActivity),
 * with the backend and storage stand-ins, and shows the screen that follows the splash: its
 * activity and visible texts on stdout, and a screenshot in target/start-screen.png.
 * Run with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandIns.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs messages the splash posted with delays of up to 1500 ms; if no screen was started
        // by then, next is null and reading its component throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Class<? extends Activity> screenClass =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        // Each round idles the looper, then sleeps 20 ms of real time so that replies from network
        // threads can post to it: 100 rounds is about 2 s.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Screen: " + screen.getClass().getName());
        View decor = screen.getWindow().getDecorView();
        printTexts(decor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed still counts as the latest one, so it is used only while it
        // is showing.
        View dialogDecor = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogDecor != null) {
            System.out.println("Dialog:");
            printTexts(dialogDecor);
        }
        // The bitmap takes the decor's laid-out size, which setup() gave it.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        decor.draw(canvas);
        if (dialogDecor != null) {
            // An alpha of 0x80 dims the screen under the dialog by about half. The translate then
            // centres the dialog: a 1080-pixel-wide shot with a 900-pixel dialog shifts it 90
            // pixels.
            canvas.drawColor(Color.argb(0x80, 0, 0, 0));
            canvas.translate((shot.getWidth() - dialogDecor.getWidth()) / 2f,
                    (shot.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
        }
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown is false for any view inside a hidden parent, so whole hidden branches are
        // skipped here.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead, so placeholders also appear in the output.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
