/*
 * Pairs a StudentInfoEntity with an ExamInfoEntity; both fields stay reassignable.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class CreateOrderEntity(
    var createUserDto: StudentInfoEntity,
    var createGradeDto: ExamInfoEntity
)
