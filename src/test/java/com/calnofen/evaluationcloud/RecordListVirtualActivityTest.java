/*
 * Robolectric tests of the mock-exam recording list, reached from the application form through the
 * 模拟考试 button. The form is filled with enterStudent and enterExam, and RecordListVirtualActivity
 * is launched from the intent the form started. Takes are fed back as camera results and change
 * only the local chance counts; no backend order exists until 下一步 creates one and pays for it. A
 * successful WeChat callback then moves both screens on to RecordListActivity.
 */
package com.calnofen.evaluationcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calnofen.evaluationcloud.config.Config;
import com.calnofen.evaluationcloud.ui.activity.ExamApplyActivity;
import com.calnofen.evaluationcloud.ui.activity.ExamInfoActivity;
import com.calnofen.evaluationcloud.ui.activity.RecordListActivity;
import com.calnofen.evaluationcloud.ui.activity.RecordListVirtualActivity;
import com.calnofen.evaluationcloud.ui.activity.StudentInfoActivity;
import com.calnofen.evaluationcloud.ui.camera.videorecord.CameraActivity;
import com.calnofen.evaluationcloud.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

public class RecordListVirtualActivityTest extends ApplyTestBase {

    /**
     * Idles the main looper first, so posted adapter updates are bound before the row's count text
     * is read.
     */
    private static String chances(RecordListVirtualActivity mock, int row) {
        shadowOf(Looper.getMainLooper()).idle();
        View item = ((RecyclerView) mock.findViewById(R.id.recycler)).getChildAt(row);
        return text(item, R.id.count);
    }

    /** Taps 下一步 and confirms 支付 in the notice. */
    private static void confirmPay(RecordListVirtualActivity mock) {
        mock.findViewById(R.id.btn_next).performClick();
        waitForDialog(R.id.dialog_confirm, "支付").findViewById(R.id.dialog_confirm).performClick();
    }

    @Test
    public void mockTakesCountLocallyAndNextPaysForTheOrder() throws Exception {
        ExamApplyActivity apply = openApply();
        enterStudent(apply, "孙小美");
        enterExam(apply, "钢琴一级");
        payButton(apply, "模拟考试");
        RecordListVirtualActivity mock = launch(RecordListVirtualActivity.class,
                waitForStart(apply, RecordListVirtualActivity.class));
        assertEquals("模拟考试", text(mock, R.id.tv_title));
        assertEquals("剩余3次机会", chances(mock, 0));

        ((RecyclerView) mock.findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.tv_record).performClick();
        Intent recorder = shadowOf(mock).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), recorder.getComponent().getClassName());
        assertEquals("1011", recorder.getStringExtra("tuneId"));
        assertEquals("https://api.app.example/gateway/files/mask-piano.png", recorder.getStringExtra("mask"));
        // A small file is written where the recorder saves videos, and its path comes back as a
        // success result just as CameraActivity would return it.
        File video = new File(Config.FILE_PATH + "/Video/EVATV1.mp4");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        shadowOf(mock).receiveResult(recorder, CameraActivity.RESULT_CODE_FOR_RECORD_VIDEO_SUCCEED, new Intent()
                .putExtra("filePath", video.getPath()).putExtra("tuneId", "1011").putExtra("picPath", video.getPath() + ".png"));
        assertEquals("剩余2次机会", chances(mock, 0));
        // The take is counted locally: chances drop to 2, the second tune's recording code is 0
        // and the backend still holds no order.
        assertEquals(0, mock.getExamTunes()[1].getRecordingCode());
        assertTrue(backend.orderIds(PHONE).isEmpty());

        mock.findViewById(R.id.btn_next).performClick();
        // Choosing 重新模拟 discards the mock takes, so chances return to 3.
        waitForDialog(R.id.dialog_cancel, "重新模拟").findViewById(R.id.dialog_cancel).performClick();
        assertEquals("剩余3次机会", chances(mock, 0));

        confirmPay(mock);
        waitForPayDialog().findViewById(R.id.li_ali).performClick();
        // The first payment attempt creates the order and uploads its picture to the image bucket;
        // the li_ali choice then fails, leaving status 0.
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        String orderId = backend.orderIds(PHONE).get(0);
        assertTrue(((String) backend.orderDetail(orderId).get("pictureUrl")).startsWith("http://" + Config.OSSBUCKET_IMAGE + "."));
        assertEquals(0, backend.orderStatus(orderId));

        confirmPay(mock);
        waitForPayDialog().findViewById(R.id.li_wechat).performClick();
        waitFor(() -> "请先安装微信客户端！".equals(ShadowToast.getTextOfLatestToast()));
        // A second attempt reuses the same order instead of creating another.
        assertEquals(1, backend.orderIds(PHONE).size());

        backend.pay(orderId, "1");
        PayResp paid = new PayResp();
        paid.errCode = PayResp.ErrCode.ERR_OK;
        // The order is marked paid on the backend before the simulated WeChat success, and then
        // both the mock and the application screens finish.
        launch(WXPayEntryActivity.class, new Intent()).onResp(paid);
        assertEquals(orderId, waitForStart(mock, RecordListActivity.class).getStringExtra("orderId"));
        assertTrue(mock.isFinishing());
        assertTrue(apply.isFinishing());
    }

    @Test
    public void aFailedCertificateUploadIsRetriedFromTheLocalPhotos() throws Exception {
        ExamApplyActivity apply = openApply();
        StudentInfoActivity student = enterStudent(apply, "孙小美");
        ExamInfoActivity exam = enterExam(apply, "钢琴二级");
        payButton(apply, "模拟考试");
        RecordListVirtualActivity mock = launch(RecordListVirtualActivity.class,
                waitForStart(apply, RecordListVirtualActivity.class));
        File cert = exam.getFile(), away = new File(cert.getPath() + ".away");
        assertTrue(cert.renameTo(away)); // the student photo uploads, the certificate can't be read
        confirmPay(mock);
        waitFor(() -> "照片上传失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        // With the certificate restored, the retry uploads both local photos to pictureUrl and
        // certificatePicUrl.
        assertTrue(away.renameTo(cert));
        confirmPay(mock);
        waitForPayDialog();
        Map<String, Object> order = backend.orderDetail(backend.orderIds(PHONE).get(0));
        assertUploaded(student.getFile(), order.get("pictureUrl"));
        assertUploaded(cert, order.get("certificatePicUrl"));
    }
}
