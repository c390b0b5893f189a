/*
 * Holds one entry's immutable values, with status kept both as the Int orderStatus and the text
 * orderStatusStr.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class Record(
    val committeeName: String,
    val icon: String,
    val id: String,
    val money: Double,
    val orderCreateDate: String,
    val orderNo: String,
    val orderStatus: Int,
    val orderStatusStr: String,
    val orderTitle: String,
    val referralCode: String
)
