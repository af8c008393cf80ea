/*
 * Routes list-item taps to AddressManagerActivity.showPopupMenu for the tapped row, passing true
 * when mode is 0 and false for any other mode.
 */
package vn.ixlavel.myassistant

import android.view.View
import android.widget.AdapterView

class AddressItemClickListener(private val activity: AddressManagerActivity, private val mode: Int) :
    AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (mode) {
            0 -> activity.showPopupMenu(view!!, position, true)
            else -> activity.showPopupMenu(view!!, position, false)
        }
    }
}
