/*
 * Walks the login screen against the test backend: the agreement dialog and its stored acceptance,
 * phone checking and the code countdown, sign-in with a wrong and a right code, and what happens
 * once the server stops accepting the token. Sign-in state is read back through SpUtils and the
 * token is checked at the backend. The log-out tests open the main screen on its My tab through
 * openMyTab and go through logOut, which confirms the dialog and checks that the stored token and
 * login flag are cleared.
 */
package com.calnofen.evaluationcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calnofen.evaluationcloud.storage.SpUtils;
import com.calnofen.evaluationcloud.ui.activity.CertificateActivity;
import com.calnofen.evaluationcloud.ui.activity.LoginActivity;
import com.calnofen.evaluationcloud.ui.activity.MainActivity;
import com.calnofen.evaluationcloud.ui.weight.ButtonEditText;
import com.calnofen.evaluationcloud.ui.weight.NewEditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class LoginActivityTest extends AppTestBase {

    private LoginActivity openLogin() {
        return launch(LoginActivity.class, new Intent());
    }

    private static void acceptAgreement() {
        // Clicks confirm on the most recent dialog, which at this point is the agreement shown
        // when login opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
    }

    @Test
    public void agreementIsAskedUntilAccepted() {
        openLogin();
        Dialog first = waitForDialog(R.id.dialog_confirm, "同意");
        acceptAgreement();
        assertFalse(first.isShowing());
        // Accepting stores the read flag, and a second launch then shows no dialog at all.
        assertTrue(SpUtils.Companion.isReadProtocal());

        // Clears the recorded dialogs so getLatestDialog cannot return the first one.
        ShadowDialog.reset();
        openLogin();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void decliningTheAgreementClosesLogin() {
        LoginActivity login = openLogin();
        waitForDialog(R.id.dialog_cancel, "不同意并退出").findViewById(R.id.dialog_cancel).performClick();
        assertTrue(login.isFinishing());
        // Declining closes login without storing the flag, so the agreement is asked for again on
        // the next launch.
        assertFalse(SpUtils.Companion.isReadProtocal());
    }

    @Test
    public void agreementLinksOpenTheirPages() {
        LoginActivity login = openLogin();
        acceptAgreement();
        assertAgreementPages(login, "https://www.app-site.example/userProtocol.html");
    }

    @Test
    public void malformedPhoneGetsNoCode() {
        LoginActivity login = openLogin();
        acceptAgreement();
        NewEditText phone = login.findViewById(R.id.et_phone);
        // Seven digits fail the local check: the field shows its error and the backend records no
        // code for the number.
        phone.setText("1381234");
        ButtonEditText code = login.findViewById(R.id.et_verfycode);
        code.getTvButton().performClick();
        assertTrue(phone.isErroShowing());
        assertEquals("手机号码输入错误", text(phone, R.id.tv_erro));
        assertNull(backend.lastCode("1381234"));
    }

    @Test
    public void codeIsSentAndTheButtonCountsDown() {
        LoginActivity login = openLogin();
        acceptAgreement();
        ((NewEditText) login.findViewById(R.id.et_phone)).setText(PHONE);
        TextView send = ((ButtonEditText) login.findViewById(R.id.et_verfycode)).getTvButton();
        send.performClick();
        // The button shows the 60-second countdown once the code is sent and stays disabled; one
        // second of looper time later it reads 59.
        waitFor(() -> "已发送60s".contentEquals(send.getText()));
        // Codes are six digits.
        assertTrue(backend.lastCode(PHONE).matches("\\d{6}"));
        assertFalse(send.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> "已发送59s".contentEquals(send.getText()));
    }

    @Test
    public void wrongCodeShowsTheServerMessageAndRightCodeSignsIn() {
        LoginActivity login = openLogin();
        acceptAgreement();
        ((NewEditText) login.findViewById(R.id.et_phone)).setText(PHONE);
        ButtonEditText code = login.findViewById(R.id.et_verfycode);
        code.getTvButton().performClick();
        waitFor(() -> backend.lastCode(PHONE) != null);
        String right = backend.lastCode(PHONE);
        // Picks a code that is surely wrong: 000000, or 111111 when the real code is 000000.
        String wrong = right.equals("000000") ? "111111" : "000000";

        code.setText(wrong);
        login.findViewById(R.id.btn_login).performClick();
        // The server's message is shown as a toast, and the user stays signed out.
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(SpUtils.Companion.isLogin());

        code.setText(right);
        login.findViewById(R.id.btn_login).performClick();
        waitForStart(login, MainActivity.class);
        assertTrue(login.isFinishing());
        assertTrue(SpUtils.Companion.isLogin());
        assertEquals(PHONE, SpUtils.Companion.getPhone());
        // The stored token is one the backend accepts.
        assertTrue(backend.tokenValid(SpUtils.getUserToken()));
    }

    @Test
    public void tokenTheServerNoLongerAcceptsLeadsBackToLogin() {
        // signIn returns the token it stored; ending it at the backend makes the certificate
        // screen's request get rejected.
        backend.invalidateToken(signIn());
        CertificateActivity certificates = launch(CertificateActivity.class, new Intent());
        // The re-login dialog has to be confirmed before LoginActivity starts; login state is then
        // cleared and the token set to an empty string.
        waitForDialog(R.id.dialog_content, "该账号已在其他设备登录请重新登录")
                .findViewById(R.id.dialog_confirm).performClick();
        waitForStart(certificates, LoginActivity.class);
        assertFalse(SpUtils.Companion.isLogin());
        assertEquals("", SpUtils.getUserToken());
    }

    /** Opens Main, waits until its start-up calls have answered and shows the My tab. */
    private static MainActivity openMyTab() {
        MainActivity main = launch(MainActivity.class, new Intent());
        // Waits until Main's start-up requests have answered, then switches to page 2, the My tab,
        // and idles so it is laid out.
        waitForMainStartUp();
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void logOut(MainActivity main) {
        // The logout entry asks for confirmation; after 确定, Login starts with the stored token and
        // flag cleared.
        main.findViewById(R.id.li_logout).performClick();
        waitForDialog(R.id.dialog_confirm, "确定").findViewById(R.id.dialog_confirm).performClick();
        waitForStart(main, LoginActivity.class);
        assertEquals("", SpUtils.getUserToken());
        assertFalse(SpUtils.Companion.isLogin());
    }

    @Test
    public void logoutEndsTheTokenAndShowsLogin() {
        String token = signIn();
        logOut(openMyTab());
        // Logging out also ends the token at the backend.
        assertFalse(backend.tokenValid(token));
    }

    @Test
    public void logoutWithATokenTheServerHasEndedShowsLogin() {
        String token = signIn();
        MainActivity main = openMyTab();
        // Ends the token after Main has started up, so only the logout request meets the rejected
        // token.
        backend.invalidateToken(token);
        logOut(main);
        // Even then, logout reaches Login with no dialog left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
