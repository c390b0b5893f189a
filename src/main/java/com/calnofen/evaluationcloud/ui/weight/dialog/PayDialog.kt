/*
 * A dialog offers two payment rows and forwards each tap to a caller-supplied click listener. The
 * listeners are stored by the constructor and attached in initView when onCreate runs. Nothing
 * here dismisses the dialog, so each listener decides whether to close it.
 */
package com.calnofen.evaluationcloud.ui.weight.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.calnofen.evaluationcloud.R

class PayDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {


    var onAlipayListener: View.OnClickListener? = null
    var onWechatPayListener: View.OnClickListener? = null

    constructor(context: Context, onConAlipayListener : View.OnClickListener, onConWechatPayListener : View.OnClickListener) : this(context, R.style.Dialog) {

        onAlipayListener = onConAlipayListener
        onWechatPayListener=onConWechatPayListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_pay)
        initView()
    }



    fun initView() {
        // With the primary constructor both listeners are null, so the rows get a null click
        // listener and react to no taps.
        findViewById<LinearLayout>(R.id.li_ali).setOnClickListener (onAlipayListener)
        findViewById<LinearLayout>(R.id.li_wechat).setOnClickListener (onWechatPayListener)
    }

    override fun show() {
        if (!isShowing) super.show()
    }
}
