/*
 * Shows a compact confirm dialog on dialog_small_layout. A constructor stores the title, body,
 * labels and listeners and selects one-button or two-button mode; onCreate inflates the layout,
 * and initView applies the fields once. An empty title or label keeps the layout's text, while an
 * empty body hides the body view. The themeId constructor sets nothing, which gives one-button
 * mode with no confirm handler unless the fields are set before the first show().
 */
package com.calnofen.evaluationcloud.ui.weight.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.calnofen.evaluationcloud.R
import kotlinx.android.synthetic.main.dialog_small_layout.*

class CustomSmallDialog : Dialog, View.OnClickListener {
    var title: String = ""
    var content: String = ""
    var confirmClickListener: View.OnClickListener? = null
    var cancleClickListener: View.OnClickListener? = null
    var buttonConfirm: String = ""
    var buttonCancle: String = ""
    // Read only in initView, so changing it after the dialog was first created has no effect.
    var showOne = true

    constructor(context: Context, themeId: Int) : super(context, themeId)

    constructor(context: Context, title: String, content: String, buttonConfirm: String, onConfirmListener: View.OnClickListener) : this(context, R.style.Dialog) {
        this.title = title
        this.content = content
        this.buttonConfirm = buttonConfirm
        this.confirmClickListener = onConfirmListener
        this.showOne = true
    }

    // Two-button mode wires both listeners directly, and neither button dismisses the dialog
    // unless its listener does.
    constructor(context: Context, title: String, content: String, buttonConfirm: String, buttonCancle: String, onConfirmListener: View.OnClickListener, onCancleListener: View.OnClickListener) : this(context, R.style.Dialog) {
        this.title = title
        this.content = content
        this.buttonConfirm = buttonConfirm
        this.buttonCancle = buttonCancle
        this.confirmClickListener = onConfirmListener
        this.cancleClickListener = onCancleListener
        this.showOne = false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_small_layout)
        initView()
    }

    fun initView() {
        if (!TextUtils.isEmpty(title))
            dialog_title.text = title
        if (!TextUtils.isEmpty(content))
            dialog_content.text = content
        else
            dialog_content.visibility = View.GONE
        if (!TextUtils.isEmpty(buttonConfirm))
            dialog_confirm.text = buttonConfirm
        if (!TextUtils.isEmpty(buttonCancle))
            dialog_cancel.text = buttonCancle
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
                // Default cancel behaviour when no listener is set: simply dismiss the dialog.
                dialog_cancel.setOnClickListener { dismiss() }
            }
        }

    }

    // Passing false keeps the dialog open until a button handler dismisses it.
    fun setCanAutoDissmiss(cancle: Boolean) {
        this.setCancelable(cancle)
        this.setCanceledOnTouchOutside(cancle)
    }

    override fun show() {
        // Prevents Dialog.show() from running again while the dialog is already visible.
        if (!isShowing) {
            super.show()
        }
    }

    override fun onClick(v: View) {

    }
}
