/*
 * Callbacks reporting whether a load finished, or failed with a reason.
 */
package com.calnofen.evaluationcloud.ui.camera.videocompress;

public interface InitListener {
    void onLoadSuccess();
    void onLoadFail(String reason);
}
