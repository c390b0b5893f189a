/*
 * Pops up one order's reviewer details. The entity constructor stores an OrderDetailEntity and
 * applies R.style.Dialog. onCreate then inflates dialog_commen, and initView copies the entity's
 * icon, names, qualification code and review text into it. The entity must be set before the
 * dialog is first shown.
 */
package com.calnofen.evaluationcloud.ui.weight.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle

import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.TheApplication
import com.calnofen.evaluationcloud.ui.pojo.OrderDetailEntity
import com.elrorio.framework.util.ImageLoaderUtil
import kotlinx.android.synthetic.main.dialog_commen.*

class CommentsDialog : Dialog {
    var orderDetailEntity: OrderDetailEntity? = null

    constructor(context: Context, orderDetailEntity: OrderDetailEntity) : this(context, R.style.Dialog) {
        this.orderDetailEntity = orderDetailEntity
    }

    // Leaves orderDetailEntity null, so it has to be assigned before show(), or initView fails on
    // the !! dereference.
    constructor(context: Context, themeId: Int) : super(context, themeId) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_commen)
        initView()
    }

    fun initView() {
        ImageLoaderUtil.getInstance().loadCircleImage(TheApplication.getInstance(), orderDetailEntity!!.teacherIcon, iv_ava)
        tv_name.text = orderDetailEntity!!.teacherName
        tv_school.text = orderDetailEntity!!.committeeName
        tv_no.text = "评审资质编号：" + orderDetailEntity!!.qualificationCode
        tv_commen.text = orderDetailEntity!!.reviews
        iv_close.setOnClickListener { dismiss() }
    }

    override fun show() {
        // Ignores a second show() while the dialog is already visible.
        if (!isShowing) {
            super.show()
        }
    }
}
