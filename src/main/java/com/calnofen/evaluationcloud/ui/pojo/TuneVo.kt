/*
 * Holds one tune's id, mask, name, integer recording code and url.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class TuneVo(
        val id: String,
        val mask: String,
        val name: String,
        val recordingCode: Int,
        val url: String
)
