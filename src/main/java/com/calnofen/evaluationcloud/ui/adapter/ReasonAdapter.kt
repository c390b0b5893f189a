/*
 * Shows one DictEntity per list row by putting its dictLabel into the single text view; no other
 * field of the entity is read.
 */
package com.calnofen.evaluationcloud.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.ui.pojo.DictEntity

/**
 * 原因适配器
 *
 */
class ReasonAdapter(layoutResId: Int, data: List<DictEntity>) :
    BaseQuickAdapter<DictEntity, BaseViewHolder>(layoutResId, data) {
    override fun convert(helper: BaseViewHolder, item: DictEntity) {
        helper.setText(R.id.tv, item.dictLabel)
    }
}
