/*
 * Binds a map of groups to their songs into an ExpandableListView, with one header row per group
 * and one row per song, and marks the song and group that are currently playing. Callers push
 * playback state through updatePlaying, which sets the playing label, playing flag, song and child
 * index. The framework then calls getGroupView and getChildView, which read those fields to pick
 * icons, the visualizer, highlight colours and the marquee title. Rows are recycled, so every bind
 * sets each visual property again. Clicks are handed to listener objects that receive this adapter
 * and the row's positions.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView

class MusicExpandableAdapter(
    private val context: Context,
    private var musicMap: LinkedHashMap<Group, List<Song>>, //musicMap chứa group song
    @JvmField var playingSong: Song?,
    @JvmField val groupPlayListener: MusicPlayHandler,
    @JvmField val songPlayListener: MusicPlayHandler
) : BaseExpandableListAdapter() {

    /**
     * Group order follows the map's insertion order, so a group position is an index into this
     * list.
     */
    @JvmField var groups: List<Group> = musicMap.keys.toList() //lấy danh sách group
    @JvmField var songsMap: Map<Group, List<Song>> = musicMap //music map = song map

    /**
     * Keyed by group position. updatePlaying rewrites every entry, and getGroupView writes the
     * entry for the row it binds.
     */
    private val groupIconRes = LinkedHashMap<Int, Int>() // groupPosition -> drawable (pause khi đang phát, play khi không)


    /**
     * Reassigned on every getGroupView call, so it holds the button of the group row bound most
     * recently, not of any particular group.
     */
    lateinit var btnPlayGroup: ImageView

    lateinit var musicVisualizer: LottieAnimationView

    @JvmField var selectedChildIndex: Int? = null //selectedChild là null



    /**
     * Setup lại trạng thái của song hiện tại
     * Nếu không chuẩn bị gì -> Play
     */

    fun updatePlaying(
        playingLabel: String,
        position: Int,
        childPosition: Int?,
        playingSong: Song?,
        isMediaPlaying: Boolean
    ) {
        // The label and flag are always overwritten. A null song or child position keeps the
        // previous value, so a caller cannot clear them here.
        this.playingLabel = playingLabel
        this.isPlaying = isMediaPlaying

        if (playingSong != null) {
            this.playingSong = playingSong
        }

        if (childPosition != null) {
            this.selectedChildIndex = childPosition
        }

        // reset icon trong map (nhãn "Playing" vẫn dựa vào playingLabel lúc build)
        for (i in groups.indices) {
            // Only the group at position gets the pause icon, and only while media plays. For
            // example, with 3 groups, position 1 and isMediaPlaying true, the icons are play,
            // pause, play.
            groupIconRes[i] = if (isMediaPlaying && i == position) {
                androidx.media3.session.R.drawable.media3_icon_pause
            } else {
                R.drawable.ic_play
            }
        }
    }



    /**
     * Compared with each group's name in getGroupView to decide which header counts as the current
     * group.
     */
    @JvmField var playingLabel: String? = null
    @JvmField var isPlaying: Boolean = false

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        val group = groups[groupPosition]
        val song = songsMap[group]?.get(childPosition)
        // A missing group or list yields a placeholder Song, so the cast in getChildView still
        // succeeds.
        return song ?: Song("", "", "", 0, 0, "")
    }

    /**
     * Ids are plain positions, which matches hasStableIds returning false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    /**
     * Hiển thị item (file nhạc)
     */
    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {

        // A recycled view may carry another song's highlight or marquee state, so both branches
        // below set every property again.
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.item_single_song, parent, false)

        val songTitle = view.findViewById<TextView>(R.id.songTitle)
        val song = getChild(groupPosition, childPosition) as Song

        /**
         * ===== TÊN BÀI HÁT CÓ PATH =====
         */
        val playing = playingSong
        // A row counts as playing when isSamePath matches, or when both title and album are equal,
        // because && binds tighter than ||.
        val isPlayingSong =
            playing != null && (
                isSamePath(playing.path, song.path) ||
                    playing.title == song.title &&
                        playing.album == song.album
                )

        if (!isPlayingSong) {

            // ===== BÀI KHÔNG ĐANG PHÁT =====
            songTitle.text = song.title
            // Clearing selection, focus and horizontal scrolling stops any marquee left from the
            // playing row this view used to show.
            songTitle.isSelected = false
            songTitle.isFocusable = false
            songTitle.isFocusableInTouchMode = false
            songTitle.ellipsize = TextUtils.TruncateAt.END
            songTitle.setHorizontallyScrolling(false)

            songTitle.setTextColor(
                ContextCompat.getColor(context, R.color.songList_item_text_color)
            )
            view.setBackgroundColor(
                Color.TRANSPARENT
            )
        } else {
            /**
             * ===== HIỆU ỨNG CHỮ CHẠY MARQUEE =====
             */
            songTitle.post(
                UiTaskRunnable(
                    this,
                    songTitle,
                    song
                )
            )

            // Highlights the playing row. The title update was posted to run after layout, when
            // the TextView has its width.
            view.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.button_active_color
                )
            )
        }

        /**
         * ===== CLICK VÀO BÀI HÁT =====
         */
        val group = groups[groupPosition]


        // A new listener is set on each bind, so it always carries this row's current group name,
        // positions and song.
        view.setOnClickListener(
            TripleClickListener(
                this,
                group.name,
                groupPosition,
                childPosition,
                song)
        )

        return view
    }


    override fun getChildrenCount(groupPosition: Int): Int {
        // Returns 0 when the group has no entry in the map.
        return songsMap[groups[groupPosition]]?.size ?: 0 // số lượng song
    }

    override fun getGroup(groupPosition: Int): Any = groups[groupPosition]

    override fun getGroupCount(): Int = groups.size

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {

        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.group_item, parent, false)
        }

        val title = view!!.findViewById<TextView>(R.id.groupTitle)
        val expandIcon = view.findViewById<ImageView>(R.id.expandIcon)

        val group = groups[groupPosition]

        /* Highlight group đang chọn (dùng activated) */
        view.isActivated = isExpanded
        /* Hiển thị tên group */
        val groupKey = group.name
        title.text = groupKey
        // The group name is stored as the row tag so other code can find this header by name.
        view.tag = groupKey

        // The header shows the playing state only when its name equals playingLabel and isPlaying
        // is true.
        val isCurrentGroup = groupKey == playingLabel

        /* =============================
           BỎ LISTENER CŨ (TRÁNH DUPLICATE)
        ============================== */
        title.setOnClickListener(
            null
        )
        btnPlayGroup =
            view.findViewById(
                R.id.btnPlayGroup
            )

        musicVisualizer =
            view.findViewById(
                R.id.musicVisualizer
            )

        /* =============================
           AUTO 1 LIST DUY NHẤT
        ============================== */
        if (!isExpanded) {
            (parent as ExpandableListView)
                .collapseGroup(
                    groupPosition
                )
        }

        // Seeds a default, which the branch below always overwrites for this position.
        groupIconRes.putIfAbsent(
            groupPosition,
            R.drawable.ic_play
        )

        /* =============================
           NÚT PHÁT GROUP
        ============================== */

        /*
         * Chưa phát bài nào:
         * hiển thị nút Play
         */
        if (!isCurrentGroup || !isPlaying) {
            // The visualizer is hidden and its animation cancelled, so a recycled header does not
            // keep animating.
            musicVisualizer.visibility =
                View.GONE

            musicVisualizer.cancelAnimation()

            btnPlayGroup.setImageResource(
                R.drawable.ic_play
            )

            groupIconRes[groupPosition] =
                R.drawable.ic_play
        }

        /*
         * Đang phát:
         * hiển thị visualizer
         * và đổi nút thành Pause
         */
        else {
            // Shows the visualizer and the pause icon for the one group that is both current and
            // playing.
            musicVisualizer.visibility =
                View.VISIBLE

            musicVisualizer
                .playAnimation()

            btnPlayGroup.setImageResource(
                androidx.media3.session.R.drawable.media3_icon_pause

            )

            groupIconRes[groupPosition] =
                androidx.media3.session.R.drawable.media3_icon_pause
        }

        // Replaces the previous listener on every bind, so the button always refers to this row's
        // position.
        btnPlayGroup.setOnClickListener(
            GroupClickListener(
                this,
                groupPosition
            )
        )

        // The listener is given the expanded state from this bind. parent must be non-null here.
        expandIcon.setOnClickListener(
            GroupToggleListener(
                isExpanded,
                parent!!,
                groupPosition
            )
        )

        /* Đổi icon expand */
        expandIcon.setImageResource(if (isExpanded) R.drawable.expand_circle_up_24px else R.drawable.expand_circle_down_24px)

        return view
    }

    /**
     * Positions change when the map changes, so ids are not stable.
     */
    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    companion object {
        const val defaultPosition = 0

        /**
         * So sánh path để biết bài đang phát trong ExpandableListView.
         * Hỗ trợ path tuyệt đối, tên file, và khác biệt forward/back slash.
         */
        fun isSamePath(a: String, b: String): Boolean {
            // An empty path never matches, including against another empty path.
            if (a.isEmpty() || b.isEmpty()) {
                return false
            }
            val na = a.replace('\\', '/')
            val nb = b.replace('\\', '/')
            if (na == nb) {
                return true
            }
            // With no slash, the default argument keeps the whole string. For example,
            // "C:\\Music\\a.mp3" and "/sdcard/a.mp3" both become "a.mp3" and match, as do
            // same-named files in different folders.
            val fa = na.substringAfterLast('/', na)
            val fb = nb.substringAfterLast('/', nb)
            return fa == fb
        }
    }

}
