/*
 * A push's id, text, link and image address, parcelled field by field so that it can travel in
 * intent extras.
 */
package com.quavaren.push.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A received push. It travels as a Parcelable in the tap intent's extras.
 */
data class Message(
    val id: Int,
    val body: String?,
    val linkUrl: String?,
    val mediaUrl: String?
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The fields are written in the order id, body, linkUrl, mediaUrl, and createFromParcel
        // reads them back in the same order. Changing either side alone would shift values into
        // the wrong fields.
        dest.writeInt(id)
        dest.writeString(body)
        dest.writeString(linkUrl)
        dest.writeString(mediaUrl)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Message> {
            override fun createFromParcel(source: Parcel) =
                Message(source.readInt(), source.readString(), source.readString(), source.readString())

            override fun newArray(size: Int): Array<Message?> = arrayOfNulls(size)
        }
    }
}
