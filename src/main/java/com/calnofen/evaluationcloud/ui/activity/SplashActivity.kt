/*
 * Shows the splash layout and, after a fixed 1500 ms delay, opens either MainActivity or
 * LoginActivity, then finishes. onDestroy removes the pending runnable, so leaving the splash
 * early does not launch the next screen.
 */
package com.calnofen.evaluationcloud.ui.activity

import android.content.Context
import android.os.Bundle
import android.os.Handler
import com.calnofen.evaluationcloud.MyBaseActivity
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.storage.SpUtils

class SplashActivity : MyBaseActivity() {
    override fun doBusiness(mContext: Context) {

    }

    override fun initParams(bundle: Bundle?) {

    }

    override fun bindLayout(): Int {
        setStatusBar();
        return R.layout.activity_splash
    }

    override fun initView(savedInstanceState: Bundle?) {
        // The login flag is read once, so a change during the delay is not seen.
        val isLogin = SpUtils.isLogin
        runnable = object : Runnable {
            override fun run() {
                if (isLogin) {
                    startActivity(MainActivity::class.java)
                } else {
                    startActivity(LoginActivity::class.java)
                }
                finish()
            }
        }
        handler.postDelayed(runnable, 1500)
    }

    var handler: Handler = Handler()
    var runnable: Runnable? = null


    override fun onDestroy() {
        // This cancels the delayed navigation if the activity is destroyed before it fires.
        handler.removeCallbacks(runnable!!)
        super.onDestroy()
    }

}
