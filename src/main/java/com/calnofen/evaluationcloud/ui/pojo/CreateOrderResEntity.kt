/*
 * Holds three immutable identifiers: orderId, orderNo and studentId.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class CreateOrderResEntity(
        val orderId: String,
        val orderNo: String,
        val studentId: String
)
