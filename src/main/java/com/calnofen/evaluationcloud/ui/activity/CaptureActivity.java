/*
 * Scans a QR or other barcode with the back camera, or from a picked image, and returns its text
 * to the caller. The surface callbacks and onResume/onPause open and release the camera; opening
 * it arms a one-shot preview callback. Each frame is decoded on a single background thread, and
 * the result goes back to the UI thread, which either finishes with the text or re-arms the
 * callback for the next frame. The album path decodes on the main thread through the same decode
 * method. Both paths end in onDecoded, which sets done so that only one result is ever delivered.
 */
package com.calnofen.evaluationcloud.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.calnofen.evaluationcloud.R;
import com.calnofen.evaluationcloud.ui.weight.camera.bean.ZxingConfig;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * QR scanner. Extra "zxingConfig" (ZxingConfig: scan-line colour resource, album button).
 * Back-camera preview frames, or an image picked from the album, are decoded with zxing core.
 * Success returns RESULT_OK with the text in "codedContent"; closing returns RESULT_CANCELED.
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Extra key for the ZxingConfig; when it is missing a default ZxingConfig is used.
     */
    public static final String INTENT_ZXING_CONFIG = "zxingConfig";
    public static final String CODED_CONTENT = "codedContent";
    private static final int REQUEST_ALBUM = 1;
    private static final String TAG = "CaptureActivity";

    /**
     * Null whenever no camera is held; openCamera and releaseCamera both rely on this.
     */
    private Camera camera;
    /**
     * Kept so openCamera can attach the preview to the surface later, from onResume.
     */
    private SurfaceHolder holder;
    /**
     * Tracks whether the surface exists, because the camera can only be opened on a live surface.
     */
    private boolean hasSurface;
    /** Set once a code is found, so late frames are ignored. */
    private volatile boolean done;
    /**
     * With one worker thread, decodes run one after another. Together with the one-shot callback,
     * this means at most one frame is ever waiting to be decoded.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_capture);

        // A null config falls back to the defaults, so the code below never needs a null check.
        ZxingConfig config = (ZxingConfig) getIntent().getSerializableExtra(INTENT_ZXING_CONFIG);
        if (config == null) config = new ZxingConfig();
        findViewById(R.id.v_scan_line).setBackgroundColor(resolveColor(config.getScanLineColor()));
        View album = findViewById(R.id.tv_album);
        album.setVisibility(config.isShowAlbum() ? View.VISIBLE : View.GONE);
        album.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_ALBUM);
        });
        findViewById(R.id.iv_close).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        // The camera opens only in surfaceCreated or onResume, never here, because the surface may
        // not exist yet.
        holder = ((SurfaceView) findViewById(R.id.sv_preview)).getHolder();
        holder.addCallback(this);
    }

    /** The config carries a colour resource id (R.color.redBg); a plain colour value is accepted too. */
    private int resolveColor(int color) {
        // A colour value such as 0xFF00FF00 is not a valid resource id, so getColor throws and the
        // value itself is used. A value of 0 throws as well and gives green.
        try {
            return ContextCompat.getColor(this, color);
        } catch (Resources.NotFoundException e) {
            return color != 0 ? color : Color.GREEN;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first start the surface does not exist yet and surfaceCreated opens the camera.
        // After a pause the surface is often still there, so the camera is reopened here.
        if (hasSurface) openCamera();
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause so the device camera is not held while this screen
        // is in the background.
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow drops any decode that has not started; onPreviewFrame checks isShutdown so
        // it queues nothing afterwards.
        decoder.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Both onResume and surfaceCreated may call openCamera; the null check inside it keeps
        // this from opening the camera twice.
        hasSurface = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        hasSurface = false;
        releaseCamera();
    }

    private void openCamera() {
        // Returns early when a camera is already open, or when a result has been delivered, so a
        // late surface or resume does not restart the scan.
        if (camera != null || done) return;
        try {
            // Index 0 is the fallback when no camera reports itself as back-facing.
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    id = i;
                    break;
                }
            }
            // The info is read again for the chosen id, because after a loop with no match it
            // still describes the last camera checked. With no cameras at all, id 0 fails here and
            // the catch handles it.
            Camera.getCameraInfo(id, info);
            camera = Camera.open(id);
            // Portrait: the preview turns by the sensor's mounting angle.
            camera.setDisplayOrientation(info.orientation);
            // Continuous focus is applied only when it is in the supported list; otherwise the
            // camera keeps its default focus mode.
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // The surface is attached before startPreview, and the one-shot callback is set after
            // it, so the first frame delivered comes from the running preview.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            Log.e(TAG, "open camera failed", e);
            // A camera that was half set up is released, so a later openCamera can try again from
            // null.
            releaseCamera();
            Toast.makeText(this, "打开相机失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void releaseCamera() {
        // Safe to call more than once: after the first call the field is null and the method
        // returns.
        if (camera == null) return;
        try {
            // The frame callback is cleared first, so no frame reaches onPreviewFrame after
            // release. release runs outside the try, so it happens even if stopPreview throws.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        } catch (Exception e) {
            Log.e(TAG, "stop preview failed", e);
        }
        camera.release();
        camera = null;
    }

    /** One preview frame (NV21): decoded off the UI thread; on a miss the next frame is requested. */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // Frames that arrive after a result, after shutdown, or with no data are dropped without
        // re-arming, which ends the scan loop.
        if (done || data == null || cam == null || decoder.isShutdown()) return;
        final Camera.Size size;
        try {
            // getParameters can throw when the camera has just been released; the frame is then
            // skipped.
            size = cam.getParameters().getPreviewSize();
        } catch (Exception e) {
            return;
        }
        final int width = size.width;
        final int height = size.height;
        // The frame array is handed to the worker thread. The preview size is read here, on the
        // calling thread, because the worker must not touch the camera.
        decoder.execute(() -> {
            // NV21 stores its full-size luminance plane first, which is what
            // PlanarYUVLuminanceSource reads. Cropping to (0,0,width,height) uses the whole frame.
            String text = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
            // Back on the UI thread, done and camera are checked against their current values,
            // since the camera may have been released while the decode was running.
            runOnUiThread(() -> {
                if (text != null) {
                    onDecoded(text);
                } else if (camera != null && !done) {
                    // On a miss exactly one more frame is requested, so frames are decoded one at
                    // a time and not all at once.
                    camera.setOneShotPreviewCallback(this);
                }
            });
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is ignored unless it is a successful album pick that carries a URI.
        if (requestCode != REQUEST_ALBUM || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Bitmap bitmap = loadBitmap(data.getData());
        String text = null;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // loadBitmap has already capped the longer side near 1024 px, which keeps this ARGB
            // array to about a million ints at most.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            text = decode(new RGBLuminanceSource(width, height, pixels));
        }
        if (text != null) {
            onDecoded(text);
        } else {
            // An image that cannot be read or decoded shows a toast, and scanning with the camera
            // continues.
            Toast.makeText(this, "未发现二维码", Toast.LENGTH_SHORT).show();
        }
    }

    /** Reads the picked image, scaled down so its longer side is about 1024 px or less. */
    private Bitmap loadBitmap(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only reads the image size, without allocating pixels.
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // The sample size doubles until the longer side fits. For example, 4000x3000 gives
            // 4000 > 1024, then 2000 > 1024, then 1000, so the sample is 4 and the result is
            // 1000x750. When the bounds are unknown they read as -1, so the sample stays 1.
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > 1024) sample *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            // The stream is opened again for the second pass, because the first decode consumed
            // it.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            Log.e(TAG, "read image failed", e);
            return null;
        }
    }

    /** Decodes a code from either source (with TRY_HARDER zxing tries QR before the 1D formats); null if none found. */
    static String decode(LuminanceSource source) {
        // Hints and the reader are created on each call, so calls from the worker thread and from
        // the main thread share no state.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        // HybridBinarizer picks local thresholds. GlobalHistogramBinarizer, with one threshold for
        // the whole image, is tried only when the first one finds nothing.
        BinaryBitmap[] bitmaps = {
                new BinaryBitmap(new HybridBinarizer(source)),
                new BinaryBitmap(new GlobalHistogramBinarizer(source))
        };
        for (BinaryBitmap bitmap : bitmaps) {
            try {
                Result result = reader.decodeWithState(bitmap);
                return result.getText();
            } catch (ReaderException e) {
                // try the next binarizer
            } finally {
                // reset runs after every attempt, whether it succeeded or failed, so the next
                // binarizer starts with a clean reader.
                reader.reset();
            }
        }
        return null;
    }

    private void onDecoded(String text) {
        // Whichever path arrives first, camera or album, delivers the result; any later call
        // returns here.
        if (done) return;
        done = true;
        releaseCamera();
        Intent intent = new Intent();
        intent.putExtra(CODED_CONTENT, text);
        setResult(RESULT_OK, intent);
        finish();
    }
}
