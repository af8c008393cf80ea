/*
 * Parcelable song record whose fields default to empty strings or zero.
 */
package vn.ixlavel.myassistant

import android.os.Parcel
import android.os.Parcelable

data class Song(
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val duration: Long = 0L,
    val currentPlayPosition: Long = 0L,
    val path: String = ""
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them; !! throws if any string comes back
     * null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(title)
        writeString(artist)
        writeString(album)
        writeLong(duration)
        writeLong(currentPlayPosition)
        writeString(path)
    }

    override fun describeContents() = 0

    /**
     * Named CREATOR so the Parcelable machinery finds it as the static creator field.
     */
    companion object CREATOR : Parcelable.Creator<Song> {
        override fun createFromParcel(parcel: Parcel) = Song(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Song>(size)
    }
}
