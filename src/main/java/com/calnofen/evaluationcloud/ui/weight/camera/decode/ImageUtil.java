package com.calnofen.evaluationcloud.ui.weight.camera.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files at a reduced size.
 */
public class ImageUtil {

    /**
     * Decodes the file at path with the largest power-of-two inSampleSize that still leaves both
     * sides at least maxW x maxH (a 1920x1080 frame and 480x480 give 1/2: 960x540). A file that
     * can't be decoded gives a 1x1 transparent bitmap, never null, because callers hold the
     * result as non-null.
     */
    public static Bitmap getImageBitmap(String path, float maxW, float maxH) {
        Bitmap bitmap = null;
        if (path != null && path.length() > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            if (options.outWidth > 0 && options.outHeight > 0) {
                while (options.outWidth / (sample * 2) >= maxW && options.outHeight / (sample * 2) >= maxH) {
                    sample *= 2;
                }
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }
}
