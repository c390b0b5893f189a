/*
 * Shows the upload state of each ExamTuneEntity: its name, a progress bar, a status text and an
 * error icon. The state comes from item.tune, which must be non-null for every item, since each
 * read uses !!. A failed upload takes precedence; otherwise the progress value picks the text and
 * the bar's drawable.
 */
package com.calnofen.evaluationcloud.ui.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.TheApplication
import com.calnofen.evaluationcloud.ui.pojo.ExamTuneEntity

/**
 * 上传列表适配器
 */
class TuneUploadAdapter(layoutResId: Int, data: List<ExamTuneEntity>) :
    BaseQuickAdapter<ExamTuneEntity, BaseViewHolder>(layoutResId, data) {


    override fun convert(helper: BaseViewHolder, item: ExamTuneEntity) {

        helper.setText(R.id.tv_tunename, item.name)

        //上传进度
        val tvProgress = helper.getView<TextView>(R.id.tv_progress)

        val progressBar = helper.getView<ProgressBar>(R.id.progressBar)

        val ivErro = helper.getView<ImageView>(R.id.iv_erro)


        if(item.tune!!.isFaild){
            tvProgress.text = "上传失败"
            tvProgress.visibility = View.VISIBLE
            //show 感叹号
            ivErro.visibility = View.VISIBLE
            // The failure text is red and the error icon is shown, while every other state hides
            // the icon and uses translucent black text.
            tvProgress.setTextColor(Color.parseColor("#FF4C40"))
        }else{
            ivErro.visibility = View.GONE
            tvProgress.setTextColor(Color.parseColor("#73"+"000000"))

            // Progress 0 hides the text and empties the bar.
            if (item.tune!!.progress == 0) {
                //不能显示改为gone
                tvProgress.visibility = View.GONE
                progressBar.progress = 0
            } else {
                tvProgress.visibility = View.VISIBLE

                progressBar.progress = item.tune!!.progress
                // A progress of 100 reads 上传完成 and uses shape_progress1. Any other non-zero value,
                // for example 45, reads 上传中45% and uses shape_progress.
                if (item.tune!!.progress == 100) {
                    tvProgress.text = "上传完成"
                    progressBar.progressDrawable =
                        TheApplication.getInstance().resources.getDrawable(
                            R.drawable.shape_progress1
                        )
                } else {
                    tvProgress.text = "上传中" + item.tune!!.progress + "%"
                    progressBar.progressDrawable =
                        TheApplication.getInstance().resources.getDrawable(
                            R.drawable.shape_progress
                        )
                }
            }
        }


    }

}
