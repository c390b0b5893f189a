package com.calnofen.evaluationcloud.ui.camera.videorecord;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera preview. The camera may be given later through refreshCamera; the preview runs
 * only while both a camera and a surface exist. The owner opens and releases the camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";
    private final SurfaceHolder mHolder;
    private Camera mCamera;
    /** True from surfaceCreated/surfaceChanged until surfaceDestroyed. */
    private boolean surfaceReady = false;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    /**
     * Switches to camera and restarts the preview on this view's surface. Before the surface
     * exists the camera is only kept; surfaceCreated starts it.
     */
    public void refreshCamera(Camera camera) {
        mCamera = camera;
        if (!surfaceReady) {
            return;
        }
        stopPreview();
        startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceReady = true;
        refreshCamera(mCamera);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        stopPreview();
    }

    private void startPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            // Back camera sensors are mounted landscape: portrait needs a 90 degree turn.
            boolean portrait = getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT;
            mCamera.setDisplayOrientation(portrait ? 90 : 0);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            // A camera released by its owner throws here; the next refreshCamera starts again.
            Log.e(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    private void stopPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            // Already stopped or released.
        }
    }
}
