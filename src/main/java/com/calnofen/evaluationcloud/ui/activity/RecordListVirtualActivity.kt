/*
 * Guides the user through recording one video per tune for a mock exam and then paying for the
 * exam order. initParams reads the order request JSON and the tune array from the launch bundle,
 * and initView lists the tunes. Each recording comes back through onActivityResult and is stored
 * on its tune. The next button opens a notice dialog. Its confirm button uploads the user picture,
 * and the certificate picture if one is set, to OSS in turn, tracked by uploadIndex, then creates
 * the order and shows the pay dialog. Alipay results return through mHandler and WeChat results
 * through a broadcast, and both end by opening RecordListActivity with orderId.
 */
package com.calnofen.evaluationcloud.ui.activity

import com.calnofen.evaluationcloud.ui.camera.videorecord.CameraActivity
import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest
import com.alibaba.sdk.android.oss.model.ResumableUploadResult
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calnofen.evaluationcloud.MyBaseActivity
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.TheApplication
import com.calnofen.evaluationcloud.api.HttpRxObserver
import com.calnofen.evaluationcloud.config.Config
import com.calnofen.evaluationcloud.ui.adapter.TuneAdapter
import com.calnofen.evaluationcloud.ui.pojo.AliPayOrderDataEntity
import com.calnofen.evaluationcloud.ui.pojo.AliPayResultEntity
import com.calnofen.evaluationcloud.ui.pojo.CreateOrderRequestEntity
import com.calnofen.evaluationcloud.ui.pojo.CreateOrderResEntity
import com.calnofen.evaluationcloud.ui.pojo.ExamTuneEntity
import com.calnofen.evaluationcloud.ui.pojo.PayResultEntity
import com.calnofen.evaluationcloud.ui.pojo.TuneEntity
import com.calnofen.evaluationcloud.ui.pojo.WechatPayResEntity
import com.calnofen.evaluationcloud.ui.weight.dialog.CustomNewDialog
import com.calnofen.evaluationcloud.ui.weight.dialog.PayDialog
import com.calnofen.evaluationcloud.util.VideoUtils
import com.elrorio.framework.ApiRespons
import com.elrorio.framework.exception.ApiException
import com.elrorio.framework.exception.MyException
import com.elrorio.framework.util.TimeUtils
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.greenrobot.eventbus.EventBus

import java.io.File

class RecordListVirtualActivity : MyBaseActivity(), View.OnClickListener {
    /**
     * initView and every loop dereference this with !!, so it must already be filled from the
     * bundle key "tuns" when they run.
     */
    var examTunes: Array<ExamTuneEntity>? = null
    /**
     * Kept as raw JSON so that each upload attempt can parse a fresh request from it.
     */
    var orderInfo = ""
    var tuneAdapter: TuneAdapter? = null
    var customDialog: CustomNewDialog? = null
    /**
     * Marks Alipay result messages; mHandler ignores messages with any other what value.
     */
    private val SDK_PAY_FLAG = 1
    /**
     * Empty until createOrder succeeds. Once it is set, the confirm button goes straight to the
     * pay dialog and skips both the upload and order creation.
     */
    var orderId = ""
    /**
     * A value of 0 means the user picture and 1 means the certificate picture. It chooses both the
     * local path that uploadToOss sends and the field that onSuccess overwrites with the returned
     * location.
     */
    private var uploadIndex = 0
    var createOrderReqEntity: CreateOrderRequestEntity? = null
    /**
     * Sent to CameraActivity as "tuneId"; the same value comes back in the result and picks which
     * tune receives the recording.
     */
    var curId = ""
    var payDialog: PayDialog? = null
    var myBroadcastReceiver: MyBoradCastReciver? = null
    /**
     * Used both as the receiver's filter action and as the value handed to the application object
     * before WeChat pay starts.
     */
    var ACTION_WECHATPAY = "WECHATPAYOK_VIRTUAL"
    /**
     * Inner, so it can read orderId and finish this activity when the WeChat action arrives.
     */
    inner class MyBoradCastReciver: BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {


            if (intent.action.equals(ACTION_WECHATPAY)){

                val bundle = Bundle()
                // The same three EventBus posts, followed by opening RecordListActivity with
                // orderId and finishing, also run on Alipay success in mHandler.
                EventBus.getDefault().post("finishStudentInfo")
                EventBus.getDefault().post("finishExamInfo")
                EventBus.getDefault().post("finishApply")
                bundle.putString("orderId", orderId)
                startActivity(RecordListActivity::class.java,bundle)
                finish()

            }

        }
    }
    override fun bindLayout(): Int {

        // The receiver is registered here and unregistered in onDestroy. RECEIVER_NOT_EXPORTED
        // stops broadcasts sent by other apps from reaching it.
        var intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_WECHATPAY)
        myBroadcastReceiver = MyBoradCastReciver()
        ContextCompat.registerReceiver(this, myBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        return R.layout.activity_record_list
    }

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_title).text = "模拟考试"
        // Recording sets curId before starting the camera, because CameraActivity receives that
        // id. Playing dereferences tune with !!, so it expects the row to have a recording
        // already.
        val listener = object : TuneAdapter.OnRecordOrPalyListener {
            override fun onReord(examTuneEntity: ExamTuneEntity) {
                curId = examTuneEntity.id
                toRecord(examTuneEntity)
            }

            override fun onPaly(examTuneEntity: ExamTuneEntity) {
                toPlay(examTuneEntity.tune!!.localPath)
            }
        }
        // toList copies the array into a new list but keeps the same ExamTuneEntity objects.
        // Changes made later through examTunes therefore show up once notifyDataSetChanged is
        // called.
        tuneAdapter = TuneAdapter(R.layout.item_tune, listener, examTunes!!.toList())
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler).adapter = tuneAdapter
        findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
        findViewById<TextView>(R.id.btn_next).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)

    }

    override fun initParams(bundle: Bundle?) {
        // The bundle must carry "examInfo"; if it does not, the !! throws.
        orderInfo = bundle?.getString("examInfo")!!
        createOrderReqEntity =
            Gson().fromJson(orderInfo, object : TypeToken<CreateOrderRequestEntity>() {}.type)
        // The cast yields null when "tuns" is absent, and initView's !! then fails.
        examTunes = bundle?.getSerializable("tuns") as Array<ExamTuneEntity>?

    }

    /**
     * CameraActivity starts only after storage, camera and audio permissions are all granted. The
     * tune's mask is passed along with its id.
     */
    fun toRecord(examTuneEntity: ExamTuneEntity) {
        requestPermissions(object : OnPermissionGranted {
            override fun onAllGranted() {
                val intent = Intent(
                    this@RecordListVirtualActivity,
                    CameraActivity::class.java
                )
                intent.putExtra("tuneId", curId)
                intent.putExtra("mask", examTuneEntity.mask)
                startActivityForResult(intent, CameraActivity.REQUEST_CODE_FOR_RECORD_VIDEO)
            }
        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
                , Manifest.permission.RECORD_AUDIO
        )


    }

    /**
     * Opens the recorded file in an external video player. From Android N on, the file is shared
     * as a FileProvider content URI whose authority is the package name plus ".provider", and this
     * has to match a declared provider. Older versions use a plain file URI.
     */
    fun toPlay(path: String?) {
        var file: File = File(path)
        var intent: Intent = Intent(Intent.ACTION_VIEW)
        var authority: String = "$packageName.provider"
        var contebtUri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            contebtUri = FileProvider.getUriForFile(
                this@RecordListVirtualActivity,
                authority,
                file
            )
        } else
            contebtUri = Uri.fromFile(file)
        // These addFlags calls add to the read flag that setFlags already set on N and later, so
        // the viewer is granted both read and write access to the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.setDataAndType(contebtUri, "video/mp4")//这里指定播放格式
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is the recorder started in toRecord. SUCCEED means a video was saved and
        // FAILED means recording failed.
        if (requestCode == CameraActivity.REQUEST_CODE_FOR_RECORD_VIDEO) {
            if (resultCode == CameraActivity.RESULT_CODE_FOR_RECORD_VIDEO_SUCCEED) {
                val filePath = data!!.getStringExtra("filePath")
                val tuneId = data!!.getStringExtra("tuneId")
                var picPath = data!!.getStringExtra("picPath")
                // The timestamp is the moment the result is handled, not the moment recording
                // started.
                val time = TimeUtils.millis2String(
                    System.currentTimeMillis(),
                    "yyyy.MM.dd HH:mm:ss"
                )
                // An empty or missing filePath leaves every tune unchanged.
                if (!TextUtils.isEmpty(filePath)) {
                    val dur = VideoUtils.getLocalVideoDuration(filePath)
                    // Only the tune whose id equals the returned tuneId is changed. For example,
                    // with ids "a" and "b" and a returned tuneId of "b", only index 1 gets the new
                    // TuneEntity and its recordingCode goes from 0 to 1.
                    for (i in 0..examTunes!!.size - 1) {
                        if (examTunes!!.get(i).id.equals(tuneId)) {
                            examTunes!!.get(i).tune = TuneEntity(
                                filePath, time,
                                dur, picPath
                            )
                            // Counts recordings for this tune; only the dialog's "重新模拟" button
                            // resets it to 0.
                            examTunes!![i].recordingCode ++
                        }
                    }
                    tuneAdapter!!.notifyDataSetChanged()

                }
            } else if (resultCode == CameraActivity.RESULT_CODE_FOR_RECORD_VIDEO_FAILED) {
                Toast.makeText(this, "录制失败，请重试", Toast.LENGTH_SHORT).show()
            }
        }

    }


    override fun onDestroy() {
        unregisterReceiver(myBroadcastReceiver)
        super.onDestroy()
    }

    /**
     * This screen needs no extra start-up work; all of its setup happens in initParams, bindLayout
     * and initView.
     */
    override fun doBusiness(mContext: Context?) {}
    override fun onClick(v: View?) {
        if (v?.id == R.id.btn_next) {
            exam()


        } else if (v?.id == R.id.iv_back) {


            onBackPressed()
        }
    }


    /**
     * Each press of the next button builds and shows a new notice dialog, and that dialog is
     * stored in customDialog so createOrder can dismiss it.
     */
    fun exam() {
        val confirm = View.OnClickListener {

            if (!orderId.equals("")) {
                showPayDialog(orderId)
            } else {
                // Each attempt starts again from the local photos that an earlier one replaced.
                createOrderReqEntity =
                    Gson().fromJson(orderInfo, object : TypeToken<CreateOrderRequestEntity>() {}.type)
                uploadIndex = 0
                uploadToOss()
            }
        }
        // Clears every recording and its count but leaves orderId as it is, so an order that
        // already exists is still reused by a later confirm.
        val cancle = View.OnClickListener {
            for (i in 0..examTunes!!.size - 1) {
                examTunes!![i].tune = null
                examTunes!![i].recordingCode = 0

            }
            tuneAdapter!!.notifyDataSetChanged()
            customDialog!!.dismiss()
        }
        customDialog = CustomNewDialog(
            context = context, title = "注意事项", content =
            "为了您能够更好的完成在线考评活动，请仔细阅读以下注意事项：",
            content1 = getString(R.string.notice),
            buttonConfirm = "支付", buttonCancle = "重新模拟",
            onConfirmListener = confirm, onCancleListener = cancle
        )
        customDialog!!.show()
    }

    fun uploadToOss() {
        showLoading()
        // The directory is created before the request because the resumable upload is given this
        // path as its record directory.
        var file = File("/mnt/sdcard/EvaluationCloud/oss_record/")
        if (!file.exists()) {
            file.mkdirs()
        }
        // With index 0 this reads the user picture and with index 1 the certificate picture; at
        // this point both fields hold local paths.
        var path = if(uploadIndex==0) createOrderReqEntity!!.createUserDto.pictureUrl else createOrderReqEntity!!.createGradeDto.certificatePicUrl
        // The object key is a fixed prefix followed by the local path, and the same path is the
        // file that gets uploaded.
        val resumableUploadRequest = ResumableUploadRequest(
            Config.OSSBUCKET_IMAGE,
            "测试/" + path, path,
            "/mnt/sdcard/EvaluationCloud/oss_record/"
        )
        // With false, cancelling leaves the upload's recorded progress in place instead of
        // deleting it.
        resumableUploadRequest.setDeleteUploadOnCancelling(false)
        TheApplication.getInstance().getOss()
            .asyncResumableUpload(
                resumableUploadRequest,
                object : OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult> {
                    override fun onSuccess(
                        request: ResumableUploadRequest?,
                        result: ResumableUploadResult
                    ) {
                        val location = result.getLocation()
                        // For example, when certificatePicUrl is "", the user picture is uploaded
                        // and the order is created at once. Otherwise index becomes 1, the
                        // certificate is uploaded, and createOrder runs after that second success.
                        when(uploadIndex){
                            0->{
                                createOrderReqEntity!!.createUserDto.pictureUrl = location
                                if(createOrderReqEntity!!.createGradeDto.certificatePicUrl.equals("")){
                                    createOrder()
                                }else{
                                    uploadIndex ++
                                    uploadToOss()
                                }
                            }
                            1->{
                                createOrderReqEntity!!.createGradeDto.certificatePicUrl = location
                                createOrder()

                            }
                        }
                    }

                    // Either exception may be null, depending on whether the failure was local or on the server
                    override fun onFailure(
                        request: ResumableUploadRequest?, clientExcepion: ClientException?,
                        serviceException: ServiceException?
                    ) {
                        // Any failure restarts the whole sequence at the user picture on the next
                        // attempt. This runs on an upload thread, so the message is shown from the
                        // main thread.
                        uploadIndex = 0
                        runOnUiThread {
                            hideLoading()
                            showMsg("照片上传失败，请重试")
                        }
                    }
                })

    }
    /**
     * Sends the request with any uploaded locations swapped in for the local paths. On success it
     * stores orderId, clears each tune's recording while leaving recordingCode as is, closes the
     * notice dialog and opens the pay dialog.
     */
    fun createOrder() {
        var json = Gson().toJson(createOrderReqEntity)
        Log.e("tag", json)
        autoConfigDataSource.createOrder(json)
            .subscribe(object : HttpRxObserver<CreateOrderResEntity>() {
                override fun onHandleSuccess(t: ApiRespons<CreateOrderResEntity>?) {
                    hideLoading()
                    var createOrderResEntity = t!!.data
                    for (i in 0..examTunes!!.size - 1) {
                        examTunes!![i].tune = null
                    }
                    customDialog!!.dismiss()
                    orderId = createOrderResEntity.orderId
                    showPayDialog(createOrderResEntity.orderId)
                }

                override fun onHttpError(e: MyException?) {
                    showError(true, e)

                }

                override fun onServerError(e: ApiException?) {
                    showError(true, e)
                }

                // Passes false to reLogin here, while both payment requests pass true.
                override fun onTokenClose() {
                    reLogin(false)
                }
            })
    }

    /**
     * The first listener pays with Alipay and the second with WeChat. Each one starts its request
     * and then dismisses the dialog.
     */
    fun showPayDialog(orderId: String) {
        payDialog = PayDialog(this, View.OnClickListener {
            getAlipayInfo(orderId!!)
            payDialog!!.dismiss()
        }, View.OnClickListener {
            getWechatPayInfo(orderId!!)
            payDialog!!.dismiss()
        })
        payDialog!!.show()
    }

    /**
     * Fetches the signed order string from the server. payV2 blocks while the Alipay flow runs, so
     * it runs on a new thread, and its result map is posted to mHandler under SDK_PAY_FLAG.
     */
    fun getAlipayInfo(orderId: String) {
        showLoading()
        autoConfigDataSource.getAliPayInfo(orderId)
            .subscribe(object : HttpRxObserver<AliPayOrderDataEntity>() {
                override fun onHandleSuccess(t: ApiRespons<AliPayOrderDataEntity>?) {
                    hideLoading()
                    payDialog!!.dismiss()
                    var orderData = t!!.data.orderData

                    val payRunnable = Runnable {
                        val payTask = PayTask(this@RecordListVirtualActivity)
                        val result = payTask.payV2(orderData, true)
                        val msg = Message()
                        msg.what = SDK_PAY_FLAG
                        msg.obj = result


                        mHandler.sendMessage(msg)
                    }
                    val thread = Thread(payRunnable)
                    thread.start()

                }

                override fun onHttpError(e: MyException?) {
                    showError(true, e)
                }

                override fun onServerError(e: ApiException?) {
                    showError(true, e)
                }

                override fun onTokenClose() {
                    reLogin(true)
                }
            })
    }

    fun getWechatPayInfo(orderId: String) {
        var theApp = TheApplication.getInstance()
        // Hands the action name to the application object before the request, so that the action
        // is known when the WeChat payment outcome arrives.
        theApp.setACTION_WECHATPAY(ACTION_WECHATPAY)
        showLoading()
        autoConfigDataSource.getWechatPayInfo(orderId)
            .subscribe(object : HttpRxObserver<WechatPayResEntity>() {
                override fun onHandleSuccess(t: ApiRespons<WechatPayResEntity>?) {
                    hideLoading()
                    var wechatPayResEntity = t!!.data
                    payDialog!!.dismiss()
                    var api = WXAPIFactory.createWXAPI(
                        this@RecordListVirtualActivity,
                        Config.WEICHATID
                    )
                    api.registerApp(Config.WEICHATID)
                    // Without the WeChat app installed, the user only sees a toast and no payment
                    // request is sent.
                    if (!api.isWXAppInstalled) {
                        Toast.makeText(
                            this@RecordListVirtualActivity,
                            "请先安装微信客户端！",
                            Toast.LENGTH_LONG
                        )
                            .show();
                        return
                    }

                    // The server supplies the partner id, prepay id, nonce, timestamp and
                    // signature, while the app id and the fixed package value come from this code.
                    // Sending the request does not report success; success is handled by the
                    // broadcast receiver.
                    var wechatPayReq = PayReq()
                    wechatPayReq.appId = Config.WEICHATID
                    //上面的appId就是我们创建的微信应用里面有的
                    wechatPayReq.partnerId = wechatPayResEntity.partnerid
                    //后台返回给你的partnerId
                    wechatPayReq.prepayId = wechatPayResEntity.prepayid
                    //后台返回给你的prepayId
                    wechatPayReq.packageValue = "Sign=WXPay"
                    wechatPayReq.nonceStr = wechatPayResEntity.noncestr
                    wechatPayReq.timeStamp = wechatPayResEntity.timestamp
                    wechatPayReq.sign = wechatPayResEntity.sign
                    api.sendReq(wechatPayReq)
                }

                override fun onHttpError(e: MyException?) {
                    showError(true, e)
                }

                override fun onServerError(e: ApiException?) {
                    showError(true, e)
                }

                override fun onTokenClose() {
                    reLogin(true)
                }
            })
    }

    /**
     * Created with the no-argument constructor while the activity is being built, so it handles
     * messages on the thread that built the activity, even though the pay thread posts them.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == SDK_PAY_FLAG) {
                var payResultEntity = PayResultEntity(msg.obj as Map<String?, String?>)
                var result: String = payResultEntity.getResult()
                var resultStatus = payResultEntity.getResultStatus()
                // Only a resultStatus of "9000" counts as success. Any exception while parsing the
                // result string also shows the failure toast, so a malformed result is handled the
                // same way as a failed payment.
                try {
                    var aliPayResultEntity: AliPayResultEntity =
                        Gson().fromJson(result, AliPayResultEntity::class.java)

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {

                        val bundle = Bundle()
                        EventBus.getDefault().post("finishStudentInfo")
                        EventBus.getDefault().post("finishExamInfo")
                        EventBus.getDefault().post("finishApply")
                        bundle.putString("orderId", orderId)
                        startActivity(RecordListActivity::class.java,bundle)
                        finish()
                    } else {
                        Toast.makeText(
                            this@RecordListVirtualActivity,
                            "支付失败",
                            Toast.LENGTH_SHORT
                        ).show()

                    }
                } catch (e: Exception) {
                    Toast.makeText(this@RecordListVirtualActivity, "支付失败", Toast.LENGTH_SHORT).show()


                }


            }
        }
    }

    /**
     * Leaving this screen, whether by the back key or iv_back, always opens ExamApplyActivity and
     * finishes this activity instead of returning to the previous screen.
     */
    override fun onBackPressed() {
        startActivity(ExamApplyActivity::class.java);
        finish()
    }
}
