/*
 * Fills each list row with the name of one GroupVo, the only field this adapter reads;
 * BaseQuickAdapter calls convert once for every row it binds.
 */
package com.calnofen.evaluationcloud.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.ui.pojo.GroupVo

/**
 * 组别适配器
 *
 */
class LevelGroupAdapter(layoutResId: Int, data: List<GroupVo>) :
    BaseQuickAdapter<GroupVo, BaseViewHolder>(layoutResId, data) {
    override fun convert(helper: BaseViewHolder, item: GroupVo) {
        helper.setText(R.id.tvname, item.name)
    }
}
