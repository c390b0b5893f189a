/*
 * Pairs an order id with a mutable ArrayList of VideoDto entries.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class UploadViedeRequestEntity(
        val orderId: String,
        val videoDtoList: ArrayList<VideoDto>
)
