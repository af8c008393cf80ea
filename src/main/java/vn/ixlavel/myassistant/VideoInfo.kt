package vn.ixlavel.myassistant

import android.os.Parcel
import android.os.Parcelable

/** One YouTube search result; parcelled in the PLAYER_YOUTUBE intent (VIDEO_INFO). */
data class VideoInfo(
    val videoId: String,
    val title: String,
    val channelTitle: String,
    val thumbnailUrl: String
) : Parcelable {
    /**
     * Read order must match writeToParcel: videoId, title, channelTitle, thumbnailUrl.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(videoId)
        writeString(title)
        writeString(channelTitle)
        writeString(thumbnailUrl)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<VideoInfo> {
        override fun createFromParcel(parcel: Parcel) = VideoInfo(parcel)
        override fun newArray(size: Int) = arrayOfNulls<VideoInfo>(size)
    }
}
