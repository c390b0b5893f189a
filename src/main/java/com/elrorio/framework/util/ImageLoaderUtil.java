package com.elrorio.framework.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

/**
 * Loads images into ImageViews with Glide.
 */
public final class ImageLoaderUtil {

    private static ImageLoaderUtil instance;

    private ImageLoaderUtil() {
    }

    public static synchronized ImageLoaderUtil getInstance() {
        if (instance == null) {
            instance = new ImageLoaderUtil();
        }
        return instance;
    }

    /** url may be a remote URL or a local file path. */
    public void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * Center-crops the image and rounds its corners by radius pixels. model is a URL or path
     * String, a File or a Bitmap.
     */
    public void loadRoundImage(Context context, Object model, ImageView imageView, int radius) {
        RequestManager manager = Glide.with(context);
        RequestBuilder<Drawable> request = model instanceof Bitmap
                ? manager.load((Bitmap) model)
                : manager.load(model);
        if (radius > 0) {
            request = request.transform(new CenterCrop(), new RoundedCorners(radius));
        } else {
            request = request.centerCrop();
        }
        request.into(imageView);
    }

    public void loadCircleImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).circleCrop().into(imageView);
    }
}
