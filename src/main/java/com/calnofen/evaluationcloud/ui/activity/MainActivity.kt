/*
 * Hosts the three-page main screen and runs the startup checks. initView first builds a tab bar
 * and a ViewPager that mirror each other's selection. It then starts a chain: the update check,
 * then an optional update dialog, then the unfinished-order check. During a download,
 * UpdateApkUtils reports progress through handler, which writes it into updateDialog. Both dialogs
 * are kept in fields because their click listeners need to dismiss the instance that was assigned
 * after those listeners were created.
 */
package com.calnofen.evaluationcloud.ui.activity

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.calnofen.evaluationcloud.MyBaseActivity
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.api.HttpRxObserver
import com.calnofen.evaluationcloud.ui.adapter.MyPagerAdapter
import com.calnofen.evaluationcloud.ui.entity.TabEntity
import com.calnofen.evaluationcloud.ui.fragment.HistoryFragment
import com.calnofen.evaluationcloud.ui.fragment.MainFragment
import com.calnofen.evaluationcloud.ui.fragment.MyFragment
import com.calnofen.evaluationcloud.ui.pojo.NotFinishOrderEntity
import com.calnofen.evaluationcloud.ui.pojo.UpdateEntity
import com.calnofen.evaluationcloud.ui.weight.dialog.CustomSmallDialog
import com.calnofen.evaluationcloud.ui.weight.dialog.UpdateDialog
import com.calnofen.evaluationcloud.util.UpdateApkUtils
import com.elrorio.framework.ApiRespons
import com.elrorio.framework.exception.ApiException
import com.elrorio.framework.exception.MyException
import com.elrorio.framework.util.DeviceUtils
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : MyBaseActivity() {

    // The three tab arrays share index order, and that order must match the fragments added in
    // initTab, since a tab position is used directly as a pager page index.
    private val mTitles = arrayOf("首页", "考级历史", "我的")
    private val mIconUnselectIds = intArrayOf(R.drawable.ic_homegray, R.drawable.ic_historygray, R.drawable.ic_minegray)
    private val mIconSelectIds = intArrayOf(R.drawable.ic_home, R.drawable.ic_history, R.drawable.ic_mine)
    private val mTabEntitys = ArrayList<CustomTabEntity>()
    private val mFragments = ArrayList<Fragment>()


    override fun doBusiness(mContext: Context) {

    }

    override fun initParams(bundle: Bundle?) {
    }

    override fun bindLayout(): Int {
        // setStatusBar runs as a side effect of supplying the layout id, before that id is
        // returned.
        setStatusBar();
        return R.layout.activity_main
    }

    override fun initView(savedInstanceState: Bundle?) {
        // initTab must run before checkUpdate. The dialogs that the check chain opens sit on top
        // of a screen that is already built.
        initTab()
        checkUpdate()
    }


    // A new dialog replaces this one on each successful unfinished-order response. Both button
    // listeners read this field, not a local value, because the dialog does not exist yet when
    // they are created.
    var customDialog: CustomSmallDialog? = null

    private fun initTab() {
        // The loop is driven by mTitles, so both icon arrays must be at least as long as mTitles.
        for (i in mTitles.indices) {
            val tabEntity = TabEntity(mTitles[i], mIconSelectIds[i], mIconUnselectIds[i])
            mTabEntitys.add(tabEntity)
        }
        // Tabs are set up before the pager gets its adapter. Each side then mirrors the other
        // through its listener (the tab select listener and the page change listener).
        commontablayout.setTabData(mTabEntitys)
        commontablayout.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                viewpager.currentItem = position
            }

            override fun onTabReselect(position: Int) {

            }
        })

        // Tab 0 is selected before the pager has an adapter, so the bar starts on the first page
        // to match the pager's default item.
        commontablayout.currentTab = 0
        mFragments.add(MainFragment())
        mFragments.add(HistoryFragment())
        mFragments.add(MyFragment())
        val adapter = MyPagerAdapter(supportFragmentManager)
        adapter.setFragments(mFragments)
        viewpager.adapter = adapter
        // The limit is higher than the three pages, so all fragments stay alive when switching
        // tabs and none are rebuilt.
        viewpager.offscreenPageLimit = 4
        viewpager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {

            }

            override fun onPageSelected(p0: Int) {
                commontablayout.currentTab = p0
            }

            override fun onPageScrollStateChanged(p0: Int) {

            }

        })

    }


    // Runs only after the update check has finished without a pending download: from checkUpdate's
    // error handlers, update's up-to-date branch and the optional update's cancel button.
    fun getNotFinishOrder() {
        // Every handler except onTokenClose clears this loading state.
        showLoading()
        autoConfigDataSource.undone().subscribe(object : HttpRxObserver<NotFinishOrderEntity>() {
            override fun onHandleSuccess(t: ApiRespons<NotFinishOrderEntity>?) {
                hideLoading()
                // The success response is taken to carry data, and the !! throws otherwise.
                // orderId is captured here so the confirm listener can pass it to
                // OrderDetailActivity under the key "orderId".
                var orderId = t!!.data.orderId
                customDialog = CustomSmallDialog(context, "继续考级", "我们发现您有一单未完成的考级，是否继续考级？", "继续", "取消", object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val bundle = Bundle()
                        bundle.putString("orderId", orderId)
                        startActivity(OrderDetailActivity::class.java, bundle)
                        customDialog!!.dismiss()
                    }
                }, object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        customDialog!!.dismiss()

                    }

                })
                // Tapping outside does not close the dialog, so the user has to answer through one
                // of its buttons.
                customDialog!!.setCanceledOnTouchOutside(false)
                customDialog!!.show()
            }


            override fun onHttpError(e: MyException?) {
                hideLoading()
            }

            override fun onServerError(e: ApiException?) {
                hideLoading()
            }

            override fun onTokenClose() {
                // If the session expires, the unfinished-order check is dropped and the user is
                // sent to sign in again.
                reLogin(false)
            }

        })
    }

    // The update check runs first. If it fails at the HTTP or server level, the app goes straight
    // to the unfinished-order check. On token close, the user is sent back to sign in.
    fun checkUpdate() {
        autoConfigDataSource.checkUpdate().subscribe(object : HttpRxObserver<UpdateEntity>() {
            override fun onHandleSuccess(t: ApiRespons<UpdateEntity>?) {
                hideLoading()
                // The response is assumed to carry data, and the !! throws if it does not.
                val entity = t!!.data
                update(entity)

            }


            override fun onHttpError(e: MyException?) {
                getNotFinishOrder()
            }

            override fun onServerError(e: ApiException?) {
                getNotFinishOrder()
            }

            override fun onTokenClose() {
                reLogin(false)
            }

        })
    }

    fun update(entity: UpdateEntity) {
        // The installed version code is compared with the server version parsed as an Int. For
        // example, installed 12 against "13" shows the update dialog, while installed 13 against
        // "13" skips straight to the order check. A non-numeric version throws
        // NumberFormatException.
        if (DeviceUtils.getAppVersionCode(context) >= entity.version.toInt()) {
            getNotFinishOrder()
        } else {
            // isForce == 1 gives a single-button dialog with no cancel path, so the order check is
            // never reached from it. Any other value offers a cancel button.
            if (entity.isForce == 1) {
                updateDialog = UpdateDialog(this, "升级提醒", entity.versionMsg, "升级", object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The download starts only after both storage permissions are granted. It
                        // reports progress back through handler.
                        requestPermissions(object : OnPermissionGranted {
                            override fun onAllGranted() {
                                UpdateApkUtils.NetUntils(entity.updateUrl, this@MainActivity, handler)
                            }
                        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

                    }
                })
                updateDialog!!.show()
                updateDialog!!.setCanAutoDissmiss(false)
            } else {
                updateDialog = UpdateDialog(this, "升级提醒", entity.versionMsg, "升级", "取消", object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        requestPermissions(object : OnPermissionGranted {
                            override fun onAllGranted() {
                                requestPermissions(object : OnPermissionGranted {
                                    override fun onAllGranted() {
                                        UpdateApkUtils.NetUntils(entity.updateUrl, this@MainActivity, handler)
                                    }

                                }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            }

                        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                }, object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Cancelling the optional update continues the startup chain, the same as
                        // being up to date.
                        updateDialog!!.dismiss()
                        getNotFinishOrder()
                    }

                })
                updateDialog!!.show()
                updateDialog!!.setCanAutoDissmiss(false)
            }
        }


    }


    // This field is shared with handler, which writes download progress into whichever dialog was
    // shown last.
    var updateDialog: UpdateDialog? = null
    // The Handler is created while the activity is constructed, so handleMessage runs on the main
    // thread and can touch the dialog.
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Only messages with what == 1 are acted on. Their obj must be a String, or the cast
            // throws ClassCastException.
            if (msg.what == 1) {
                val progress = msg.obj as String
                // The dialog is assumed to exist, since a download is only started from one of its
                // buttons.
                updateDialog!!.setProgress(progress)
            }
        }
    }

}
