/*
 * Collects the details of an exam sign-up and hands them to ExamApplyActivity. An exam code is
 * typed in or read back from CaptureActivity, checked on each edit and sent to getSubjects. Its
 * first subject drives getLeves, whose first level sizes the tunes array and builds one GroupView
 * per group through setLevelViews. Selector dialogs let the user change the subject, the level and
 * each group's tune, and levels of 2 or above also need a picture picked from the gallery and
 * saved as a JPEG. checkData runs after each change and enables the next button only when the code
 * shows no error, any required photo is present and every tunes slot is filled.
 */
package com.calnofen.evaluationcloud.ui.activity

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.calnofen.evaluationcloud.MyBaseActivity
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.api.HttpRxObserver
import com.calnofen.evaluationcloud.ui.pojo.ExamInfoEntity
import com.calnofen.evaluationcloud.ui.pojo.ExamTuneEntity
import com.calnofen.evaluationcloud.ui.pojo.LevelEntity
import com.calnofen.evaluationcloud.ui.pojo.Subject
import com.calnofen.evaluationcloud.ui.pojo.SubjectsEntity
import com.calnofen.evaluationcloud.ui.weight.ButtonEditText
import com.calnofen.evaluationcloud.ui.weight.GroupView
import com.calnofen.evaluationcloud.ui.weight.TransInformation
import com.calnofen.evaluationcloud.ui.weight.camera.bean.ZxingConfig
import com.calnofen.evaluationcloud.ui.weight.dialog.CustomSingleSelectorDialog
import com.elrorio.framework.ApiRespons
import com.elrorio.framework.exception.ApiException
import com.elrorio.framework.exception.MyException
import com.elrorio.framework.util.DeviceUtils
import com.elrorio.framework.util.ImageLoaderUtil
import com.elrorio.framework.util.RegexUtils

import java.io.File
import java.io.FileOutputStream

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ExamInfoActivity : MyBaseActivity(), View.OnClickListener {

    /**
     * Saved copy of the gallery picture. It is null when none is chosen or the level needs none,
     * and its path goes into ExamInfoEntity.
     */
    var file: File? = null
    var photo1: Bitmap? = null
    /**
     * Read by checkData, which only asks for it while no level is loaded or the level is 2 or
     * above.
     */
    var photoSelected = false
    /**
     * True while the subject and level section is shown and the code field sits near the top. It
     * guards hideSubjectViews and setSuvjectViews so each slide animation runs once per switch.
     */
    var showInfos = false
    /**
     * Registers for EventBus before the layout is inflated. The isRegistered check keeps a repeat
     * call from registering twice, which EventBus rejects with an exception.
     */
    override fun bindLayout(): Int {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        return R.layout.activity_exam_info
    }

    override fun initParams(bundle: Bundle?) {}

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_title).setText("考级信息")
        // The field's button asks for camera permission, then opens CaptureActivity with the scan
        // line colour set and the album hidden. The scan comes back to onActivityResult under
        // request 111.
        findViewById<ButtonEditText>(R.id.et_examcode).tvButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requestPermissions(object : MyBaseActivity.OnPermissionGranted {
                    override fun onAllGranted() {
                        val intent = Intent(this@ExamInfoActivity, CaptureActivity::class.java)
                        val config = ZxingConfig()
                        config.setScanLineColor(R.color.redBg)
                        config.setShowAlbum(false)
                        intent.putExtra("zxingConfig", config)
                        startActivityForResult(intent, 111)
                    }
                }, Manifest.permission.CAMERA)
            }
        })
        findViewById<ButtonEditText>(R.id.et_examcode).tvButton.setBackgroundResource(R.drawable.ic_scan)
        findViewById<ButtonEditText>(R.id.et_examcode).editText.setTransformationMethod(TransInformation())
        findViewById<ButtonEditText>(R.id.et_examcode).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Runs on every edit. Text of 6 or more characters that RegexUtils.isConSpeCharacters
            // rejects clears the error and starts a new subject lookup, so typing past 6
            // characters sends one request per keystroke. Anything else marks the field with an
            // error and collapses the subject section, and checkData then sees the error and
            // disables the next button.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length >= 6 && !RegexUtils.isConSpeCharacters(s.toString())) {
                    findViewById<ButtonEditText>(R.id.et_examcode).hideErro()
                    getSubjects(s.toString())
                } else {
                    findViewById<ButtonEditText>(R.id.et_examcode).showErro("考级码格式错误")
                    hideSubjectViews()
                }
                checkData()
            }

        })
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.container1).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.container2).setOnClickListener(this)
        findViewById<ImageView>(R.id.tv_photo).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_next).setOnClickListener(this)
    }

    override fun doBusiness(mContext: Context?) {
    }

    /**
     * Dispatches by view id. The photo tile asks for storage permissions before opening the
     * gallery, whose result arrives under request 112.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.iv_back) {
            onBackPressed()
        } else if (v?.id == R.id.container1) {
            selectSubject()
        } else if (v?.id == R.id.container2) {
            selectLevel()
        } else if (v?.id == R.id.tv_photo) {
            requestPermissions(object : MyBaseActivity.OnPermissionGranted {
                override fun onAllGranted() {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "image/*"
                    startActivityForResult(intent, 112) // 打开相册
                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else if (v?.id == R.id.btn_next) {
            setDataAndResult()
        }
    }

    /**
     * Lists the value strings of the last lookup's subjects in a single-choice dialog. It needs
     * curSubjectsEntity to be loaded, since the !! throws otherwise. A pick replaces curSubject
     * and, through setSuvjectViews, reloads the levels for it.
     */
    fun selectSubject() {
        val subs = arrayOfNulls<String>(curSubjectsEntity!!.subjectList.size)
        for (i in 0 until curSubjectsEntity!!.subjectList.size) {
            subs[i] = curSubjectsEntity!!.subjectList.get(i).value
        }
        CustomSingleSelectorDialog(this, subs, object : CustomSingleSelectorDialog.OnSelectedLitener {
            override fun onSelected(selected: String?, index: Int) {
                curSubject = curSubjectsEntity!!.subjectList.get(index)
                setSuvjectViews()
            }
        }).show()
    }

    /**
     * A level pick resets tunes to one empty slot per group of the new level. Earlier tune choices
     * are dropped, and the next button stays off until each new group has a tune.
     */
    fun selectLevel() {
        val levels = arrayOfNulls<String>(cruLevels!!.size)
        for (i in 0 until cruLevels!!.size) {
            levels[i] = cruLevels!!.get(i).name
        }
        CustomSingleSelectorDialog(this, levels, object : CustomSingleSelectorDialog.OnSelectedLitener {
            override fun onSelected(selected: String?, index: Int) {
                curLevel = cruLevels!!.get(index)
                tunes = arrayOfNulls<ExamTuneEntity>(curLevel!!.groupVos.size)
                setLevelViews()
                checkData()
            }
        }).show()
    }

    var curSubjectsEntity: SubjectsEntity? = null
    /**
     * Shows the progress row while the subjects for the code load. On success the committee icon
     * and name are shown and the first subject is chosen, which chains into the level lookup; this
     * expects the list to hold at least one subject. On failure the error is set on the code
     * field, so checkData keeps the next button off until the code is edited again.
     */
    fun getSubjects(code: String) {
        findViewById<TextView>(R.id.li_tips).setVisibility(View.GONE)
        findViewById<LinearLayout>(R.id.li_pro).setVisibility(View.VISIBLE)

        autoConfigDataSource.getSubjectsByCode(code)
                .subscribe(object : HttpRxObserver<SubjectsEntity>() {
                    override fun onHandleSuccess(t: ApiRespons<SubjectsEntity>) {
                        findViewById<LinearLayout>(R.id.li_pro).setVisibility(View.GONE)
                        curSubjectsEntity = t.data
                        ImageLoaderUtil.getInstance().loadCircleImage(this@ExamInfoActivity, curSubjectsEntity!!.committeePic, findViewById<ImageView>(R.id.iv_icon))
                        findViewById<TextView>(R.id.tv_subname).setText(curSubjectsEntity!!.committeeName)
                        curSubject = curSubjectsEntity!!.subjectList[0]
                        setSuvjectViews()
                    }

                    override fun onHttpError(e: MyException) {
                        findViewById<LinearLayout>(R.id.li_pro).setVisibility(View.GONE)
                        showError(false, e)
                        findViewById<ButtonEditText>(R.id.et_examcode).showErro("网络异常，请重试")
                        checkData()
                    }

                    override fun onServerError(e: ApiException) {
                        findViewById<LinearLayout>(R.id.li_pro).setVisibility(View.GONE)
                        showError(false, e)
                        findViewById<ButtonEditText>(R.id.et_examcode).showErro(e.msg)
                        checkData()
                    }

                    override fun onTokenClose() {
                        reLogin(false)
                    }
                })
    }

    /**
     * Reverses setSuvjectViews: it shows the tips, hides the subject section and slides the code
     * field's top margin from 20dp down to 230dp over 500 ms. It does nothing when the section is
     * already hidden.
     */
    fun hideSubjectViews() {
        if (showInfos) {
            findViewById<TextView>(R.id.li_tips).setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(R.id.li_sro).setVisibility(View.GONE)
            val anim = ValueAnimator.ofFloat(DeviceUtils.dip2px(this, 20f).toFloat(), DeviceUtils.dip2px(this, 230f).toFloat())
            // Each animation frame builds new layout params, so the field's top margin follows the
            // animated value while the side margins stay at 20dp.
            anim.addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(DeviceUtils.dip2px(this@ExamInfoActivity, 20f), value.toInt(), DeviceUtils.dip2px(this@ExamInfoActivity, 20f), 0)
                findViewById<ButtonEditText>(R.id.et_examcode).setLayoutParams(params)
            }
            anim.setDuration(500)
            anim.start()
            showInfos = false
        }
    }

    /**
     * Slides the code field's top margin from 230dp up to 20dp and reveals the subject section,
     * but only on the first call after the section was hidden. The subject label and the level
     * lookup are refreshed on every call, using the trimmed code text and curSubject's id.
     */
    fun setSuvjectViews() {
        if (!showInfos) {
            val anim = ValueAnimator.ofFloat(DeviceUtils.dip2px(this, 230f).toFloat(), DeviceUtils.dip2px(this, 20f).toFloat())
            anim.addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(DeviceUtils.dip2px(this@ExamInfoActivity, 20f), value.toInt(), DeviceUtils.dip2px(this@ExamInfoActivity, 20f), 0)
                findViewById<ButtonEditText>(R.id.et_examcode).setLayoutParams(params)
            }
            anim.setDuration(500)
            anim.start()
            findViewById<TextView>(R.id.li_tips).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.li_sro).setVisibility(View.VISIBLE)
            showInfos = true
        }
        findViewById<TextView>(R.id.tvsubject).setText(curSubject!!.value)
        getLeves(findViewById<ButtonEditText>(R.id.et_examcode).text.toString().trim(), curSubject!!.id.toString())
    }

    var cruLevels: List<LevelEntity>? = null
    /**
     * Loads the levels for the code and subject behind a loading indicator. On success the first
     * level becomes current, tunes gets one empty slot per group, and the views and next button
     * are refreshed. Errors only go to showError.
     */
    fun getLeves(code: String, subjectId: String) {
        showLoading()

        autoConfigDataSource.getLevels(code, subjectId)
                .subscribe(object : HttpRxObserver<List<LevelEntity>>() {
                    override fun onHandleSuccess(t: ApiRespons<List<LevelEntity>>) {
                        hideLoading()
                        cruLevels = t.data
                        curLevel = cruLevels!!.get(0)
                        tunes = arrayOfNulls<ExamTuneEntity>(curLevel!!.groupVos.size)
                        setLevelViews()
                        checkData()
                    }

                    override fun onHttpError(e: MyException) {
                        showError(true, e)
                    }

                    override fun onServerError(e: ApiException) {
                        showError(true, e)
                    }

                    override fun onTokenClose() {
                        reLogin(false)
                    }
                })
    }

    var curLevel: LevelEntity? = null
    /**
     * Levels of 2 or above show the photo row. Lower levels hide it and clear any chosen picture,
     * so checkData does not ask for one. The group list is rebuilt from scratch each time, and the
     * price is shown after a yuan sign.
     */
    fun setLevelViews() {
        if (curLevel!!.level >= 2) {
            findViewById<LinearLayout>(R.id.li_upphoto).setVisibility(View.VISIBLE)
        } else {
            findViewById<LinearLayout>(R.id.li_upphoto).setVisibility(View.GONE)
            photoSelected = false
            file = null
            findViewById<ImageView>(R.id.tv_photo).setImageResource(R.drawable.ic_select)
        }
        findViewById<TextView>(R.id.tvlevel).setText(curLevel!!.name)
        findViewById<LinearLayout>(R.id.li_group).removeAllViews()
        for (i in 0 until curLevel!!.groupVos.size) {
            val vo = curLevel!!.groupVos.get(i)
            val groupView = GroupView(this, vo)
            // A tap on a group lists its tunes by name. The pick is stored at this group's index i
            // in tunes, with the tune id, the level's mask and a label made of group name and tune
            // name. For example, group "A" and tune "B" give "A:B".
            groupView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val tunes = arrayOfNulls<String>(groupView.groupVo!!.tuneList.size)
                    for (j in 0 until groupView.groupVo!!.tuneList.size) {
                        tunes[j] = groupView.groupVo!!.tuneList.get(j).name
                    }
                    CustomSingleSelectorDialog(this@ExamInfoActivity, tunes, object : CustomSingleSelectorDialog.OnSelectedLitener {
                        override fun onSelected(selected: String, index: Int) {
                            val id = groupView.groupVo!!.tuneList.get(index).id
                            val name = groupView.groupVo!!.name
                            val mask = curLevel!!.mask
                            this@ExamInfoActivity.tunes.set(i, ExamTuneEntity(id, mask, name + ":" + selected))
                            groupView.setText(selected)
                            checkData()
                        }
                    }).show()
                }
            })
            findViewById<LinearLayout>(R.id.li_group).addView(groupView)
        }
        findViewById<TextView>(R.id.tv_amount).setText("￥" + curLevel!!.price)
    }

    /**
     * Starts with one empty slot so checkData keeps the next button off before any level loads.
     * getLeves and selectLevel resize it to the current level's group count.
     */
    var tunes = arrayOfNulls<ExamTuneEntity>(1)
    var curSubject: Subject? = null
    /**
     * Handles only RESULT_OK results, so a cancelled scan or pick leaves the state unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 111) {
                //处理扫描结果（在界面上显示）
                if (null != data) {
                    val content = data.getStringExtra("codedContent")
                    // A scan holding "=" keeps only the text after the last one, so
                    // "x=1&id=ABC123" gives "ABC123"; otherwise the whole content is used. Setting
                    // the text fires the TextWatcher, which validates the code and starts the
                    // subject lookup.
                    if (content.contains("=")) {
                        val start = content.lastIndexOf("=") + 1
                        val code = content.substring(start, content.length)
                        findViewById<ButtonEditText>(R.id.et_examcode).setText(code)

                    } else {
                        findViewById<ButtonEditText>(R.id.et_examcode).setText(content)
                    }
                }
            } else if (requestCode == 112) {
                //加载相册
                val albumUri: Uri = data!!.data!!
                try {
                    // Decodes the picked image, then writes it as a JPEG at quality 85 to a Pic
                    // folder on external storage. The file is named by the current time in
                    // milliseconds, so each pick gets a new file. Both streams are closed by use,
                    // and mkdirs changes nothing when the folder already exists.
                    photo1 = getContentResolver().openInputStream(albumUri).use { BitmapFactory.decodeStream(it) }
                    //把得到的图片保存在SD卡中
                    val sdDir: File = Environment.getExternalStorageDirectory()
                    file = File(sdDir.path + "/Pic")
                    Log.e("file", file!!.path)
                    file!!.mkdirs()// 创建文件夹
                    val pictureName: Long = System.currentTimeMillis()
                    file = File(file.toString() + "/" + pictureName + ".jpg")
                    Log.e("fileNew", file!!.path)

                    FileOutputStream(file!!.getPath()).use { photo1!!.compress(Bitmap.CompressFormat.JPEG, 85, it) }//把位图的压缩信息写入到一个指定的输出流中
                    if (file!!.name == null || file!!.name!!.equals(""))
                        return
                    // Loads the preview from the saved file with rounded corners of 16, and only
                    // then counts the photo as selected.
                    ImageLoaderUtil.getInstance().loadRoundImage(this@ExamInfoActivity, file, findViewById<ImageView>(R.id.tv_photo), 16)
                    photoSelected = true
                    checkData()
                } catch (e: Exception) {
                    // A picture that can't be read or saved is dropped, so one must be picked again.
                    photoSelected = false
                    file = null
                    findViewById<ImageView>(R.id.tv_photo).setImageResource(R.drawable.ic_select)
                    checkData()
                    showMsg("图片读取失败，请重新选择")
                }
            }
        }
    }

    /**
     * Enables the next button only when three checks pass, in this order. First, the code field
     * shows no error. Second, a photo is selected if no level is loaded yet or the level is 2 or
     * above. Third, no tunes slot is null. For a level 1 with two groups, the button stays off
     * until both groups have a tune picked.
     */
    fun checkData() {
        if (findViewById<ButtonEditText>(R.id.et_examcode).isErroShowing) {
            findViewById<TextView>(R.id.btn_next).setEnabled(false)
            findViewById<TextView>(R.id.btn_next).setBackgroundResource(R.drawable.shape_btn)
        } else {
            if (curLevel == null || (curLevel != null && curLevel!!.level >= 2)) {
                if (!photoSelected) {
                    findViewById<TextView>(R.id.btn_next).setEnabled(false)
                    findViewById<TextView>(R.id.btn_next).setBackgroundResource(R.drawable.shape_btn)
                    return
                }
            }
            for (j in 0 until tunes.size) {
                if (tunes.get(j) == null) {
                    findViewById<TextView>(R.id.btn_next).setEnabled(false)
                    findViewById<TextView>(R.id.btn_next).setBackgroundResource(R.drawable.shape_btn)
                    return
                }
            }
            findViewById<TextView>(R.id.btn_next).setEnabled(true)
            findViewById<TextView>(R.id.btn_next).setBackgroundResource(R.drawable.shape_btn1)
        }
    }

    var examInfoEntity: ExamInfoEntity? = null
    /**
     * Builds ExamInfoEntity from the saved photo path, the current level and subject, the trimmed
     * code and the committee name. It sends this with the tunes array as a package-only "getInfo"
     * broadcast with dataType 2, then opens ExamApplyActivity. The !! calls rely on checkData
     * keeping the button off until a level and a subject exist.
     */
    fun setDataAndResult() {
        val path = if (file == null) "" else file!!.path
        examInfoEntity = ExamInfoEntity(
                path, curLevel!!.id,
                curLevel!!.price.toString(),
                findViewById<ButtonEditText>(R.id.et_examcode).getText().toString().trim(),
                curSubject!!.id.toString(), curSubject!!.value,
                curLevel!!.name, curSubjectsEntity!!.committeeName)
        val intent = Intent("getInfo")
        intent.setPackage(packageName)
        intent.putExtra("dataType", 2)
        intent.putExtra("examInfo", examInfoEntity)
        intent.putExtra("tunes", tunes)
        sendBroadcast(intent)
        startActivity(ExamApplyActivity::class.java)

    }

    /**
     * Once the data has been sent, back resends the same broadcast and reopens ExamApplyActivity
     * instead of closing. Before that, it just finishes.
     */
    override fun onBackPressed() {
        if (examInfoEntity != null) {
            val intent = Intent("getInfo")
            intent.setPackage(packageName)
            intent.putExtra("dataType", 2)
            intent.putExtra("examInfo", examInfoEntity)
            intent.putExtra("tunes", tunes)
            sendBroadcast(intent)
            startActivity(ExamApplyActivity::class.java)
        } else {
            finish()
        }
    }

    /**
     * Runs on the main thread for every String posted to EventBus, and only "finishExamInfo"
     * closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun Event(messageEvent: String) {
        if (messageEvent == "finishExamInfo") {
            finish()
        }
    }

    /**
     * Unregisters before the base teardown so that no EventBus message reaches a destroyed
     * activity.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
