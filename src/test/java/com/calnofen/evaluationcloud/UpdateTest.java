/*
 * Tests the in-app update flow driven by backend.setLatestVersion. MainActivity, or a button on
 * the third page of its ViewPager, shows an upgrade offer. The download lands in evCloud.apk on
 * external storage with a progress bar, and an install request leads to a view intent through the
 * app's file provider. Before each test, UpdateApkUtils' static download state is reset by
 * reflection, storage permissions are granted and the user signs in. In these tests a second
 * argument of 1 hides cancel and ignores back, and 0 lets the offer be dismissed.
 */
package com.calnofen.evaluationcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.calnofen.evaluationcloud.ui.activity.MainActivity;
import com.calnofen.evaluationcloud.util.UpdateApkUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import cn.bingoogolapple.progressbar.BGAProgressBar;

public class UpdateTest extends AppTestBase {
    private File apk;

    @Before
    public void freshProcess() throws Exception {
        // This is where the download is expected to land.
        apk = new File(Environment.getExternalStorageDirectory(), "evCloud.apk");
        // UpdateApkUtils keeps its download state in statics, which live as long as the app's process.
        for (String name : new String[]{"isDowing", "isDownFinish", "apkFile"}) {
            // Each named static is reset: booleans to false, everything else to null. If a name
            // changes, getDeclaredField throws NoSuchFieldException and every test here fails in
            // setup.
            Field f = UpdateApkUtils.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
        shadowOf(TheApplication.getInstance()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signIn();
    }

    /** What the system's package parser reports for a download signed like the installed app. */
    private void downloadsAreSignedLikeTheApp() throws Exception {
        // The installed package and the archive info for the apk path get the same signature
        // array, so comparing the download's signatures with the app's finds a match.
        PackageManager pm = TheApplication.getInstance().getPackageManager();
        String pkg = TheApplication.getInstance().getPackageName();
        Signature[] sig = {new Signature("3082010a0282010100c0ffee")};
        shadowOf(pm).getInternalMutablePackageInfo(pkg).signatures = sig;
        PackageInfo archive = new PackageInfo();
        archive.packageName = pkg;
        archive.signatures = sig;
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archive);
    }

    private static Dialog upgrade() {
        // Confirms the 升级提醒 offer and returns it; its progress bar is checked later.
        Dialog offer = waitForDialog(R.id.dialog_title, "升级提醒");
        offer.findViewById(R.id.dialog_confirm).performClick();
        return offer;
    }

    @Test
    public void newerVersionIsDownloadedWithProgressAndInstalled() throws Exception {
        downloadsAreSignedLikeTheApp();
        backend.setLatestVersion(2, 0, "新版本说明");
        MainActivity main = launch(MainActivity.class, new Intent());
        Dialog offer = upgrade();
        assertEquals(View.VISIBLE, offer.findViewById(R.id.dialog_cancel).getVisibility());
        BGAProgressBar bar = offer.findViewById(R.id.pb_main_demo3);
        // The 安装请求 dialog is awaited before the bar is read, so by then the download is done:
        // progress 100 and 64 × 1024 = 65,536 bytes.
        Dialog ask = waitForDialog(R.id.dialog_title, "安装请求");
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(100, bar.getProgress());
        assertEquals(64 * 1024, apk.length());

        // Confirming closes the dialog and starts ACTION_VIEW with the package-archive MIME type
        // and a content URI under the app's provider.
        ask.findViewById(R.id.dialog_confirm).performClick();
        assertFalse(ask.isShowing());
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.calnofen.evaluationcloud.provider/external/evCloud.apk", install.getData().toString());
    }

    @Test
    public void forcedUpdateCannotBeSkippedButOptionalOneCan() {
        backend.setLatestVersion(3, 1, "必须升级");
        launch(MainActivity.class, new Intent());
        Dialog forced = waitForDialog(R.id.dialog_content, "必须升级");
        assertEquals(View.GONE, forced.findViewById(R.id.dialog_cancel).getVisibility());
        // Back does not dismiss a forced offer.
        forced.onBackPressed();
        assertTrue(forced.isShowing());

        // An unpaid order is placed so that, once the update is skipped, the unfinished-order
        // dialog 继续考级 appears.
        backend.placeOrder(PHONE, "ABC123", 1, "101");
        backend.setLatestVersion(4, 0, "可以稍后");
        launch(MainActivity.class, new Intent());
        Dialog optional = waitForDialog(R.id.dialog_content, "可以稍后");
        optional.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(optional.isShowing());
        // skipping the update goes on to the unfinished-order check
        waitForDialog(R.id.dialog_title, "继续考级");
    }

    @Test
    public void installNeedsConsentAndTheAppsSignature() {
        // No signatures are set up here, so the downloaded file is not signed like the app.
        backend.setLatestVersion(2, 0, "新版本说明");
        MainActivity main = launch(MainActivity.class, new Intent());
        Dialog offer = upgrade();
        waitForDialog(R.id.dialog_title, "安装请求").findViewById(R.id.dialog_cancel).performClick();
        // After the install is declined and posted work has run, nothing was started, and the
        // downloaded file is still on disk.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(apk.isFile());

        // asked again, the finished download is installed at once, but one not signed like the app is dropped
        // and downloaded anew
        offer.findViewById(R.id.dialog_confirm).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        waitForDialog(R.id.dialog_title, "安装请求");
        assertTrue(apk.isFile());
    }

    @Test
    public void myTabChecksForUpdatesOnRequest() {
        MainActivity main = launch(MainActivity.class, new Intent());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.li_update).performClick();
        // With no newer version on the backend, the button only shows the 当前已是最新版本 toast.
        waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        backend.setLatestVersion(2, 0, "新版本说明");
        main.findViewById(R.id.li_update).performClick();
        Dialog offer = waitForDialog(R.id.dialog_title, "升级提醒");
        offer.findViewById(R.id.dialog_confirm).performClick();
        waitForDialog(R.id.dialog_title, "安装请求");
        assertTrue(apk.isFile());
    }
}
