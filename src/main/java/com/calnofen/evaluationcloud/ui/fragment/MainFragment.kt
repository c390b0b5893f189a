/*
 * Shows the home screen's two entries. One opens ExamApplyActivity with dataType 0, and the other
 * opens WebActivity with a fixed title and page URL. The fragment itself handles clicks for both
 * entries and loads no data.
 */
package com.calnofen.evaluationcloud.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.calnofen.evaluationcloud.MyBaseFragment
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.ui.activity.ExamApplyActivity
import com.calnofen.evaluationcloud.ui.activity.WebActivity
import kotlinx.android.synthetic.main.fragment_main.view.*

class MainFragment: MyBaseFragment(), View.OnClickListener {
    override fun setLayoutResouceId(): Int {
        return R.layout.fragment_main
    }



    override fun initView(rootView: View) {
        myBaseActivity.setStatusBarMode(true)
        requireView().li_exam.setOnClickListener(this)
        requireView().li_11.setOnClickListener(this)
    }

    override fun initData(arguments: Bundle?) {

    }

    override fun onLazyLoad() {

    }

    // Matches on the view id. A null view fails both checks, so nothing is opened.
    override fun onClick(v: View?) {
        if (v?.id ==R.id.li_exam){
            var bundle=Bundle()
            bundle.putInt("dataType", 0)
            startActivity(ExamApplyActivity::class.java, bundle)

        }else if (v?.id ==R.id.li_11){
            // Passes the title and URL as intent extras under the keys "title" and "url" for
            // WebActivity to read.
            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra("title","流程说明")
            intent.putExtra("url", "https://www.exam-portal.example/aboutRec.html")
            startActivity(intent)


        }
    }

}
