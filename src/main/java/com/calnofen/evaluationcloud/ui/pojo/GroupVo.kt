package com.calnofen.evaluationcloud.ui.pojo

/**
 * A tune group of a level; the user picks one tune of tuneList per group.
 */
data class GroupVo(
    val name: String,
    val tuneList: List<Tune>
)
