/*
 * Shows the tunes of one exam order, lets the user record a video for each through CameraActivity
 * and play back recorded ones, then hands the order on to UploadVideoListActivity. getTunesCount
 * loads the tunes from the server and restores each saved recording from SpUtils by tune id.
 * onActivityResult attaches a new recording to its tune, saves its JSON locally and reports it
 * through changeStatus. The upload button is enabled once the count in recordedIds equals the
 * number of tunes. chegeState checks the network, calls changeState and moves on with examTunes.
 */
package com.calnofen.evaluationcloud.ui.activity

import com.calnofen.evaluationcloud.ui.camera.videorecord.CameraActivity
import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.calnofen.evaluationcloud.MyBaseActivity
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.api.HttpRxObserver
import com.calnofen.evaluationcloud.storage.SpUtils
import com.calnofen.evaluationcloud.ui.adapter.TuneAdapter
import com.calnofen.evaluationcloud.ui.pojo.ExamTuneEntity
import com.calnofen.evaluationcloud.ui.pojo.TuneEntity
import com.calnofen.evaluationcloud.ui.weight.dialog.CustomSmallDialog
import com.calnofen.evaluationcloud.ui.weight.dialog.CustomSmallDialogNew
import com.calnofen.evaluationcloud.util.VideoUtils
import com.elrorio.framework.ApiRespons
import com.elrorio.framework.exception.ApiException
import com.elrorio.framework.exception.MyException
import com.elrorio.framework.util.DeviceUtils
import com.elrorio.framework.util.FileUtils
import com.elrorio.framework.util.TimeUtils

import kotlinx.android.synthetic.main.activity_record_list.*

import java.io.File

class RecordListActivity : MyBaseActivity(), View.OnClickListener {
    /**
     * Null until getTunesCount succeeds. onActivityResult dereferences it with !!.
     */
    var tuneAdapter: TuneAdapter? = null
    /**
     * Read from the launching bundle in initParams. It is sent with getTunesCount and with
     * changeState.
     */
    var orderId: String = ""
    /**
     * Cleared and refilled on each successful load. Its size is the count recordedIds must reach
     * before upload is enabled, and the whole list is passed to the upload screen.
     */
    var examTunes: ArrayList<ExamTuneEntity> = ArrayList()
    /**
     * Id of the tune whose record button was last pressed. toRecord sends this field to the camera
     * as tuneId, not its argument's id, so onReord sets it before calling toRecord.
     */
    var curId:String=""
    /**
     * onActivityResult adds an id only if it is absent, so a re-recorded tune is not counted twice
     * there.
     */
    var recordedIds:ArrayList<String> = ArrayList()  //录制了视频的id
    var tunes:ArrayList<TuneEntity> = ArrayList()

    override fun bindLayout(): Int {
        return R.layout.activity_record_list
    }

    override fun initView(savedInstanceState: Bundle?) {
        tv_title.text = "视频录制"
        // The button starts disabled with the shape_btn background. It switches to shape_btn1 when
        // it is enabled.
        btn_next.isEnabled=false
        btn_next.text = "视频上传"
        btn_next.setBackgroundResource(R.drawable.shape_btn)
        btn_next.setOnClickListener(this)
        iv_back.setOnClickListener(this)
        // Starts the server load that builds the list and may enable the button at once.
        getTunesCount()
    }

    override fun doBusiness(mContext: Context) {

    }

    override fun initParams(bundle: Bundle?) {
        // Both !! throw if the activity was started without a bundle or without an orderId string.
        orderId = bundle!!.getString("orderId")!!
    }

    /**
     * Asks for storage, camera and microphone permissions. The camera screen starts only when all
     * four are granted, and its result returns to onActivityResult.
     */
    fun toRecord(examTuneEntity: ExamTuneEntity) {
        requestPermissions(object : OnPermissionGranted {
            override fun onAllGranted() {

                val intent = Intent(this@RecordListActivity, CameraActivity::class.java)
                intent.putExtra("tuneId", curId)
                intent.putExtra("mask",examTuneEntity.mask)
                startActivityForResult(intent, CameraActivity.REQUEST_CODE_FOR_RECORD_VIDEO)
            }

        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Opens the recorded file in an external video player as "video/mp4".
     */
    fun toPlay(path: String) {
        val file = File(path)

        val intent = Intent(Intent.ACTION_VIEW)
        val data: Uri

        //判断版本是否在7.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            data = FileProvider.getUriForFile(this, packageName + ".provider", file)
        } else {
            data = Uri.fromFile(file)
        }
        //对目标应用临时授权该Uri所代表的文件
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.setDataAndType(data, "video/mp4")
        startActivity(intent)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code matches toRecord. The recorder returns SUCCEED with filePath, tuneId
        // and picPath, or FAILED.
        if (requestCode == CameraActivity.REQUEST_CODE_FOR_RECORD_VIDEO) {

            if (resultCode == CameraActivity.RESULT_CODE_FOR_RECORD_VIDEO_SUCCEED) {
                // A success result is assumed to carry extras. A null intent throws here.
                val filePath = data!!.getStringExtra("filePath")
                val resultTuneId = data.getStringExtra("tuneId")
                val picPath = data.getStringExtra("picPath")

                val recordTime = TimeUtils.millis2String(System.currentTimeMillis(), "yyyy.MM.dd HH:mm:ss")
                if (!filePath.isNullOrEmpty()) {
                    val localVideoDuration = VideoUtils.getLocalVideoDuration(filePath)

                    // Every tune whose id matches resultTuneId gets a new TuneEntity. The entity
                    // holds the path, the time, the duration and the cover picture.
                    for(i in examTunes.indices){
                        if(examTunes[i].id == resultTuneId){
                            val tune = TuneEntity(filePath,recordTime,localVideoDuration,picPath)
                            examTunes[i].tune = tune
                            // Rises on every recording of this tune, including re-recordings.
                            examTunes[i].recordingCode++
                            if(!recordedIds.contains(resultTuneId)){
                                recordedIds.add(resultTuneId)
                            }
                            // This JSON is what getTunesCount parses back later, so a recording
                            // survives leaving the screen.
                            val json = Gson().toJson(tune)
                            saveTunesInfo(resultTuneId,json)
                        }
                    }

                    // The adapter was built from a copy of the list made by toList. That copy
                    // holds the same entry objects, so the changed tune fields show after this
                    // refresh.
                    tuneAdapter!!.notifyDataSetChanged()
                    // With 3 tunes, the first recording of the third distinct tune makes the count
                    // 3 and enables upload. Re-recording an already counted tune changes nothing.
                    if (recordedIds.size == examTunes.size) {
                        btn_next.isEnabled = true
                        btn_next.setBackgroundResource(R.drawable.shape_btn1)
                    }
                }
            } else if (resultCode == CameraActivity.RESULT_CODE_FOR_RECORD_VIDEO_FAILED) {
                // A failed recording only shows a message. No tune or count changes.
                Toast.makeText(this, "录制失败，请重试", Toast.LENGTH_SHORT)
                    .show()            }
        }
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_next -> {
                chegeState()
            }
            R.id.iv_back -> {
                // The back icon shows the same interrupt dialog as onBackPressed. Confirming
                // finishes the activity.
                customSmallDialog = CustomSmallDialogNew(this, "中断考试", "中断考试后，您可以从主页底部“考级历史”菜单内继续完成考试。", "中断考试", "取消", View.OnClickListener {
                    finish()
                    customSmallDialog!!.dismiss()
                }, View.OnClickListener {
                    customSmallDialog!!.dismiss()
                })
                customSmallDialog!!.show()
            }
        }
    }

    fun getTunesCount() {
        showLoading()
        autoConfigDataSource.getTunesCount(orderId).subscribe(object :
            HttpRxObserver<ArrayList<ExamTuneEntity>>() {
            override fun onHandleSuccess(t: ApiRespons<ArrayList<ExamTuneEntity>>?) {
                hideLoading()
                val list: ArrayList<ExamTuneEntity> = t!!.data
                examTunes.clear()
                for(i in list.indices){
                    // Saved JSON for this tune, written earlier by saveTunesInfo. It is null or
                    // empty when the tune was never recorded.
                    val orderTune = SpUtils.getOrderTune(list[i].id)
                    if(!orderTune.isNullOrEmpty()){
                        try {
                            // The id counts as recorded only once the saved JSON parses, so an
                            // unreadable record leaves the tune to be recorded again.
                            val tune = Gson().fromJson(orderTune, TuneEntity::class.java)
                            list[i].tune = tune
                            recordedIds.add(list[i].id)
                        }catch (e:Exception){

                        }

                    }

                }
                examTunes.addAll(list)
                // onReord sets curId and then launches the camera. onPaly needs the entry to hold
                // a tune, or the !! throws.
                tuneAdapter = TuneAdapter(R.layout.item_tune,object:TuneAdapter.OnRecordOrPalyListener{
                    override fun onReord(examTuneEntity: ExamTuneEntity) {
                        curId = examTuneEntity.id
                        toRecord(examTuneEntity)
                    }
                    override fun onPaly(examTuneEntity:ExamTuneEntity) {
                       val tune = examTuneEntity.tune
                        toPlay(tune!!.localPath)
                    }
                },examTunes.toList())
                val ll = LinearLayoutManager(this@RecordListActivity)
                recycler.adapter = tuneAdapter
                recycler.layoutManager = ll
                // Enables upload at once if every tune was restored. An empty list also enables
                // it, since 0 equals 0.
                if(recordedIds.size == examTunes.size){
                    btn_next.isEnabled=true
                    btn_next.setBackgroundResource(R.drawable.shape_btn1)
                }




            }

            override fun onHttpError(e: MyException) {
                showError(true, e)
            }

            override fun onServerError(e: ApiException) {
                showError(true, e)
            }

            // An expired token sends the user to log in again.
            override fun onTokenClose() {
                reLogin(true)
            }

        })
    }

    //存储数据到sharePreference
    fun saveTunesInfo(tuneId:String,tuneLocalData:String){
        // The local save happens before the server call. A failed server call does not undo it.
        SpUtils.saveOrderTune(tuneId,tuneLocalData)
        changeStatus(tuneId)
    }

    /**
     * Reports a recorded tune to the server with addTunesCount. On success it only hides the
     * loading view, and the returned list is not used.
     */
    fun changeStatus(tuneId: String){
        showLoading()
        autoConfigDataSource.addTunesCount(tuneId).subscribe(object :
            HttpRxObserver<ArrayList<ExamTuneEntity>>() {
            override fun onHandleSuccess(t: ApiRespons<ArrayList<ExamTuneEntity>>) {
                hideLoading()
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
     * Branches on the value from DeviceUtils.getCurrentNetWork. 0 shows the no-connection dialog,
     * 1 asks for confirmation with the mobile-data warning, and 2 uploads without asking. Any
     * other value does nothing.
     */
    fun chegeState() {
        when (DeviceUtils.getCurrentNetWork(this)) {
            0 -> {
                customDialog =
                    CustomSmallDialog(this, "网络未连接", "检测到当前无网络连接，请检查设置", "知道了", View.OnClickListener {
                        customDialog!!.dismiss()
                    })
                customDialog!!.show()
            }

            1 -> {
                var value = 0L
                for(examTuneEntity in examTunes){
                    val tune = examTuneEntity.tune
                    // Adds up the file sizes in bytes. Every entry must hold a tune here, or the
                    // !! throws.
                    value+=FileUtils.getFileLength(tune!!.localPath)
                }
                // Bytes are converted to whole megabytes with the fraction dropped: 5,767,168
                // bytes is 5.5 MB and shows as "5M". Totals of 1M or less show as "1M".
                val size = if(value<=1024*1024) {
                    "1M"
                }else{
                    (value/1024.0f/1024.0f).toInt().toString()+ "M"
                }
                customDialog = CustomSmallDialog(this, "使用移动网络上传", "上传考级视频可能消耗$size" +
                        "流量，\n是否继续上传？", "上传", "取消", View.OnClickListener {
                    showLoading()
                    // The order state changes on the server before the upload screen opens. On
                    // failure the user stays here.
                    autoConfigDataSource.changeState(orderId).subscribe(object : HttpRxObserver<String>() {
                        override fun onHandleSuccess(t: ApiRespons<String>) {
                            hideLoading()
                            val bundle = Bundle()
                            bundle.putString("orderId", orderId)
                            // examTunes goes in as a Serializable ArrayList, so its entries must
                            // be serializable too.
                            bundle.putSerializable("tunes", examTunes)
                            startActivity(UploadVideoListActivity::class.java, bundle)
                            // Finishing this screen means pressing back on the upload screen does
                            // not return to it.
                            finish()
                            customDialog!!.dismiss()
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
                }, View.OnClickListener {
                    customDialog!!.dismiss()
                })
                customDialog!!.show()

            }

            2 -> {
                showLoading()

                // Same as the confirmed path in case 1, without a dialog to dismiss.
                autoConfigDataSource.changeState(orderId).subscribe(object : HttpRxObserver<String>() {
                    override fun onHandleSuccess(t: ApiRespons<String>) {
                        hideLoading()
                        val bundle = Bundle()
                        bundle.putString("orderId", orderId)
                        bundle.putSerializable("tunes", examTunes)
                        startActivity(UploadVideoListActivity::class.java, bundle)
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
        }


    }
    /**
     * Both dialogs are rebuilt each time they are shown. Their click handlers read these fields at
     * click time through !!.
     */
    var customDialog: CustomSmallDialog? = null
    var customSmallDialog: CustomSmallDialogNew? = null
    override fun onBackPressed() {
        customSmallDialog = CustomSmallDialogNew(this, "中断考试", "中断考试后，您可以从主页底部“考级历史”菜单内继续完成考试。", "中断考试", "取消", View.OnClickListener {
            // Inside the lambda, super still refers to the activity's superclass, so confirming
            // performs the normal back action. Cancel only closes the dialog.
            super.onBackPressed()
            customSmallDialog!!.dismiss()
        }, View.OnClickListener {
            customSmallDialog!!.dismiss()
        })
        customSmallDialog!!.show()

    }
}
