/*
 * Holds eight WeChat Pay fields as strings, so even timestamp stays as text, not a number.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class WechatPayResEntity(
        val appid: String,
        val noncestr: String,
        val orderNo: String,
        val packages: String,
        val partnerid: String,
        val prepayid: String,
        val sign: String,
        val timestamp: String
)
