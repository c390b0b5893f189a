/*
 * Shows one exam order fetched by id and lets the user act on it according to its numeric
 * orderStatus. getOrderDetail stores the server entity in orderDetailEntity and calls setView,
 * which fills the base info and then shows or hides the lists, bottom bar and button labels for
 * that status. The two bottom buttons read the same status at click time, so each branch in
 * setView must match a branch in the click handlers. Payment goes either through an Alipay call on
 * a worker thread, with the result returned via mHandler, or through the WeChat SDK, whose outcome
 * arrives as a broadcast. Give-up and resume requests end by calling getOrderDetail again, so
 * every state change is shown from fresh server data.
 */
package com.calnofen.evaluationcloud.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.calnofen.evaluationcloud.MyBaseActivity
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.TheApplication
import com.calnofen.evaluationcloud.api.HttpRxObserver
import com.calnofen.evaluationcloud.config.Config
import com.calnofen.evaluationcloud.storage.SpUtils
import com.calnofen.evaluationcloud.ui.adapter.ExamAdapter
import com.calnofen.evaluationcloud.ui.adapter.RefoundAdapter
import com.calnofen.evaluationcloud.ui.adapter.ResultAdapter
import com.calnofen.evaluationcloud.ui.pojo.AliPayOrderDataEntity
import com.calnofen.evaluationcloud.ui.pojo.AliPayResultEntity
import com.calnofen.evaluationcloud.ui.pojo.DictEntity
import com.calnofen.evaluationcloud.ui.pojo.ExamTuneEntity
import com.calnofen.evaluationcloud.ui.pojo.OrderDetailEntity
import com.calnofen.evaluationcloud.ui.pojo.PayResultEntity
import com.calnofen.evaluationcloud.ui.pojo.TuneEntity
import com.calnofen.evaluationcloud.ui.pojo.WechatPayResEntity
import com.calnofen.evaluationcloud.ui.weight.dialog.CommentsDialog
import com.calnofen.evaluationcloud.ui.weight.dialog.CustomSmallDialog
import com.calnofen.evaluationcloud.ui.weight.dialog.GiveUpDialog
import com.calnofen.evaluationcloud.ui.weight.dialog.PayDialog
import com.elrorio.framework.ApiRespons
import com.elrorio.framework.exception.ApiException
import com.elrorio.framework.exception.MyException
import com.calnofen.evaluationcloud.util.VideoUtils
import com.elrorio.framework.util.ImageLoaderUtil
import com.elrorio.framework.util.TimeUtils
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.File

import kotlinx.android.synthetic.main.activity_order_detail.*

import org.greenrobot.eventbus.EventBus

class OrderDetailActivity : MyBaseActivity() {
    var customSmallDialog: CustomSmallDialog? = null
    /**
     * Filled from the required "orderId" extra in initParams, then used for every server call and
     * passed on to the next screens.
     */
    var orderId=""
    /**
     * Rebuilt on each upload press in status 2. Each entry pairs a review item's id and name with
     * the tune saved locally for it.
     */
    var tunes=ArrayList<ExamTuneEntity>()
    /**
     * Null until the first getOrderDetail succeeds. Every render method and click handler
     * dereferences it with !!, so they all assume the details have loaded.
     */
    var orderDetailEntity:OrderDetailEntity?=null
    var examAdapter:ExamAdapter?=null
    var refoundAdapter:RefoundAdapter?=null
    /**
     * The Message.what tag that identifies the Alipay result when the worker thread posts it to
     * mHandler.
     */
    private val SDK_PAY_FLAG:Int=1
    var payDialog: PayDialog?=null
    var myBroadcastReceiver: MyBoradCastReciver? = null
    /**
     * The only action the receiver registered in bindLayout reacts to. It is also handed to
     * TheApplication before a WeChat payment starts.
     */
    var ACTION_WECHATPAY = "WECHATPAYOK_DETAIL"
    /**
     * The list behind ExamAdapter. showVideoList clears and refills it on every render.
     */
    var examTunes=ArrayList<TuneEntity>()
    override fun doBusiness(mContext: Context?) {
        getOrderDetail()
    }

    /**
     * Besides returning the layout, this registers the WeChat-result receiver as not exported, so
     * only broadcasts from inside the app reach it. onDestroy unregisters it.
     */
    override fun bindLayout(): Int {
        val filter = IntentFilter()
        filter.addAction(ACTION_WECHATPAY)
        val receiver = MyBoradCastReciver()
        myBroadcastReceiver = receiver
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        return R.layout.activity_order_detail
    }

    /**
     * Wires the click handlers once. They branch on orderStatus when clicked, not when wired, so
     * the same button does different things after a reload changes the status.
     */
    override fun initView(savedInstanceState: Bundle?) {
        tv_title.text="考级详情"
        btn1.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // btn1 reacts only to statuses 0, 1 and 11. For any other status the click does
                // nothing.
                when(orderDetailEntity!!.orderStatus){
                    0->{
                        // For an unpaid order, confirming dismisses the dialog and calls giveUp
                        // with a fixed reason string. Cancel only dismisses.
                        customSmallDialog = CustomSmallDialog(this@OrderDetailActivity, "放弃考试", "你确定要放弃考试吗？", "确定", "取消", View.OnClickListener {
                            customSmallDialog!!.dismiss()
                            giveUp("未支付")
                        }, View.OnClickListener {
                            customSmallDialog!!.dismiss()
                        })
                        customSmallDialog!!.show()
                    }
                    // Statuses 1 and 11 both go through showGiveUp, which picks between a fixed
                    // warning dialog and a server-supplied list of reasons.
                    1->{
                        showGiveUp()
                    }
                   11->{
                        showGiveUp()
                   }
                }
            }


        })

        btn2.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // These branches mirror the btn2 labels set in setView. A status added there needs
                // a matching branch here, or the button shows a label but does nothing.
                when(orderDetailEntity!!.orderStatus){
                    0->{
                        showPayDialog(orderId)
                    }
                    // Opens the recording list and closes this screen. Status 11 below opens the
                    // same screen but keeps this one open.
                    1->{
                        val bundle=Bundle()
                        bundle.putString("orderId",orderId)
                        startActivity(RecordListActivity::class.java,bundle)
                        finish()
                    }
                    2->{
                        // Collects the locally saved tune for every review item. Items with no
                        // saved JSON, or JSON that Gson cannot parse, are skipped without notice.
                        tunes.clear()
                        for (i in 0 until orderDetailEntity!!.reviewVos.size){
                            val jsonString=SpUtils.getOrderTune(orderDetailEntity!!.reviewVos.get(i).id)
                            if(!TextUtils.isEmpty(jsonString)&&jsonString!=""){
                                try {
                                    val playBean = Gson().fromJson(jsonString, TuneEntity::class.java)
                                    tunes.add(ExamTuneEntity(orderDetailEntity!!.reviewVos.get(i).id,"",orderDetailEntity!!.reviewVos.get(i).name,0,playBean))
                                } catch (e: Exception) {

                                }
                            }
                        }
                       // Navigates only when every review item has a tune. For example, 3 review
                       // items with 2 parsed tunes gives 2 < 3, so the tap does nothing.
                       if(tunes.size>=orderDetailEntity!!.reviewVos.size){
                           val bundle=Bundle()
                           bundle.putString("orderId",orderId)
                           // The whole list goes to the upload screen as a serializable extra
                           // under "tunes".
                           bundle.putSerializable("tunes",tunes)
                           startActivity(UploadVideoListActivity::class.java,bundle)
                           finish()
                       }
                    }
                    9->{
                        resume()
                    }
                    // Statuses 6, 7 and 8 open AddressActivity with the same extras. The only
                    // difference is resutlOk, which is 0 for status 6 and 1 for statuses 7 and 8.
                    // The key spellings must stay the same as the ones the receiving screen reads.
                    6->{
                        var bundle=Bundle()
                        bundle.putInt("resutlOk",0)
                        bundle.putString("oderNo",orderDetailEntity!!.orderNo)
                        bundle.putString("orderId",orderDetailEntity!!.id)
                        bundle.putString("certUrl",orderDetailEntity!!.certificateUrl)
                        bundle.putString("subject",orderDetailEntity!!.orderTitle)
                        bundle.putString("comity",orderDetailEntity!!.committeeName)
                        bundle.putString("time",orderDetailEntity!!.inspectionEndDate)
                        startActivity(AddressActivity::class.java,bundle)
                    }
                    7->{
                        var bundle=Bundle()
                        bundle.putInt("resutlOk",1)
                        bundle.putString("oderNo",orderDetailEntity!!.orderNo)
                        bundle.putString("orderId",orderDetailEntity!!.id)
                        bundle.putString("certUrl",orderDetailEntity!!.certificateUrl)
                        bundle.putString("subject",orderDetailEntity!!.orderTitle)
                        bundle.putString("comity",orderDetailEntity!!.committeeName)
                        bundle.putString("time",orderDetailEntity!!.inspectionEndDate)
                        startActivity(AddressActivity::class.java,bundle)
                    }
                    8->{
                        var bundle=Bundle()
                        bundle.putInt("resutlOk",1)
                        bundle.putString("oderNo",orderDetailEntity!!.orderNo)
                        bundle.putString("orderId",orderDetailEntity!!.id)
                        bundle.putString("certUrl",orderDetailEntity!!.certificateUrl)
                        bundle.putString("subject",orderDetailEntity!!.orderTitle)
                        bundle.putString("comity",orderDetailEntity!!.committeeName)
                        bundle.putString("time",orderDetailEntity!!.inspectionEndDate)
                        startActivity(AddressActivity::class.java,bundle)
                    }
                    // Opens the recording list without calling finish, so back returns to this
                    // screen.
                    11->{
                        val bundle=Bundle()
                        bundle.putString("orderId",orderId)
                        startActivity(RecordListActivity::class.java,bundle)
                    }
                }
            }

        })
        btn_lookresult.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Passes the whole loaded entity to the dialog, so this also requires the details
                // to have loaded.
                CommentsDialog(this@OrderDetailActivity,orderDetailEntity!!).show()
            }

        })
        iv_back.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })
    }

    override fun initParams(bundle: Bundle?) {
        // bundle!! and the String target mean this screen must be started with an "orderId" extra.
        orderId= bundle!!.getString("orderId")
    }

    /**
     * Called from doBusiness, giveUp and resume. On success it replaces the entity and redraws.
     * HTTP and server errors go to showError, and an expired token goes to reLogin.
     */
    fun getOrderDetail(){
        showLoading()
        autoConfigDataSource.getOrderDetail(orderId).subscribe(object :
            HttpRxObserver<OrderDetailEntity>() {
            override fun onHandleSuccess(t: ApiRespons<OrderDetailEntity>?) {
                hideLoading()
                orderDetailEntity=t!!.data
               setView()
            }

            override fun onHttpError(e: MyException?) {
                showError(true,e)
            }

            override fun onServerError(e: ApiException?) {
                showError(true,e)
            }

            override fun onTokenClose() {
                reLogin(true)
            }

        })
    }

    /**
     * Each branch sets only the views that its status needs. Views a branch leaves alone, such as
     * btn1 for status 0 or li_result outside statuses 5 to 8, keep whatever visibility the layout
     * or an earlier render gave them. A status with no branch gets only the base info.
     */
    fun setView(){
        showBaseInfo()
        when(orderDetailEntity!!.orderStatus){
            // For an unpaid order: the pay label plus the countdown, with no video list, because
            // nothing can have been recorded yet.
            0->{
                tv_status.setTextColor(Color.parseColor("#336CFF"))
                li_bottom.visibility=View.VISIBLE
                btn2.setText("支付")
                showCountDown()
            }
            1->{
                tv_status.setTextColor(Color.parseColor("#336CFF"))
                li_bottom.visibility=View.VISIBLE
                li_refound.visibility=View.GONE
                btn1.visibility=View.VISIBLE
                btn2.setText("录制视频")
                showVideoList()
                showCountDown()
            }
            // Upload stage: btn1 is hidden, so giving up is no longer offered from this screen.
            2->{
                tv_status.setTextColor(Color.parseColor("#336CFF"))
                btn1.visibility= View.GONE
                li_bottom.visibility=View.VISIBLE
                btn2.setText("上传视频")
                showVideoList()
                showCountDown()
            }
            // Statuses 3 and 4 hide the bottom bar and only list the recorded videos.
            3->{
                tv_status.setTextColor(Color.parseColor("#336CFF"))
                li_bottom.visibility=View.GONE
                showVideoList()
            }
            4->{
                tv_status.setTextColor(Color.parseColor("#336CFF"))
                li_bottom.visibility=View.GONE
                showVideoList()
            }
            // Status 5 adds the result section but offers no action.
            5->{
                tv_status.setTextColor(Color.parseColor("#336CFF"))
                li_bottom.visibility=View.GONE
                showVideoList()
                showResult()
            }
            // Statuses 6, 7 and 8 set up the same certificate button and lists. Status 8 differs
            // only in the status text color.
            6->{
                tv_status.setTextColor(Color.parseColor("#336CFF"))
                li_bottom.visibility=View.VISIBLE
                btn1.visibility=View.GONE
                btn2.setText("电子证书 & 证书邮寄")
                showVideoList()
                showResult()
            }
            7->{
                tv_status.setTextColor(Color.parseColor("#336CFF"))
                li_bottom.visibility=View.VISIBLE
                btn1.visibility=View.GONE
                btn2.setText("电子证书 & 证书邮寄")
                showVideoList()
                showResult()
            }
            8->{
                tv_status.setTextColor(Color.parseColor("#73000000"))
                li_bottom.visibility=View.VISIBLE
                btn1.visibility=View.GONE
                btn2.setText("电子证书 & 证书邮寄")
                showVideoList()
                showResult()
            }
            // Status 9 offers resume through btn2 and shows any refund records.
            9->{
                tv_status.setTextColor(Color.parseColor("#336CFF"))
                btn1.visibility=View.GONE
                li_bottom.visibility=View.VISIBLE
                btn2.setText("恢复考试")
                showVideoList()
                showRefound()
            }
            // Statuses 10, 13 and 14 have no actions and show videos and refunds. 13 and 14 also
            // use the grey status color.
            10->{
                tv_status.setTextColor(Color.parseColor("#336CFF"))
                li_bottom.visibility=View.GONE
                showVideoList()
                showRefound()
            }
            // Same as status 1 (btn1 visible, record label) but with the refund list added.
            11->{
                tv_status.setTextColor(Color.parseColor("#336CFF"))
                li_bottom.visibility=View.VISIBLE
                btn1.visibility=View.VISIBLE
                btn2.setText("录制视频")
                showVideoList()
                showRefound()
            }
            // Status 12 shows only the base info: no videos, results or refunds.
            12->{
                tv_status.setTextColor(Color.parseColor("#73000000"))
                li_bottom.visibility=View.GONE
            }
            13->{
                tv_status.setTextColor(Color.parseColor("#73000000"))
                li_bottom.visibility=View.GONE
                showVideoList()
                showRefound()
            }
            14->{
                tv_status.setTextColor(Color.parseColor("#73000000"))
                li_bottom.visibility=View.GONE
                showVideoList()
                showRefound()
            }


        }


    }

    /**
     * Fills the header, the payment rows and the student block. It runs on every render, so the
     * texts always match the latest entity.
     */
    fun showBaseInfo(){
        ImageLoaderUtil.getInstance().loadCircleImage(this,orderDetailEntity!!.icon,iv_icon)
        tv_commited.text=orderDetailEntity!!.committeeName
        tv_title1.text=orderDetailEntity!!.orderTitle
        tv_price.text="￥"+orderDetailEntity!!.money
        tv_no.text="考级码:"+orderDetailEntity!!.referralCode
        tv_time.text=orderDetailEntity!!.orderCreateDate
        tv_status.text=orderDetailEntity!!.orderStatusStr
        tv_orderno.text=orderDetailEntity!!.orderNo
        // The payment rows appear for every status except 0 and 12. payType "1" maps to one label,
        // and any other value, including null, maps to the other.
        if(orderDetailEntity!!.orderStatus!=0&&orderDetailEntity!!.orderStatus!=12){
            li_paymoney.visibility=View.VISIBLE
            li_paytime.visibility=View.VISIBLE
            li_paywey.visibility=View.VISIBLE
            tv_paymoney.text="￥"+orderDetailEntity!!.money
            tv_paytime.text=orderDetailEntity!!.payDate
            tv_payway.text=if(orderDetailEntity!!.payType=="1")"微信" else "支付宝"

        }else{
            li_paymoney.visibility=View.GONE
            li_paytime.visibility=View.GONE
            li_paywey.visibility=View.GONE
        }
        tv_examcode.text=orderDetailEntity!!.referralCode
        tv_commited1.text=orderDetailEntity!!.committeeName
        tv_subject.text=orderDetailEntity!!.orderTitle
        // This local variable shadows the tunes field. It builds a numbered list with "\r\n"
        // between items and none after the last. For example, items A and B give "1、A\r\n2、B", and
        // an empty reviewVos gives "".
        var tunes=""

        for (i in 0 until orderDetailEntity!!.reviewVos.size){
            tunes=tunes+(i+1)+"、"+orderDetailEntity!!.reviewVos.get(i).name
            if(i!=orderDetailEntity!!.reviewVos.size-1){
                tunes+="\r\n"
            }
        }
        tv_tune.text=tunes
        // The attachment label and image appear only when level is above 1.
        if(orderDetailEntity!!.level<=1){
            tv_fujian.visibility=View.GONE
            iv_fujian.visibility=View.GONE
        }else{
            tv_fujian.visibility=View.VISIBLE
            iv_fujian.visibility=View.VISIBLE
            ImageLoaderUtil.getInstance().loadRoundImage(this,orderDetailEntity!!.certificatePicUrl,iv_fujian,16)
        }
        tv_stuname.text=orderDetailEntity!!.name
        // Only gender 0 maps to the first label; every other value maps to the second.
        tv_sex.text=if(orderDetailEntity!!.gender==0)"男" else "女"
        tv_county.text=orderDetailEntity!!.nationality
        tv_nation.text=orderDetailEntity!!.nation
        tv_brithday.text=orderDetailEntity!!.birthday
        // An exact string match on nationality chooses between the ID-card label and the passport
        // label for the same idCard value.
        if(orderDetailEntity!!.nationality=="中国"){
            tidcard.text="身份证号码:"
        }else{
            tidcard.text="护照号码:"
        }
        tv_cardid.text=orderDetailEntity!!.idCard
        ImageLoaderUtil.getInstance().loadRoundImage(this,orderDetailEntity!!.pictureUrl,iv_stu,16)

    }

    /**
     * Looks up saved tune JSON by review item id, using the same SpUtils key as the status-2
     * upload check, so the videos shown here are the same ones that check counts.
     */
    fun showVideoList(){
       examTunes.clear()
        for (i in 0 until orderDetailEntity!!.reviewVos.size){
            val jsonString=SpUtils.getOrderTune(orderDetailEntity!!.reviewVos.get(i).id)
            if(!TextUtils.isEmpty(jsonString)&&jsonString!=""){
                try {
                    val playBean = Gson().fromJson(jsonString, TuneEntity::class.java)
                    examTunes.add(playBean)
                } catch (e: Exception) {

                }
            }
        }
       // A new adapter and layout manager are created on every render. The list is hidden when no
       // tune parsed.
       if(!examTunes.isEmpty()){
           li_videolist.visibility=View.VISIBLE
           examAdapter= ExamAdapter(R.layout.item_tuneimg,object :ExamAdapter.OnTapListener{
               override fun onPaly(playBean: TuneEntity) {
                   // Playback uses the tune's localPath, so the file must still exist on the
                   // device.
                   toPlay(playBean.localPath)
               }

           },examTunes)
           val manager=LinearLayoutManager(this)
           manager.orientation=LinearLayoutManager.HORIZONTAL
           recycler_video.adapter=examAdapter
           recycler_video.layoutManager=manager

       }else{
           li_videolist.visibility=View.GONE
       }



    }

    /**
     * Shows the overall result text and one row per review item, taken straight from reviewVos, in
     * a vertical list.
     */
    fun showResult(){
        li_result.visibility=View.VISIBLE
        tv_compre.text=orderDetailEntity!!.resultStr
        val resultdata=orderDetailEntity!!.reviewVos
        val resultAdapter=ResultAdapter(R.layout.item_reuslt,resultdata)
        val manager=LinearLayoutManager(this)
        manager.orientation=LinearLayoutManager.VERTICAL
        recycler_result.adapter=resultAdapter
        recycler_result.layoutManager=manager
    }

    fun showRefound(){
        // With no refund records, li_refound is not touched and keeps its earlier visibility.
        if(orderDetailEntity!!.tbOrderRefunds.size>0){
            li_refound.visibility=View.VISIBLE
            val refoundData=orderDetailEntity!!.tbOrderRefunds
            refoundAdapter= RefoundAdapter(R.layout.item_refound,refoundData)
            val manager=LinearLayoutManager(this)
            recycler_payback.adapter= refoundAdapter
            recycler_payback.layoutManager=manager
        }

    }

    fun toPlay(path:String){
        val file =File(path)
        val intent= Intent(Intent.ACTION_VIEW)
        var data: Uri? = null
        val authority: String = getPackageName() + ".provider"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            data = FileProvider.getUriForFile(this, authority, file)
        } else {
            data = Uri.fromFile(file)
        }
        // setFlags above replaces any flags. This call then adds both grants on every version, so
        // the write grant is also sent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.setDataAndType(data, "video/mp4")
        startActivity(intent)


    }

    /**
     * The first listener starts an Alipay order and the second a WeChat order. Each dismisses the
     * dialog right after starting the request, and the success handlers dismiss it again.
     */
    fun showPayDialog(orderId: String){
        payDialog= PayDialog(this,View.OnClickListener {
           getAlipayInfo(orderId)
        payDialog!!.dismiss()
    },View.OnClickListener {
           getWechatPayInfo(orderId)
        payDialog!!.dismiss()
    })
    payDialog!!.show()
}

    /**
     * Created on the main thread during construction, so handleMessage runs on the main thread and
     * can touch views and start screens for results posted by the Alipay worker thread.
     */
    private val mHandler = object:Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == SDK_PAY_FLAG) {
                // payV2 returns a string map, which PayResultEntity splits into result and status.
                val resultMap = msg.obj as Map<String, String>
                val payResult = PayResultEntity(resultMap)
                val resultInfo = payResult.result

                val resultStatus =payResult.resultStatus
                try {
                    // If the result string cannot be parsed, the catch runs before the status is
                    // checked and reports failure.
                    val alResult = Gson().fromJson(resultInfo,AliPayResultEntity::class.java)
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(this@OrderDetailActivity,"支付成功",Toast.LENGTH_SHORT).show()
                        val bundle=Bundle()
                        // Posts two plain string events so other screens subscribed to them can
                        // close, then moves to the recording list and finishes this one.
                        EventBus.getDefault().post("finishStudentInfo")
                        EventBus.getDefault().post("finishExamInfo")
                        bundle.putString("orderId",orderId)
                        startActivity(RecordListActivity::class.java,bundle)
                        finish()
                    } else {
                        Toast.makeText(this@OrderDetailActivity,"支付失败",Toast.LENGTH_SHORT).show()

                    }
                } catch (ex:Exception) {
                    Toast.makeText(this@OrderDetailActivity,"支付失败",Toast.LENGTH_SHORT).show()
                }

            }
        }
    }
    /**
     * Fetches the order string for Alipay. payV2 blocks until the user finishes in the Alipay UI,
     * so it runs on a new thread and hands its result to mHandler under SDK_PAY_FLAG.
     */
    fun getAlipayInfo(orderId: String){
        showLoading()
        autoConfigDataSource.getAliPayInfo(orderId).subscribe(object :HttpRxObserver<AliPayOrderDataEntity>(){
            override fun onHandleSuccess(t: ApiRespons<AliPayOrderDataEntity>?) {
                hideLoading()
                payDialog!!.dismiss()
                val orderInfo=t!!.data.orderData
                var payInfoRunnable:Runnable=object :Runnable{
                    override fun run() {
                        val alipay=PayTask(this@OrderDetailActivity)
                        val result=alipay.payV2(orderInfo,true)
                        val msg=Message()
                        msg.what=SDK_PAY_FLAG
                        msg.obj=result
                        mHandler.sendMessage(msg)
                    }
                }
                var payInfoThread=Thread(payInfoRunnable)
                payInfoThread.start()
            }

            override fun onHttpError(e: MyException?) {
                showError(true,e)
            }

            override fun onServerError(e: ApiException?) {
                showError(true,e)
            }

            override fun onTokenClose() {
                reLogin(true)
            }
        })
    }

    fun getWechatPayInfo(orderId: String){
        // Records this screen's action on the application object before the request. The payment
        // result is then handled in MyBoradCastReciver when a broadcast with that action arrives,
        // not here.
        TheApplication.getInstance().setACTION_WECHATPAY(ACTION_WECHATPAY)
        showLoading()
        autoConfigDataSource.getWechatPayInfo(orderId).subscribe(object : HttpRxObserver<WechatPayResEntity>(){
            override fun onHandleSuccess(t: ApiRespons<WechatPayResEntity>?) {
                hideLoading()
                payDialog!!.dismiss()
                val data=t!!.data
                val weNewdata:WechatPayResEntity=data
                payDialog!!.dismiss()
                // Registers the app id before checking installation. Without the WeChat client,
                // only a toast is shown and no request is sent.
                val api: IWXAPI =WXAPIFactory.createWXAPI(this@OrderDetailActivity, Config.WEICHATID)
                api.registerApp(Config.WEICHATID)
                if(api.isWXAppInstalled){
                    // Every PayReq field except appId and the fixed packageValue comes from the
                    // server response, so the signature covers the server's values.
                    val req=PayReq()
                    req.appId=Config.WEICHATID
                    req.partnerId=weNewdata.partnerid
                    req.prepayId=weNewdata.prepayid
                    req.packageValue="Sign=WXPay"
                    req.nonceStr=weNewdata.noncestr
                    req.timeStamp=weNewdata.timestamp
                    req.sign=weNewdata.sign
                    api.sendReq(req);
                }else{
                    Toast.makeText(this@OrderDetailActivity,"请先安装微信客户端！",Toast.LENGTH_LONG).show()
                }
            }

            override fun onHttpError(e: MyException?) {
                showError(true,e)
            }

            override fun onServerError(e: ApiException?) {
                showError(true,e)
            }

            override fun onTokenClose() {
                reLogin(true)
            }

        })
    }

    /**
     * Any review item with recordingCode of 3 or more triggers the fixed warning. For example,
     * codes [1, 3] show the warning, while [0, 2] fetch the reason list instead.
     */
    fun showGiveUp(){
       var showDialog=false
        for (data in orderDetailEntity!!.reviewVos){
            if(data.recordingCode>=3){
                showDialog=true
            }
        }
        if(showDialog){
            customSmallDialog = CustomSmallDialog(this@OrderDetailActivity, "放弃考试", "部分失误并不会影响您的成绩，建议您坚持完成并上传。\n中途放弃考试，报名费不退，您确定要放弃考试么？", "放弃考试", "取消", View.OnClickListener {
                // Uses a fixed reason string rather than one chosen from the server list.
                giveUp("次数用完")
                customSmallDialog!!.dismiss()
            }, View.OnClickListener {
                customSmallDialog!!.dismiss()
            })
            customSmallDialog!!.show()
        }else{
           getDict()
       }
    }
    /**
     * Loads the "give_up_message" dictionary. When data is null, loading is hidden and no dialog
     * appears. Otherwise the chosen entry's dictValue becomes the reason sent to giveUp.
     */
    fun getDict( ){
        showLoading()
        autoConfigDataSource.getDict("give_up_message").subscribe(object :HttpRxObserver<ArrayList<DictEntity>>(){
            override fun onHandleSuccess(t: ApiRespons<ArrayList<DictEntity>>?) {
                hideLoading()
                if (null!=t!!.data){
                    GiveUpDialog(this@OrderDetailActivity,t.data,object : GiveUpDialog.OnGiveUpListener{
                        override fun onGiveUp(reason: DictEntity) {
                            giveUp(reason.dictValue)
                        }

                    }).show()
                }

            }

            override fun onHttpError(e: MyException?) {
                showError(true,e)
            }

            override fun onServerError(e: ApiException?) {
                showError(true,e)
            }

            override fun onTokenClose() {
                reLogin(true)
            }

        })
    }

    /**
     * Sends the reason for orderId. On success it reloads the details, so the screen changes to
     * whatever status the server now reports.
     */
    fun giveUp(reason: String){
        showLoading()
        autoConfigDataSource.giveUpOrder(orderId,reason).subscribe(object : HttpRxObserver<String>(){
            override fun onHandleSuccess(t: ApiRespons<String>?) {
                hideLoading()
                getOrderDetail()
            }

            override fun onHttpError(e: MyException?) {
                showError(true,e)
            }

            override fun onServerError(e: ApiException?) {
                showError(true,e)
            }

            override fun onTokenClose() {
                reLogin(true)
            }
        })
    }

    /**
     * Confirming starts the request and dismisses the dialog at once, without waiting for the
     * reply. Success reloads the details.
     */
    fun resume(){
        customSmallDialog = CustomSmallDialog(this@OrderDetailActivity, "恢复考试", "您确定要恢复考试吗？", "恢复", "取消", View.OnClickListener {
           showLoading()
            autoConfigDataSource.resume(orderId).subscribe(object : HttpRxObserver<String>(){
                override fun onHandleSuccess(t: ApiRespons<String>?) {
                    hideLoading()
                    getOrderDetail()
                }

                override fun onHttpError(e: MyException?) {
                    showError(true,e)
                }

                override fun onServerError(e: ApiException?) {
                    showError(true,e)
                }

                override fun onTokenClose() {
                    reLogin(true)
                }

            })
            customSmallDialog!!.dismiss()
        }, View.OnClickListener {
            customSmallDialog!!.dismiss()
        })
        customSmallDialog!!.show()
    }

    /**
     * The text is computed once per render and does not tick. For example, an order created 90000
     * ms ago passes cha = 90000 to formartDates. If the creation time is later than now, the text
     * keeps its previous value.
     */
    fun showCountDown(){
        re_countdown.visibility=View.VISIBLE
        val create=TimeUtils.string2Millis(orderDetailEntity!!.orderCreateDate)
        val current=System.currentTimeMillis()
       if(current>=create){
           val cha=current-create
          val affTime=VideoUtils.formartDates(cha)
          tv_countdown.text="剩"+affTime+"自动关闭"
       }

    }


    /**
     * Reacts to the WeChat payment action the same way as an Alipay success, with the same two
     * events and the recording list, but does not call finish.
     */
    inner class MyBoradCastReciver : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACTION_WECHATPAY) {
                val bundle=Bundle()
                EventBus.getDefault().post("finishStudentInfo")
                EventBus.getDefault().post("finishExamInfo")
                bundle.putString("orderId",orderId)
                startActivity(RecordListActivity::class.java,bundle)
            }
        }
    }

    override fun onDestroy() {
        // Balances the registration in bindLayout. It runs before super so the receiver is
        // released while the activity is still valid.
        unregisterReceiver(myBroadcastReceiver)
        super.onDestroy()
    }
}
