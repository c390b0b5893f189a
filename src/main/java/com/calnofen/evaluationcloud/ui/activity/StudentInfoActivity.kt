/*
 * Collects an examinee's phone, name, gender, nationality, ethnic group, ID or passport number,
 * birthday and photo, and enables the next button only when every field is filled and free of
 * shown errors. Each text watcher and selector-dialog callback updates its own view and then calls
 * checkData, which recomputes the button state from the views and photoSelected. A picked photo
 * goes through onActivityResult, which decodes it, saves it as a JPEG under external storage and
 * sets photoSelected. setDataAndResult, and onBackPressed once an entity exists, packs the fields
 * into StudentInfoEntity, sends it in an app-local "getInfo" broadcast and opens
 * ExamApplyActivity. A String event on EventBus closes the screen.
 */
package com.calnofen.evaluationcloud.ui.activity

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View

import com.calnofen.evaluationcloud.MyBaseActivity
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.storage.SpUtils
import com.calnofen.evaluationcloud.ui.pojo.StudentInfoEntity
import com.calnofen.evaluationcloud.ui.weight.dialog.DateSelectorDialog
import com.calnofen.evaluationcloud.ui.weight.dialog.SingleSelectorDialog
import com.elrorio.framework.util.ImageLoaderUtil
import com.elrorio.framework.util.RegexUtils
import com.elrorio.framework.util.TimeUtils

import java.io.File
import java.io.FileOutputStream

import kotlinx.android.synthetic.main.activity_student_info.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class StudentInfoActivity : MyBaseActivity(), View.OnClickListener {
    /**
     * Null until a photo is picked, then the path of the saved JPEG. setDataAndResult dereferences
     * it with !!, relying on checkData requiring photoSelected first.
     */
    var file: File? = null
    /**
     * Null until setDataAndResult builds it. onBackPressed uses its presence to choose between
     * re-sending it and simply finishing.
     */
    var studentInfoEntity: StudentInfoEntity? = null
    /**
     * Set true only after the photo is decoded, saved and shown. While false, checkData keeps the
     * next button disabled even when every field is valid.
     */
    var photoSelected: Boolean = false
    /**
     * Decoded bitmap of the last picked image, used to compress it to file.
     */
    var photo1: Bitmap? = null
    var receiver: BroadcastReceiver? = null
    override fun bindLayout(): Int {
        // The isRegistered check keeps a repeated bindLayout call from registering twice, which
        // EventBus rejects with an exception. onDestroy undoes this registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return R.layout.activity_student_info
    }
    override fun initParams(bundle: Bundle?) {

    }

    override fun initView(savedInstanceState: Bundle?) {
        tv_title.text = "考生信息"
        // The stored phone is set before the watcher is attached, so this prefill shows no error
        // until the user edits the field.
        et_phone.setText(SpUtils.phone)
        et_phone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // A number is rejected when it is shorter than 11 characters or fails
                // RegexUtils.isMobileExact. The error flag set here is what checkData reads
                // through isErroShowing.
                if (p0!!.length < 11 || !RegexUtils.isMobileExact(p0!!)) {
                    et_phone.showErro("手机号码输入错误")
                } else {
                    et_phone.hideErro()
                }
                checkData()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        et_name.setSingeLine()
        et_name.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // A one-character name shows the error and two or more clear it. No trim is
                // applied here, so two spaces pass, but checkData's trim still treats that field
                // as empty.
                if (p0!!.length < 2) {
                    et_name.showErro("请输入真实的考生姓名")
                } else {
                    et_name.hideErro()
                }
                checkData()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        et_id.setSingeLine()
        et_id.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // The rule depends on the nationality in tvconty. Empty clears the error, 中国
                // validates an 18-character ID card and fills the birthday from it, and the
                // placeholder prompt leaves the error state unchanged. Any other value is checked
                // as a passport.
                val type = tvconty.text.toString().trim()
                if (type.isNullOrEmpty()) {
                    et_id.hideErro()
                } else {
                    when (type) {
                        "中国" -> {
                            if (!RegexUtils.isIDCard18(p0.toString())) {
                                et_id.showErro("身份证号码输入错误")
                                // Clearing the birthday on an invalid ID also makes checkData fail
                                // on the empty birthday.
                                tvbirthday.text = ""
                            } else {
                                // Example: if characters 7 to 14 are 20080315, substring(6,10) is
                                // "2008", (10,12) is "03" and (12,14) is "15". That gives
                                // "2008.03.15", the same form the date dialog produces.
                                if (p0.toString().length == 18) {
                                    val mianJY=p0.toString().substring(6, 10)
                                    val mianJM=p0.toString().substring(10, 12)
                                    val mianJD=p0.toString().substring(12, 14)
                                    tvbirthday.text = "$mianJY"+"."+ "$mianJM"+"."+"$mianJD"
                                    tvbirthday.setTextColor(Color.BLACK)
                                    et_id.hideErro()
                                }
                            }
                        }
                        "请选择考生国籍" -> {

                        }
                        else -> {
                            if (!RegexUtils.isPassPort(p0.toString())) {
                                et_id.showErro("护照输入错误")
                            } else {
                                et_id.hideErro()
                            }
                        }
                    }
                }

                checkData()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        iv_back.setOnClickListener(this)
        container1.setOnClickListener(this)
        const2.setOnClickListener(this)
        // container3 uses a separate listener object so the nationality callback can detach it and
        // reattach it.
        container3.setOnClickListener(nationOnClickListener)
        container4.setOnClickListener(this)
        tv_photo.setOnClickListener(this)
        btn_next.setOnClickListener(this)
    }

    /**
     * Opens selector type 1 for the ethnic group. checkData rejects the placeholder 请选择考生民族, so
     * the field counts only once a choice comes back.
     */
    var nationOnClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            SingleSelectorDialog(
                    this@StudentInfoActivity,
                    1,
                    object : SingleSelectorDialog.OnSelectedLitener {
                        override fun onSelected(message: String?) {
                            tvnation.setTextColor(Color.BLACK)
                            tvnation.text = message
                            checkData()
                        }
                    }
            ).show()
        }
    }

    override fun doBusiness(mContext: Context?) {


    }

    override fun onClick(v: View?) {
        // The selector types used are 0 for gender, 2 for nationality, and 1 (in
        // nationOnClickListener) for the ethnic group.
        when (v?.id) {
            R.id.iv_back -> {
                onBackPressed()
            }
            R.id.container1 -> {
                SingleSelectorDialog(
                        this,
                        0,
                        object : SingleSelectorDialog.OnSelectedLitener {
                            override fun onSelected(message: String?) {
                                tvgender.setTextColor(Color.BLACK)
                                tvgender.text = message
                                checkData()
                            }
                        }
                ).show()
            }
            R.id.const2 -> {
                SingleSelectorDialog(
                        this,
                        2,
                        object : SingleSelectorDialog.OnSelectedLitener {
                            override fun onSelected(message: String?) {
                                tvconty.setTextColor(Color.BLACK)
                                tvconty.text = message
                                // The watcher only runs on edits, so switching nationality
                                // relabels the ID field and re-validates the text already typed.
                                // This keeps the error state matched to the new rule.
                                if (message.equals("中国")) {
                                    tvcardid.text = "身份证"
                                    et_id.setHint("请输入身份证号码")
                                    //判断身份证输入是否有误 有的话显示提示文案
                                    if (et_id.text.toString().isNullOrEmpty() || et_id.text.toString().equals("")) {
                                        et_id.hideErro()
                                    } else if (!RegexUtils.personIdValidation(et_id.text.toString())) {
                                        et_id.showErro("身份证号码输入错误")
                                    } else {
                                        et_id.hideErro()
                                    }
                                    // Choosing 中国 restores the ethnic-group picker and resets it
                                    // to the placeholder. checkData then blocks the button until a
                                    // group is picked again.
                                    container3.setOnClickListener(nationOnClickListener)
                                    tvnation.setTextColor(Color.parseColor("#ffaaaaaa"))
                                    tvnation.text = "请选择考生民族"
                                } else {
                                    tvcardid.text = "护照"
                                    et_id.setHint("请输入护照号码")
                                    //判断护照 输入是否有误提示 有的话显示提示文案
                                    if (et_id.text.toString().isNullOrEmpty() || et_id.text.toString().equals("")) {
                                        et_id.hideErro()
                                    } else if (!RegexUtils.isPassPort(et_id.text.toString())) {
                                        et_id.showErro("护照输入错误")
                                    } else {
                                        et_id.hideErro()
                                    }
                                    //其他国籍不需要选择民族 点击不触发事件
                                    container3.setOnClickListener(null)
                                    // Other nationalities get the fixed text 其他, which passes
                                    // checkData's placeholder test without opening the picker.
                                    tvnation.setTextColor(Color.BLACK)
                                    tvnation.text = "其他"
                                }
                                checkData()
                            }
                        }
                ).show()
            }
            R.id.container4 -> {

                DateSelectorDialog(
                        this,
                        object : DateSelectorDialog.OnSelectedLitener {
                            override fun onSelected(message: String?) {

                                // The dialog returns a date in the yyyy年MM月dd pattern. Parsing it
                                // to millis and formatting it back gives the dotted form, e.g.
                                // 2008年03月15 becomes 2008.03.15.
                                val time = TimeUtils.millis2String(
                                        TimeUtils.string2Millis(
                                                message,
                                                "yyyy年MM月dd"
                                        ), "yyyy.MM.dd"
                                )
                                tvbirthday.text = time
                                tvbirthday.setTextColor(Color.BLACK)
                                checkData()

                            }
                        }
                ).show()

            }
            R.id.tv_photo -> {
                // The picker opens only after both storage permissions are granted. It starts with
                // request code 0, the only code onActivityResult handles.
                requestPermissions(object : MyBaseActivity.OnPermissionGranted {
                    override fun onAllGranted() {
                        val intent = Intent(Intent.ACTION_GET_CONTENT, null)
                        intent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*")
                        startActivityForResult(intent, 0)
                    }
                },
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
            R.id.btn_next -> {
                setDataAndResult()
            }
        }
    }

    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK is ignored, so the previous photo and photoSelected stay
        // as they were.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                0 -> {
                    var uri = data!!.data
                    try {
                        // use closes the input stream after decoding, whether or not decoding
                        // succeeds.
                        photo1 = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                        // Images are saved in a Pic folder at the external storage root. mkdirs
                        // does nothing when the folder already exists.
                        file = File(Environment.getExternalStorageDirectory().path + "/Pic")
                        Log.e("file", file!!.path)
                        file!!.mkdirs()// 创建文件夹
                        // Naming by the current millisecond makes each pick write a new file
                        // instead of overwriting the last one.
                        val fileName = System.currentTimeMillis().toString() + ".jpg"
                        file = File("$file/$fileName")
                        Log.e("fileNew", file!!.path)
                        // Re-encodes the image as a JPEG at quality 85, whatever the source
                        // format. If decodeStream returned null, photo1!! throws and the catch
                        // branch resets the photo state.
                        FileOutputStream(file!!.path).use { photo1!!.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                        if (file!!.name == null || file!!.name == "") {
                            return
                        }
                        // Loads the saved file, not the picked uri, into tv_photo with corner
                        // radius 16. It then shows iv_pen as the edit marker.
                        ImageLoaderUtil.getInstance().loadRoundImage(this, file, tv_photo, 16)
                        iv_pen.visibility = View.VISIBLE
                        photoSelected = true
                        checkData()

                    } catch (e: Exception) {
                        Log.e("tag", e.message)
                        // file no longer holds a usable photo, so one must be picked again.
                        photoSelected = false
                        // Restores the placeholder image and re-runs checkData so the button
                        // becomes disabled again.
                        tv_photo.setImageResource(R.drawable.ic_select)
                        checkData()
                        showMsg("图片读取失败，请重新选择")

                    }
                }
                else -> throw IllegalStateException("Unexpected value: $requestCode")
            }
        }
    }

    /**
     * Reads only the views and photoSelected, so any callback can call it in any order. Every
     * field must be non-blank after trimming, the three edit fields must show no error, and the
     * ethnic group must differ from its placeholder. Gender, nationality and birthday are checked
     * only for being non-blank.
     */
    fun checkData() {
        if (et_phone.text != null &&
                et_phone.text.toString().trim().isNotEmpty() &&
                !et_phone.isErroShowing &&
                et_name.text != null &&
                et_name.text.toString().trim().isNotEmpty() &&
                !et_name.isErroShowing &&
                tvgender.text != null &&
                tvgender.text.toString().trim().isNotEmpty() &&
                tvconty.text != null &&
                tvconty.text.toString().trim().isNotEmpty() &&
                tvnation.text != null &&
                tvnation.text.toString().trim().isNotEmpty() &&
                !tvnation.text.equals("请选择考生民族") &&
            et_id.text != null&&
            et_id.text.toString().trim().isNotEmpty() &&
            !et_id.isErroShowing &&
            tvbirthday.text != null &&
            tvbirthday.text.toString().trim().isNotEmpty()
                ) {
            // With all fields valid, the button still stays disabled with shape_btn until a photo
            // has been saved, and switches to shape_btn1 after that.
            if (!photoSelected) {
                btn_next.isEnabled = false
                btn_next.setBackgroundResource(R.drawable.shape_btn)
            } else {
                btn_next.isEnabled = true
                btn_next.setBackgroundResource(R.drawable.shape_btn1)
            }
        } else {
            btn_next.isEnabled = false
            btn_next.setBackgroundResource(R.drawable.shape_btn)
        }
    }
    fun setDataAndResult() {
        val exameeBirthday = tvbirthday.text.toString()
        // Gender becomes 0 when the text equals 男 and 1 for any other text.
        val exameeGender = !tvgender.text.equals("男")
        val exameeIdcardOrPassport = et_id.text.toString()
        val exameeName = et_name.text.toString()
        val exameeNation = tvnation.text.toString()
        val exameeNationality = tvconty.text.toString()
        val parentPhone = et_phone.text.toString()
        // file!! relies on the button being enabled only after a photo was saved, which sets file.
        val headIcon = file!!.path
        // The same ID text is passed twice, as exameeIdcardOrPassport and as identityNum.
        val identityNum = et_id.text.toString()
        studentInfoEntity = StudentInfoEntity(
                exameeBirthday,
                if (exameeGender) 1 else 0,
                exameeIdcardOrPassport,
                exameeName,
                exameeNation,
                exameeNationality,
                parentPhone,
                headIcon,
                identityNum
        )
        // setPackage limits the broadcast to this app's own receivers. dataType 1 tags the
        // payload, and putExtra needs StudentInfoEntity to be Serializable or Parcelable.
        val intent = Intent("getInfo")
        intent.setPackage(packageName)
        intent.putExtra("dataType", 1)
        intent.putExtra("studentInfo", studentInfoEntity)
        sendBroadcast(intent)
        // This activity is not finished here. It stays in the back stack until a finishStudentInfo
        // event arrives.
        startActivity(ExamApplyActivity::class.java)

    }

    override fun onBackPressed() {
        // Once details have been submitted, back re-sends the same entity and reopens
        // ExamApplyActivity instead of leaving. Before any submission it just finishes.
        if (studentInfoEntity != null) {
            val intent = Intent("getInfo")
            intent.setPackage(packageName)
            intent.putExtra("dataType", 1)
            intent.putExtra("studentInfo", studentInfoEntity)
            sendBroadcast(intent)
            startActivity(ExamApplyActivity::class.java)
        } else {
            finish()
        }
    }

    //收到 finishStudentInfo 事件时关闭页面
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun Event(messageEvent: String) {
        // Every String posted on the default EventBus reaches this method on the main thread. Only
        // the exact text finishStudentInfo acts, and all others are ignored.
        if (messageEvent.equals("finishStudentInfo")) {
            finish()
        }
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy, matching the registration made in bindLayout.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
