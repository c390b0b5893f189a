/*
 * Pairs a subject id with its display value, and equality compares both.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class Subject(val id: Int, val value: String)
