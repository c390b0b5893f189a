package com.calnofen.evaluationcloud.ui.weight.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import com.calnofen.evaluationcloud.R

/**
 * Spinner shown while a request runs (MyBaseActivity.showLoading/hideLoading). A touch outside
 * does not close it; the back key still does.
 */
class LoadingDialog(private val owner: Context) : Dialog(owner, R.style.Dialog) {

    init {
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_loading)
    }

    /**
     * Does nothing while already visible, or once the owning activity is finishing (its window
     * token would be gone).
     */
    override fun show() {
        if (owner is Activity && owner.isFinishing) return
        if (!isShowing) super.show()
    }
}
