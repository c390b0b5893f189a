/*
 * Immutable record of one order: date, frequency, message, id and status text.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class TbOrder(
    val createDate: String,
    val frequency: Int,
    val msg: String,
    val orderId: String,
    val statusMsg: String
)
