/*
 * Immutable data class holding an integer id and a string value; equality compares both.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class LoginResEntiy(val id: Int, val value: String)
