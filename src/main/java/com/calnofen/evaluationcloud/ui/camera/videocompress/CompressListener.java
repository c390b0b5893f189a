/*
 * Callback contract receiving a success message, a failure reason, or progress text.
 */
package com.calnofen.evaluationcloud.ui.camera.videocompress;

public interface CompressListener {
    void onExecSuccess(String message);
    void onExecFail(String reason);
    void onExecProgress(String message);
}
