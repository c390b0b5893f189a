/*
 * Robolectric tests of the per-tune recording list and the camera screen it starts for result.
 * Tests open a paid order's list, tap a row's record button and build CameraActivity from the
 * captured intent. They advance the main looper's clock with idle to drive its lead-in and
 * recording countdowns, then feed the camera's result back into the list. The list then shows the
 * remaining chances and duration, stores the take in SpUtils and reports the count to the backend,
 * which serverCount reads. Connectivity is switched with network before ending the recording.
 */
package com.calnofen.evaluationcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.calnofen.evaluationcloud.config.Config;
import com.calnofen.evaluationcloud.storage.SpUtils;
import com.calnofen.evaluationcloud.ui.activity.RecordListActivity;
import com.calnofen.evaluationcloud.ui.activity.UploadVideoListActivity;
import com.calnofen.evaluationcloud.ui.camera.videorecord.CameraActivity;
import com.calnofen.evaluationcloud.ui.camera.videorecord.CameraPreview;
import com.calnofen.evaluationcloud.ui.pojo.ExamTuneEntity;
import com.calnofen.evaluationcloud.ui.weight.dialog.CustomSmallDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Covers the unchecked cast of the serializable tunes extra to List<ExamTuneEntity>.
 */
@SuppressWarnings("unchecked")
public class RecordListActivityTest extends RecordingTestBase {

    @Test
    public void recordsATakeOfATune() throws Exception {
        String orderId = paidOrder("XYZ789", 2, "201");
        RecordListActivity list = openList(orderId);
        View row = rows(list).getChildAt(0);
        assertEquals("剩余3次机会", text(row, R.id.count));
        // Before any take, the row's video area is GONE.
        assertEquals(View.GONE, row.findViewById(R.id.re_video).getVisibility());

        ShadowActivity.IntentForResult started = tapRecord(list, 0);
        String tuneId = started.intent.getStringExtra("tuneId");
        assertEquals(tuneIds(orderId).get(0), tuneId);
        assertEquals("https://api.app.example/gateway/files/mask-guzheng.png", started.intent.getStringExtra("mask"));

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        // The camera opens camera id 0 on create, but the preview starts only once its surface
        // exists, so each fake holder callback is sent surfaceCreated by hand.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        CameraPreview preview = (CameraPreview) ((ViewGroup) camera.findViewById(R.id.li_continer)).getChildAt(0);
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(preview.getHolder());
        }
        // mCamera is a private field, so it is read through ReflectionHelpers.
        Camera cam = ReflectionHelpers.getField(camera, "mCamera");
        assertTrue(shadowOf(cam).isPreviewing());
        camera.finish();

        // A 75-second take shows as 1分15秒, and the chances drop from 3 to 2 once the server count
        // reaches 1.
        Intent take = recordTake(list, 0, 75);
        assertEquals(tuneId, take.getStringExtra("tuneId"));
        String video = take.getStringExtra("filePath");
        assertTrue(video.startsWith(Config.FILE_PATH + "/Video/EVATV"));
        assertTrue(new File(take.getStringExtra("picPath")).length() > 0);
        waitFor(() -> serverCount(orderId, 0) == 1);
        row = rows(list).getChildAt(0);
        assertEquals("剩余2次机会", text(row, R.id.count));
        assertEquals("1分15秒", text(row, R.id.tv_duration));
        assertTrue(SpUtils.Companion.getOrderTune(tuneId).contains(video));

        row.findViewById(R.id.re_video).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        // Playback goes through a content URI with the app's provider authority, not a raw file
        // path.
        assertEquals("com.calnofen.evaluationcloud.provider", play.getData().getAuthority());
    }

    @Test
    public void earlyStopIsRefusedAndAnUnreadableTakeFails() throws Exception {
        String orderId = paidOrder("XYZ789", 2, "201");
        RecordListActivity list = openList(orderId);
        ShadowActivity.IntentForResult started = tapRecord(list, 0);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        tap(camera, R.id.btn_record);
        // At 3.1 s the counter reads 7, so the lead-in counts down from 10 once per second; after
        // it is called off, 15 s pass with no recorder and the counter back at 10.
        idle(Duration.ofMillis(3100));
        assertEquals("7", text(camera.getWindow().getDecorView(), R.id.tv_count));
        tap(camera, R.id.btn_record); // a second tap calls the lead-in off
        idle(Duration.ofSeconds(15));
        assertEquals(null, ReflectionHelpers.getField(camera, "mediaRecorder"));
        assertEquals("10", text(camera.getWindow().getDecorView(), R.id.tv_count));

        tap(camera, R.id.btn_record);
        // A third tap restarts the lead-in; 10.5 s later the recorder exists, with the camera as
        // its video source.
        idle(Duration.ofMillis(10500));
        MediaRecorder recorder = ReflectionHelpers.getField(camera, "mediaRecorder");
        assertEquals(MediaRecorder.VideoSource.CAMERA, shadowOf(recorder).getVideoSource());
        // About 50 s of recording is under the 60 s minimum, so stopping only shows the tip; after
        // 15 s more, about 65 s, stopping asks for confirmation with the duration.
        idle(Duration.ofSeconds(50));
        tap(camera, R.id.btn_record);
        assertFalse(ShadowDialog.getLatestDialog() instanceof CustomSmallDialog);
        assertEquals("    考试视频录制至少60秒", text(camera.getWindow().getDecorView(), R.id.tv_tips));
        idle(Duration.ofSeconds(15));
        tap(camera, R.id.btn_record);
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_content)
                .startsWith("录制结束则消耗一次录制机会\n本次录制时长:1分"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick(); // nothing decodes: no thumbnail
        assertTrue(camera.isFinishing());
        // Result code 3 makes the list toast a failure, keep all 3 chances and report nothing to
        // the server.
        assertEquals(3, shadowOf(camera).getResultCode());
        shadowOf(list).receiveResult(started.intent, 3, shadowOf(camera).getResultIntent());
        assertEquals("录制失败，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals("剩余3次机会", text(rows(list).getChildAt(0), R.id.count));
        assertEquals(0, serverCount(orderId, 0));
    }

    @Test
    public void leavingTheRecorderStopsItsCountdownAndFreesTheRecorder() throws Exception {
        String orderId = paidOrder("XYZ789", 2, "201");
        Intent intent = tapRecord(openList(orderId), 0).intent;
        ActivityController<CameraActivity> lead = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        tap(lead.get(), R.id.btn_record);
        tap(lead.get(), R.id.btn_back); // back during the lead-in
        // Destroying during the lead-in must leave no recorder, even after the lead-in would have
        // run out.
        lead.pause().stop().destroy();
        idle(Duration.ofSeconds(15));
        assertNull(ReflectionHelpers.<Object>getField(lead.get(), "mediaRecorder"));

        ActivityController<CameraActivity> take = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        tap(take.get(), R.id.btn_record);
        idle(Duration.ofMillis(10500));
        take.pause().stop().destroy(); // the user leaves while recording
        assertNull(ReflectionHelpers.<Object>getField(take.get(), "mediaRecorder"));
        ShadowDialog.reset();
        // 630 s outlasts a 600 s take plus its 10 s lead-in, so any leftover timer would have
        // opened the end dialog by now.
        idle(Duration.ofSeconds(630)); // no countdown ends the take
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTuneTakesAtMostThreeRecordings() throws Exception {
        String orderId = paidOrder("XYZ789", 2, "201");
        RecordListActivity list = openList(orderId);
        for (int i = 1; i <= 3; i++) {
            // The takes last 62, 63 and 600 seconds, and each waits for the server count to catch
            // up before the next.
            recordTake(list, 0, i < 3 ? 61 + i : 600);
            int n = i;
            waitFor(() -> serverCount(orderId, 0) == n);
        }
        View row = rows(list).getChildAt(0);
        assertEquals("已达录制上限", text(row, R.id.count));
        assertEquals(View.GONE, row.findViewById(R.id.tv_record).getVisibility());
        assertEquals("10分0秒", text(row, R.id.tv_duration));

        // A fresh list built from stored state must show the same limit text and last duration.
        list.finish();
        row = rows(openList(orderId)).getChildAt(0);
        assertEquals("已达录制上限", text(row, R.id.count));
        assertEquals("10分0秒", text(row, R.id.tv_duration));
    }

    @Test
    public void recordingEndsOnceEveryTuneHasATake() throws Exception {
        String orderId = paidOrder("ABC123", 1, "101");
        SpUtils.Companion.saveOrderTune(tuneIds(orderId).get(1), "{\"localPath\":"); // an unreadable record is no take
        RecordListActivity list = openList(orderId);
        View next = list.findViewById(R.id.btn_next);
        recordTake(list, 0, 70);
        // btn_next turns on only when both tunes have a readable take.
        assertFalse(next.isEnabled());
        recordTake(list, 1, 80);
        assertTrue(next.isEnabled());
        waitFor(() -> serverCount(orderId, 0) == 1 && serverCount(orderId, 1) == 1);

        // Ending moves the order to status 2 and passes the tunes in tuneIds order with each
        // take's duration; 80 s shows as 1分20秒.
        Intent upload = endRecording(list);
        assertEquals(2, backend.orderStatus(orderId));
        assertEquals(orderId, upload.getStringExtra("orderId"));
        List<ExamTuneEntity> tunes = (List<ExamTuneEntity>) upload.getSerializableExtra("tunes");
        assertEquals(tuneIds(orderId), Arrays.asList(tunes.get(0).getId(), tunes.get(1).getId()));
        assertEquals("1分20秒", tunes.get(1).getTune().getDuration());
    }

    @Test
    public void endingAsksAboutTheNetwork() throws Exception {
        String orderId = paidOrder("ABC123", 1, "101");
        for (String id : tuneIds(orderId)) {
            // Two stored takes of 1536 KiB each total 3 MiB, which matches the 3M in the
            // mobile-data prompt.
            storedTake(id, 1536 * 1024);
        }
        RecordListActivity list = openList(orderId);
        assertTrue(list.findViewById(R.id.btn_next).isEnabled());
        assertEquals("1分15秒", text(rows(list).getChildAt(1), R.id.tv_duration));

        // network(-1) leaves no active connection, so ending only shows the no-network notice.
        network(-1);
        list.findViewById(R.id.btn_next).performClick();
        waitForDialog(R.id.dialog_content, "检测到当前无网络连接，请检查设置").findViewById(R.id.dialog_confirm).performClick();

        network(ConnectivityManager.TYPE_MOBILE);
        list.findViewById(R.id.btn_next).performClick();
        Dialog mobile = waitForDialog(R.id.dialog_content, "上传考级视频可能消耗3M流量，\n是否继续上传？");
        // Cancelling the mobile-data prompt leaves status 1 and starts nothing; confirming it ends
        // the recording.
        mobile.findViewById(R.id.dialog_cancel).performClick();
        idle(Duration.ofSeconds(1));
        assertEquals(1, backend.orderStatus(orderId));
        assertEquals(null, shadowOf(list).getNextStartedActivity());

        list.findViewById(R.id.btn_next).performClick();
        waitForDialog(R.id.dialog_content, "上传考级视频可能消耗3M流量，\n是否继续上传？").findViewById(R.id.dialog_confirm).performClick();
        waitForStart(list, UploadVideoListActivity.class);
        assertEquals(2, backend.orderStatus(orderId));
    }
}
