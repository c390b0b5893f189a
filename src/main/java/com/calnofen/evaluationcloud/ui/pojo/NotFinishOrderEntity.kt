/*
 * Immutable data class carrying an order id string with an integer status code.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class NotFinishOrderEntity(val orderId:String,val status:Int)
