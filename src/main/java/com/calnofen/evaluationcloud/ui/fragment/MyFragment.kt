/*
 * A personal-settings screen that shows the stored phone number in masked form and the app
 * version, and routes four menu rows to certificate, about, update-check and logout actions.
 * Update checks and logout each show loading, call autoConfigDataSource, and handle the outcome in
 * an HttpRxObserver. A successful update check hands its data to update(), which compares version
 * codes and may open a dialog. A confirmed logout clears stored data and restarts at login. The
 * customDialog field is shared by the logout and upgrade dialogs.
 */
package com.calnofen.evaluationcloud.ui.fragment

import android.Manifest.permission
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.calnofen.evaluationcloud.MyBaseFragment
import com.calnofen.evaluationcloud.MyBaseActivity
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.api.HttpRxObserver
import com.calnofen.evaluationcloud.storage.SpUtils
import com.calnofen.evaluationcloud.ui.activity.AboutActivity
import com.calnofen.evaluationcloud.ui.activity.CertificateActivity
import com.calnofen.evaluationcloud.ui.activity.LoginActivity
import com.calnofen.evaluationcloud.ui.pojo.LoginResEntiy
import com.calnofen.evaluationcloud.ui.pojo.UpdateEntity
import com.calnofen.evaluationcloud.ui.weight.dialog.CustomSmallDialog
import com.calnofen.evaluationcloud.util.UpdateApkUtils
import com.elrorio.framework.ApiRespons
import com.elrorio.framework.exception.ApiException
import com.elrorio.framework.exception.MyException
import com.elrorio.framework.util.DeviceUtils

class MyFragment : MyBaseFragment(), View.OnClickListener {

    /**
     * Holds whichever dialog was built last; the click lambdas read it through !! when clicked, so
     * they act on the current dialog.
     */
    var customDialog: CustomSmallDialog? = null

    override fun onLazyLoad() {
    }

    override fun setLayoutResouceId(): Int {
        return R.layout.fragment_my
    }

    override fun initData(arguments: Bundle?) {
    }

    override fun initView(rootView: View?) {
        // The first 3 and last 4 characters are kept, so an 11-character value such as 12345678901
        // shows as 123****8901.
        val phone = SpUtils.phone
        if (!TextUtils.isEmpty(phone)) {
            // Show the phone number with its middle digits masked
            requireView().findViewById<TextView>(R.id.tv_phone).text =
                StringBuilder().append(phone?.substring(0, 3)).append("****")
                    .append(phone?.substring(phone.length - 4, phone.length)).toString()
        }
        // Passes true to setStatusBarMode on the host activity whenever this view is set up.
        myBaseActivity.setStatusBarMode(true)


        // The fragment is the single click listener for all four rows, and onClick tells them
        // apart by view id.
        requireView().findViewById<LinearLayout>(R.id.li_certificate)
            .setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.li_about)
            .setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.li_update)
            .setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.li_logout)
            .setOnClickListener(this)
        // Prefixes the version name with "V", so a version name of 1.2.0 shows as V1.2.0.
        requireView().findViewById<TextView>(R.id.tv_version).text =
            "V${DeviceUtils.getVersionName(context)}"
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.li_certificate -> {
                startActivity(CertificateActivity::class.java)
            }
            R.id.li_about -> {
                startActivity(AboutActivity::class.java)
            }
            R.id.li_update -> {
                checkUpdate()
            }
            R.id.li_logout -> {
                // A two-button confirmation dialog; only the confirm button starts logOut, and
                // both buttons dismiss it.
                customDialog = CustomSmallDialog(
                    context!!,
                    "退出登录",
                    "您确定要退出登录吗？",
                    "确定",
                    "取消",
                    View.OnClickListener {
                        logOut()
                        customDialog!!.dismiss()
                    },
                    View.OnClickListener {
                        customDialog!!.dismiss()
                    }
                )
                customDialog!!.show()
            }
        }
    }


    /**
     * Loading is hidden here only on success; the error paths pass true to showError instead.
     */
    fun checkUpdate() {
        showLoading()
        autoConfigDataSource.checkUpdate()
            .subscribe(object : HttpRxObserver<UpdateEntity>() {
                override fun onHandleSuccess(t: ApiRespons<UpdateEntity>?) {
                    hideLoading()
                    update(t!!.data)
                }

                override fun onHttpError(e: MyException) {
                    showError(true, e)
                }

                override fun onServerError(e: ApiException) {
                    showError(true, e)
                }

                override fun onTokenClose() {
                    // An expired token passes true to reLogin, while logOut passes false.
                    reLogin(true)
                }

            })
    }

    fun update(entity: UpdateEntity) {
        // Compares the installed version code with the server version parsed as an Int; with
        // installed 12 and server "13", 12 >= 13 is false, so an upgrade dialog opens. A
        // non-numeric version string throws from toInt().
        if (DeviceUtils.getAppVersionCode(context) >= entity.version.toInt()) {
            showMsg("当前已是最新版本")
        } else {
            // An isForce value of 1 builds a dialog with only an upgrade button, so the user
            // cannot decline.
            if (entity.isForce == 1) {
                customDialog = CustomSmallDialog(
                    context!!,
                    "升级提醒",
                    entity.versionMsg,
                    "升级",
                    View.OnClickListener {
                        // The download through UpdateApkUtils starts only after both storage
                        // permissions are granted.
                        requestPermissions(object : MyBaseActivity.OnPermissionGranted {
                            override fun onAllGranted() {
                                UpdateApkUtils.NetUntils(entity.updateUrl, activity!!, Handler())
                            }

                        }, permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE)
                    }
                )
                customDialog!!.show()
                // Called after show(), this stops the dialog from closing itself, so it stays up
                // while the user is prompted to upgrade.
                customDialog!!.setCanAutoDissmiss(false)
            } else {
                customDialog = CustomSmallDialog(
                    context!!,
                    "升级提醒",
                    entity.versionMsg,
                    "升级",
                    "取消",
                    View.OnClickListener {
                        // In the optional branch the same two storage permissions are requested
                        // again inside the first grant callback before the download starts.
                        requestPermissions(object : MyBaseActivity.OnPermissionGranted {
                            override fun onAllGranted() {
                                requestPermissions(object : MyBaseActivity.OnPermissionGranted {
                                    override fun onAllGranted() {
                                        UpdateApkUtils.NetUntils(
                                            entity.updateUrl,
                                            activity!!,
                                            Handler()
                                        )
                                    }

                                }, permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE)
                            }

                        }, permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE)

                    },
                    View.OnClickListener {
                        customDialog!!.dismiss()
                    }
                )
                customDialog!!.show()
                customDialog!!.setCanAutoDissmiss(false)
            }
        }
    }

    fun logOut() {
        showLoading()
        autoConfigDataSource.logOut()
            .subscribe(object : HttpRxObserver<LoginResEntiy>() {
                override fun onHandleSuccess(t: ApiRespons<LoginResEntiy>?) {
                    hideLoading()
                    // The order matters: stored data is cleared, every open activity is finished,
                    // and then LoginActivity is started, so the user lands on a fresh login
                    // screen.
                    SpUtils.exit()
                    myBaseActivity.finishAllActivity()
                    startActivity(LoginActivity::class.java)

                }

                override fun onHttpError(e: MyException) {
                    showError(true, e)
                }

                override fun onServerError(e: ApiException) {
                    showError(true, e)
                }

                override fun onTokenClose() {
                    // A token that is already closed during logout passes false to reLogin.
                    reLogin(false)
                }

            })
    }
}
