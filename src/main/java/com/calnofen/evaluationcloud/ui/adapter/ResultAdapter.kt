/*
 * Shows each ReviewVo as a label and a value: tv3 gets the name followed by a colon, so a name A
 * shows as A:, and tv2 gets reviewStr.
 */
package com.calnofen.evaluationcloud.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.ui.pojo.ReviewVo

/**
 * 结果列表适配器
 *
 */
class ResultAdapter(layoutResId: Int, data: List<ReviewVo>) :
    BaseQuickAdapter<ReviewVo, BaseViewHolder>(layoutResId, data) {

    override fun convert(helper: BaseViewHolder, item: ReviewVo) {

        helper.setText(R.id.tv3, item.name + ":")
        helper.setText(R.id.tv2, item.reviewStr)
    }


}
