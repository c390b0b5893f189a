/*
 * Shows an order's electronic certificate and collects or displays its mailing address, depending
 * on a mode flag. initParams reads the mode, order ids, certificate URL and label texts from the
 * extras; initView fills the labels, locks or unlocks the inputs for that mode and attaches
 * validators; doBusiness loads any saved address for orderId into the fields. The name, phone and
 * address watchers and the city picker callback each call checkData, which enables submit only
 * when every field is filled and no error is showing. Submitting asks for confirmation, then posts
 * the trimmed fields as Gson JSON and closes the screen on success.
 */
package com.calnofen.evaluationcloud.ui.activity

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View

import cn.addapp.pickers.entity.City
import cn.addapp.pickers.entity.County
import cn.addapp.pickers.entity.Province

import com.google.gson.Gson
import com.calnofen.evaluationcloud.MyBaseActivity
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.api.HttpRxObserver
import com.calnofen.evaluationcloud.ui.pojo.AddressEtntity
import com.calnofen.evaluationcloud.ui.weight.AddressPickTask
import com.calnofen.evaluationcloud.ui.weight.dialog.CustomSmallDialog
import com.elrorio.framework.ApiRespons
import com.elrorio.framework.exception.ApiException
import com.elrorio.framework.exception.MyException
import com.elrorio.framework.util.DeviceUtils
import com.elrorio.framework.util.ImageLoaderUtil
import com.elrorio.framework.util.RegexUtils

import kotlinx.android.synthetic.main.activity_address.*

/*** 填写地址
 */
class AddressActivity : MyBaseActivity(), View.OnClickListener {


    // 0 makes the form editable with submit visible; 1 makes it read-only with submit hidden; any
    // other value leaves the layout defaults.
    var resutlOk = 0//0 正常提交  ； 1 查看
    var orderNo = ""
    var orderId = ""

    var certUrl = ""
    var customDialog: CustomSmallDialog? = null


    // Holds the last picker result as "province-city-county" and seeds the picker's starting
    // position on the next open; the loaded address sets tv_city but not this field.
    var curCityStr = ""

    var comity=""
    var subject=""
    var time=""

    override fun doBusiness(mContext: Context?) {
        getAddressByOrderNo()
    }

    override fun initView(savedInstanceState: Bundle?) {
        tv_title.setText("电子证书")
        // The certificate image loads only for a non-empty URL, with a 12dp corner radius
        // converted to pixels for the device.
        if (certUrl != "") {
            ImageLoaderUtil.getInstance().loadRoundImage(this@AddressActivity, certUrl, iv_cert, DeviceUtils.dip2px(this@AddressActivity, 12.0f))
        }
        tv_comity.setText(comity)
        tv_time.setText(time)
        tv_subject.setText(subject)

        when (resutlOk) {
            0 -> {
                btn_submit.visibility = View.VISIBLE

                et_name.setEn(true)
                et_phone.setEn(true)
                et_address.setEn(true)
                li_city.setEnabled(true)
                tv_city.setEnabled(true)
            }
            1 -> {
                btn_submit.visibility = View.GONE

                et_name.setEn(false)
                et_phone.setEn(false)
                et_address.setEn(false)
                li_city.setEnabled(false)
                // In read-only mode the city text is greyed rather than disabled, while its
                // container stops taking clicks.
                tv_city.setTextColor(Color.GRAY)
            }

        }

        et_phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Input shorter than 11 characters or failing the exact mobile pattern shows an
                // error and disables submit at once, so a 10-digit entry fails on length alone;
                // valid input clears the error before checkData, which reads the error flag.
                if (s!!.length < 11 || !RegexUtils.isMobileExact(s)) {
                    et_phone.showErro("手机号码输入错误")
                    btn_submit.isEnabled = false
                    btn_submit.setBackgroundResource(R.drawable.shape_btn)
                } else {
                    et_phone.hideErro()
                    checkData()
                }


            }
        })

        et_name.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A name shorter than two characters is flagged; hideErro must run before
                // checkData, because checkData rejects the name while its error is showing.
                if (s!!.length < 2) {
                    et_name.showErro("请输入真实的考生姓名")
                    btn_submit.isEnabled = false
                    btn_submit.setBackgroundResource(R.drawable.shape_btn)
                } else {
                    et_name.hideErro()
                    checkData()
                }
            }
        })
        et_address.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // An empty address disables submit without showing an error; any other text defers
                // to checkData.
                if (s!!.length == 0) {
                    btn_submit.isEnabled = false
                    btn_submit.setBackgroundResource(R.drawable.shape_btn)
                } else {
                    checkData()
                }
            }
        })

        iv_cert.setOnClickListener(this)
        iv_back.setOnClickListener(this)
        li_city.setOnClickListener(this)
        btn_submit.setOnClickListener(this)

    }

    override fun initParams(bundle: Bundle?) {
        // The extras must be present, since the !! throws on a null bundle; the order number is
        // read under the key "oderNo".
        resutlOk = bundle!!.getInt("resutlOk", 0)
        orderNo = bundle!!.getString("oderNo")
        orderId = bundle!!.getString("orderId")
        certUrl = bundle!!.getString("certUrl")
        subject=bundle!!.getString("subject")
        comity=bundle!!.getString("comity")
        time=bundle!!.getString("time")

    }

    override fun bindLayout(): Int {
        return R.layout.activity_address
    }

    override fun onClick(v: View?) {
        val id = v?.getId()

        when (id) {
            R.id.iv_back -> {
                finish()
            }
            R.id.btn_submit -> {
                saveAddressInfo()
            }
            R.id.li_city -> {
                // The picker opens only in editable mode; in read-only mode the click is ignored.
                if (resutlOk == 0) {
                    var task = AddressPickTask(this)
                    task.setHideProvince(false)
                    task.setHideCounty(false)
                    task.setCallback(object : AddressPickTask.Callback {
                        override fun onAddressInitFailed() {
                        }

                        override fun onAddressPicked(province: Province, city: City, county: County) {
                            curCityStr = province.getAreaName() + "-" + city.getAreaName() + "-" + county.getAreaName()
                            tv_city.setText(curCityStr)
                            checkData()
                        }
                    })
                    // With no earlier pick, the picker starts at a fixed province, city and
                    // county.
                    if (curCityStr == "" || TextUtils.isEmpty(curCityStr)) {
                        task.execute("山东省", "青岛市", "市北区")
                    } else {
                        // An earlier pick is split on "-" to reopen at the same place, so "A-B-C"
                        // becomes execute("A","B","C") and a two-part value uses only two levels.
                        val strings = curCityStr.split("-".toRegex()).toTypedArray()
                        if (strings.size == 2) {
                            task.execute(strings[0], strings[1])
                        } else {
                            task.execute(strings[0], strings[1], strings[2])
                        }

                    }
                }
            }
            R.id.iv_cert -> {
                // The full certificate opens in ImageActivity, passed under the "url" key.
                val bundle = Bundle()
                bundle.putString("url", certUrl)
                startActivity(ImageActivity::class.java, bundle)
            }

        }

    }


    fun getAddressByOrderNo() {
        showLoading()

        // The saved address is looked up by orderId.
        autoConfigDataSource.getAddressDetail(
            orderId

        )
            .subscribe(object : HttpRxObserver<AddressEtntity>() {
                override fun onHandleSuccess(t: ApiRespons<AddressEtntity>?) {
                    hideLoading()


                    // Setting the field texts fires the watchers, so the submit state is
                    // recomputed from the loaded values.
                    val entntity: AddressEtntity = t!!.data
                    et_name.setText(entntity.name)
                    et_phone.setText(entntity.phone)
                    tv_city.setText(entntity.city)
                    et_address.setText(entntity.address)

                }


                override fun onServerError(e: ApiException?) {

                    // Load failures pass false to showError, while submit failures pass true.
                    showError(false, e)

                }

                override fun onHttpError(e: MyException?) {

                    showError(false, e)
                }

                override fun onTokenClose() {
                    reLogin(false)
                }
            })

    }

    // Submit is disabled first, so an early return leaves it disabled; it is enabled only when
    // every field passes.
    fun checkData() {
        btn_submit.isEnabled = false
        btn_submit.setBackgroundResource(R.drawable.shape_btn)
        var name = et_name.getText().toString()
        // A name that is blank after trimming, or that still shows its watcher error, stops
        // validation.
        if (name.trim().length == 0 || et_name.isErroShowing) {
            return
        }
        // The phone is judged only by the error flag its watcher sets.
        if (et_phone.isErroShowing) {
            return
        }

        var city = tv_city.getText().toString()
        if (city.trim().length == 0) {
            return
        }

        var address = et_address.getText().toString()
        if (address.trim().length == 0) {
            return
        }

        btn_submit.isEnabled = true
        btn_submit.setBackgroundResource(R.drawable.shape_btn1)
    }


    fun saveAddressInfo() {
        // The confirmation dialog warns that the address cannot be changed after submission;
        // confirm submits and cancel just dismisses.
        customDialog = CustomSmallDialog(this@AddressActivity,
            "提交邮寄信息",
            "提交后邮寄地址无法修改，请确保邮寄地址正确之后再提交。",
            "提交",
            "取消",
            View.OnClickListener {
                // submit runs before the dismiss, so the request is already under way when the
                // dialog closes.
                submit()
                customDialog!!.dismiss()
            },
            View.OnClickListener {
                customDialog!!.dismiss()
            },

            )
        customDialog!!.show()
    }


    fun submit() {
        showLoading()


        // Every field is trimmed before sending, so surrounding spaces never reach the server.
        var addressInfo = et_address.getText().toString()
        addressInfo = addressInfo.trim()

        var city = tv_city.getText().toString()
        city = city.trim()

        var name = et_name.getText().toString()
        name = name.trim()

        // The values are passed by position as address, city, name, orderId and phone, so this
        // order must match the AddressEtntity constructor.
        var info = AddressEtntity(
            addressInfo, city, name,
            orderId,
            et_phone.getText().toString().trim()

        )

        var body = Gson().toJson(info)
        // The JSON string from Gson is the request body.
        autoConfigDataSource.setAddressDetail(body)
            .subscribe(object : HttpRxObserver<String>() {
                override fun onHandleSuccess(t: ApiRespons<String>?) {
                    hideLoading()

                    // The screen closes only after a successful save; an error leaves the form
                    // open.
                    finish()

                }


                override fun onServerError(e: ApiException?) {
                    showError(true, e)
                }

                override fun onHttpError(e: MyException?) {

                    showError(true, e)
                }

                override fun onTokenClose() {
                    reLogin(true)
                }
            })

    }


}
