/*
 * Six immutable strings describe one record, linked to an order by orderId.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class Cert(
    val committeeName: String,
    val inspectionEndDate: String,
    val orderId: String,
    val resultStr: String,
    val title: String,
    val url: String
)
