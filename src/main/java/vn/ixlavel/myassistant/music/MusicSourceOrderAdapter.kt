/*
 * Shows the music sources as rows in a RecyclerView and reorders the items list it was given in
 * place, so the caller sees the same list change. Each row shows a name, a status line and a drag
 * handle. Touching the handle passes the row's holder to dragStarter, which starts the drag. The
 * touch helper then calls moveItem for each step of the drag, keeping items in the order shown on
 * screen.
 */
package vn.ixlavel.myassistant.music

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.ixlavel.myassistant.R

/**
 * RecyclerView sắp xếp thứ tự nguồn nhạc với kéo thả bằng ItemTouchHelper.
 */
class MusicSourceOrderAdapter(
    val items: MutableList<MusicSourceResolver.SourceItem>,
    val onSourceClick: (MusicSource) -> Unit,
    val dragStarter: (RecyclerView.ViewHolder) -> Unit
) : RecyclerView.Adapter<MusicSourceOrderAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.tvSourceName)
        val statusView: TextView = view.findViewById(R.id.tvSourceStatus)
        val dragHandle: ImageView = view.findViewById(R.id.ivDragHandle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_music_source, parent, false)
        return VH(view)
    }

    override fun getItemCount(): Int = items.size

    @Suppress("SetTextI18n", "ClickableViewAccessibility")
    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.nameView.text = item.displayName
        // Holders are reused, so the available branch must reset the status, colour and alpha that
        // the not-installed branch greys out and dims.
        if (item.available) {
            holder.statusView.text = ""
            holder.nameView.setTextColor(android.graphics.Color.WHITE)
            holder.itemView.alpha = 1f
        } else {
            holder.statusView.text = holder.itemView.context
                .getString(R.string.music_source_not_installed)
            holder.nameView.setTextColor(android.graphics.Color.parseColor("#B0B0B0"))
            holder.itemView.alpha = 0.7f
        }

        // Returning true consumes every touch on the handle. dragStarter runs once per press, on
        // ACTION_DOWN.
        holder.dragHandle.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                dragStarter(holder)
            }
            true
        }

    }

    fun moveItem(fromPos: Int, toPos: Int) {
        // Removing first and then inserting at toPos lands the item exactly at toPos: moving 0 to
        // 2 in [A, B, C] gives [B, C], then [B, C, A]. The list must change before notifyItemMoved
        // so that rebinding reads the new order.
        items.add(toPos, items.removeAt(fromPos))
        notifyItemMoved(fromPos, toPos)
    }
}
