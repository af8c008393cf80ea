/*
 * Turns taps in the music list into playback commands for OverlayService, and kind chooses between
 * a group tap and a single-song tap. A group tap compares the tapped group with
 * activity.currentGroupName and playbackState.isPlaying to pause, resume, toggle or start a new
 * playlist. A song tap finds the tapped song in its group's list and starts a playlist from that
 * index, or plays the lone song. Starting a group or a song writes activity.searchText and
 * activity.currentGroupName, which the next group tap compares against, and each foreground
 * service start is followed by startKeepAlive.
 */
package vn.ixlavel.myassistant

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView

/**
 * kind 0 expects a MusicData (tap on a group); any other kind expects Triple<Song, String,
 * Any?> (tap on one song). Any other payload type throws ClassCastException.
 */
class MusicPlayHandler(
    private val activity: MusicActivity,
    private val kind: Int
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val musicData = value as MusicData
                val groupName = musicData.groupName
                val convertView = activity.expandableListView.findViewWithTag<View>(groupName)
                // The group row is located by its tag. If no ViewGroup carries that tag, the tap
                // is ignored and no command is sent.
                if (convertView !is ViewGroup) return

                val groupPos = musicData.groupPosition

                // Sameness is judged against the group this activity last started, not against the
                // service's playbackState.groupName; the two are reconciled further down.
                val isSameGroup = activity.currentGroupName == groupName

                val playbackState = activity.playbackState
                val currentPlayingGroup = activity.currentGroupName
                val isCurrentlyPlaying = playbackState.isPlaying  // có phải app đang phát audio thật không

                Log.e(
                    "222-MusicActivity",
                    "Gọi onPlayGroup isSameGroup = $isSameGroup, currentPlayingGroup=$currentPlayingGroup, groupName=$groupName, isCurrentlyPlaying=$isCurrentlyPlaying"
                )

                // Example: if currentGroupName is Rock and audio is playing, tapping Rock pauses;
                // tapping Rock while paused resumes; tapping Jazz takes the last branch. Pause and
                // resume use plain startService, not a foreground start.
                if (isSameGroup && isCurrentlyPlaying) {
                    // ⛔ Đang phát mà bấm → chỉ dừng, KHÔNG playMusic
                    Log.e("222-MusicActivity", "Gọi onPlayGroup đang phát => dừng")
                    val intent = Intent(activity, OverlayService::class.java)
                    intent.action = "PLAYER_PAUSE"
                    activity.startService(intent)

                } else if (isSameGroup && !isCurrentlyPlaying) {
                    // ▶ Đang dừng mà bấm lại → chỉ phát tiếp, KHÔNG set searchText
                    Log.e("222-MusicActivity", "Gọi onPlayGroup đang dừng => phát")
                    val intent = Intent(activity, OverlayService::class.java)
                    intent.action = "PLAYER_RESUME"
                    activity.startService(intent)

                } else {
                    // 🔁 Nhóm khác => playMusic
                    Log.e("222-MusicActivity", "Gọi onPlayGroup phát mới")
                    activity.searchText = musicData.groupName
                    Log.e(
                        "222-MusicActivity",
                        "playMusic called groupName: ${activity.searchText}, musicData.option: ${musicData.option}"
                    )

                    // If the service already holds this group even though currentGroupName named
                    // another, playback is toggled instead of the list being sent again. Only
                    // option 1 sends a list; any other option sends nothing but still records the
                    // group below.
                    if (activity.searchText != activity.playbackState.groupName) {
                        when (musicData.option) {
                            1 -> {
                                // The list sent to the service is the output of
                                // PlaybackSettingsManager.applySettings, not musicData.songs as
                                // given.
                                val optimizedSongs = PlaybackSettingsManager.applySettings(activity, musicData.songs)
                                val intent = Intent(activity, OverlayService::class.java)
                                intent.action = "PLAYER_PLAY_LIST"
                                intent.putExtra("GROUP_NAME", activity.searchText)
                                intent.putParcelableArrayListExtra("MUSIC_DATA", ArrayList(optimizedSongs))
                                ContextCompat.startForegroundService(activity, intent)
                                activity.startKeepAlive()

                            }
                        }
                    } else {
                        activity.togglePlayback()
                    }
                    // Only this branch records the group; in the pause and resume branches it
                    // already equals groupName.
                    activity.currentGroupName = groupName
                }
            }

            else -> {
                @Suppress("UNCHECKED_CAST")
                val triple = value as Triple<Song, String, Any?>
                val song = triple.first
                val groupName = triple.second

                // Unlike a group tap, a missing row here only skips the icon and visualizer
                // update; playback still starts.
                val groupView = activity.expandableListView.findViewWithTag<View>(groupName) as? ViewGroup
                groupView?.let {

                    val btnPlay = it.findViewById<ImageView>(R.id.btnPlayGroup)
                    val imageViewMusicVisualizer = it.findViewById<LottieAnimationView>(R.id.musicVisualizer)
                    imageViewMusicVisualizer?.let { iv ->
                        iv.visibility = View.VISIBLE
                        iv.playAnimation()
                        Log.e("MyCarLog", "playAnimation Item")
                    }
                    // The group's button shows the pause icon because a song from that group is
                    // about to play.
                    btnPlay.setImageResource(androidx.media3.session.R.drawable.media3_icon_pause)
                    Log.e("MyCarLog", "Activity: createMusicView btnPlayGroup=${btnPlay.id}")
                }

                activity.searchText = groupName
                Log.e("222-MusicActivity", "playSong called playingGroupName=$groupName")

                // Lấy song list của group từ groupedSongs (Map<Group, List<Song>>)
                val groupSongs = activity.groupedSongs.entries
                    .firstOrNull { it.key.name == groupName }
                    ?.value
                    ?.toList()
                    ?: emptyList()

                // A group absent from groupedSongs yields an empty list. Like a one-song group, it
                // goes to the single-song branch with the tapped song itself.
                if (groupSongs.size > 1) {
                    // Tìm index bài đang bấm:
                    // 1) Ưu tiên match theo path (ổn định nhất)
                    // 2) Nếu không ra thì fallback theo (title + album)
                    // 3) Nếu vẫn không ra thì về 0
                    val startIndex =
                        groupSongs.indexOfFirst { it.path == song.path }.takeIf { it >= 0 }
                            ?: groupSongs.indexOfFirst { it.title == song.title && it.album == song.album }
                                .takeIf { it >= 0 }
                            ?: 0

                    Log.e(
                        "222-MusicActivity",
                        "playSong playlist size=${groupSongs.size}, startIndex=$startIndex, song=${song.title}"
                    )

                    // SONG_POSITION indexes into MUSIC_DATA. With songs a, b, c where b shares the
                    // tapped song's path, it is 1. With no path match but c matching on title and
                    // album, it is 2. Otherwise it is 0.
                    val intent = Intent(activity, OverlayService::class.java).apply {
                        action = "PLAYER_PLAY_LIST"
                        putExtra("GROUP_NAME", groupName)
                        putExtra("SONG_POSITION", startIndex)  // ArrayList.toList() giữ nguyên thứ tự
                        putParcelableArrayListExtra("MUSIC_DATA", ArrayList(groupSongs))
                    }
                    ContextCompat.startForegroundService(activity, intent)
                    activity.startKeepAlive()
                    // Recording the group makes the next tap on it pause or resume instead of
                    // restarting.
                    activity.currentGroupName = groupName

                } else {
                    // Nhóm chỉ có 1 bài => play single
                    val intent = Intent(activity, OverlayService::class.java).apply {
                        action = "PLAYER_PLAY_SONG"
                        // The lone song goes under the same MUSIC_DATA key as a list, but as a
                        // single object.
                        putExtra("MUSIC_DATA", song)
                    }
                    ContextCompat.startForegroundService(activity, intent)
                    activity.startKeepAlive()
                    activity.currentGroupName = groupName
                }

                Log.e("MyCarLog", "Activity: createMusicView Phát bài lẻ=${song.title}")
            }
        }
    }
}
