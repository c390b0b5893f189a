/*
 * Helpers for local video files. They save a video thumbnail as a JPEG and read a video's length.
 * They also format seconds, and time left, as Chinese day, hour, minute and second strings.
 */
package com.calnofen.evaluationcloud.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import com.calnofen.evaluationcloud.config.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 *  获取视频的第一帧图片：<br>
 *  使用ThumbnailUtils.createVideoThumbnail()
 *  该方法的第一个参数为视频文件路径，第二个参数为视频缩略图的类型
 */
public class VideoUtils {

    public static File getVideoThumbnail(String videoPath, int type) {
        // 获取视频第一帧图片 android提供的ThumbnailUtils类,MINI_KIND: 512 X 384，MICRO_KIND: 96 X 96
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, type);
        return saveBitmap(bitmap);
    }

    /**
     * 保存图片至本地文件夹
     */
    public static File saveBitmap(Bitmap bitmap) {
        // Images go under Config.FILE_PATH/Image, and the folder is created on first use.
        File appDir = new File(Config.FILE_PATH + "/Image");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        // The name is EVATI plus the current time in milliseconds, so calls made in different
        // milliseconds get different files.
        String fileName = "EVATI" + String.valueOf(new Date().getTime());
        File file = new File(Config.FILE_PATH + "/Image", fileName + ".jpg");
        if (file.exists()) {
            //保存文件前先删除已存在的文件
            file.delete();
        }
        // Returns the file once it has been written; if compression or writing throws, the result
        // is null. A null bitmap, as when no thumbnail could be made, also ends here with null.
        try (FileOutputStream fos = new FileOutputStream(file)) {

            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public static String getLocalVideoDuration(String mUri) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(mUri);
            long duration =Long.parseLong(
                    mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));//时长(毫秒)
            // Drops the leftover milliseconds, e.g. 65432 ms becomes 65 seconds.
            long myDuration = (duration - duration % 1000) / 1000;

            return formatLongToTimeStr(myDuration);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Any failure, including a missing duration key that makes parseLong throw, gives an empty
        // string.
        return "";
    }

    public static String formatLongToTimeStr(Long l) {
        int minute, second;
        int totalSeconds = l.intValue();
        // Zero seconds is shown as 1秒, so a very short video never reads 0秒.
        if (totalSeconds == 0){
            return "1秒";
        }else if (totalSeconds < 60){
            return totalSeconds+"秒";
        }else if (totalSeconds == 60){
            return "1分0秒";
        }else {
            // E.g. 125 seconds gives 2 minutes and 5 seconds, shown as 2分5秒.
            minute = totalSeconds / 60;
            second = totalSeconds%60;
            return minute+"分"+second+"秒";
        }
    }
    /**
     * 计算距 864000000 毫秒剩余的时间，转换为天、时、分
     */
    public static String formartDates(Long ms) {
        int ss = 1000;
        int mi = ss * 60;
        int hh = mi * 60;
        int dd = hh * 24;
        String DD="";
        String HH="";
        String mm="";
        int othres=864000000-ms.intValue();

        // Each unit is a whole-number quotient of the remaining milliseconds; the lower units then
        // subtract what the larger units already cover, and seconds are dropped.
        int day =  othres / dd;
        int hour = othres / hh;
        int minute = othres / mi;
        int hourdiff=hour - (day * 24);
        DD= day + "天";
        HH=hourdiff + "小时";
        mm=(minute-(day * 24*60)-(hourdiff*60))+ "分";
        return DD + HH + mm;

    }
}
