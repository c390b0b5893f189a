package com.calnofen.evaluationcloud.ui.pojo

import android.os.Parcel
import android.os.Parcelable

/**
 * The exam chosen on the exam-info screen. certificatePicUrl is first the local photo path ("" for
 * none) and later the OSS URL, so it is var.
 */
data class ExamInfoEntity(
    var certificatePicUrl: String,
    val levelId: String,
    val money: String,
    val referralCode: String,
    val subjectId: String,
    val subjectName: String,
    val levelName: String,
    val committeeName: String
) : Parcelable {
    /**
     * Fields are read back in exactly the order writeToParcel writes them.
     */
    constructor(source: Parcel) : this(
        source.readString() ?: "",
        source.readString() ?: "",
        source.readString() ?: "",
        source.readString() ?: "",
        source.readString() ?: "",
        source.readString() ?: "",
        source.readString() ?: "",
        source.readString() ?: ""
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(certificatePicUrl)
        dest.writeString(levelId)
        dest.writeString(money)
        dest.writeString(referralCode)
        dest.writeString(subjectId)
        dest.writeString(subjectName)
        dest.writeString(levelName)
        dest.writeString(committeeName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ExamInfoEntity> =
            object : Parcelable.Creator<ExamInfoEntity> {
                override fun createFromParcel(source: Parcel): ExamInfoEntity {
                    return ExamInfoEntity(source)
                }

                override fun newArray(size: Int): Array<ExamInfoEntity?> {
                    return arrayOfNulls<ExamInfoEntity>(size)
                }
            }
    }
}
