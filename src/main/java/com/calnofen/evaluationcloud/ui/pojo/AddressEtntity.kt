/*
 * Holds a recipient's name, phone, city and address for one order.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class AddressEtntity(
    val address: String,
    val city: String,
    val name: String,
    val orderId: String,
    val phone: String
)
