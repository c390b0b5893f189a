/*
 * Wraps one mutable orderData string, with no other fields or logic.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class AliPayOrderDataEntity(
    var orderData: String
)
