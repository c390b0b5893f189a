package com.calnofen.evaluationcloud.ui.pojo

/**
 * createGradeDto of the create-order body. tuneIds holds the id of the tune chosen in each group,
 * in group order. certificatePicUrl is var: the local path is replaced by the OSS URL.
 */
data class ExamInfoRequestEntity(
    var certificatePicUrl: String,
    val levelId: String,
    val money: String,
    val referralCode: String,
    val subjectId: String,
    val tuneIds: ArrayList<String>
)
