package com.calnofen.evaluationcloud.ui.pojo

import java.io.Serializable

/**
 * One tune to record and its local take. Not a data class, because recordingCode and tune change
 * while the entry sits in a list. recordingCode counts the recordings made (at most 3).
 */
class ExamTuneEntity(
    val id: String,
    val mask: String,
    val name: String?,
    var recordingCode: Int = 0,
    var tune: TuneEntity? = null
) : Serializable
