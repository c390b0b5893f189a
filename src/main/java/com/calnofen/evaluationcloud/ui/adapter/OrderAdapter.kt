/*
 * Binds each order Record to a row: committee, creation date, circular icon, title, status text, a
 * code prefixed with 考级码: and a price prefixed with ￥. The color of the status text is chosen from
 * the numeric order status.
 */
package com.calnofen.evaluationcloud.ui.adapter

import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.TheApplication
import com.calnofen.evaluationcloud.ui.pojo.Record
import com.elrorio.framework.util.ImageLoaderUtil

/**
 * 订单列表适配器
 *
 */
class OrderAdapter(layoutResId: Int, data: List<Record>)  : BaseQuickAdapter<Record, BaseViewHolder>(layoutResId, data) {
    override fun convert(helper: BaseViewHolder, item: Record) {
        helper.setText(R.id.tv_commited, item.committeeName)
        helper.setText(R.id.tv_time,item.orderCreateDate)

        val ivHead = helper.getView<ImageView>(R.id.iv_icon)

        //设置圆形图片
        ImageLoaderUtil.getInstance().loadCircleImage(TheApplication.getInstance(), item.icon, ivHead)

        helper.setText(R.id.tv_title1,item.orderTitle)

        val tvtatus = helper.getView<TextView>(R.id.tv_status)
        helper.setText(R.id.tv_status,item.orderStatusStr)

        helper.setText(R.id.tv_number,"考级码:"+item.referralCode)

        helper.setText(R.id.tv_price,"￥"+item.money)

        // Statuses 8, 12, 13 and 14 get translucent black text, and any other value, for example
        // 5, gets blue. Both branches set a color, so a reused row does not keep the last row's
        // color.
        when{
            item.orderStatus ==8 ||item.orderStatus == 12
                    ||item.orderStatus == 13||item.orderStatus == 14->
            {
                tvtatus.setTextColor(Color.parseColor("#73000000"))
            }

            else ->{
                tvtatus.setTextColor(Color.parseColor("#336CFF"))
            }

        }



    }


}
