/*
 * Shows a list of TuneEntity items, each with a rounded local thumbnail, and reports taps on a row
 * to the OnTapListener given at construction. convert runs once for each bound row, and the
 * listener is the only state shared across rows.
 */
package com.calnofen.evaluationcloud.ui.adapter

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.TheApplication
import com.calnofen.evaluationcloud.ui.pojo.TuneEntity
import com.calnofen.evaluationcloud.ui.weight.camera.decode.ImageUtil
import com.elrorio.framework.util.DeviceUtils
import com.elrorio.framework.util.ImageLoaderUtil

/**
 * 调音列表适配器
 *
 */
class ExamAdapter(layoutResId: Int, var onTapListener: OnTapListener, data: List<TuneEntity>) : BaseQuickAdapter<TuneEntity, BaseViewHolder>(layoutResId, data) {


    override fun convert(helper: BaseViewHolder, item: TuneEntity) {

        val ivTune = helper.getView<ImageView>(R.id.iv_tune)
        //显示本地图片
        if(item.thumbnail != null){
            // A null thumbnail clears the image. Otherwise the thumbnail is decoded through
            // ImageUtil with 480 and 480 as arguments, then shown with 6dp rounded corners.
            val imageBitmap: Bitmap = ImageUtil.getImageBitmap(item.thumbnail,480F,480f);
            ImageLoaderUtil.getInstance().loadRoundImage(
                TheApplication.getInstance(), imageBitmap, ivTune,
                DeviceUtils.dip2px(TheApplication.getInstance(), 6f)
            )
        } else {
            // Rows are reused, so clearing keeps a thumbnail from an earlier item from staying on
            // screen.
            Glide.with(TheApplication.getInstance()).clear(ivTune)
        }

        //点击回放
        helper.getView<RelativeLayout>(R.id.li_child).setOnClickListener {
            // The listener is replaced on every bind, so the callback always receives the item now
            // shown in this row, not one bound earlier.
            onTapListener.onPaly(item)
        }

    }

    /**
     * Implemented by whoever builds the adapter; onPaly is called once per tap with the tapped
     * row's entity.
     */
    interface OnTapListener {
        fun onPaly(playBean: TuneEntity)
    }


}
