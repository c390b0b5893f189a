/*
 * Tests the upload screen against the backend and the object store returned by StandIns.oss().
 * Takes saved with storedTake are uploaded and their URLs submitted; the order reaches status 3
 * and its detail screen shows 审核中. A take that can't be read marks its row as failed, and is
 * uploaded again after the no-network and mobile-data prompts. A submit the server refuses is sent
 * again on retry once recording has been ended.
 */
package com.calnofen.evaluationcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.calnofen.evaluationcloud.config.Config;
import com.calnofen.evaluationcloud.storage.SpUtils;
import com.calnofen.evaluationcloud.ui.activity.OrderDetailActivity;
import com.calnofen.evaluationcloud.ui.activity.UploadDoneActivity;
import com.calnofen.evaluationcloud.ui.activity.UploadVideoListActivity;
import com.calnofen.evaluationcloud.ui.pojo.ExamTuneEntity;
import com.calnofen.evaluationcloud.ui.pojo.TuneEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandIns;

@SuppressWarnings("unchecked")
public class UploadVideoListActivityTest extends RecordingTestBase {

    private static void assertStored(String video) throws Exception {
        // The video's object key is "测试" followed by its local path, and the stored bytes must
        // equal the file's.
        assertArrayEquals(Files.readAllBytes(new File(video).toPath()),
                StandIns.oss().object(Config.OSSBUCKET_VIODE, "测试" + video));
    }

    private static String button(UploadVideoListActivity upload) {
        return text(upload, R.id.btn_next);
    }

    @Test
    public void uploadsTheTakesSubmitsThemAndTheOrderGoesToReview() throws Exception {
        String orderId = paidOrder("ABC123", 1, "101");
        List<String> ids = tuneIds(orderId);
        // Different sizes and per-id bytes make each stored object comparable only with its own
        // file.
        String v0 = storedTake(ids.get(0), 300_000), v1 = storedTake(ids.get(1), 100_000);
        Intent intent = endRecording(openList(orderId));
        // The tunes extra gives the rows' order and names, which the checks below compare.
        List<ExamTuneEntity> tunes = (List<ExamTuneEntity>) intent.getSerializableExtra("tunes");
        UploadVideoListActivity upload = launch(UploadVideoListActivity.class, intent);
        Intent done = waitForStart(upload, UploadDoneActivity.class);
        assertTrue(upload.isFinishing());
        for (int i = 0; i < 2; i++) {
            assertEquals("上传完成", text(rows(upload).getChildAt(i), R.id.tv_progress));
            assertEquals(tunes.get(i).getName(), text(rows(upload).getChildAt(i), R.id.tv_tunename));
        }
        assertStored(v0);
        assertStored(v1);
        // The thumbnail key has a slash after 测试, unlike the video key.
        assertTrue(StandIns.oss().keys(Config.OSSBUCKET_IMAGE).contains("测试/" + tunes.get(0).getTune().getThumbnail()));

        assertEquals(3, backend.orderStatus(orderId));
        // Each submitted entry's url and pic point at the video and image bucket hosts.
        for (Map<String, Object> t : reviewVos(orderId)) {
            assertTrue(((String) t.get("url")).startsWith("http://evaluationcloud-video.oss-cn-beijing.aliyuncs.com/"));
            assertTrue(((String) t.get("pic")).startsWith("http://evaluationcloud-image.oss-cn-beijing.aliyuncs.com/"));
        }

        UploadDoneActivity page = launch(UploadDoneActivity.class, done);
        assertEquals("上传成功", text(page, R.id.tv_title));
        page.findViewById(R.id.tv_return).performClick();
        assertTrue(page.isFinishing());

        OrderDetailActivity detail = launch(OrderDetailActivity.class, new Intent().putExtra("orderId", orderId));
        waitFor(() -> "审核中".contentEquals(((TextView) detail.findViewById(R.id.tv_status)).getText()));
        // Once in review, the detail screen hides its bottom bar.
        assertEquals(View.GONE, detail.findViewById(R.id.li_bottom).getVisibility());
    }

    @Test
    public void aFailedUploadIsMarkedAndRetriedAfterTheNetworkCheck() throws Exception {
        String orderId = paidOrder("ABC123", 1, "101");
        List<String> ids = tuneIds(orderId);
        storedTake(ids.get(0), 300_000);
        // This take is 2 × 1024 × 1024 bytes; the mobile-data prompt later quotes 2M.
        String v1 = storedTake(ids.get(1), 2 * 1024 * 1024);
        Intent intent = endRecording(openList(orderId));
        File take = new File(v1), away = new File(v1 + ".away");
        assertTrue(take.renameTo(away)); // the take can't be read while the first round runs
        UploadVideoListActivity upload = launch(UploadVideoListActivity.class, intent);
        waitFor(() -> "重新上传".equals(button(upload)));
        View failed = rows(upload).getChildAt(1);
        assertEquals("上传失败", text(failed, R.id.tv_progress));
        assertEquals(View.VISIBLE, failed.findViewById(R.id.tv_progress).getVisibility());
        assertEquals(View.VISIBLE, failed.findViewById(R.id.iv_erro).getVisibility());
        assertEquals("上传完成", text(rows(upload).getChildAt(0), R.id.tv_progress));
        // The order is still at status 2 while one take is missing.
        assertEquals(2, backend.orderStatus(orderId));
        assertTrue(away.renameTo(take));

        // With no network, retry shows only the no-network prompt, and confirming it just closes
        // it; on mobile data the traffic prompt must be confirmed before the upload goes on.
        network(-1);
        upload.findViewById(R.id.re_upload).performClick();
        waitForDialog(R.id.dialog_content, "检测到当前无网络连接，请检查设置").findViewById(R.id.dialog_confirm).performClick();
        network(ConnectivityManager.TYPE_MOBILE);
        upload.findViewById(R.id.re_upload).performClick();
        waitForDialog(R.id.dialog_content, "上传考级视频可能消耗2M流量，\n是否继续上传？").findViewById(R.id.dialog_confirm).performClick();
        waitForStart(upload, UploadDoneActivity.class);
        assertStored(v1);
        assertEquals(3, backend.orderStatus(orderId));
    }

    @Test
    public void aRetryAfterAFailedSubmitSubmitsAgain() throws Exception {
        String orderId = paidOrder("XYZ789", 2, "201"); // recording not ended yet: the server refuses the submit
        String id = tuneIds(orderId).get(0);
        String video = storedTake(id, 100_000);
        ArrayList<ExamTuneEntity> tunes = new ArrayList<>();
        // The list screen isn't used, so the tunes extra is built by hand from the TuneEntity that
        // storedTake saved in SpUtils.
        tunes.add(new ExamTuneEntity(id, "", "曲目", 1,
                new com.google.gson.Gson().fromJson(SpUtils.Companion.getOrderTune(id), TuneEntity.class)));
        UploadVideoListActivity upload = launch(UploadVideoListActivity.class,
                new Intent().putExtra("orderId", orderId).putExtra("tunes", tunes));
        // The video is stored even though the submit is refused with a toast, and the order stays
        // at status 1.
        waitFor(() -> "当前订单状态不能提交视频".equals(ShadowToast.getTextOfLatestToast()));
        assertStored(video);
        assertEquals(1, backend.orderStatus(orderId));

        endRecording(openList(orderId));
        // Once recording has been ended through the list, a retry submits again and the order
        // reaches status 3.
        upload.findViewById(R.id.re_upload).performClick();
        waitForStart(upload, UploadDoneActivity.class);
        assertEquals(3, backend.orderStatus(orderId));
    }
}
