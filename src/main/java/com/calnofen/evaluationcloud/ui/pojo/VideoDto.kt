/*
 * Holds one video's id, pic and url, the element type of videoDtoList.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class VideoDto(
        val id: String,
        val pic: String,
        val url: String
)
