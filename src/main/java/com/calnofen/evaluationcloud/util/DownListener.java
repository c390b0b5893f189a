/*
 * Callback for one file download, which reports progress and then the finished file.
 */
package com.calnofen.evaluationcloud.util;

import java.io.File;

public interface DownListener {
    void onSucceeded(File file);
    void onProgress(int progress);
}
