/*
 * Uploads an exam's recorded tunes to object storage and then reports the results to the server.
 * For each tune, the thumbnail goes up first and then the video, both as resumable uploads. Every
 * tune adds one to uploadIndex when it finishes, whether it succeeded or failed, and all of these
 * increments run on the UI thread. When the count reaches the number of tunes, uploadFinish either
 * posts the collected URLs or switches the screen to a retry state. A retry resets the counter and
 * runs the same path again, and steps whose URL is already filled in are skipped.
 */
package com.calnofen.evaluationcloud.ui.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest
import com.alibaba.sdk.android.oss.model.ResumableUploadResult
import com.google.gson.Gson
import com.calnofen.evaluationcloud.MyBaseActivity
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.TheApplication
import com.calnofen.evaluationcloud.api.HttpRxObserver
import com.calnofen.evaluationcloud.config.Config
import com.calnofen.evaluationcloud.ui.adapter.TuneUploadAdapter
import com.calnofen.evaluationcloud.ui.pojo.ExamTuneEntity
import com.calnofen.evaluationcloud.ui.pojo.UploadViedeRequestEntity
import com.calnofen.evaluationcloud.ui.pojo.VideoDto
import com.calnofen.evaluationcloud.ui.weight.dialog.CustomSmallDialog
import com.calnofen.evaluationcloud.ui.weight.dialog.CustomSmallDialogNew
import com.elrorio.framework.ApiRespons
import com.elrorio.framework.exception.ApiException
import com.elrorio.framework.exception.MyException
import com.elrorio.framework.util.DeviceUtils
import com.elrorio.framework.util.FileUtils

import kotlinx.android.synthetic.main.activity_upload_video.*

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The screen state is shared between the OSS callbacks and the click handlers, and examTunes
 * doubles as the adapter's data, so the progress and failure flags set on a tune show up in the
 * list.
 */
class UploadVideoListActivity : MyBaseActivity(), View.OnClickListener {
    /**
     * initParams replaces this list. initView must run after that, because the adapter is built on
     * whatever list this field holds at that moment.
     */
    var examTunes: ArrayList<ExamTuneEntity> = arrayListOf<ExamTuneEntity>()
    var orderId: String = ""
    var tuneUploadAdapter: TuneUploadAdapter? = null
    /**
     * Counts the tunes that have ended this round. Each tune adds exactly one: a failed thumbnail
     * adds it directly, and otherwise uploadToOss adds it.
     */
    var uploadIndex = 0
    /**
     * This starts true, so a retry is refused until uploadFinish clears it. With an empty tune
     * list nothing ever finishes, and it stays true.
     */
    var uploading = true
    var hasFaild = false
    var customDialog: CustomSmallDialog? = null//自定义提示对话框
    var customSmallDialog: CustomSmallDialogNew? = null//退出对话框
    // Every upload started here, thumbnails and videos, which onDestroy cancels. Upload threads
    // add to it too.
    val tasks = CopyOnWriteArrayList<OSSAsyncTask<ResumableUploadResult>>()

    /**
     * Starts every tune at once. The uploads run asynchronously, so the order in which they finish
     * is not fixed.
     */
    override fun doBusiness(mContext: Context) {
        for (examTune in examTunes) {
            upload(examTune)
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_title).text = "视频上传"
        re_upload.setOnClickListener(this)
        iv_back.setOnClickListener(this)

        tuneUploadAdapter = TuneUploadAdapter(R.layout.item_tuneupload, examTunes)


        val layoutManager = LinearLayoutManager(this)
        recycler.adapter = tuneUploadAdapter
        recycler.layoutManager = layoutManager

    }

    /**
     * A null bundle throws here. The cast of "tunes" is unchecked, so a different Serializable
     * fails only when the list is used.
     */
    override fun initParams(bundle: Bundle?) {
        orderId = bundle!!.getString("orderId")
        examTunes = bundle!!.getSerializable("tunes") as ArrayList<ExamTuneEntity>

    }

    override fun bindLayout(): Int {
        return R.layout.activity_upload_video
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Checks the network before restarting the uploads: with no network it only warns, on
            // mobile data it asks for confirmation with a size estimate, and on wifi it restarts
            // at once.
            R.id.re_upload -> {
                // 0: no network, 1: mobile network, 2: wifi
                var type = DeviceUtils.getCurrentNetWork(this)
                when (type) {
                    0 -> {
                        customDialog = CustomSmallDialog(
                            this@UploadVideoListActivity,
                            "网络未连接",
                            "检测到当前无网络连接，请检查设置",
                            "知道了",
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    customDialog!!.dismiss()
                                }
                            }
                        )
                        customDialog!!.show()
                    }
                    1 -> {
                        var size: Long = 0
                        for (examTuneEntity in examTunes) {
                            // Adds up the local video lengths of all tunes, including ones already
                            // uploaded. Thumbnails are not counted.
                            size += FileUtils.getFileLength(examTuneEntity.tune!!.localPath)
                        }
                        // Truncates to whole MiB. For example, 52,428,800 bytes shows "50M", and a
                        // total of 1 MiB or less shows "1M".
                        var sizeStr = if (size > 1024 * 1024) {
                            "${(size.toFloat() / 1024 / 1024).toInt()}M"
                        } else {
                            "1M"
                        }
                        customDialog = CustomSmallDialog(
                            this@UploadVideoListActivity,
                            "使用移动网络上传",
                            "上传考级视频可能消耗" + sizeStr + "流量，\n是否继续上传？",
                            "上传",
                            "取消",
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    customDialog!!.dismiss()
                                    // Ignores the confirmation while a round is still running, so
                                    // two rounds never share uploadIndex.
                                    if (uploading)
                                        return
                                    loading.visibility = View.VISIBLE
                                    re_upload.setBackgroundResource(R.drawable.shape_btn)
                                    btn_next.text = "上传中"
                                    // The counter and failure flag are reset before restarting.
                                    // Tunes that already have both URLs are only counted again, so
                                    // only the missing uploads go out.
                                    uploadIndex = 0
                                    hasFaild = false
                                    for (examTune in examTunes) {
                                        upload(examTune)
                                    }
                                }
                            },
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    customDialog!!.dismiss()
                                }
                            }
                        )
                        customDialog!!.show()

                    }
                    2 -> {
                        if (uploading)
                            return
                        loading.visibility = View.VISIBLE
                        re_upload.setBackgroundResource(R.drawable.shape_btn)
                        btn_next.text = "上传中"
                        uploadIndex = 0
                        hasFaild = false
                        for (examTune in examTunes) {
                            upload(examTune)
                        }
                    }
                }

            }
            R.id.iv_back -> {
                customSmallDialog = CustomSmallDialogNew(
                    this@UploadVideoListActivity,
                    "中断考试",
                    "中断考试后，您可以从主页底部“考级历史”菜单内继续完成考试。",
                    "中断考试",
                    "取消",
                    View.OnClickListener {
                        // finish() leaves the screen without cancelling uploads directly. onDestroy
                        // cancels them.
                        finish()
                        customSmallDialog!!.dismiss()
                    },
                    View.OnClickListener {
                        customSmallDialog!!.dismiss()
                    }
                )
                customSmallDialog!!.show()
            }
        }
    }

    /**
     * An empty picUrl means the thumbnail still has to be uploaded, and its success leads on to
     * the video. Otherwise it goes straight to the video step.
     */
    fun upload(tuneEntity: ExamTuneEntity) {
        if (tuneEntity.tune!!.picUrl == "") {
            uploading = true
            re_upload.setBackgroundResource(R.drawable.shape_btn2)
            btn_next.text = "上传中"
            // The resumable upload keeps its checkpoint records in this directory, so it must
            // exist before the request is made.
            val record = File("/mnt/sdcard/EvaluationCloud/oss_record/")
            if (!record.exists()) {
                record.mkdirs()
            }
            // Goes to the image bucket, with the key made from the prefix plus the thumbnail path,
            // and the same path used as the local source file.
            var uploadRequest = ResumableUploadRequest(
                Config.OSSBUCKET_IMAGE,
                "测试/" + tuneEntity.tune!!.thumbnail,
                tuneEntity.tune!!.thumbnail,
                "/mnt/sdcard/EvaluationCloud/oss_record/"
            )
            // Uploaded parts are kept when the task is cancelled, so a later request for the same
            // file can resume.
            uploadRequest.setDeleteUploadOnCancelling(false)
            // The returned task is kept so onDestroy can cancel it. The callbacks hand UI work and
            // the counter to runOnUiThread.
            tasks += TheApplication.getInstance().oss!!.asyncResumableUpload(uploadRequest,
                object : OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult> {
                    override fun onSuccess(
                        request: ResumableUploadRequest?,
                        result: ResumableUploadResult
                    ) {
                        // The returned location becomes picUrl, which is later sent to the server,
                        // and the video upload for this tune starts only after this.
                        tuneEntity.tune!!.picUrl = result.location
                        uploadToOss(tuneEntity)

                    }

                    override fun onFailure(
                        request: ResumableUploadRequest?,
                        clientExcepion: ClientException?,
                        serviceException: ServiceException?
                    ) {
                        // 请求异常
                        tuneEntity.tune!!.isFaild = true
                        runOnUiThread {
                            tuneUploadAdapter!!.notifyDataSetChanged()
                            uploadIndex++
                            if (uploadIndex == examTunes.size) {
                                uploadFinish()
                            }
                        }
                    }

                })
        } else {
            uploadToOss(tuneEntity)
        }
    }

    fun uploadToOss(tuneEntity: ExamTuneEntity) {
        // A non-empty ossUrl means the video is already uploaded. The tune is counted as done
        // without a new request, and may be the last one to finish.
        if (tuneEntity.tune!!.ossUrl != "") {
            runOnUiThread {
                uploadIndex++
                if (uploadIndex >= examTunes.size) {
                    uploadFinish()
                }
            }
            return
        }
        val record = File("/mnt/sdcard/EvaluationCloud/oss_record/")
        if (!record.exists()) {
            record.mkdirs()
        }
        // Goes to the video bucket. The key is the prefix joined directly to the local path.
        var uploadRequest = ResumableUploadRequest(
            Config.OSSBUCKET_VIODE,
            "测试" + tuneEntity.tune!!.localPath,
            tuneEntity.tune!!.localPath,
            "/mnt/sdcard/EvaluationCloud/oss_record/"
        )
        uploadRequest.setDeleteUploadOnCancelling(false)
        // Reports progress as a percentage on the tune, and the adapter redraws the whole list for
        // each report.
        uploadRequest.progressCallback =
            object : OSSProgressCallback<ResumableUploadRequest> {
                override fun onProgress(
                    request: ResumableUploadRequest?,
                    currentSize: Long,
                    totalSize: Long
                ) {

                    // Any bytes moving clear an earlier failure mark, so a retried tune stops
                    // showing as failed once it makes progress.
                    tuneEntity.tune!!.isFaild = false
                    // For example, 512 of 2048 bytes gives 0.25, which is stored as 25.
                    var progress = currentSize.toFloat() / totalSize.toFloat()
                    tuneEntity.tune!!.progress = (progress * 100).toInt()
                    runOnUiThread {
                        tuneUploadAdapter!!.notifyDataSetChanged()
                    }
                }
            }
        tasks += TheApplication.getInstance().oss!!.asyncResumableUpload(uploadRequest,
            object : OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult> {
                override fun onSuccess(
                    request: ResumableUploadRequest?,
                    result: ResumableUploadResult?
                ) {
                    // The stored location is what later marks the video as done and skips it on a
                    // retry.
                    tuneEntity.tune!!.ossUrl = result!!.location
                    tuneEntity.tune!!.isFaild = false
                    runOnUiThread {
                        uploadIndex++
                        if (uploadIndex >= examTunes.size) {
                            uploadFinish()
                        }
                    }

                }

                override fun onFailure(
                    request: ResumableUploadRequest?,
                    clientException: ClientException?,
                    serviceException: ServiceException?
                ) {
                    // 请求异常
                    tuneEntity.tune!!.isFaild = true
                    runOnUiThread {
                        tuneUploadAdapter!!.notifyDataSetChanged()
                        uploadIndex++
                        if (uploadIndex == examTunes.size) {
                            uploadFinish()
                        }
                    }
                }

            })
    }

    /**
     * Called on the UI thread once all tunes have ended. It only posts to the server when no tune
     * carries a failure mark.
     */
    fun uploadFinish() {
        // Cleared before branching, so the retry button works again after a failed round.
        uploading = false
        for (examTune in examTunes) {
            // hasFaild was reset when the retry started, so only failures from the current state
            // count. One failed tune is enough to block the server call.
            if (examTune.tune!!.isFaild) {
                hasFaild = true
            }
        }
        if (!hasFaild) {
            uploadToServer()
        } else {
            runOnUiThread {
                loading.visibility = View.GONE
                // Switches the button back to retry mode and hides the loading view that the retry
                // had shown.
                re_upload.setBackgroundResource(R.drawable.shape_btn1)
                btn_next.text = "重新上传"
            }
        }
    }


    fun uploadToServer() {
        showLoading()
        var videoDtoList = ArrayList<VideoDto>()
        // Builds one entry per tune in list order, pairing the tune id with the thumbnail and
        // video URLs collected during the uploads.
        for (i in 0 until examTunes.size) {
            videoDtoList.add(
                VideoDto(
                    id = examTunes[i].id,
                    pic = examTunes[i].tune!!.picUrl,
                    url = examTunes[i].tune!!.ossUrl
                )
            )
        }
        val entity = UploadViedeRequestEntity(orderId = orderId, videoDtoList = videoDtoList)
        // The request is sent as a JSON string of orderId plus the list.
        val json = Gson().toJson(entity, UploadViedeRequestEntity::class.java)
        // On success it opens the done screen and closes this one. HTTP and server errors are
        // passed to showError, and an expired token leads to reLogin.
        autoConfigDataSource.uploadVideo(json)
            .subscribe(object : HttpRxObserver<String>() {
                override fun onHandleSuccess(t: ApiRespons<String>) {
                    hideLoading()
                    startActivity(UploadDoneActivity::class.java)
                    finish()
                }

                override fun onHttpError(e: MyException) {
                    showError(true, e)
                }

                override fun onServerError(e: ApiException) {
                    showError(true, e)
                }

                override fun onTokenClose() {
                    reLogin(true)
                }

            })
    }

    /**
     * Back is confirmed first. Choosing to interrupt runs the default back handling, and the
     * uploads are then cancelled in onDestroy.
     */
    override fun onBackPressed() {
        customSmallDialog = CustomSmallDialogNew(
            this@UploadVideoListActivity,
            "中断考试",
            "中断考试后，您可以从主页底部“考级历史”菜单内继续完成考试。",
            "中断考试",
            "取消",
            View.OnClickListener {
                super@UploadVideoListActivity.onBackPressed()
                customSmallDialog!!.dismiss()
            },
            View.OnClickListener {
                customSmallDialog!!.dismiss()
            }
        )
        customSmallDialog!!.show()
    }

    override fun onDestroy() {
        for (task in tasks) {
            // Each task is cancelled. Its parts are kept, so the upload can resume from the
            // checkpoint later.
            if (!task.isCanceled) {
                task.cancel()
            }
        }
        super.onDestroy()
    }
}
