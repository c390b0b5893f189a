/*
 * Groups a committee's name and picture with its mutable subject list.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class SubjectsEntity(val committeeName: String, val committeePic: String, val subjectList: MutableList<Subject>)
