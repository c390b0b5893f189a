package com.calnofen.evaluationcloud.config

import android.os.Environment

/**
 * App-wide constants. Java reads them as static fields (const val / @JvmField).
 */
object Config {
    /**
     * Root folder for the app's files (Video/, Image/), without a trailing slash.
     */
    @JvmField
    val FILE_PATH: String = Environment.getExternalStorageDirectory().path + "/EvaluationCloud"

    /**
     * WeChat Open Platform AppID (placeholder).
     */
    const val WEICHATID = "wx0000000000000000"

    /**
     * OSS bucket for photos and video thumbnails.
     */
    const val OSSBUCKET_IMAGE = "evaluationcloud-image"

    /**
     * OSS bucket for recorded videos.
     */
    const val OSSBUCKET_VIODE = "evaluationcloud-video"
}
