/*
 * Shows one web page inside the app, with its title and address taken from the start bundle.
 * initParams stores the two strings, initView sets the header and configures the WebView, and
 * doBusiness loads the address only when it is not empty. Back first walks the WebView's history
 * and closes the screen only when there is nothing to go back to.
 */
package com.calnofen.evaluationcloud.ui.activity

import android.content.Context
import android.os.Bundle
import android.webkit.WebViewClient
import com.calnofen.evaluationcloud.MyBaseActivity
import com.calnofen.evaluationcloud.R
import kotlinx.android.synthetic.main.activity_web.*

/**
 * Web page (user agreement, privacy policy, process description). Extras "title" and "url".
 */
class WebActivity : MyBaseActivity() {
    private var pageTitle: String = ""
    private var pageUrl: String = ""

    override fun bindLayout(): Int {
        return R.layout.activity_web
    }

    override fun initParams(bundle: Bundle?) {
        // A missing bundle or missing key leaves an empty string: the title is then blank, and no
        // page is loaded.
        pageTitle = bundle?.getString("title") ?: ""
        pageUrl = bundle?.getString("url") ?: ""
    }

    override fun initView(savedInstanceState: Bundle?) {
        tv_title.text = pageTitle
        iv_back.setOnClickListener { finish() }
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        // A plain WebViewClient keeps followed links inside this WebView.
        webview.webViewClient = WebViewClient()
    }

    override fun doBusiness(mContext: Context?) {
        if (pageUrl.isNotEmpty()) webview.loadUrl(pageUrl)
    }

    override fun onBackPressed() {
        // While the WebView has history, back goes back one page and leaves the activity open.
        if (webview.canGoBack()) webview.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy, which frees its resources while the
        // activity is still being torn down.
        webview.destroy()
        super.onDestroy()
    }
}
