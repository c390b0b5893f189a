package com.calnofen.evaluationcloud.ui.pojo

/**
 * One server dictionary entry: dictLabel is shown, dictValue is sent back.
 */
data class DictEntity(
    val dictLabel: String,
    val dictValue: String
)
