package com.calnofen.evaluationcloud.ui.weight.camera.bean;

import java.io.Serializable;

/**
 * Options handed to CaptureActivity as the "zxingConfig" extra. scanLineColor is a colour
 * resource id (0 = not set, use the scanner's own colour); showAlbum defaults to true.
 */
public class ZxingConfig implements Serializable {
    private int scanLineColor = 0;
    private boolean showAlbum = true;

    public int getScanLineColor() {
        return scanLineColor;
    }

    public void setScanLineColor(int scanLineColor) {
        this.scanLineColor = scanLineColor;
    }

    public boolean isShowAlbum() {
        return showAlbum;
    }

    public void setShowAlbum(boolean showAlbum) {
        this.showAlbum = showAlbum;
    }
}
