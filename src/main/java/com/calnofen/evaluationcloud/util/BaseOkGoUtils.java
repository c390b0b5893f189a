/*
 * Streams an HTTP GET response to disk on OkHttp's background thread, writing it to a temporary
 * file and then renaming that file to the final name. Progress, success and failure messages are
 * all posted to the main thread through a single Handler, so the listener sees them in the order
 * they were posted. Any failure is sent through fail(), which logs it, removes the partial file
 * and may show a toast.
 */
package com.calnofen.evaluationcloud.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.lzy.okgo.OkGo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads through the OkHttpClient set up in TheApplication.initOkGo.
 */
public class BaseOkGoUtils {
    private static final String TAG = "BaseOkGoUtils";

    /**
     * Saves url as destDir/fileName. The file is written under a ".tmp" name and renamed when
     * complete. listener.onProgress gets each new percent (0-100; only 100 when the size is
     * unknown), then onSucceeded gets the file, all on the main thread. DownListener has no
     * failure callback: a failure is logged, the partial file deleted and a toast shown.
     */
    public static void downloadFile(final Activity activity, String url, String destDir,
                                    String fileName, final DownListener listener) {
        // OkHttp runs its callbacks on its own threads, so every listener call and toast goes
        // through this main-looper Handler.
        final Handler main = new Handler(Looper.getMainLooper());
        final File dir = new File(destDir);
        final File target = new File(dir, fileName);
        // The temp file sits in the same directory as the target, so the final renameTo stays
        // within one directory.
        final File temp = new File(dir, fileName + ".tmp");
        Request request;
        // Request.Builder.url rejects a malformed URL with IllegalArgumentException before any
        // call is made; here that case is reported like a network failure.
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            fail(main, activity, temp, "bad url " + url, e);
            return;
        }
        // enqueue returns at once, and all of the work below runs later on an OkHttp thread.
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(main, activity, temp, "download failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                try {
                    // A non-2xx status or a missing body becomes an IOException, so it takes the
                    // same catch path as read errors.
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // The directory is created only here, just before writing, so a request that
                    // fails earlier leaves nothing on disk.
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new IOException("cannot create " + dir);
                    }
                    // contentLength() is -1 when the server sends no length; then no percentages
                    // are posted during the copy.
                    long total = body.contentLength();
                    long done = 0;
                    int lastPercent = -1;
                    InputStream in = body.byteStream();
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (total > 0) {
                                // With total 2000 and done 1000 this gives 50. min caps the value
                                // at 100 if more bytes arrive than were declared.
                                int percent = (int) Math.min(100, done * 100 / total);
                                // Only changed values are posted, so at most 101 progress messages
                                // reach the main thread.
                                if (percent != lastPercent) {
                                    lastPercent = percent;
                                    progress(main, listener, percent);
                                }
                            }
                        }
                    } finally {
                        // The stream is closed before the rename so that all buffered bytes are on
                        // disk first.
                        out.close();
                    }
                    // An existing target is deleted first. If the delete or the rename fails, the
                    // IOException sends the temp file to fail() for removal.
                    if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                        throw new IOException("cannot write " + target);
                    }
                    // This supplies the final 100 when the length was unknown and no percentage
                    // was sent during the copy.
                    if (lastPercent != 100) {
                        progress(main, listener, 100);
                    }
                    // Posted after the last progress message on the same Handler, so onSucceeded
                    // always comes after onProgress(100).
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSucceeded(target);
                        }
                    });
                } catch (IOException e) {
                    fail(main, activity, temp, "download failed", e);
                } finally {
                    // Closing the response in finally releases the body and its connection on
                    // success and on every failure path.
                    response.close();
                }
            }
        });
    }

    private static void progress(Handler main, final DownListener listener, final int percent) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(percent);
            }
        });
    }

    /**
     * Called from both the caller's thread and OkHttp's thread. Deleting a temp file that was
     * never created simply returns false.
     */
    private static void fail(Handler main, final Activity activity, File temp, String what, Exception e) {
        Log.e(TAG, what, e);
        temp.delete();
        main.post(new Runnable() {
            @Override
            public void run() {
                // The toast is skipped when the activity is finishing, since its window may
                // already be gone by the time the post runs.
                if (!activity.isFinishing()) {
                    Toast.makeText(activity, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
