/*
 * Holds one review item, giving reviewCode alongside its text form reviewStr.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class ReviewVo(
    val id: String,
    val name: String,
    val pic: String,
    val recordingCode: Int,
    val reviewCode: Int,
    val reviewStr: String,
    val url: String
)
