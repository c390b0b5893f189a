/*
 * Shared setup and helpers for the recording and upload tests. Before each test it registers a
 * back camera with a 480p camcorder profile and grants storage, camera and audio permissions.
 * Helpers build a paid order on the backend and open its record list. They tap a row's record
 * button to get the CameraActivity intent, drive a take by idling the main looper while writing
 * the output file and decoder metadata by hand, and hand the camera's result back to the list.
 * Other helpers store a finished take without recording, switch the network, read the order's
 * reviewVos and move on to the upload screen.
 */
package com.calnofen.evaluationcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calnofen.evaluationcloud.config.Config;
import com.calnofen.evaluationcloud.storage.SpUtils;
import com.calnofen.evaluationcloud.ui.activity.RecordListActivity;
import com.calnofen.evaluationcloud.ui.activity.UploadVideoListActivity;
import com.calnofen.evaluationcloud.ui.camera.videorecord.CameraActivity;
import com.calnofen.evaluationcloud.ui.pojo.TuneEntity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

/** The recording device and the steps the recording and upload tests share. */
@SuppressWarnings("unchecked")
abstract class RecordingTestBase extends AppTestBase {

    /** The device: a back camera with a 480p profile, and the permissions granted. */
    @Before
    public void device() {
        // Camera id 0 is registered as back-facing, and the profile below is keyed to the same id
        // 0, so both describe one device.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Registered under camera 0 and QUALITY_480P with a 640 by 480 frame, so a recorder asking
        // the back camera for 480p finds a profile.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                30, 2, 2, 1500000, 30, 640, 480, 3, 96000, 44100, 1, CamcorderProfile.QUALITY_480P));
        Application app = RuntimeEnvironment.getApplication();
        // FEATURE_CAMERA_ANY is set on the shadow package manager so feature checks for a camera
        // see one.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // All four permissions are granted up front, so camera and storage code finds them already
        // held instead of stopping for a request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** A paid order of the signed-in student; level 101 has two tunes, 201 one. */
    static String paidOrder(String referralCode, int subjectId, String levelId) {
        // Signs in first so the order is placed for PHONE, the signed-in student.
        signIn();
        String orderId = backend.placeOrder(PHONE, referralCode, subjectId, levelId);
        // The order is paid directly on the backend, so no payment screen takes part.
        backend.pay(orderId, "1");
        return orderId;
    }

    /**
     * Returns the list only once the recycler has at least one child view, that is, after the
     * order's tunes have loaded and been laid out.
     */
    static RecordListActivity openList(String orderId) {
        RecordListActivity list = launch(RecordListActivity.class, new Intent().putExtra("orderId", orderId));
        // rows() is called on each check so that every check gets a fresh layout pass.
        waitFor(() -> rows(list).getChildCount() > 0);
        return list;
    }

    /**
     * A RecyclerView creates its child views only during layout, so the recycler is measured and
     * laid out at a fixed 1080 by 1920 before any getChildAt call.
     */
    static RecyclerView rows(Activity list) {
        RecyclerView r = list.findViewById(R.id.recycler);
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // Only rows that fit inside these 1920 pixels get child views, so getChildAt indexes
        // visible rows.
        r.layout(0, 0, 1080, 1920);
        return r;
    }

    /** Taps 录制 on a row and returns the recorder's intent. */
    static ShadowActivity.IntentForResult tapRecord(RecordListActivity list, int row) {
        rows(list).getChildAt(row).findViewById(R.id.tv_record).performClick();
        // A one-element array lets the lambda store the intent it finds, since a lambda can only
        // capture effectively final locals.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Each check takes the next activity started for result; the wait ends when one is there.
        waitFor(() -> (started[0] = shadowOf(list).getNextStartedActivityForResult()) != null);
        // The recorder must be CameraActivity with request code 1; recordTake later matches the
        // result against this same intent.
        assertEquals(CameraActivity.class.getName(), started[0].intent.getComponent().getClassName());
        assertEquals(1, started[0].requestCode);
        // Clearing the started activities keeps this start from being picked up by a later
        // tapRecord or waitForStart.
        shadowOf(list).clearNextStartedActivities();
        return started[0];
    }

    /**
     * Runs the recorder for {@code seconds} after its lead-in, then ends the take; the camera writes the file
     * (MediaRecorder's shadow writes none) and the decoder knows its length and a frame.
     */
    static CameraActivity record(Intent intent, int seconds) throws Exception {
        // setup() takes the activity through create, start and resume with the list's intent.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // The first tap on btn_record begins the lead-in.
        tap(camera, R.id.btn_record);
        // After 10.5 seconds of main-looper time the lead-in is over, so the MediaRecorder field
        // below exists and has an output path.
        idle(Duration.ofMillis(10500));
        // The private mediaRecorder field is read by reflection to learn where the take is
        // written.
        MediaRecorder recorder = ReflectionHelpers.getField(camera, "mediaRecorder");
        String path = shadowOf(recorder).getOutputPath();
        // Writes 300,000 zero bytes so the take exists and is not empty.
        Files.write(new File(path).toPath(), new byte[300_000]);
        // The duration is in milliseconds as text: for 75 seconds this gives "75000".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, seconds + "000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // The frame is keyed in microseconds at half the take: 75 seconds gives 75 × 500,000 =
        // 37,500,000 µs, which is 37.5 seconds.
        ShadowMediaMetadataRetriever.addFrame(path, seconds * 500_000L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // Below 600 seconds the take is ended by a second tap after its length has elapsed. From
        // 600 seconds up, the looper is idled 630 seconds so the recorder's own 600-tick stop runs
        // with time to spare.
        if (seconds < 600) {
            idle(Duration.ofSeconds(seconds));
            tap(camera, R.id.btn_record);
        } else { // the recorder stops by itself after 600 one-second ticks
            idle(Duration.ofSeconds(630));
        }
        // Accepts the dialog shown after the take, then runs the posted work so the camera can set
        // its result and finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        idle(Duration.ZERO);
        return camera;
    }

    /**
     * Clicks the view, then runs the main-looper tasks that are already due without moving the
     * clock.
     */
    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(Duration.ZERO);
    }

    /**
     * Moves the main looper's clock forward by d and runs every task that falls due within that
     * span.
     */
    static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** Records a take of {@code seconds} for a row and hands the recorder's result back to the list. */
    static Intent recordTake(RecordListActivity list, int row, int seconds) throws Exception {
        ShadowActivity.IntentForResult started = tapRecord(list, row);
        CameraActivity camera = record(started.intent, seconds);
        // The camera must be finishing, or its result code and intent would not be final yet.
        assertTrue(camera.isFinishing());
        Intent result = shadowOf(camera).getResultIntent();
        // The list gets the camera's result code and intent through receiveResult, matched by the
        // intent that started the camera.
        shadowOf(list).receiveResult(started.intent, shadowOf(camera).getResultCode(), result);
        return result;
    }

    /** Sets the device's network: -1 none, else ConnectivityManager.TYPE_MOBILE / TYPE_WIFI. */
    static void network(int type) {
        // A negative type clears the active network to null. Otherwise a connected network of that
        // type is set, with subtype 0 and available.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A take as the recorder leaves it (video and thumbnail files), saved the way the list saves it; returns the video path. */
    static String storedTake(String tuneId, int videoBytes) throws Exception {
        // Video and thumbnail paths are named after the tune id under Config.FILE_PATH; the
        // directories are created first so the writes can succeed.
        File video = new File(Config.FILE_PATH + "/Video/EVATV" + tuneId + ".mp4");
        File pic = new File(Config.FILE_PATH + "/Image/EVATI" + tuneId + ".jpg");
        video.getParentFile().mkdirs();
        pic.getParentFile().mkdirs();
        byte[] bytes = new byte[videoBytes];
        // Seeding Random with the tune id gives each tune different yet repeatable bytes. tuneId
        // must parse as a long, or this throws NumberFormatException.
        new Random(Long.parseLong(tuneId)).nextBytes(bytes);
        Files.write(video.toPath(), bytes);
        // The thumbnail is a few fixed bytes.
        Files.write(pic.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // Saves the TuneEntity as JSON under the tune id, with a fixed date, the length text
        // "1分15秒" and both file paths.
        SpUtils.Companion.saveOrderTune(tuneId, new com.google.gson.Gson().toJson(new TuneEntity(video.getPath(),
                "2026.01.02 10:00:00", "1分15秒", pic.getPath())));
        return video.getPath();
    }

    static List<Map<String, Object>> reviewVos(String orderId) {
        // The unchecked cast relies on the class-level SuppressWarnings; entries are in the
        // backend's order.
        return (List<Map<String, Object>>) backend.orderDetail(orderId).get("reviewVos");
    }

    static List<String> tuneIds(String orderId) {
        // Tune ids come in reviewVos order, so index 0 is the first row of the list.
        return reviewVos(orderId).stream().map(t -> (String) t.get("id")).collect(Collectors.toList());
    }

    /** Taps 视频上传 on wifi and returns the upload screen's intent. */
    static Intent endRecording(RecordListActivity list) {
        // Wifi is set first so the move to upload is not held by the mobile-data prompt.
        network(ConnectivityManager.TYPE_WIFI);
        list.findViewById(R.id.btn_next).performClick();
        Intent upload = waitForStart(list, UploadVideoListActivity.class);
        // The record list has to finish on its way to the upload screen.
        assertTrue(list.isFinishing());
        return upload;
    }

    static int serverCount(String orderId, int tune) {
        // The value goes through Number, so whatever numeric type the JSON value was read as,
        // intValue() gives the count.
        return ((Number) reviewVos(orderId).get(tune).get("recordingCode")).intValue();
    }
}
