/*
 * Robolectric tests of the signed-in main screen. Each test signs in, launches MainActivity
 * through openMain, then drives its tab bar, pager and rows, and checks which activity gets
 * started and with what extras. Clicks that post work to the main looper are followed by idling
 * the looper, so pager and tab state agree before the asserts. The unfinished-order test seeds the
 * fake backend with an order before launch, so the start-up check finds it.
 */
package com.calnofen.evaluationcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.calnofen.evaluationcloud.ui.activity.AboutActivity;
import com.calnofen.evaluationcloud.ui.activity.CertificateActivity;
import com.calnofen.evaluationcloud.ui.activity.ExamApplyActivity;
import com.calnofen.evaluationcloud.ui.activity.MainActivity;
import com.calnofen.evaluationcloud.ui.activity.OrderDetailActivity;
import com.calnofen.evaluationcloud.ui.activity.WebActivity;
import com.calnofen.evaluationcloud.ui.weight.dialog.LoadingDialog;
import com.flyco.tablayout.CommonTabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

    /**
     * Launches with an empty Intent, so the activity gets no extras and works only from the
     * session that signIn set up beforehand.
     */
    private MainActivity openMain() {
        return launch(MainActivity.class, new Intent());
    }

    @Test
    public void tabsSwitchPagesAndHomeOpensProcessAndApplication() {
        signIn();
        MainActivity main = openMain();
        CommonTabLayout tabs = main.findViewById(R.id.commontablayout);
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(3, tabs.getTabCount());
        assertEquals("首页", tabs.getTitleView(0).getText().toString());
        assertEquals("考级历史", tabs.getTitleView(1).getText().toString());
        assertEquals("我的", tabs.getTitleView(2).getText().toString());

        ((android.view.ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        // Setting the pager directly checks the other direction: the page change must update the
        // tab bar's selected tab.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tabs.getCurrentTab());

        // Returns to the home page so that li_11 and li_exam are the rows on screen when clicked.
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.li_11).performClick();
        Intent page = waitForStart(main, WebActivity.class);
        assertEquals("流程说明", page.getStringExtra("title"));
        assertEquals("https://www.exam-portal.example/aboutRec.html", page.getStringExtra("url"));
        main.findViewById(R.id.li_exam).performClick();
        // dataType is read with -1 as the default, so 0 proves the extra was put and not just
        // missing.
        assertEquals(0, waitForStart(main, ExamApplyActivity.class).getIntExtra("dataType", -1));
    }

    @Test
    public void unfinishedOrderOffersToContinueIt() {
        // The order is placed for the same PHONE before the main screen exists, so the start-up
        // check sees it as unfinished.
        String orderId = backend.placeOrder(PHONE, "ABC123", 1, "101");
        signIn();
        MainActivity main = openMain();
        waitForDialog(R.id.dialog_title, "继续考级").findViewById(R.id.dialog_confirm).performClick();
        assertEquals(orderId, waitForStart(main, OrderDetailActivity.class).getStringExtra("orderId"));
    }

    @Test
    public void noUnfinishedOrderShowsNothing() {
        signIn();
        openMain();
        // the undone check shows the spinner and hides it once the server has answered
        waitForMainStartUp();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
    }

    @Test
    public void myTabShowsAccountAndOpensCertificatesAndAbout() {
        signIn();
        MainActivity main = openMain();
        // The phone number is shown with its middle digits masked by asterisks.
        assertEquals("138****5678", text(main, R.id.tv_phone));
        assertEquals("V1.0", text(main, R.id.tv_version));
        main.findViewById(R.id.li_certificate).performClick();
        waitForStart(main, CertificateActivity.class);
        main.findViewById(R.id.li_about).performClick();
        waitForStart(main, AboutActivity.class);

        // A separate AboutActivity is launched because waitForStart only yields the started
        // Intent; this instance checks the agreement pages and that the back arrow finishes it.
        AboutActivity about = launch(AboutActivity.class, new Intent());
        assertAgreementPages(about, "https://www.protocol.example/userProtocol.html");
        about.findViewById(R.id.iv_back).performClick();
        assertTrue(about.isFinishing());
    }
}
