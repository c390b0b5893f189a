/*
 * Pairs a StudentInfoEntity with an ExamInfoRequestEntity instead of an ExamInfoEntity.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class CreateOrderRequestEntity(
    var createUserDto: StudentInfoEntity,
    var createGradeDto: ExamInfoRequestEntity
)
