/*
 * Records one video from the back camera in two phases, driven by the same runnable and a shared
 * leftTime counter. A tap on the record button runs a 10-second countdown, after which the
 * recorder starts and leftTime counts down from maxTime seconds while the screen shows remaining
 * time and tips. A stop request in the first 60 seconds of recording is refused, a later one asks
 * for confirmation, and reaching zero stops recording automatically. The camera is opened in
 * onResume and released in onPause, and prepareMediaRecorder unlocks it for the recorder. The
 * caller gets the video path, a thumbnail path and the tuneId as the result.
 */
package com.calnofen.evaluationcloud.ui.camera.videorecord;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.calnofen.evaluationcloud.R;
import com.calnofen.evaluationcloud.config.Config;
import com.calnofen.evaluationcloud.ui.weight.dialog.CustomSmallDialog;
import com.calnofen.evaluationcloud.util.VideoUtils;
import com.smarx.notchlib.NotchScreenManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
@SuppressWarnings("all")
public class CameraActivity extends AppCompatActivity {
    /**
     * Extra keys: the video and thumbnail paths go into the result intent, and tuneId is read from
     * the starting intent and passed back unchanged.
     */
    public static final String INTENT_EXTRA_PIC_PATH = "picPath";
    public static final String INTENT_EXTRA_TUNEID = "tuneId";
    public static final String INTENT_EXTRA_VIDEO_PATH = "filePath";
    /**
     * Only the two result codes are set in this class; callers choose the request code they pass
     * to startActivityForResult.
     */
    public static final int REQUEST_CODE_FOR_PERMISSIONS = 0x0;
    public static final int REQUEST_CODE_FOR_RECORD_VIDEO = 0x1;
    public static final int RESULT_CODE_FOR_RECORD_VIDEO_SUCCEED = 0x2;
    public static final int RESULT_CODE_FOR_RECORD_VIDEO_FAILED = 0x3;
    private static final String TAG = CameraActivity.class.getSimpleName();
    @BindView(R.id.li_continer)
    LinearLayout liContiner;
    @BindView(R.id.btn_back)
    Button btnBack;
    @BindView(R.id.btn_record)
    RelativeLayout btnRecord;
    @BindView(R.id.tv_count)
    TextView tvCount;
    @BindView(R.id.tv_countdown)
    TextView tvCountDown;
    private String url_file;
    private Camera mCamera;
    private CameraPreview mPreview;
    private MediaRecorder mediaRecorder;
    /**
     * Camcorder profile id, replaced in reloadQualities by the stored preference, or by the
     * highest supported profile when this camera lacks the stored one.
     */
    private int quality = CamcorderProfile.QUALITY_480P;
    /**
     * True from a successful mediaRecorder.start() until the recorder is stopped; update_thread,
     * handlerStop, the record button and the back key use it to tell which phase is active.
     */
    private boolean startRecord = false;
    /**
     * Recording limit in seconds; leftTime counts down from it, so elapsed time is maxTime -
     * leftTime.
     */
    private long maxTime = 600;
    /**
     * Seconds left in whichever countdown is running: the 10-second pre-record countdown or the
     * recording countdown.
     */
    private long leftTime = 10;
    /**
     * Runs update_thread once per second in both phases; removeCallbacks on it pauses or ends a
     * countdown.
     */
    Handler handler = new Handler();
    private NotchScreenManager notchScreenManager = NotchScreenManager.getInstance();
    @BindView(R.id.re_btn)
    RelativeLayout reBtn;
    @BindView(R.id.iv_restate)
    ImageView ivRestate;
    @BindView(R.id.iv_bg)
    ImageView ivBg;
    @BindView(R.id.tv_tips)
    TextView tvTips;
    private long countUp;
    //handle 对线程的倒计时时间进行判断，到时候再停止
    final Handler handlerStop = new Handler() {
        // Handles message 1, which update_thread sends when leftTime reaches zero: in the
        // pre-record phase it starts recording, and in the recording phase it ends it through
        // stopRecord.
        @SuppressLint("ResourceAsColor")
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // leftTime is forced to 0 so that stopRecord takes its automatic-stop branch and
                // skips the 60-second minimum check.
                leftTime = 0;
                // Drops any tick still queued, so the recording countdown that startRecord posts
                // runs alone.
                handler.removeCallbacks(update_thread);
                if (startRecord) {
                    stopRecord();
                } else {
                    tvCount.setVisibility(View.GONE);
                    startRecord();
                }
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Becomes true on the first tick after recording starts; while it is false, stopRecord treats
     * the recording as too short to stop.
     */
    boolean recording = false;
    //线程，倒计时
    Runnable update_thread = new Runnable() {
        // One tick per second: decrements leftTime, refreshes the display on the UI thread and
        // reposts itself; at zero it stops reposting and hands over to handlerStop.
        @Override
        public void run() {
            leftTime = leftTime - 1;
            if (leftTime > 0) {
                runOnUiThread(new Runnable() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        if (startRecord) {
                            // With leftTime set to maxTime (600) at start, the first tick gives
                            // 599, which is not above 599, so recording is true from the first
                            // tick on.
                            if (leftTime > maxTime - 1) {
                                recording = false;
                            } else {
                                recording = true;
                            }
                            String leftTimeStr = VideoUtils.formatLongToTimeStr(leftTime);
                            tvCountDown.setText(leftTimeStr);
                            // startTips holds leftTime from a refused stop, and the 60-second
                            // reminder stays for ten ticks after it. For example, startTips 580
                            // keeps the reminder through leftTime 570, and at 569 the normal tip
                            // returns.
                            if (startTips != -1) {
                                if (leftTime + 10 < startTips) {
                                    tvTips.setText("   录制时请保持有充足的光照，并尽量保持稳定");
                                } else {
                                    tvTips.setText("   考试视频录制至少60秒");
                                }
                            } else {
                                // Without a refused stop, the introduction tip shows for the first
                                // 30 seconds, while leftTime is at least 570.
                                if (leftTime >= maxTime - 30) {
                                    tvTips.setText("   请先将镜头对准考生，倒计时结束后，进行一段自我介绍，然后开始表演");
                                } else {
                                    tvTips.setText("   录制时请保持有充足的光照，并尽量保持稳定");
                                }
                            }
                        } else {
                            // Before recording, tvCount shows the pre-record countdown, 9 down to
                            // 1.
                            tvCount.setText(leftTime + "");
                        }
                    }
                });
                handler.postDelayed(this, 1000);

            } else {
                // handlerStop chooses between starting and stopping based on startRecord.
                Message msg = new Message();
                msg.what = 1;
                handlerStop.sendMessage(msg);
            }
        }
    };
    private String tuneId = "";
    private String mask = "";
    CustomSmallDialog customDialog;
    /**
     * cameraFront and flash are static, so their values outlive an instance; findBackFacingCamera
     * resets cameraFront to false.
     */
    private static boolean cameraFront = false;
    private static boolean flash = false;
    /**
     * leftTime at which a stop was refused for being under 60 seconds, or -1 when there was none;
     * it selects the tip text in update_thread.
     */
    long startTips = -1;
    /**
     * Side of the square focus area in the camera's -1000..1000 coordinate space.
     */
    private static final int FOCUS_AREA_SIZE = 500;

    /**
     * Starts this activity with the tuneId and mask extras; the caller receives
     * RESULT_CODE_FOR_RECORD_VIDEO_SUCCEED with the paths, or RESULT_CODE_FOR_RECORD_VIDEO_FAILED.
     */
    public static void startActivityForResult(Activity activity, int requestCode, String tuneId, String mask) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra(INTENT_EXTRA_TUNEID, tuneId);
        intent.putExtra("mask", mask);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        ButterKnife.bind(this);
        tuneId = getIntent().getStringExtra(INTENT_EXTRA_TUNEID);
        mask = getIntent().getStringExtra("mask");
        // A non-empty mask is loaded by Glide into ivBg, center-cropped and without animation.
        if (!TextUtils.isEmpty(mask)) {
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .dontAnimate();
            Glide.with(this).load(mask).apply(options).into(ivBg);
        }
        // Full screen, hide the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        notchScreenManager.setDisplayInNotch(this);
        initialize();
    }

    /**
     * Returns the index of the first back-facing camera, or -1 when there is none; front cameras
     * are never chosen.
     */
    private int findBackFacingCamera() {
        int cameraId = -1;
        // Search for the back facing camera
        // get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        // for every camera check
        for (int i = 0; i < numberOfCameras; i++) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                cameraFront = false;
                break;
            }
        }
        return cameraId;
    }

    @Override
    public void onResume() {
        // A requested landscape orientation is left in place; any other request is reset to
        // unspecified.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        super.onResume();
        // check is there any cam in device or not
        if (!hasCamera(getApplicationContext())) {
            Toast toast = Toast.makeText(getApplicationContext(), "未发现摄像头", Toast.LENGTH_SHORT);
            toast.show();
            releaseCamera();
            releaseMediaRecorder();
            finish();
        }

        // if the camera preview is the first view that add to layout at the
        // first time
        // no need to reopen it here
        if (mCamera == null) {
            releaseCamera();
            // The camera is opened only when none is held, which is on the first resume and after
            // onPause has released it.
            int id = findBackFacingCamera();
            if (id >= 0) {
                mCamera = Camera.open(id);
                mPreview.refreshCamera(mCamera);
                // Quality is chosen only once the camera id is known, because profile support is
                // checked per camera.
                reloadQualities(id);
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "未发现摄像头", Toast.LENGTH_SHORT);
                toast.show();
                releaseCamera();
                releaseMediaRecorder();
                finish();
            }
        }

    }

    public void initialize() {
        // mCamera is still null here, so the preview starts without a camera until onResume opens
        // one and passes it through refreshCamera.
        mPreview = new CameraPreview(this, mCamera);
        liContiner.addView(mPreview);
        liContiner.setKeepScreenOn(true);

        // Each touch-down on the preview area requests focus at that point; returning true
        // consumes every touch event on the container.
        liContiner.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("NewApi")
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    try {
                        focusOnTouch(event);
                    } catch (Exception e) {
                        Log.e("tag", e.getMessage());
                    }
                }
                return true;
            }
        });
    }

    @SuppressLint("NewApi")
    private void reloadQualities(int camId) {
        // The stored quality is applied and saved back, then checked against the profiles this
        // camera supports.
        final SharedPreferences sharedPreferences = getSharedPreferences("RECORDING", MODE_PRIVATE);
        quality = sharedPreferences.getInt("QUALITY", CamcorderProfile.QUALITY_480P);
        changeVideoQuality(sharedPreferences.getInt("QUALITY", CamcorderProfile.QUALITY_480P));

        List<String> qualities = new ArrayList<String>();
        // defaultQuality ends as the last supported profile in the order 480p, 720p, 1080p, 2160p,
        // which is the highest, and stays 480p if none is supported. For example, a camera with
        // only 480p and 720p gives 720p.
        int defaultQuality = CamcorderProfile.QUALITY_480P;

        if (CamcorderProfile.hasProfile(camId, CamcorderProfile.QUALITY_480P)) {
            qualities.add("480p");
            defaultQuality = CamcorderProfile.QUALITY_480P;
        }

        if (CamcorderProfile.hasProfile(camId, CamcorderProfile.QUALITY_720P)) {
            qualities.add("720p");
            defaultQuality = CamcorderProfile.QUALITY_720P;
        }

        if (CamcorderProfile.hasProfile(camId, CamcorderProfile.QUALITY_1080P)) {
            qualities.add("1080p");
            defaultQuality = CamcorderProfile.QUALITY_1080P;
        }
        if (CamcorderProfile.hasProfile(camId, CamcorderProfile.QUALITY_2160P)) {
            qualities.add("2160p");
            defaultQuality = CamcorderProfile.QUALITY_2160P;
        }

        // The fallback replaces quality in memory only; the preference keeps its stored value.
        if (CamcorderProfile.hasProfile(camId, quality) == false)
            quality = defaultQuality;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is freed whenever the activity leaves the foreground and is reopened in
        // onResume.
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        // The countdown stops and a recorder still running is freed.
        handler.removeCallbacks(update_thread);
        releaseMediaRecorder();
        super.onDestroy();
    }

    private boolean hasCamera(Context context) {
        // True when the device reports any camera, front or back.
        if (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_ANY)) {
            return true;
        } else {
            return false;
        }
    }

    public void startRecord() {
        // The back button is hidden and the record button switches to its stop look before the
        // recorder is prepared.
        btnBack.setVisibility(View.GONE);
        reBtn.setBackgroundResource(0);
        ivRestate.setBackgroundResource(R.drawable.shape_stop);
        // If preparing fails, the activity ends with the failed result code.
        if (!prepareMediaRecorder()) {

            Toast.makeText(this, getString(R.string.camera_init_fail), Toast.LENGTH_SHORT).show();
            setResult(RESULT_CODE_FOR_RECORD_VIDEO_FAILED);
            releaseCamera();
            releaseMediaRecorder();
            finish();
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // start() throws if the recorder cannot start; the catch then ends the
                        // activity with the failed result.
                        mediaRecorder.start();
                        startRecord = true;
                        // The recording countdown begins at maxTime, and the first tick follows
                        // one second later.
                        leftTime = maxTime;
                        handler.postDelayed(update_thread, 1000);
                    } catch (Exception e) {
                        Log.i("---", "Exception in thread");
                        setResult(RESULT_CODE_FOR_RECORD_VIDEO_FAILED);
                        releaseCamera();
                        releaseMediaRecorder();
                        finish();
                    }
                }
            });
        }
    }

    public void stopRecord() {
        // Refuses to stop during the first 60 seconds of recording. With maxTime 600, leftTime 560
        // means 40 seconds have elapsed; 560 >= 540, so the call only records startTips and shows
        // the reminder.
        if (recording && leftTime >= maxTime - 60) {
            startTips = leftTime;
            tvTips.setText("    考试视频录制至少60秒");
            return;
        }
        startTips = -1;
        // Elapsed time for the dialog; for example, leftTime 450 reports 150 seconds.
        String timeStr = VideoUtils.formatLongToTimeStr(maxTime - leftTime);
        String content = "录制结束则消耗一次录制机会" + "\n" + "本次录制时长:" + timeStr;
        // Any earlier dialog is dismissed first, so only one stop dialog exists at a time.
        if (customDialog != null) {
            if (customDialog.isShowing()) {
                customDialog.dismiss();
            }
            customDialog = null;
        }
        // This branch is reached when handlerStop has ended the time limit: the recorder is
        // stopped at once, and a single-button dialog returns the result.
        if (leftTime <= 0) {
            if (recording) {
                try {
                    mediaRecorder.stop();
                    startRecord = false;
                    recording = false;
                    btnBack.setVisibility(View.VISIBLE);
                    tvCount.setVisibility(View.GONE);
                    // Camera and recorder are released right after stop(), before the user closes
                    // the dialog.
                    releaseCamera();
                    releaseMediaRecorder();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            customDialog = new CustomSmallDialog(CameraActivity.this,
                                    "录制完成", content, "结束", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // url_file is set by prepareMediaRecorder; when present, a
                                    // thumbnail is made from the recorded file, and both paths
                                    // plus tuneId go back to the caller.
                                    if (url_file == null) {
                                        setResult(RESULT_CODE_FOR_RECORD_VIDEO_FAILED);
                                        releaseCamera();
                                        releaseMediaRecorder();
                                        finish();
                                    } else {
                                        File thumbnail = VideoUtils.getVideoThumbnail(url_file, MediaStore.Video.Thumbnails.MINI_KIND);
                                        Intent intent = new Intent();
                                        intent
                                                .putExtra(INTENT_EXTRA_VIDEO_PATH, url_file);
                                        intent
                                                .putExtra(INTENT_EXTRA_PIC_PATH, thumbnail.getPath());
                                        intent.putExtra(INTENT_EXTRA_TUNEID, tuneId);
                                        setResult(RESULT_CODE_FOR_RECORD_VIDEO_SUCCEED, intent);
                                        finish();
                                    }
                                    customDialog.dismiss();
                                }
                            });
                            customDialog.setCancelable(false);
                            customDialog.setCanceledOnTouchOutside(false);
                            customDialog.show();
                        }
                    });
                } catch (Exception e) {
                    setResult(RESULT_CODE_FOR_RECORD_VIDEO_FAILED);
                    releaseCamera();
                    releaseMediaRecorder();
                    finish();
                }
            } else {
                Toast.makeText(this, "录制时间过短,无法停止", Toast.LENGTH_SHORT).show();
            }

        } else {
            // Before the limit, stopping needs confirmation; the cancel button only closes the
            // dialog while update_thread keeps counting, so recording goes on.
            customDialog = new CustomSmallDialog(this, "录制完成", content,
                    "结束", "取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                    // recording is still false during the first second, so confirming at that
                    // moment is refused with a toast.
                    if (recording) {
                        try {
                            mediaRecorder.stop();
                            startRecord = false;
                            recording = false;
                            btnBack.setVisibility(View.VISIBLE);
                            tvCount.setVisibility(View.GONE);
                            releaseMediaRecorder();
                            releaseCamera();
                            if (url_file == null) {
                                setResult(RESULT_CODE_FOR_RECORD_VIDEO_FAILED);
                                releaseMediaRecorder();
                                releaseCamera();
                                finish();
                            } else {
                                setResult(RESULT_CODE_FOR_RECORD_VIDEO_FAILED);
                                // 停止录像后要调用锁定和释放
                                releaseCamera();
                                releaseMediaRecorder();
                                File thumbnail = VideoUtils.getVideoThumbnail(url_file, MediaStore.Video.Thumbnails.MINI_KIND);
                                Intent intent = new Intent();
                                intent
                                        .putExtra(INTENT_EXTRA_VIDEO_PATH, url_file);
                                intent
                                        .putExtra(INTENT_EXTRA_PIC_PATH, thumbnail.getPath());
                                intent.putExtra(INTENT_EXTRA_TUNEID, tuneId);
                                setResult(RESULT_CODE_FOR_RECORD_VIDEO_SUCCEED, intent);
                                finish();
                            }
                        } catch (Exception e) {
                            setResult(RESULT_CODE_FOR_RECORD_VIDEO_FAILED);
                            releaseCamera();
                            releaseMediaRecorder();
                            finish();
                        }

                    } else {
                        Toast.makeText(CameraActivity.this, "录制时间过短,无法停止",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });
            customDialog.setCancelable(false);
            customDialog.setCanceledOnTouchOutside(false);
            customDialog.show();
        }
    }

    /**
     * Releases the recorder and relocks the camera that prepareMediaRecorder unlocked, if the
     * camera is still held.
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset(); // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            mediaRecorder = null;
            if (mCamera != null)
                mCamera.lock(); // lock camera for later use
        }
    }

    private boolean prepareMediaRecorder() {
        // The camera must be unlocked before MediaRecorder can take it over; releaseMediaRecorder
        // locks it again.
        if (mCamera != null)
            mCamera.unlock();
        mediaRecorder = new MediaRecorder();
        if (mCamera != null)
            mediaRecorder.setCamera(mCamera);
        // Sources are set before setProfile, which applies the output format, encoders and frame
        // size from the chosen profile.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        // In portrait the back camera's output carries a 90-degree rotation hint; other
        // orientations get none.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mediaRecorder.setOrientationHint(90);
        }

        // CamcorderProfile.get(quality) reads the profile for the first back-facing camera.
        mediaRecorder.setProfile(CamcorderProfile.get(quality));

        File temp = new File(Config.FILE_PATH + "/Video/");
        if (!temp.exists()) {
            temp.mkdirs();
        }
        // The name is EVATV followed by the current epoch milliseconds, under the Video folder of
        // Config.FILE_PATH; any existing file with that name is deleted first.
        String fileName = "EVATV" + new Date().getTime();
        url_file = Config.FILE_PATH + "/Video/" + fileName
                + ".mp4";
        File f = new File(url_file);
        if (f.exists()) {
            f.delete();
        }

        mediaRecorder.setOutputFile(url_file);
        try {
            mediaRecorder.prepare();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            releaseMediaRecorder();
            return false;
        }
    }

    private void releaseCamera() {
        // stopPreview runs before release. Setting mCamera to null makes later calls no-ops and
        // keeps releaseMediaRecorder from relocking a freed camera.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Saves the quality under RECORDING/QUALITY synchronously with commit() and makes it the
     * current quality.
     */
    private void changeVideoQuality(int quality) {

        SharedPreferences.Editor editor = getSharedPreferences(
                "RECORDING", MODE_PRIVATE).edit();
        editor.putInt("QUALITY", quality);
        editor.commit();

        this.quality = quality;
    }

    @OnClick({R.id.btn_back, R.id.btn_record})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_record:
                if (startRecord) {
                    stopRecord();
                } else {
                    if (beReday) {
                        beReday = false;
                        // Cancelling restores the idle look and removes the queued tick, so the
                        // countdown stops.
                        leftTime = 10;
                        reBtn.setBackgroundColor(Color.parseColor("#68000000"));
                        ivRestate.setBackgroundResource(R.drawable.shape_circle);
                        tvCount.setVisibility(View.GONE);
                        tvCount.setText("10");
                        handler.removeCallbacks(update_thread);
                    } else {
                        beReday = true;
                        tvCount.setVisibility(View.VISIBLE);
                        reBtn.setBackgroundResource(0);
                        ivRestate.setBackgroundResource(R.drawable.shape_stop);
                        // The first tick comes after one second; tvCount then counts 9 down to 1
                        // before recording starts.
                        handler.postDelayed(update_thread, 1000);
                    }
                }
                break;
        }
    }

    /**
     * True while the pre-record countdown runs; the record button checks startRecord before it.
     */
    boolean beReday = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // During recording, Back goes through stopRecord and is consumed; otherwise recorder
            // and camera are freed before the default key handling.
            case KeyEvent.KEYCODE_BACK:
                if (startRecord) {
                    stopRecord();
                    return true;
                }
                releaseMediaRecorder();
                releaseCamera();
                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void focusOnTouch(MotionEvent event) {
        // When the camera supports focus areas, focus is set to an area around the touch.
        // Otherwise autofocus runs without an area.
        if (mCamera != null) {

            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getMaxNumFocusAreas() > 0) {
                Rect rect = calculateFocusArea(event.getX(), event.getY());
                // autoFocus() only works in auto or macro focus mode, so the mode is set to auto
                // together with the touch area.
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                meteringAreas.add(new Camera.Area(rect, 800)); // set weight to 80%
                parameters.setFocusAreas(meteringAreas);
                mCamera.setParameters(parameters);
                mCamera.autoFocus(mAutoFocusTakePictureCallback);

            } else {
                mCamera.autoFocus(mAutoFocusTakePictureCallback);
            }
        }
    }

    /**
     * Only logs whether focusing succeeded; nothing else waits on the result.
     */
    private Camera.AutoFocusCallback mAutoFocusTakePictureCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                Log.i("tap_to_focus", "success!");
            } else {
                Log.i("tap_to_focus", "fail!");
            }
        }
    };

    /**
     * Maps view pixels into the camera's -1000..1000 range and builds a 500-wide square from
     * clamp's edge. A touch at the view's center maps to 0, giving the rect -250,-250 to 250,250;
     * a touch at the left edge maps to -1000, giving left -1000 and right -500.
     */
    private Rect calculateFocusArea(float x, float y) {
        int left = clamp(Float.valueOf((x / mPreview.getWidth()) * 2000 - 1000).intValue(), FOCUS_AREA_SIZE);
        int top = clamp(Float.valueOf((y / mPreview.getHeight()) * 2000 - 1000).intValue(), FOCUS_AREA_SIZE);
        return new Rect(left, top, left + FOCUS_AREA_SIZE, top + FOCUS_AREA_SIZE);
    }

    /**
     * Returns the left or top edge of a square centered on the coordinate. When half the square
     * would pass ±1000, the square is moved to lie against that edge instead; for example, -1000
     * gives -1000 and 1000 gives 500.
     */
    private int clamp(int touchCoordinateInCameraReper, int focusAreaSize) {
        int result;
        if (Math.abs(touchCoordinateInCameraReper) + focusAreaSize / 2 > 1000) {
            if (touchCoordinateInCameraReper > 0) {
                result = 1000 - focusAreaSize;
            } else {
                result = -1000;
            }
        } else {
            // Inside the range the square is centered: 600 gives 600 - 250 = 350, since 600 + 250
            // does not pass 1000.
            result = touchCoordinateInCameraReper - focusAreaSize / 2;
        }
        return result;
    }
}
