/*
 * Immutable data class pairing a level's id, name, number, mask and price with a GroupVo list.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class LevelEntity(
    val groupVos: List<GroupVo>,
    val id: String,
    val level: Int,
    val mask: String,
    val name: String,
    val price: Double
)
