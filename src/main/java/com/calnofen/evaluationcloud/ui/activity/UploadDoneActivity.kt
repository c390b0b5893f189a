/*
 * Confirms a finished upload: it titles the screen and closes itself when the return view is
 * tapped. Its remaining lifecycle hooks do nothing.
 */
package com.calnofen.evaluationcloud.ui.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import com.calnofen.evaluationcloud.MyBaseActivity
import com.calnofen.evaluationcloud.R
import kotlinx.android.synthetic.main.activity_upload_done.*

class UploadDoneActivity : MyBaseActivity(), View.OnClickListener {

    override fun initView(savedInstanceState: Bundle?) {
        tv_title.text = "上传成功"
        tv_return.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view or any id other than tv_return falls through with no effect.
        when (v?.id) {
            R.id.tv_return -> {
                finish()
            }
        }
    }

    override fun bindLayout(): Int {
        return R.layout.activity_upload_done
    }

    override fun doBusiness(mContext: Context) {
    }

    override fun initParams(bundle: Bundle?) {
    }

}
