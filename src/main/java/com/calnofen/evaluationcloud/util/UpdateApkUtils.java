/*
 * Downloads an update APK to external storage and installs it only if its package name and signing
 * certificates match this app. NetUntils runs the whole flow. It starts the download through
 * BaseOkGoUtils and sends each progress value to the caller's Handler as a message with what 1. On
 * success it stores the file, then either installs it or first shows a permission dialog. Static
 * fields shared across calls track whether a download has finished or is in progress. installApk
 * resets them when the signature check fails, so the next call downloads again.
 */
package com.calnofen.evaluationcloud.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.content.FileProvider;

import com.calnofen.evaluationcloud.TheApplication;
import com.calnofen.evaluationcloud.ui.weight.dialog.CustomSmallDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateApkUtils {
    private static boolean isDowing=false;
    /**
     * Set when a download succeeds, so the next NetUntils call installs the saved file straight
     * away.
     */
    private static boolean isDownFinish=false;
    /**
     * The downloaded APK, kept between calls and set back to null when the signature check rejects
     * it.
     */
    private static File apkFile;
    /**
     * Static so the anonymous click listeners can dismiss the same dialog they belong to.
     */
    private static CustomSmallDialog mDialog;

    public static void NetUntils(String mUrl, final Activity context, final Handler handler){
        //已下载完成
        if(isDownFinish){
            // No return follows the install; when isDowing is also set, the next check ends the
            // call before a new download starts.
            installApk(context, apkFile);
        }
        //正在下载
        if(isDowing){
            // isDowing is set in onProgress and cleared when a download is dropped, so this stops
            // a second download only after progress has started.
            return;
        }
        //未下载完成
        String path=Environment.getExternalStorageDirectory().getPath();
        // The file name is fixed, so any earlier copy at this path is removed before the new
        // download writes there.
        File file = new File(path, "evCloud.apk");
        deleteFile(file);
        BaseOkGoUtils.downloadFile(context, mUrl, path, "evCloud.apk", new DownListener() {
            @Override
            public void onSucceeded(final File file) {
                isDownFinish = true;
                apkFile = file;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On Android 8 and later an app can launch the installer only if the user lets
                    // it install unknown apps; without that, the dialog is shown first.
                    if (!TheApplication.getInstance().getPackageManager().canRequestPackageInstalls()) {
                        // "允许" installs, then closes the dialog; "不允许" only closes it.
                        mDialog = new CustomSmallDialog(context, "安装请求", "安装应用需要打开安装未知来源应用权限，请去设置中开启权限",
                                "允许", "不允许",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        installApk(context,file);
                                        mDialog.dismiss();
                                    }
                                },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mDialog.dismiss();
                                    }
                                });
                        mDialog.setCanAutoDissmiss(false);
                        mDialog.show();
                    } else {
                        installApk(context, file);
                    }
                } else {
                    installApk(context, file);
                }
            }

            @Override
            public void onProgress(int progress) {
                Message message = Message.obtain();
                message.what = 1;
                // The Handler receives the progress as a string, e.g. 42 arrives as "42" in
                // message.obj.
                message.obj = progress + "";
                handler.sendMessage(message);
                isDowing=true;
            }
        });

    }

    /**
     * Returns true only when the path existed as a regular file and was deleted; missing files,
     * directories and any exception give false.
     */
    public static boolean deleteFile(File file) {
        try {
            // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
            if (file.exists() && file.isFile() && file.delete()) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * 安装应用
     */
    public static void installApk(Context context, File file) {
        // A package that is missing, unreadable, from another app or signed differently is deleted
        // and all download state is cleared, so the next NetUntils call starts over.
        if (!hasSameSignature(context, file)) {
            deleteFile(file);
            isDownFinish = false;
            isDowing = false;
            apkFile = null;
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            Intent install = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the context passed in need not be an Activity.
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            context.startActivity(install);
        } else {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(install);
        }
    }

    /**
     * 校验安装包与当前应用的包名及签名是否一致
     */
    private static boolean hasSameSignature(Context context, File file) {
        try {
            if (file == null || !file.isFile()) {
                return false;
            }
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }
}
