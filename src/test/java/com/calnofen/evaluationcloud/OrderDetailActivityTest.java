/*
 * Robolectric tests of the order detail screen through an order's stages: unpaid, paid, uploading,
 * graded, certified, given up and refunded. Each test moves the fake backend to a stage, either
 * directly or through the app's own repository requests via student. It then opens the page with
 * open, which blocks until the order entity has loaded, and checks labels, visibility and what the
 * bottom buttons start. Dialog text is read from the latest shown dialog. RecyclerView rows get a
 * forced measure and layout pass before lookup. Payment outcomes come from the ShadowPayTask.paid
 * flag and a hand-built WXPayEntryActivity callback.
 */
package com.calnofen.evaluationcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnofen.evaluationcloud.api.AutoConfigDataRepository;
import com.calnofen.evaluationcloud.storage.SpUtils;
import com.calnofen.evaluationcloud.ui.activity.OrderDetailActivity;
import com.calnofen.evaluationcloud.ui.activity.RecordListActivity;
import com.calnofen.evaluationcloud.ui.activity.UploadVideoListActivity;
import com.calnofen.evaluationcloud.ui.pojo.ExamTuneEntity;
import com.calnofen.evaluationcloud.ui.pojo.ReviewVo;
import com.calnofen.evaluationcloud.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

public class OrderDetailActivityTest extends AppTestBase {

    /**
     * The page loads the order asynchronously and its views stay empty until the answer is bound,
     * so the test waits for getOrderDetailEntity to be non-null.
     */
    static OrderDetailActivity open(String orderId) {
        OrderDetailActivity detail = launch(OrderDetailActivity.class, new Intent().putExtra("orderId", orderId));
        waitFor(() -> detail.getOrderDetailEntity() != null);
        return detail;
    }

    /** Sends a request as the student's app does and waits for the answer. */
    static void student(Observable<?> call) {
        // A one-element array lets both lambdas, which may capture only effectively final locals,
        // store the outcome; the slot holds the item or the error, and null means no answer yet.
        Object[] answer = {null};
        call.subscribe(r -> answer[0] = r, e -> answer[0] = e);
        waitFor(() -> answer[0] != null);
        // When the request errored, the assertion message is the error's text, so a backend
        // rejection shows up in the report.
        assertFalse(String.valueOf(answer[0]), answer[0] instanceof Throwable);
    }

    /** An order placed and paid (WeChat), its videos recorded and submitted, then graded. */
    static String reviewedOrder() {
        // Payment type "1" is the one the detail page labels 微信.
        String id = backend.placeOrder(PHONE, "ABC123", 1, "101");
        backend.pay(id, "1");
        // changeState moves the paid order on to the stage where btn2 reads 上传视频.
        student(AutoConfigDataRepository.getInstance().changeState(id));
        // Builds one JSON entry per tune in reviewVos and puts a comma before every entry but the
        // first; tunes a and b give {"id":"a",...},{"id":"b",...}.
        StringBuilder videos = new StringBuilder();
        for (Object t : (List<?>) backend.orderDetail(id).get("reviewVos")) {
            String tuneId = (String) ((java.util.Map<?, ?>) t).get("id");
            videos.append(videos.length() == 0 ? "" : ",").append("{\"id\":\"").append(tuneId)
                    .append("\",\"pic\":\"p\",\"url\":\"https://v/").append(tuneId).append(".mp4\"}");
        }
        // The upload body wraps that array with the order id and is sent before review, following
        // the order of the stages.
        student(AutoConfigDataRepository.getInstance().uploadVideo("{\"orderId\":\"" + id + "\",\"videoDtoList\":[" + videos + "]}"));
        // The detail page shows this order's overall grade as 良好 and the second tune's comment as
        // 表现优秀.
        backend.review(id, "王老师", "节奏稳定，音色优美。", 2, "音准良好", "表现优秀");
        return id;
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String dialogText(int id) {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    /**
     * Rows only become children after a layout pass; measure(0, 0) is an UNSPECIFIED size, and the
     * 1000x2000 layout attaches the first rows. Because nothing has scrolled, the child index
     * matches the adapter position.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    private static String tuneId(OrderDetailActivity d, int i) {
        return d.getOrderDetailEntity().getReviewVos().get(i).getId();
    }

    /**
     * Stores a local take record for the tune in SpUtils, pointing at an empty temp video and a
     * real 8x8 PNG thumbnail on external storage, so the detail page lists the tune as recorded.
     */
    private static void saveTake(String tuneId) throws Exception {
        File dir = android.os.Environment.getExternalStorageDirectory();
        // createTempFile inserts a unique part between prefix and suffix, so repeated calls create
        // distinct files.
        File video = File.createTempFile("EVATV", ".mp4", dir), thumb = File.createTempFile("EVATI", ".jpg", dir);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(thumb)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        SpUtils.Companion.saveOrderTune(tuneId, "{\"localPath\":\"" + video.getPath() + "\",\"time\":\"t\","
                + "\"duration\":\"1分0秒\",\"thumbnail\":\"" + thumb.getPath() + "\"}");
    }

    @Test
    public void unpaidOrderShowsItsDetailAndCountdown() {
        signIn();
        String id = backend.placeOrder(PHONE, "ABC123", 1, "102");
        OrderDetailActivity d = open(id);
        assertEquals("北京音乐考级委员会", text(d, R.id.tv_commited));
        assertEquals("钢琴 钢琴二级", text(d, R.id.tv_title1));
        assertEquals("￥260.00", text(d, R.id.tv_price));
        assertEquals("考级码:ABC123", text(d, R.id.tv_no));
        assertEquals("待支付", text(d, R.id.tv_status));
        // The time is compared verbatim with the backend's own orderCreateDate string.
        assertEquals(backend.orderDetail(id).get("orderCreateDate"), text(d, R.id.tv_time));
        assertEquals("1、车尔尼599 第43首\r\n2、土耳其进行曲(简易版)", text(d, R.id.tv_tune));
        assertEquals("测试考生", text(d, R.id.tv_stuname));
        assertEquals("男", text(d, R.id.tv_sex));
        assertEquals("身份证号码:", text(d, R.id.tidcard));
        // iv_fujian is visible for the unpaid order; the next test shows it hidden once paid.
        assertTrue(shown(d, R.id.iv_fujian));
        assertFalse(shown(d, R.id.li_paymoney));
        assertEquals("放弃考试", text(d, R.id.btn1));
        assertEquals("支付", text(d, R.id.btn2));
        // The last minutes digit is a wildcard, so the text still matches after the clock has
        // moved on since the order was placed.
        assertTrue(text(d, R.id.tv_countdown), text(d, R.id.tv_countdown).matches("剩9天23小时5\\d分自动关闭"));
    }

    @Test
    public void eachStageShowsItsPaymentResultsAndActions() {
        signIn();
        String id = backend.placeOrder(PHONE, "ABC123", 1, "101");
        backend.pay(id, "1");
        OrderDetailActivity d = open(id);
        assertEquals("微信", text(d, R.id.tv_payway));
        assertTrue(shown(d, R.id.li_paytime) && !shown(d, R.id.iv_fujian) && shown(d, R.id.re_countdown));
        assertTrue(shown(d, R.id.btn1));
        assertEquals("录制视频", text(d, R.id.btn2));

        // After changeState, btn1 disappears and btn2 switches to uploading.
        student(AutoConfigDataRepository.getInstance().changeState(id));
        d = open(id);
        assertFalse(shown(d, R.id.btn1));
        assertEquals("上传视频", text(d, R.id.btn2));

        // A second, fully graded order is built instead of advancing the first one further.
        String graded = reviewedOrder();
        d = open(graded);
        assertFalse(shown(d, R.id.li_bottom));
        assertTrue(shown(d, R.id.li_result));
        assertEquals("良好", text(d, R.id.tv_compre));
        // Row 1 is the second tune's result.
        View second = row(d.findViewById(R.id.recycler_result), 1);
        assertEquals("小星星变奏曲:", text(second, R.id.tv3));
        assertEquals("表现优秀", text(second, R.id.tv2));

        // Once a certificate URL is issued, btn1 stays hidden and btn2 offers the certificate and
        // mailing action.
        backend.issueCertificate(graded, "https://api.app.example/gateway/files/cert-1.png");
        d = open(graded);
        assertFalse(shown(d, R.id.btn1));
        assertEquals("电子证书 & 证书邮寄", text(d, R.id.btn2));
    }

    @Test
    public void givenUpPaidOrderListsItsRefunds() {
        signIn();
        String id = backend.placeOrder(PHONE, "ABC123", 1, "101");
        // Pay type "2" renders as 支付宝, in contrast to "1" elsewhere.
        backend.pay(id, "2");
        student(AutoConfigDataRepository.getInstance().giveUpOrder(id, "1"));
        OrderDetailActivity d = open(id);
        assertEquals("支付宝", text(d, R.id.tv_payway));
        assertEquals("恢复考试", text(d, R.id.btn2));
        assertFalse(shown(d, R.id.btn1) || shown(d, R.id.li_refound));

        // Two refund entries are added in order, so row 1 is the later one; as the last entry, its
        // connector ln2 is INVISIBLE.
        backend.refund(id, "退款申请已提交", "预计3个工作日内到账", false);
        backend.refund(id, "退款成功", "已原路退回", true);
        d = open(id);
        assertEquals("已退款", text(d, R.id.tv_status));
        assertFalse(shown(d, R.id.li_bottom));
        assertTrue(shown(d, R.id.li_refound));
        View last = row(d.findViewById(R.id.recycler_payback), 1);
        assertEquals("退款成功", text(last, R.id.tv_title1));
        assertEquals("已原路退回", text(last, R.id.tv_content));
        assertEquals(View.INVISIBLE, last.findViewById(R.id.ln2).getVisibility());
    }

    @Test
    public void payingFromTheDetailFailsUnpaidAndWechatSuccessOpensRecording() {
        signIn();
        String id = backend.placeOrder(PHONE, "ABC123", 1, "101");
        OrderDetailActivity d = open(id);
        // On an unpaid order btn2 opens the payment chooser; with ShadowPayTask.paid still false,
        // li_ali fails, status stays 0 and nothing is started.
        d.findViewById(R.id.btn2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.li_ali).performClick();
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, backend.orderStatus(id));
        assertNull(shadowOf(d).getNextStartedActivity());

        d.findViewById(R.id.btn2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.li_wechat).performClick();
        // Without the WeChat client the app only toasts, so success is simulated by building
        // WXPayEntryActivity and handing it a PayResp with errCode 0; the detail page reacts by
        // starting recording.
        waitFor(() -> "请先安装微信客户端！".equals(ShadowToast.getTextOfLatestToast()));
        WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp ok = new PayResp();
        ok.errCode = 0;
        wx.onResp(ok);
        assertEquals(id, waitForStart(d, RecordListActivity.class).getStringExtra("orderId"));

        // With the shadow reporting payment, the same li_ali path succeeds, toasts, opens
        // recording and finishes the detail page.
        ShadowPayTask.paid = true;
        OrderDetailActivity again = open(id);
        again.findViewById(R.id.btn2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.li_ali).performClick();
        assertEquals(id, waitForStart(again, RecordListActivity.class).getStringExtra("orderId"));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());
    }

    @Test
    public void unpaidOrderIsGivenUpWithTheFixedReason() {
        signIn();
        String id = backend.placeOrder(PHONE, "ABC123", 1, "101");
        OrderDetailActivity d = open(id);
        d.findViewById(R.id.btn1).performClick();
        waitForDialog(R.id.dialog_content, "你确定要放弃考试吗？").findViewById(R.id.dialog_confirm).performClick();
        waitFor(() -> "已关闭".contentEquals(((TextView) d.findViewById(R.id.tv_status)).getText()));
        // An unpaid give-up ends at status 12 with the reason 未支付, and no bottom actions remain.
        assertEquals(12, backend.orderStatus(id));
        assertEquals("未支付", backend.orderDetail(id).get("giveUpReason"));
        assertFalse(shown(d, R.id.li_bottom));
    }

    @Test
    public void paidOrderIsGivenUpWithAPickedReasonAndResumed() {
        signIn();
        String id = backend.placeOrder(PHONE, "ABC123", 1, "101");
        backend.pay(id, "1");
        OrderDetailActivity d = open(id);
        d.findViewById(R.id.btn1).performClick();
        // The reason dialog starts with an empty tv_select; confirming without a choice only
        // toasts and leaves the dialog open.
        Dialog reasons = waitForDialog(R.id.tv_select, "");
        reasons.findViewById(R.id.dialog_confirm).performClick();
        assertEquals("请选择放弃理由", ShadowToast.getTextOfLatestToast());
        assertTrue(reasons.isShowing());
        // li opens the reason list; picking row 1 copies its text into tv_select.
        reasons.findViewById(R.id.li).performClick();
        RecyclerView list = reasons.findViewById(R.id.recycler);
        row(list, 1).performClick();
        assertEquals("准备不充分", dialogText(R.id.tv_select));
        reasons.findViewById(R.id.dialog_confirm).performClick();
        waitFor(() -> "恢复考试".contentEquals(((TextView) d.findViewById(R.id.btn2)).getText()));
        // A paid give-up sets status 9 with the picked reason; resuming then sets status 11 and
        // btn2 returns to recording.
        assertEquals(9, backend.orderStatus(id));
        assertEquals("准备不充分", backend.orderDetail(id).get("giveUpReason"));

        d.findViewById(R.id.btn2).performClick();
        waitForDialog(R.id.dialog_content, "您确定要恢复考试吗？").findViewById(R.id.dialog_confirm).performClick();
        waitFor(() -> "录制视频".contentEquals(((TextView) d.findViewById(R.id.btn2)).getText()));
        assertEquals(11, backend.orderStatus(id));
        d.findViewById(R.id.btn2).performClick();
        assertEquals(id, waitForStart(d, RecordListActivity.class).getStringExtra("orderId"));
        // Unlike the direct paid path, where the page finishes after starting recording, this page
        // stays open after the resume.
        assertFalse(d.isFinishing());
    }

    @Test
    public void aTuneWithItsTakesUsedUpGivesUpWithoutAskingAReason() {
        signIn();
        String id = backend.placeOrder(PHONE, "ABC123", 1, "101");
        backend.pay(id, "1");
        String tune = (String) ((java.util.Map<?, ?>) ((List<?>) backend.orderDetail(id).get("reviewVos")).get(0)).get("id");
        // Three addTunesCount calls use up the first tune's takes, so btn1 goes straight to a
        // confirm dialog with no reason list, and the stored reason is 次数用完 at status 9.
        for (int i = 0; i < 3; i++) {
            student(AutoConfigDataRepository.getInstance().addTunesCount(tune));
        }
        OrderDetailActivity d = open(id);
        d.findViewById(R.id.btn1).performClick();
        waitForDialog(R.id.dialog_confirm, "放弃考试").findViewById(R.id.dialog_confirm).performClick();
        waitFor(() -> backend.orderStatus(id) == 9);
        assertEquals("次数用完", backend.orderDetail(id).get("giveUpReason"));
    }

    @Test
    public void reviewerCommentsShowTheTeacherAndReview() {
        signIn();
        OrderDetailActivity d = open(reviewedOrder());
        // btn_lookresult opens a dialog with the reviewer's name, school, a qualification number
        // of ZG plus eight digits, and the comment.
        d.findViewById(R.id.btn_lookresult).performClick();
        assertEquals("王老师", dialogText(R.id.tv_name));
        assertEquals("北京音乐考级委员会", dialogText(R.id.tv_school));
        assertTrue(dialogText(R.id.tv_no).matches("评审资质编号：ZG\\d{8}"));
        assertEquals("节奏稳定，音色优美。", dialogText(R.id.tv_commen));
    }

    @Test
    public void recordingAndUploadButtonsOpenTheirLists() throws Exception {
        signIn();
        String id = backend.placeOrder(PHONE, "ABC123", 1, "101");
        backend.pay(id, "1");
        OrderDetailActivity d = open(id);
        d.findViewById(R.id.btn2).performClick();
        assertEquals(id, waitForStart(d, RecordListActivity.class).getStringExtra("orderId"));
        assertTrue(d.isFinishing());

        student(AutoConfigDataRepository.getInstance().changeState(id));
        d = open(id);
        // The page is reopened after each saveTake so that it reads the new take record when it
        // loads.
        saveTake(tuneId(d, 0));
        d = open(id);
        assertTrue(shown(d, R.id.li_videolist));
        row(d.findViewById(R.id.recycler_video), 0).findViewById(R.id.li_child).performClick();
        Intent play = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        d.findViewById(R.id.btn2).performClick();
        // With only the first tune recorded, btn2 starts nothing.
        assertNull(shadowOf(d).getNextStartedActivity());

        // Once the second tune has a take, btn2 starts the upload list with both tunes in order,
        // and the page finishes.
        saveTake(tuneId(d, 1));
        d.findViewById(R.id.btn2).performClick();
        Intent upload = waitForStart(d, UploadVideoListActivity.class);
        assertEquals(id, upload.getStringExtra("orderId"));
        ArrayList<?> tunes = (ArrayList<?>) upload.getSerializableExtra("tunes");
        ReviewVo first = d.getOrderDetailEntity().getReviewVos().get(0);
        assertEquals(2, tunes.size());
        assertEquals(first.getName(), ((ExamTuneEntity) tunes.get(0)).getName());
        assertTrue(d.isFinishing());
    }
}
