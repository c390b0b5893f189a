/*
 * Binds each Cert to a list row: the title, committee name and end date go into text views, and
 * the picture at the item's url is loaded with rounded corners through ImageLoaderUtil.
 * BaseQuickAdapter calls convert for every row it binds, so each call overwrites all of the row's
 * fields.
 */
package com.calnofen.evaluationcloud.ui.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.TheApplication
import com.calnofen.evaluationcloud.ui.pojo.Cert
import com.elrorio.framework.util.DeviceUtils
import com.elrorio.framework.util.ImageLoaderUtil

/**
 * 证书列表适配器
 *
 */
class CertAdapter(layoutResId: Int, data: List<Cert>) : BaseQuickAdapter<Cert, BaseViewHolder>(layoutResId, data) {


    override fun convert(helper: BaseViewHolder, item: Cert) {

        helper.setText(R.id.tv_subject, item.title)
        val ivHead = helper.getView<ImageView>(R.id.iv_cert)

        // An empty url clears the row's picture. Otherwise the corner radius is 12dp converted to
        // pixels, e.g. 24px on a density-2 screen.
        if (item.url != "") {
            ImageLoaderUtil.getInstance().loadRoundImage(
                TheApplication.getInstance(), item.url, ivHead,
                DeviceUtils.dip2px(TheApplication.getInstance(), 12f)
            )
        } else {
            // Row views are reused, so without this clear an item with no url would still show the
            // previous row's picture.
            Glide.with(TheApplication.getInstance()).clear(ivHead)
        }

        helper.setText(R.id.tv_comity, item.committeeName)

        helper.setText(R.id.tv_time, item.inspectionEndDate)

    }


}
