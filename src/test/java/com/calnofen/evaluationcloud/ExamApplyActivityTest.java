/*
 * Covers the pay step of an application, using the ApplyTestBase helpers to fill in the student
 * and exam screens before pressing pay. Pressing pay uploads both local photos and creates the
 * order before the pay dialog appears. The tests then check how a refused payment, a cancelled
 * answer at WXPayEntryActivity, a failed upload or order call, and a successful payment each leave
 * the order and the open screens.
 */
package com.calnofen.evaluationcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calnofen.evaluationcloud.ui.activity.ExamApplyActivity;
import com.calnofen.evaluationcloud.ui.activity.ExamInfoActivity;
import com.calnofen.evaluationcloud.ui.activity.RecordListActivity;
import com.calnofen.evaluationcloud.ui.activity.StudentInfoActivity;
import com.calnofen.evaluationcloud.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ExamApplyActivityTest extends ApplyTestBase {

    @Test
    public void payUploadsThePhotosCreatesTheOrderAndUnpaidAnswersKeepItUnpaid() throws Exception {
        ExamApplyActivity apply = openApply();
        StudentInfoActivity student = enterStudent(apply, "王小红");
        ExamInfoActivity exam = enterExam(apply, "钢琴二级");
        payButton(apply, "支付");
        waitForPayDialog();
        // The order exists as soon as the pay dialog shows, before any payment method is chosen.
        List<String> ids = backend.orderIds(PHONE);
        assertEquals(1, ids.size());
        Map<String, Object> order = backend.orderDetail(ids.get(0));
        assertEquals("王小红", order.get("name"));
        assertEquals("钢琴 钢琴二级", order.get("orderTitle"));
        assertUploaded(student.getFile(), order.get("pictureUrl"));
        assertUploaded(exam.getFile(), order.get("certificatePicUrl"));

        waitForPayDialog().findViewById(R.id.li_ali).performClick();
        // With ShadowPayTask.paid not set, the ali option answers as failed: the order stays at
        // status 0 and the apply screen stays open for another try.
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, backend.orderStatus(ids.get(0)));
        assertFalse(apply.isFinishing());

        payButton(apply, "支付");
        waitForPayDialog().findViewById(R.id.li_wechat).performClick();
        waitFor(() -> "请先安装微信客户端！".equals(ShadowToast.getTextOfLatestToast()));
        // Pressing pay a second time reuses the order from the first try instead of creating
        // another.
        assertEquals(1, backend.orderIds(PHONE).size());
        PayResp cancelled = new PayResp();
        cancelled.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        // A cancel answer delivered to WXPayEntryActivity closes the whole flow, the apply,
        // student and exam screens alike, with the failure toast and the order still unpaid.
        launch(WXPayEntryActivity.class, new Intent()).onResp(cancelled);
        waitFor(apply::isFinishing);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertTrue(student.isFinishing() && exam.isFinishing());
        assertEquals(0, backend.orderStatus(ids.get(0)));
    }

    @Test
    public void aFailedUploadOrOrderIsRetriedFromTheLocalPhotos() throws Exception {
        ExamApplyActivity apply = openApply();
        StudentInfoActivity student = enterStudent(apply, "王小红");
        ExamInfoActivity exam = enterExam(apply, "钢琴二级");
        File cert = exam.getFile(), away = new File(cert.getPath() + ".away");
        assertTrue(cert.renameTo(away)); // the student photo uploads, the certificate can't be read
        payButton(apply, "支付");
        waitFor(() -> "照片上传失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(away.renameTo(cert));
        backend.stop(); // both photos upload, the order can't be created
        try {
            payButton(apply, "支付");
            waitFor(() -> "网络异常，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restarting in finally keeps the backend running for the retry below even if the
            // block fails; the keystore folder and port come from system properties, the port
            // falling back to 443.
            backend.start(new File(System.getProperty("standin.net"), "server.p12"), Integer.getInteger("standin.apiPort", 443));
        }
        // The third press succeeds, and the order holds both photos uploaded from the local files,
        // the certificate included after its rename back.
        payButton(apply, "支付");
        waitForPayDialog();
        Map<String, Object> order = backend.orderDetail(backend.orderIds(PHONE).get(0));
        assertUploaded(student.getFile(), order.get("pictureUrl"));
        assertUploaded(cert, order.get("certificatePicUrl"));
    }

    @Test
    public void paidOrderOpensRecording() throws Exception {
        ExamApplyActivity apply = openApply();
        enterStudent(apply, "赵一");
        enterExam(apply, "钢琴一级");
        payButton(apply, "支付");
        waitForPayDialog();
        String orderId = backend.orderIds(PHONE).get(0);
        // A level-one exam carries no certificate photo, so certificatePicUrl is empty.
        assertEquals("", backend.orderDetail(orderId).get("certificatePicUrl"));
        // Makes the ali payment report success, which moves the app on to RecordListActivity for
        // this order.
        ShadowPayTask.paid = true;
        waitForPayDialog().findViewById(R.id.li_ali).performClick();
        Intent record = waitForStart(apply, RecordListActivity.class);
        // the payment service's notification reaches the server after the app's payment
        backend.pay(orderId, "2");
        assertEquals(orderId, record.getStringExtra("orderId"));
        assertTrue(apply.isFinishing());
        // Status 1 comes from the backend.pay call above, made after the screen change.
        assertEquals(1, backend.orderStatus(orderId));
    }
}
