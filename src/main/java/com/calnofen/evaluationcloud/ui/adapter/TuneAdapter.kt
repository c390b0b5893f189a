/*
 * Lists ExamTuneEntity items that can be recorded and played back, and forwards taps to the
 * OnRecordOrPalyListener given at construction. Each bind shows how many of the three recording
 * attempts remain and hides the record button once none are left. The recorded video's time,
 * duration and thumbnail are shown only when the item has a tune.
 */
package com.calnofen.evaluationcloud.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.TheApplication
import com.calnofen.evaluationcloud.ui.pojo.ExamTuneEntity
import com.elrorio.framework.util.ImageLoaderUtil

/**
 * 录制或者播放 录制机会 时长数据展示适配器
 */
class TuneAdapter(
    layoutResId: Int,
    var onRecordOrPalyListener: OnRecordOrPalyListener,
    data: List<ExamTuneEntity>
) : BaseQuickAdapter<ExamTuneEntity, BaseViewHolder>(layoutResId, data) {


    override fun convert(helper: BaseViewHolder, item: ExamTuneEntity) {


        helper.setText(R.id.tv3, item.name)

        val tvRecord = helper.getView<TextView>(R.id.tv_record)

        val liTime = helper.getView<LinearLayout>(R.id.li_time)

        //录制按钮点击事件
        tvRecord.setOnClickListener {
            // Set on every bind so the callback gets this row's current item; while the button is
            // hidden it cannot be tapped.
            onRecordOrPalyListener.onReord(item)
        }


        //如果录制次数  大于等于3  show 已到达上限 否则 show 录制按钮
        if (item.recordingCode < 3) {
            tvRecord.visibility = View.VISIBLE
            // For example, recordingCode 1 shows 剩余2次机会; at 3 or above the button is hidden
            // instead.
            helper.setText(R.id.count, "剩余" + (3 - item.recordingCode) + "次机会")
        } else {
            tvRecord.visibility = View.GONE
            helper.setText(R.id.count, "已达录制上限")

        }


        val rlVideo = helper.getView<RelativeLayout>(R.id.re_video)
        rlVideo.setOnClickListener {
            onRecordOrPalyListener.onPaly(item)
        }
        val ivMask = helper.getView<ImageView>(R.id.iv_mask)

        //如果 视频数据为null ，视频和其他信息为gone

        if (item.tune == null) {
            // Both branches set visibility, so a reused row that showed a video is hidden again
            // for an item without a tune.
            rlVideo.visibility = View.GONE
            liTime.visibility = View.GONE
        } else {
            rlVideo.visibility = View.VISIBLE
            liTime.visibility = View.VISIBLE

            helper.setText(R.id.tv_time, item.tune!!.time)
            helper.setText(R.id.tv_duration, item.tune!!.duration)
            ImageLoaderUtil.getInstance().loadImage(
                TheApplication.getInstance(),
                item.tune!!.thumbnail,
                ivMask
            )
        }

    }

    interface OnRecordOrPalyListener {
        fun onPaly(examTuneEntity: ExamTuneEntity)
        fun onReord(examTuneEntity: ExamTuneEntity)
    }


}
