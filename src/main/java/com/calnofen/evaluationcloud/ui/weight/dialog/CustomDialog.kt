/*
 * Builds a confirm dialog from plain fields. A constructor stores the title, body, button labels
 * and click listeners and picks one-button or two-button mode; onCreate then inflates
 * dialog_layout, and initView applies the fields once. Later field changes are not pushed to the
 * views, except the body through setContentText. An empty title or label keeps the text the layout
 * already has, while an empty body hides the body view.
 */
package com.calnofen.evaluationcloud.ui.weight.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.calnofen.evaluationcloud.R
import kotlinx.android.synthetic.main.dialog_layout.*

class CustomDialog : Dialog, View.OnClickListener {
    var title: String = ""
    var content: String = ""
    var confirmClickListener: View.OnClickListener? = null
    var cancleClickListener: View.OnClickListener? = null
    var buttonConfirm: String = ""
    var buttonCancle: String = ""
    // True hides the cancel button and view_split; only the two-button constructor sets it to
    // false.
    var showOne = true

    constructor(context: Context, themeId: Int) : super(context, themeId)

    // In one-button mode the confirm listener is the only handler, so the confirm button closes
    // the dialog only if that listener calls dismiss().
    constructor(context: Context, title: String, content: String, buttonConfirm: String, onConfirmListener: View.OnClickListener) : this(context, R.style.Dialog) {
        this.title = title
        this.content = content
        this.buttonConfirm = buttonConfirm
        this.confirmClickListener = onConfirmListener
        this.showOne = true
    }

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
        setContentView(R.layout.dialog_layout)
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
                // Reached only if showOne was cleared and cancleClickListener left null after
                // construction, since the two-button constructor requires a non-null listener.
                dialog_cancel.setOnClickListener { dismiss() }
            }
        }

    }

    // One flag enables or disables both back-key cancelling and outside-touch cancelling.
    fun setCanAutoDissmiss(cancle: Boolean) {
        this.setCancelable(cancle)
        this.setCanceledOnTouchOutside(cancle)
    }

    // Works only after onCreate has set the content view. If the body was hidden for being empty,
    // the new text stays invisible, because visibility is not restored here.
    fun setContentText(text: String) {
        dialog_content.text = text
    }

    override fun show() {
        if (!isShowing) {
            super.show()
        }
    }

    override fun onClick(v: View) {

    }
}
