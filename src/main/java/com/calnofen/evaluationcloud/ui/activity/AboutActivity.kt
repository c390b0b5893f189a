/*
 * Shows the about page: it supplies its layout, sets the title and sends taps on back, user
 * agreement and privacy policy to one click handler. Both links open WebActivity with a "title"
 * and a "url" extra, and the two urls differ only in their router query value.
 */
package com.calnofen.evaluationcloud.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.calnofen.evaluationcloud.MyBaseActivity
import com.calnofen.evaluationcloud.R

/**
 * 关于我们
 */
class AboutActivity: MyBaseActivity(), View.OnClickListener{
    override fun bindLayout(): Int {
        return R.layout.activity_about
    }

    /**
     * The page reads no extras.
     */
    override fun initParams(bundle: Bundle?) {
    }

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_title).text = "关于我们"
        // This activity is the listener for all three views, so onClick must handle each of their
        // ids.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_protocol).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_privacy).setOnClickListener(this)
    }

    override fun doBusiness(mContext: Context?) {
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so the tap is ignored.
        when (v?.id) {
            R.id.iv_back -> {
                // Closes the page and returns to the previous screen.
                finish()
            }
            R.id.tv_protocol -> {
                // The "title" and "url" extras are the only data handed to WebActivity.
                val intent = Intent(this, WebActivity::class.java)
                intent.putExtra("title", "用户协议")
                intent.putExtra("url", "https://www.protocol.example/userProtocol.html?router=0")
                startActivity(intent)
            }
            R.id.tv_privacy -> {
                val intent = Intent(this, WebActivity::class.java)
                intent.putExtra("title", "隐私政策")
                // Same page as the agreement link, with router=1 instead of router=0.
                intent.putExtra("url", "https://www.protocol.example/userProtocol.html?router=1")
                startActivity(intent)
            }

        }
    }


}
