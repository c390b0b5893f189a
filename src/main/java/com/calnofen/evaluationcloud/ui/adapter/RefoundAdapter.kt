/*
 * Shows TbOrder entries as rows with a status message, date and text. It also shows or hides the
 * two images ln1 and ln2 according to the row's place in the list.
 */
package com.calnofen.evaluationcloud.ui.adapter

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.ui.pojo.TbOrder

/**
 * 退款状态适配器
 *
 */
class RefoundAdapter(layoutResId: Int, data: List<TbOrder>) :
    BaseQuickAdapter<TbOrder, BaseViewHolder>(layoutResId, data) {

    override fun convert(helper: BaseViewHolder, item: TbOrder) {

        val ln1 = helper.getView<ImageView>(R.id.ln1)
        val ln2 = helper.getView<ImageView>(R.id.ln2)

        // With three items, row 0 hides ln1, row 2 hides ln2 and row 1 shows both. Every branch
        // sets both views, so a reused row never keeps its old state.
        if (helper.position == 0) {
            ln1.visibility = View.INVISIBLE
            ln2.visibility = View.VISIBLE

        } else if (helper.position == data.size - 1) {
            ln1.visibility = View.VISIBLE
            ln2.visibility = View.INVISIBLE
        } else {
            ln1.visibility = View.VISIBLE
            ln2.visibility = View.VISIBLE
        }


        helper.setText(R.id.tv_title1, item.statusMsg)
        helper.setText(R.id.tv_time, item.createDate)
        helper.setText(R.id.tv_content, item.msg)


    }
}
