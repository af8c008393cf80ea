/*
 * Lets rows of MusicSourceOrderAdapter be dragged up and down only, with swipe turned off.
 * Long-press dragging is also off, so a drag starts only when the handle calls startDrag. Each
 * move step is applied to the adapter's list at once. When the row is dropped, the full current
 * order of sources goes to onOrderChanged.
 */
package vn.ixlavel.myassistant.music

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * ItemTouchHelper callback for drag-and-drop reorder.
 */
class MusicSourceOrderTouchHelperCallback(
    val adapter: MusicSourceOrderAdapter,
    val onOrderChanged: (List<MusicSource>) -> Any? = {}
) : ItemTouchHelper.Callback() {
    override fun isLongPressDragEnabled(): Boolean = false
    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val drag = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        return makeMovementFlags(drag, 0)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        source: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        adapter.moveItem(source.bindingAdapterPosition, target.bindingAdapterPosition)
        // Returning true tells ItemTouchHelper the move was applied, so it goes on tracking the
        // row at its new position.
        return true
    }

    // Runs when a dragged row is dropped; the new order is handed on to be saved.
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        onOrderChanged(adapter.items.map { it.source })
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // No swipe support
    }
}
