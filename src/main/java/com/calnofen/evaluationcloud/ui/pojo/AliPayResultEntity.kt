package com.calnofen.evaluationcloud.ui.pojo

/**
 * The "result" JSON of an Alipay app payment. Only parsed, never read, so every field is nullable
 * and the trade response is kept as an untyped map.
 */
data class AliPayResultEntity(
    val alipay_trade_app_pay_response: Map<String, Any>?,
    val sign: String?,
    val sign_type: String?
)
