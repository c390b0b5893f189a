/*
 * Holds update information; isForce is an Int, and updateDate accepts any type.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class UpdateEntity(
    val createDate: String,
    val id: String,
    val isForce: Int,
    val updateDate: Any,
    val updateUrl: String,
    val version: String,
    val versionMsg: String
)
