/*
 * Holds a student's personal details and makes them Parcelable so they can pass between Android
 * components. writeToParcel writes the fields in declaration order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order.
 */
package com.calnofen.evaluationcloud.ui.pojo

import android.os.Parcel
import android.os.Parcelable

data class StudentInfoEntity(
    val birthday: String,
    val gender: Int,
    val idCard: String,
    val name: String,
    val nation: String,
    val nationality: String,
    val phone: String,
    var pictureUrl: String,
    val passport: String
) : Parcelable {
    /**
     * Reads must follow writeToParcel exactly: one string, one int, then seven strings. Changing
     * the order on either side misaligns every later field.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readInt(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(birthday)
        dest.writeInt(gender)
        dest.writeString(idCard)
        dest.writeString(name)
        dest.writeString(nation)
        dest.writeString(nationality)
        dest.writeString(phone)
        dest.writeString(pictureUrl)
        dest.writeString(passport)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StudentInfoEntity> =
            object : Parcelable.Creator<StudentInfoEntity> {
                override fun createFromParcel(source: Parcel): StudentInfoEntity {
                    return StudentInfoEntity(source)
                }

                override fun newArray(size: Int): Array<StudentInfoEntity?> {
                    return arrayOfNulls<StudentInfoEntity>(size)
                }
            }
    }
}
