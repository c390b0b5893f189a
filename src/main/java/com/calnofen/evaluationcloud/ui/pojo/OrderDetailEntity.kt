/*
 * Holds one order's details as a single immutable value: personal, certificate, payment, teacher
 * and result fields, plus nested lists of ReviewVo, TuneVo and TbOrder entries. orderStatus and
 * result are each carried both as an Int code and as a ready-made string.
 */
package com.calnofen.evaluationcloud.ui.pojo

/**
 * Every property is non-nullable and has no default, so each one must be supplied when
 * constructing. Money and dates are kept as plain strings. The generated equals, hashCode and copy
 * cover all properties, including the three lists.
 */
data class OrderDetailEntity(
    val birthday: String,
    val certificatePicUrl: String,
    val certificateUrl: String,
    val committeeName: String,
    val gender: Int,
    val icon: String,
    val id: String,
    val idCard: String,
    val level: Int,
    val money: String,
    val name: String,
    val nation: String,
    val nationality: String,
    val orderCreateDate: String,
    val orderNo: String,
    val orderStatus: Int,
    val orderStatusStr: String,
    val orderTitle: String,
    val payDate: String,
    val payType: String ,
    val phone: String,
    val pictureUrl: String,
    val qualificationCode: String,
    val referralCode: String,
    val result: Int,
    val resultStr: String,
    val reviewVos: List<ReviewVo>,
    val reviews: String,
    val teacherIcon: String,
    val teacherName: String,
    val inspectionEndDate: String,
    val tuneVoList: List<TuneVo>,
    val tbOrderRefunds: List<TbOrder>
)
