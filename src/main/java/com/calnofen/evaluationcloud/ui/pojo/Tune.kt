/*
 * Immutable record of a tune's id, mask, name and url.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class Tune(
    val id: String,
    val mask: String,
    val name: String,
    val url: String
)
