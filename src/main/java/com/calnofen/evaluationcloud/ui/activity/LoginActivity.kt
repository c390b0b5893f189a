/*
 * Runs a phone-number login screen. Two text watchers check the phone and verification-code fields
 * as the user types, and each enables the login button only when the other field shows no error.
 * Tapping the code field's button checks the phone and requests a code; on success it starts a
 * 60-second countdown that keeps that button disabled. Login sends the phone, the code and a
 * registration id, then saves the login flag, phone and token before opening MainActivity. Until
 * the protocol is accepted, a dialog that cannot be dismissed by touching outside asks for
 * agreement, and declining closes the screen.
 */
package com.calnofen.evaluationcloud.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.calnofen.evaluationcloud.MyBaseActivity
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.TheApplication
import com.calnofen.evaluationcloud.api.HttpRxObserver
import com.calnofen.evaluationcloud.storage.SpUtils
import com.calnofen.evaluationcloud.ui.pojo.LoginResEntiy
import com.calnofen.evaluationcloud.ui.weight.ButtonEditText
import com.calnofen.evaluationcloud.ui.weight.NewEditText
import com.calnofen.evaluationcloud.ui.weight.dialog.CustomDialog
import com.elrorio.framework.ApiRespons
import com.elrorio.framework.exception.ApiException
import com.elrorio.framework.exception.MyException
import com.elrorio.framework.util.RegexUtils
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

class LoginActivity : MyBaseActivity(), View.OnClickListener {
    /**
     * Send-code button taken from the code field in initView; the click listener and countDown
     * dereference it with !!, so initView must run before either.
     */
    var tvButton: TextView? = null
    /**
     * Countdown subscription created by countDown and disposed in onDestroy.
     */
    var mDisposable: Disposable? = null

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<Button>(R.id.btn_login).setOnClickListener(this)
        val editText = findViewById<NewEditText>(R.id.et_phone)
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                Log.e("tag", "sss")
            }

            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
                Log.e("tag", "sss")
            }

            // A phone counts as valid only when it has at least 11 characters and passes the
            // exact-mobile check; for example, 10 digits shows the error and disables the button.
            // On success the button is enabled only if the code field is not showing its own
            // error, so the button reflects both fields.
            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                if (s.length >= 11 && RegexUtils.isMobileExact(s)) {
                    findViewById<NewEditText>(R.id.et_phone).hideErro()
                    if (!findViewById<ButtonEditText>(R.id.et_verfycode).isErroShowing) {
                        findViewById<Button>(R.id.btn_login).isEnabled = true
                        findViewById<Button>(R.id.btn_login).setBackgroundResource(R.drawable.shape_btn1)
                    }
                } else {
                    findViewById<NewEditText>(R.id.et_phone).showErro("手机号码输入错误")
                    findViewById<Button>(R.id.btn_login).isEnabled = false
                    findViewById<Button>(R.id.btn_login).setBackgroundResource(R.drawable.shape_btn)
                }
            }

        })
        val et_verfycode = findViewById<ButtonEditText>(R.id.et_verfycode)
        et_verfycode.addTextChangedListener(object : TextWatcher {
            // Any length below 6 shows the error and disables the button. Longer input passes
            // here, but loginOrRegist rejects any length other than 6, so 7 characters enable the
            // button and then fail on tap.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length < 6) {
                    findViewById<ButtonEditText>(R.id.et_verfycode).showErro("验证码输入错误")
                    findViewById<Button>(R.id.btn_login).isEnabled = false
                    findViewById<Button>(R.id.btn_login).setBackgroundResource(R.drawable.shape_btn)
                } else {
                    findViewById<ButtonEditText>(R.id.et_verfycode).hideErro()
                    if (!findViewById<NewEditText>(R.id.et_phone).isErroShowing) {
                        findViewById<Button>(R.id.btn_login).isEnabled = true
                        findViewById<Button>(R.id.btn_login).setBackgroundResource(R.drawable.shape_btn1)
                    }
                }
            }

            override fun afterTextChanged(editable: Editable?) {
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })

        // Kept in a field so countDown can disable the button and rewrite its label.
        tvButton = et_verfycode.getTvButton()
        tvButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                sendVerfyCode()
            }
        })

        findViewById<TextView>(R.id.tv_protocol).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_privacy).setOnClickListener(this)

    }

    /**
     * The dialog appears only while the persisted protocol flag is false; once the user agrees,
     * later launches skip it.
     */
    override fun doBusiness(mContext: Context?) {
        if (!SpUtils.isReadProtocal) {
            showProtocalDialog()
        }
    }

    /**
     * Stored so both click listeners can dismiss it; they are created before it is assigned but
     * can only run after show().
     */
    var customDialog: CustomDialog? = null
    fun showProtocalDialog() {

        // Agreeing saves the flag, so the dialog is not shown again.
        var listener = View.OnClickListener {
            SpUtils.isReadProtocal = true
            customDialog!!.dismiss()
        }

        // Declining dismisses the dialog and finishes the activity, so login cannot continue
        // without agreement.
        val listener1: View.OnClickListener = View.OnClickListener {
            customDialog!!.dismiss()
            finish()
        }

        customDialog = CustomDialog(
            context,
            getString(R.string.pro_title),
            getString(R.string.protocal),
            "同意",
            "不同意并退出",
            listener,
            listener1
        )
        // The user has to pick one of the two buttons rather than tapping outside to close the
        // dialog.
        customDialog!!.setCanceledOnTouchOutside(false)
        customDialog!!.show()
    }


    /**
     * The two link views open WebActivity with a title and url extra; the URLs differ only in the
     * router query parameter, 0 or 1.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_login -> {
                loginOrRegist()
            }
            R.id.tv_protocol -> {
                val intent = Intent(this, WebActivity::class.java)
                intent.putExtra("title", "用户协议")
                intent.putExtra("url", "https://www.app-site.example/userProtocol.html?router=0")
                startActivity(intent)
            }
            R.id.tv_privacy -> {
                val intent = Intent(this, WebActivity::class.java)
                intent.putExtra("title", "隐私政策")
                intent.putExtra("url", "https://www.app-site.example/userProtocol.html?router=1")
                startActivity(intent)
            }
        }
    }

    fun sendVerfyCode() {
        // Trimmed here, while the phone watcher checks the untrimmed text, so surrounding spaces
        // are re-validated before sending.
        var phone = findViewById<NewEditText>(R.id.et_phone).getText().toString().trim()
        // An invalid phone puts the screen into the same error state the watcher sets and sends no
        // request.
        if (!RegexUtils.isMobileExact(phone)) {
            findViewById<NewEditText>(R.id.et_phone).showErro("手机号码输入错误")
            findViewById<Button>(R.id.btn_login).isEnabled = false
            findViewById<Button>(R.id.btn_login).setBackgroundResource(R.drawable.shape_btn)
            return
        }
        showLoading()
        autoConfigDataSource.sendVerfyCode(phone)
            .subscribe(object : HttpRxObserver<String>() {
                // The countdown starts only after the server confirms the send, so a failed
                // request leaves the button usable.
                override fun onHandleSuccess(t: ApiRespons<String>?) {
                    hideLoading()
                    countDown()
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
     * Checks run in a fixed order: phone format, then an empty code, then a code length of exactly
     * 6. The first failure marks the offending field, disables the button and returns before any
     * request is made.
     */
    fun loginOrRegist() {
        var phone = findViewById<NewEditText>(R.id.et_phone).getText().toString().trim()
        var verfycode = findViewById<ButtonEditText>(R.id.et_verfycode).getText().toString().trim()
        if (!RegexUtils.isMobileExact(phone)) {
            findViewById<NewEditText>(R.id.et_phone).showErro("手机号码输入错误")
            findViewById<Button>(R.id.btn_login).isEnabled = false
            findViewById<Button>(R.id.btn_login).setBackgroundResource(R.drawable.shape_btn)
            return
        }
        if (TextUtils.isEmpty(verfycode)) {
            findViewById<ButtonEditText>(R.id.et_verfycode).showErro("验证码不能为空")
            findViewById<Button>(R.id.btn_login).isEnabled = false
            findViewById<Button>(R.id.btn_login).setBackgroundResource(R.drawable.shape_btn)
            return
        }
        if (verfycode.length != 6) {
            findViewById<ButtonEditText>(R.id.et_verfycode).showErro("请输入正确的验证码")
            findViewById<Button>(R.id.btn_login).isEnabled = false
            findViewById<Button>(R.id.btn_login).setBackgroundResource(R.drawable.shape_btn)
            return
        }
        showLoading()
        // The registration id comes from the application instance; the !! throws if that instance
        // is null.
        autoConfigDataSource.loginOrRegist(phone, verfycode, TheApplication.getInstance()!!.getRegistrationId())
            .subscribe(object : HttpRxObserver<LoginResEntiy>() {
                // The stored phone is the trimmed value that was validated. The token is taken
                // from the response's value field, and finish() removes this screen so Back does
                // not return to login.
                override fun onHandleSuccess(t: ApiRespons<LoginResEntiy>?) {
                    hideLoading()
                    var entiy: LoginResEntiy = t!!.data!!
                    SpUtils.setIsLogin(true)
                    SpUtils.phone = phone
                    SpUtils.userToken = entiy.value
                    startActivity(MainActivity::class.java)
                    finish()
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

    override fun bindLayout(): Int {
        return R.layout.activity_login;
    }

    override fun initParams(bundle: Bundle?) {

    }

    /**
     * intervalRange(0, 61, 0, 1s) emits 0 at once and then 1 through 60 one second apart, so the
     * label counts from 60s down to 0s. Completion then re-enables the button and restores its
     * label. Emissions are observed on the main thread because they update views.
     */
    fun countDown() {
        tvButton!!.setEnabled(false)
        mDisposable =
            Flowable.intervalRange(0, 61, 0, 1, TimeUnit.SECONDS) // 倒计时60秒
                .observeOn(AndroidSchedulers.mainThread()).doOnNext(object : Consumer<Long> {
                    override fun accept(t: Long?) {
                        tvButton!!.setText("已发送" + (60 - t!!) + "s")
                    }

                }).doOnComplete(Action {
                    tvButton!!.setEnabled(true)
                    tvButton!!.setText("发送验证码")
                }).subscribe()
    }

    /**
     * Disposing stops pending ticks, so no label update reaches the button after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        mDisposable?.dispose()
        super.onDestroy()
    }

}
