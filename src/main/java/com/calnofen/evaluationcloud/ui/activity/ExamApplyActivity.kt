/*
 * Collects a student's details and an exam's details, both delivered by broadcast from the two
 * picker screens, and turns them into a paid exam order. The receiver registered in bindLayout
 * fills studentInfoEntity or examInfoEntity, and each show method enables the pay button only once
 * the other entity is already present. Pressing pay opens a notice dialog. Its pay branch chains
 * uploadToOss (student photo, then certificate if one is set) into createOrder and showPayDialog,
 * and its mock-exam branch serializes the data and opens the virtual exam screen. Payment success
 * arrives either through mHandler for Alipay or through the WeChat broadcast, and both paths post
 * finish events to the picker screens and open the record list with orderId.
 */
package com.calnofen.evaluationcloud.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest
import com.alibaba.sdk.android.oss.model.ResumableUploadResult
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.calnofen.evaluationcloud.MyBaseActivity
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.TheApplication
import com.calnofen.evaluationcloud.api.HttpRxObserver
import com.calnofen.evaluationcloud.config.Config
import com.calnofen.evaluationcloud.ui.pojo.AliPayOrderDataEntity
import com.calnofen.evaluationcloud.ui.pojo.AliPayResultEntity
import com.calnofen.evaluationcloud.ui.pojo.CreateOrderEntity
import com.calnofen.evaluationcloud.ui.pojo.CreateOrderRequestEntity
import com.calnofen.evaluationcloud.ui.pojo.CreateOrderResEntity
import com.calnofen.evaluationcloud.ui.pojo.ExamInfoEntity
import com.calnofen.evaluationcloud.ui.pojo.ExamInfoRequestEntity
import com.calnofen.evaluationcloud.ui.pojo.ExamTuneEntity
import com.calnofen.evaluationcloud.ui.pojo.PayResultEntity
import com.calnofen.evaluationcloud.ui.pojo.StudentInfoEntity
import com.calnofen.evaluationcloud.ui.pojo.WechatPayResEntity
import com.calnofen.evaluationcloud.ui.weight.dialog.CustomNewDialog
import com.calnofen.evaluationcloud.ui.weight.dialog.PayDialog
import com.elrorio.framework.ApiRespons
import com.elrorio.framework.exception.ApiException
import com.elrorio.framework.exception.MyException
import com.elrorio.framework.util.ImageLoaderUtil
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.android.synthetic.main.activity_exam_apply.*

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ExamApplyActivity : MyBaseActivity(), View.OnClickListener{

    /**
     * Copies student or exam data out of each ACTION_INFO broadcast into the fields below;
     * registered in bindLayout and unregistered in onDestroy.
     */
    var receiver: BroadcastReceiver? = null

    /**
     * Holds the dataType extra of the last broadcast: 1 carries student info, 2 carries exam info
     * and tunes, and any other value, including the default 0, changes nothing else.
     */
    var dataType:Int = 0
    var studentInfoEntity: StudentInfoEntity?=null
    var examInfoEntity: ExamInfoEntity?=null
    /**
     * Tunes of the chosen exam, set only by a dataType 2 broadcast; createOrder and toVirtualExam
     * dereference it with !!, and the pay button stays disabled until that broadcast has arrived.
     */
    var examTunes: Array<ExamTuneEntity>?=null
    /**
     * Selects the picture uploadToOss sends: 0 is the student photo, 1 is the certificate picture.
     */
    private var uploadIndex = 0
    /**
     * The what code that links the Alipay worker thread's message to the branch in mHandler.
     */
    private val SDK_PAY_FLAG = 1


    var customDialog: CustomNewDialog? = null
    var payDialog: PayDialog? = null

    val ACTION_INFO = "getInfo"
    /**
     * Also handed to TheApplication in getWechatPayInfo; MyBoradCastReciver reacts to broadcasts
     * with this action.
     */
    var ACTION_WECHATPAY = "WECHATPAYOK_APPLAY"

    var myBroadcastReceiver: MyBoradCastReciver?=null

    /**
     * Empty until createOrder succeeds; once set, a later pay press reopens the pay dialog without
     * uploading again or creating a second order.
     */
    var orderId = ""

    /**
     * Registers both receivers and the EventBus subscriber before returning the layout id, so
     * broadcasts and finish events are handled from the first moment the screen exists.
     */
    override fun bindLayout(): Int {

        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_INFO)
        intentFilter.addAction(ACTION_WECHATPAY)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // An intent without the extra yields 0, which matches neither branch.
                dataType = intent.getIntExtra("dataType",0)
                when(dataType){
                    1->{
                        studentInfoEntity = intent.getParcelableExtra("studentInfo")
                        //显示学生信息
                        showStudentInfoView()
                    }
                    2->{
                        examInfoEntity = intent.getParcelableExtra("examInfo")
                        // The cast admits null when the extra is missing, but an extra of another
                        // type throws ClassCastException here.
                        examTunes = intent.getSerializableExtra("tunes") as Array<ExamTuneEntity>?
                        //显示考级信息
                        showExamInfoView()
                    }
                }

            }
        }
        myBroadcastReceiver= MyBoradCastReciver()
        // Both receivers share one filter, so each WeChat broadcast reaches both; in the first one
        // dataType falls back to 0 and nothing is shown.
        registerAppReceiver(receiver!!,intentFilter)
        registerAppReceiver(myBroadcastReceiver!!, intentFilter);

        // EventBus throws if the same subscriber registers twice, so the check makes repeated
        // calls harmless.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }

        return R.layout.activity_exam_apply
    }

    /**
     * From API 33 a runtime receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED
     * stops other apps from sending to it.
     */
    private fun registerAppReceiver(broadcastReceiver: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(broadcastReceiver, filter)
        }
    }

    override fun doBusiness(mContext: Context?) {

    }

    override fun initView(savedInstanceState: Bundle?) {
        tv_title.text = "考级报名"
        
        const2.setOnClickListener(this)
        const1.setOnClickListener(this)
        iv_back.setOnClickListener(this)
        btn_pay.setOnClickListener(this)
        
    }

    override fun initParams(bundle: Bundle?) {
    }

    /**
     * Fills the student card and requires studentInfoEntity to be non-null. Example: the exam
     * broadcast arrives first and enables nothing; this later call sees examInfoEntity set and
     * enables the pay button.
     */
    fun showStudentInfoView(){
        write.visibility = View.GONE
        intoimg.visibility = View.GONE
        container2.visibility = View.VISIBLE
        tv_name.text = studentInfoEntity!!.name
        // A gender of 0 shows the male label, and every other value shows the female label.
        tv_gender.text = if(studentInfoEntity!!.gender==0) "男" else "女"
        tv_nation.text = studentInfoEntity!!.nation
        tv_county.text = studentInfoEntity!!.nationality
        tv_birthday.text = studentInfoEntity!!.birthday
        // The nationality decides the label for idCard, choosing between the ID-card number label
        // and the passport number label.
        if (studentInfoEntity!!.nationality.equals("中国")){
            tcardi.text="身份证号码:"
        }else{
            tcardi.text="护照号码:"
        }
        tv_cardi.text = studentInfoEntity!!.idCard
        ImageLoaderUtil.getInstance().loadRoundImage(this,studentInfoEntity!!.pictureUrl,iv_photo,16)

        if(examInfoEntity!=null){
            btn_pay.isEnabled =true
            btn_pay.setBackgroundResource(R.drawable.shape_btn1)
        }
    }

    /**
     * Fills the exam card and rebuilds the tune list; like showStudentInfoView, it enables paying
     * only if the student has already been chosen.
     */
    fun showExamInfoView(){
        write1.visibility = View.GONE
        intoimg1.visibility = View.GONE
        tv_scode.visibility = View.VISIBLE

        container4.visibility = View.VISIBLE
        tv_scode.text = "考级码:${examInfoEntity!!.referralCode}"
        tv_commen.text = examInfoEntity!!.committeeName
        tv_subject.text = "${examInfoEntity!!.subjectName}(${examInfoEntity!!.levelName})"
        // Clearing first means a repeated exam broadcast replaces the list instead of appending to
        // it.
        li_tunes.removeAllViews()
        examTunes!!.forEachIndexed { index, it ->
            val tv = TextView(this)
            if(it.name!=null) {
                // Numbering is 1-based; index 0 with name "A" shows "1、A". A tune with a null name
                // still adds an empty row and still uses up a number.
                tv.text = "${index + 1}、${it.name}"
            }
            tv.setTextColor(Color.BLACK)
            li_tunes.addView(tv)
        }
        tv_price.text = "￥${examInfoEntity!!.money}"
        ImageLoaderUtil.getInstance().loadRoundImage(this,examInfoEntity!!.certificatePicUrl,iv_photo1,16)

        if(studentInfoEntity!=null){
            btn_pay.isEnabled =true
            btn_pay.setBackgroundResource(R.drawable.shape_btn1)
        }
    }

    override fun onClick(v: View?) {
        if(v?.id==R.id.const1){
            startActivity(Intent(this,StudentInfoActivity::class.java))
        }else if(v?.id==R.id.const2){
            startActivity(Intent(this,ExamInfoActivity::class.java))
        }else if(v?.id==R.id.iv_back){
            // Tells the student and exam picker screens to close as well, as the back key and both
            // payment-success paths do.
            EventBus.getDefault().post("finishStudentInfo")
            EventBus.getDefault().post("finishExamInfo")
            finish()
        }else if(v?.id==R.id.btn_pay){

            // The notice dialog has a pay button, which starts or resumes the order, and a
            // mock-exam button; both need studentInfoEntity and examInfoEntity, which the enabled
            // pay button guarantees.
            customDialog =  CustomNewDialog(context,"注意事项","为了您能够更好的完成在线考评活动，请仔细阅读以下注意事项：", getString(R.string.notice),"支付","模拟考试",object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    // Copies, so the uploads' locations never replace the local paths kept here.
                    val createOrderEntity = CreateOrderEntity(studentInfoEntity!!.copy(),examInfoEntity!!.copy())
                    if (!orderId.equals("")){
                        showPayDialog(orderId)
                    }else{
                        // Each attempt starts again from the student photo.
                        uploadIndex = 0
                        uploadToOss(createOrderEntity)
                    }
                }
            },object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    // The mock exam only reads the data, so the originals are passed without
                    // copying.
                    val createOrderEntity = CreateOrderEntity(studentInfoEntity!!,examInfoEntity!!)
                    toVirtualExam(createOrderEntity)
                }
            })
            customDialog!!.show()
        }
    }

    /**
     * Builds the same JSON request that createOrder sends, but with the local picture paths, and
     * passes it as the "examInfo" string, with the tunes under the "tuns" key.
     */
    fun toVirtualExam(createOrderEntity: CreateOrderEntity){
        val createGradeDto = createOrderEntity.createGradeDto

        val tunes = arrayListOf<String>()
        examTunes!!.forEach {
            tunes.add(it.id)
        }
        val examInfoRequestEntity = ExamInfoRequestEntity(createGradeDto.certificatePicUrl,createGradeDto.levelId,createGradeDto.money,
            createGradeDto.referralCode,createGradeDto.subjectId,tunes)

        val createOrderRequestEntity = CreateOrderRequestEntity(createOrderEntity.createUserDto,examInfoRequestEntity)

        val body: String = Gson().toJson(createOrderRequestEntity)

        customDialog!!.dismiss()
        val bundle = Bundle()
        bundle.putString("examInfo",body)
        bundle.putSerializable("tuns", examTunes!!)
        startActivity(RecordListVirtualActivity::class.java, bundle)
    }

    /**
     * Uploads one picture per call and calls itself for the next one. With both pictures set,
     * index 0 sends the photo, then onSuccess stores its location, increments to 1 and uploads the
     * certificate, which leads to createOrder; with an empty certificatePicUrl only the photo is
     * sent.
     */
    fun uploadToOss(createOrderEntity: CreateOrderEntity){
        showLoading()
        val file = File("/mnt/sdcard/EvaluationCloud/oss_record/")
        if (!file.exists()) {
            // The resumable upload keeps its progress record in this directory, so the directory
            // must exist before the request is built.
            file.mkdirs()
        }
        // At this point the paths still hold local file paths, because the entity is a fresh copy
        // made when pay was pressed.
        val path = if (uploadIndex == 0) {
            createOrderEntity.createUserDto.pictureUrl
        } else {
            createOrderEntity.createGradeDto.certificatePicUrl
        }
        val uploadFileName = "测试${path}"
        val put = PutObjectRequest(Config.OSSBUCKET_IMAGE, uploadFileName, path)
        val request = ResumableUploadRequest(Config.OSSBUCKET_IMAGE, uploadFileName, path, "/mnt/sdcard/EvaluationCloud/oss_record/")
        request.setDeleteUploadOnCancelling(false)
        TheApplication.getInstance().oss.asyncResumableUpload(request, object : OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult> {

            override fun onFailure(request: ResumableUploadRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                // Reset so a retry starts again from the student photo. This runs on an upload
                // thread, so the message is shown from the main thread.
                uploadIndex = 0
                runOnUiThread {
                    hideLoading()
                    showMsg("照片上传失败，请重试")
                }
            }

            override fun onSuccess(request: ResumableUploadRequest?, result: ResumableUploadResult?) {

                // The returned location replaces the local path in the copy, so the order carries
                // the uploaded picture address.
                val imageUrl: String = result!!.location

                when(uploadIndex){
                    0->{
                        createOrderEntity.createUserDto.pictureUrl = imageUrl

                        // An empty certificate path means there is no certificate to upload, so
                        // the order is created right after the photo.
                        if (createOrderEntity.createGradeDto.certificatePicUrl.equals("")){
                            createOrder(createOrderEntity)
                        }else{
                            uploadIndex++
                            uploadToOss(createOrderEntity)
                        }
                    }
                    1->{
                        createOrderEntity.createGradeDto.certificatePicUrl = imageUrl
                        createOrder(createOrderEntity)
                    }
                }

            }
        })
    }

    /**
     * Sends the order and is reached only after the uploads. On success it closes the notice
     * dialog, keeps the orderId so a later press skips this step, and opens the pay dialog. HTTP
     * or server errors go to showError; an expired token calls reLogin(false).
     */
    fun createOrder(createOrderEntity: CreateOrderEntity){

        val createGradeDto = createOrderEntity.createGradeDto

        val tunes = arrayListOf<String>()
        // The server expects only tune ids, so each tune is reduced to its id, in the original
        // order.
        examTunes!!.forEach {
            tunes.add(it.id)
        }
        val examInfoRequestEntity = ExamInfoRequestEntity(createGradeDto.certificatePicUrl,createGradeDto.levelId,createGradeDto.money,
            createGradeDto.referralCode,createGradeDto.subjectId,tunes)

        val createOrderRequestEntity = CreateOrderRequestEntity(createOrderEntity.createUserDto,examInfoRequestEntity)

        val body: String = Gson().toJson(createOrderRequestEntity)

        autoConfigDataSource.createOrder(body)
            .subscribe(object : HttpRxObserver<CreateOrderResEntity>() {
                override fun onHandleSuccess(t: ApiRespons<CreateOrderResEntity>?) {

                    hideLoading()

                    val data: CreateOrderResEntity = t!!.data

                    customDialog!!.dismiss()

                    orderId = data.orderId

                    showPayDialog(data.orderId)
                }

                override fun onHttpError(e: MyException?) {
                    showError(true, e)
                }

                override fun onServerError(e: ApiException?) {
                    showError(true, e)
                }

                override fun onTokenClose() {
                    reLogin(false)
                }
            })
    }

    /**
     * Offers Alipay or WeChat Pay for an existing order; each button starts its own request and
     * closes the dialog.
     */
    fun showPayDialog(orderId: String){
        payDialog = PayDialog(this,object :View.OnClickListener{
            override fun onClick(p0: View?) {
                getAlipayInfo(orderId)
                payDialog!!.dismiss()
            }
        },object : View.OnClickListener{
            override fun onClick(p0: View?) {
                getWechatPayInfo(orderId)
                payDialog!!.dismiss()
            }
        })
        payDialog!!.show()
    }


    /**
     * Fetches the signed Alipay order string for orderId. PayTask.payV2 blocks until the user
     * finishes, so it runs on a new thread and posts its result map to mHandler; the second
     * argument true lets the SDK show its own loading view.
     */
    fun getAlipayInfo(orderId: String){

        showLoading()

        autoConfigDataSource.getAliPayInfo(orderId)
            .subscribe(object : HttpRxObserver<AliPayOrderDataEntity>() {
                override fun onHandleSuccess(t: ApiRespons<AliPayOrderDataEntity>?) {

                    hideLoading()

                    payDialog!!.dismiss()

                    val orderData = t!!.data.orderData

                    val payRunnable = Runnable {
                        val alipay = PayTask(this@ExamApplyActivity)
                        val result = alipay.payV2(orderData, true)
                        val msg = Message()
                        msg.what = SDK_PAY_FLAG
                        msg.obj = result
                        mHandler.sendMessage(msg)
                    }
                    val payThread = Thread(payRunnable)
                    payThread.start()

                }

                override fun onHttpError(e: MyException?) {
                    showError(true, e)
                }

                override fun onServerError(e: ApiException?) {
                    showError(true, e)
                }

                override fun onTokenClose() {
                    // This path calls reLogin(true), unlike createOrder, which uses false.
                    reLogin(true)
                }
            })
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there and can start
     * activities and show toasts.
     */
    private val mHandler = object : Handler() {
        @SuppressWarnings("unused")
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {

                    @SuppressWarnings("unchecked")
                    val mMap = msg.obj as Map<String?, String?>

                    // PayResultEntity reads the resultStatus and result entries from the map the
                    // Alipay SDK returned.
                    val payResult = PayResultEntity(mMap)

                    val result: String = payResult.result

                    val resultStatus: String = payResult.resultStatus

                    try {

                        // If Gson cannot parse result, the catch block shows the failure toast,
                        // even when resultStatus reports success.
                        val aliPayResultEntity: AliPayResultEntity = Gson().fromJson(result, AliPayResultEntity::class.java)

                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {

                            val bundle = Bundle()

                            EventBus.getDefault().post("finishStudentInfo")
                            EventBus.getDefault().post("finishExamInfo")
                            // Passes the order created in createOrder to the record list screen.
                            bundle.putString("orderId",orderId)
                            startActivity(RecordListActivity::class.java,bundle)
                            finish()

                        } else {
                            Toast.makeText(this@ExamApplyActivity,"支付失败",Toast.LENGTH_SHORT).show()
                        }
                    }catch (e:Exception){
                        Toast.makeText(this@ExamApplyActivity,"支付失败",Toast.LENGTH_SHORT).show()
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Fetches WeChat prepay data for orderId and opens the WeChat client. It first hands
     * ACTION_WECHATPAY to TheApplication; success then reaches MyBoradCastReciver as a broadcast
     * with that action, not through this observer.
     */
    fun getWechatPayInfo(orderId: String){

        TheApplication.getInstance().setACTION_WECHATPAY(ACTION_WECHATPAY)

        showLoading()

        autoConfigDataSource.getWechatPayInfo(orderId)
            .subscribe(object : HttpRxObserver<WechatPayResEntity>() {
                override fun onHandleSuccess(t: ApiRespons<WechatPayResEntity>?) {

                    hideLoading()

                    val data: WechatPayResEntity = t!!.data

                    payDialog!!.dismiss()

                    val api: IWXAPI = WXAPIFactory.createWXAPI(this@ExamApplyActivity, Config.WEICHATID)

                    api.registerApp(Config.WEICHATID)

                    // Without the WeChat client installed the request cannot be sent, so the
                    // method stops after the toast while the order is kept.
                    if (!api.isWXAppInstalled) {
                        Toast.makeText(this@ExamApplyActivity, "请先安装微信客户端！", Toast.LENGTH_LONG).show()
                        return
                    }

                    val request = PayReq()
                    request.appId =  Config.WEICHATID
                    request.partnerId = data.partnerid
                    request.prepayId= data.prepayid
                    // WeChat app payment uses this fixed package value; the other fields are
                    // copied from the server's prepay response.
                    request.packageValue = "Sign=WXPay"
                    request.nonceStr= data.noncestr
                    request.timeStamp= data.timestamp
                    request.sign= data.sign

                    api.sendReq(request)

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
     * Closes the picker screens too, as the back icon does.
     */
    override fun onBackPressed() {
        EventBus.getDefault().post("finishStudentInfo")
        EventBus.getDefault().post("finishExamInfo")
        super.onBackPressed()
    }

    /**
     * Undoes all three registrations made in bindLayout.
     */
    override fun onDestroy() {
        unregisterReceiver(receiver)
        unregisterReceiver(myBroadcastReceiver)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun Event(messageEvent: String) {
        if (messageEvent.equals("finishApply")){
            finish()
        }
    }

    /**
     * Handles WeChat payment success through the same steps as an Alipay success: it closes the
     * picker screens, opens the record list with orderId and finishes this screen. Its filter also
     * holds ACTION_INFO, which the action check filters out.
     */
    inner class MyBoradCastReciver:BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getAction().equals(ACTION_WECHATPAY)) {
                val bundle = Bundle()
                EventBus.getDefault().post("finishStudentInfo")
                EventBus.getDefault().post("finishExamInfo")
                bundle.putString("orderId",orderId)
                startActivity(RecordListActivity::class.java,bundle)
                finish()
            }
        }
    }
}
