/*
 * A confirmation dialog shows a title, optional content and either one confirm button or a confirm
 * and a cancel button. The secondary constructors fill the public fields and choose the mode
 * through showOne. onCreate inflates the layout, and initView then copies those fields into the
 * views and wires the click listeners. Fields must be set before the first show(), because Dialog
 * calls onCreate only once, and later field changes never reach the views.
 */
package com.calnofen.evaluationcloud.ui.weight.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.calnofen.evaluationcloud.R

/**
 * The primary constructor takes an explicit theme and leaves every field at its default, while
 * both secondary constructors fix the theme to R.style.Dialog.
 */
class CustomSmallDialogNew(context: Context, themeResId: Int) : Dialog(context, themeResId), View.OnClickListener {

    /**
     * 相关属性
     */
    var title: String = ""
    var content: String = ""
    var buttonConfirm: String = ""
    var buttonCancle: String = ""
    /**
     * This defaults to true, so a dialog built with the primary constructor alone shows only the
     * confirm button.
     */
    var showOne: Boolean = true

    var confirmClickListener: View.OnClickListener? = null  //点击确认
    var cancleClickListener: View.OnClickListener? = null  //点击取消


    //控制是一个按钮的弹窗
    constructor(context: Context, title: String, content: String,
                buttonConfirm: String,
                onConfirmListener: View.OnClickListener) : this(context, R.style.Dialog) {
        this.title = title
        this.content = content
        this.buttonConfirm = buttonConfirm
        this.confirmClickListener = onConfirmListener
        showOne = true

    }

    //控制是两个按钮的弹窗
    constructor(context: Context, title: String, content: String,
                buttonConfirm: String,
                buttonCancle: String,
                onConfirmListener: View.OnClickListener,
                onCancleListener: View.OnClickListener) : this(context, R.style.Dialog) {
        this.title = title
        this.content = content
        this.buttonConfirm = buttonConfirm
        this.buttonCancle = buttonCancle
        this.confirmClickListener = onConfirmListener
        this.cancleClickListener = onCancleListener
        showOne = false
    }


    /**
     * This runs once before the first display, so the views reflect the field values at that
     * moment only.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_small_layout_new)
        initView()
    }


    /**
     * An empty title or button text keeps the text defined in the layout, while empty content
     * hides the content view entirely, for example content = "" gives a dialog with only a title
     * and buttons.
     */
    fun initView() {
        //设置标题 内容  按钮文字
        if (!TextUtils.isEmpty(title)) {
            this.findViewById<TextView>(R.id.dialog_title).text = title
        }
        if (!TextUtils.isEmpty(content)) {
            this.findViewById<TextView>(R.id.dialog_content).text = content
        } else {
            this.findViewById<TextView>(R.id.dialog_content).visibility = View.GONE
        }
        if (!TextUtils.isEmpty(buttonConfirm)) {
            this.findViewById<TextView>(R.id.dialog_confirm).text = buttonConfirm
        }
        if (!TextUtils.isEmpty(buttonCancle)) {
            this.findViewById<TextView>(R.id.dialog_cancel).text = buttonCancle
        }

        // Single-button mode hides both the cancel view and the view_split divider, so only the
        // confirm button stays visible.
        if (showOne) {  //只有一个按钮
            this.findViewById<TextView>(R.id.dialog_cancel).visibility = View.GONE
            this.findViewById<View>(R.id.view_split).visibility = View.GONE
            // The confirm listener is attached as given and does not dismiss by itself, so the
            // caller's listener must call dismiss() if the dialog should close.
            if (null != confirmClickListener)
                this.findViewById<TextView>(R.id.dialog_confirm).setOnClickListener(confirmClickListener)
        } else {
            if (null != confirmClickListener)
                this.findViewById<TextView>(R.id.dialog_confirm).setOnClickListener(confirmClickListener)
            if (null != cancleClickListener) {
                this.findViewById<TextView>(R.id.dialog_cancel).setOnClickListener(cancleClickListener)
            } else {
                // Without a cancel listener, the cancel button falls back to simply closing the
                // dialog.
                this.findViewById<TextView>(R.id.dialog_cancel).setOnClickListener { dismiss() }
            }
        }
    }

    override fun onClick(v: View?) {

    }

    /**
     * One flag sets both back-key cancelling and cancelling on an outside touch.
     */
    fun setCanAutoDissmiss(cancle: Boolean) {
        setCancelable(cancle)
        setCanceledOnTouchOutside(cancle)
    }

    /**
     * Skipping super.show() while already visible makes repeated show() calls harmless.
     */
    override fun show() {
        if (!isShowing) super.show()
    }
}
