/*
 * Builds the settings screen for ordering music sources. It loads the saved order, keeps only the
 * sources usable now and shows them in a draggable list. Each time a drag ends, the new order goes
 * to MusicSourceAction(activity, 1). Below the list, a banner names the apps still to install and
 * shows a store button for each one.
 */
package vn.ixlavel.myassistant.music

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.MusicSourceAction
import vn.ixlavel.myassistant.R
import vn.ixlavel.myassistant.SettingsActivity

/**
 * UI gọn cho màn sắp xếp nguồn nhạc.
 */
object MusicSourceOrderUi {

    // Hành động: khởi tạo đầy đủ recycler, banner cài đặt, wire click; Tham số: 5 view; không trả về.
    fun setupSourceOrderUi(
        activity: SettingsActivity,
        recyclerView: RecyclerView,
        installContainer: LinearLayout,
        infoView: TextView,
        youtubeBtn: Button,
        spotifyBtn: Button
    ) {
        val sources = MusicSourceOrderStore.loadOrder(activity)
        // Unavailable sources are dropped here, so the list shows only usable ones. A saved order
        // of YouTube, Local, Spotify, with Spotify not allowed, shows YouTube, Local.
        val items = sources.map { source ->
            MusicSourceResolver.SourceItem(
                source = source,
                displayName = MusicSourceResolver.getDisplayName(activity, source),
                available = MusicAppDetector.isSourceAvailable(activity, source)
            )
        }.filter { it.available }.toMutableList()

        // The adapter needs the helper to start drags, the helper needs the callback, and the
        // callback needs the adapter. This holder breaks that cycle and is filled in before this
        // method returns, before any touch can arrive.
        var helperHolder: ItemTouchHelper? = null
        val adapter = MusicSourceOrderAdapter(
            items = items,
            onSourceClick = { source -> MusicAppDetector.openInStore(activity, source) },
            dragStarter = { holder -> helperHolder?.startDrag(holder) }
        )

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        // Runs at the end of each drag with the list's current sources.
        val touchCb = MusicSourceOrderTouchHelperCallback(adapter) { MusicSourceAction(activity, 1).invoke(it) }
        val touchHelper = ItemTouchHelper(touchCb)
        helperHolder = touchHelper
        touchHelper.attachToRecyclerView(recyclerView)

        // Banner khi thiếu app
        val missing = MusicAppDetector.getMissingSources(activity)
        // When nothing is missing, the banner is hidden and its buttons are left unwired.
        if (missing.isEmpty()) {
            installContainer.visibility = View.GONE
            return
        }

        installContainer.visibility = View.VISIBLE
        val names = missing.joinToString(", ") { MusicSourceResolver.getDisplayName(activity, it) }
        infoView.text = activity.getString(R.string.music_source_install_message, names)
        // Each button is shown only for its own missing app. Spotify counts as missing only when
        // the user is allowed Spotify but lacks the app, as getMissingSources decides.
        youtubeBtn.visibility = if (missing.contains(MusicSource.YOUTUBE)) View.VISIBLE else View.GONE
        spotifyBtn.visibility = if (missing.contains(MusicSource.SPOTIFY)) View.VISIBLE else View.GONE
        youtubeBtn.setOnClickListener {
            MusicAppDetector.openInStore(activity, MusicSource.YOUTUBE)
        }
        spotifyBtn.setOnClickListener {
            MusicAppDetector.openInStore(activity, MusicSource.SPOTIFY)
        }
    }
}
