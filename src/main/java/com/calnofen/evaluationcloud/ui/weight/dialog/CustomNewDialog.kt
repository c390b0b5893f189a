/*
 * Runs the same confirm-dialog flow on dialog_layout1, with a second body line. A constructor
 * fills the fields and picks one-button or two-button mode; onCreate inflates the layout, and
 * initView copies the fields into the views once. Only the two-button constructor sets content1.
 * Field changes made after onCreate never reach the views, since no method here updates them
 * later.
 */
package com.calnofen.evaluationcloud.ui.weight.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.calnofen.evaluationcloud.R
import kotlinx.android.synthetic.main.dialog_layout1.*

class CustomNewDialog : Dialog, View.OnClickListener {
    var title: String = ""
    var content: String = ""
    var content1: String = ""
    var confirmClickListener: View.OnClickListener? = null
    var cancleClickListener: View.OnClickListener? = null
    var buttonConfirm: String = ""
    var buttonCancle: String = ""
    var showOne = true
    var orderId: String = ""

    constructor(context: Context, themeId: Int) : super(context, themeId)

    // One-button mode leaves content1 empty, so the second line keeps the layout's default text.
    constructor(context: Context, title: String, content: String, buttonConfirm: String, onConfirmListener: View.OnClickListener) : this(context, R.style.Dialog) {
        this.title = title
        this.content = content
        this.buttonConfirm = buttonConfirm
        this.confirmClickListener = onConfirmListener
        this.showOne = true
    }

    constructor(context: Context, title: String, content: String, content1: String, buttonConfirm: String, buttonCancle: String, onConfirmListener: View.OnClickListener, onCancleListener: View.OnClickListener) : this(context, R.style.Dialog) {
        this.title = title
        this.content = content
        this.content1 = content1
        this.buttonConfirm = buttonConfirm
        this.buttonCancle = buttonCancle
        this.confirmClickListener = onConfirmListener
        this.cancleClickListener = onCancleListener
        this.showOne = false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_layout1)
        initView()
    }

    fun initView() {
        if (!TextUtils.isEmpty(title))
            dialog_title.text = title
        if (!TextUtils.isEmpty(content))
            dialog_content.text = content
        else
            dialog_content.visibility = View.GONE
        // Unlike content, an empty content1 does not hide its view; the layout's own text stays.
        if (!TextUtils.isEmpty(content1))
            dialog_content1.text = content1
        if (!TextUtils.isEmpty(buttonConfirm))
            dialog_confirm.text = buttonConfirm
        if (!TextUtils.isEmpty(buttonCancle))
            dialog_cancel.text = buttonCancle
        // In one-button mode the confirm button has no built-in dismiss; the listener must close
        // the dialog if that is wanted.
        if (showOne) {
            dialog_cancel.visibility = View.GONE
            view_split.visibility = View.GONE
            if (confirmClickListener != null) {
                dialog_confirm.setOnClickListener(confirmClickListener)
            }
        } else {
            if (confirmClickListener != null) {
                dialog_confirm.setOnClickListener(confirmClickListener)
            }
            if (cancleClickListener != null) {
                dialog_cancel.setOnClickListener(cancleClickListener)
            } else {
                // Reached only when showOne was cleared and cancleClickListener left null after
                // construction, since the two-button constructor requires a non-null listener.
                dialog_cancel.setOnClickListener { dismiss() }
            }
        }
    }

    // One flag drives both back-key cancelling and outside-touch cancelling.
    fun setCanAutoDissmiss(cancle: Boolean) {
        this.setCancelable(cancle)
        this.setCanceledOnTouchOutside(cancle)
    }

    override fun show() {
        // Skips a repeated show() while the dialog is already visible.
        if (!isShowing) {
            super.show()
        }
    }

    override fun onClick(v: View) {

    }
}
