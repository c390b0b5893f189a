/*
 * Full-screen viewer for a single image. initParams reads the url from the launching bundle, and
 * initView loads it into a PhotoView with a close button that finishes the activity.
 */
package com.calnofen.evaluationcloud.ui.activity

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.bm.library.PhotoView
import com.calnofen.evaluationcloud.MyBaseActivity
import com.calnofen.evaluationcloud.R
import com.elrorio.framework.util.ImageLoaderUtil

class ImageActivity : MyBaseActivity() {
    var url: String= ""
    override fun bindLayout(): Int {
        return R.layout.activity_image
    }

    override fun initParams(bundle: Bundle?) {
        // The bundle must carry a "url" string, as CertificateActivity supplies; without extras
        // the !! throws.
        url=bundle!!.getString("url")
    }

    override fun initView(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //设置状态栏字体为深色
            val decorView = window.decorView
            if (decorView != null) {
                // The light-status-bar flag is added to the existing flags rather than replacing
                // them, and is only set on API 23 and above.
                var vis = decorView.systemUiVisibility
                vis = vis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                decorView.systemUiVisibility = vis
            }

        }
        findViewById<PhotoView>(R.id.iv).enable()
        ImageLoaderUtil.getInstance().loadImage(this,url,findViewById<PhotoView>(R.id.iv))
        findViewById<ImageView>(R.id.iv_close).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                this@ImageActivity.finish()
            }
        })
    }

    override fun doBusiness(mContext: Context?) {
    }
}
