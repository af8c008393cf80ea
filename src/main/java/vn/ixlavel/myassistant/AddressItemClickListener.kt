package vn.ixlavel.myassistant

import android.view.View
import android.widget.AdapterView

class AddressItemClickListener(private val activity: AddressManagerActivity, private val mode: Int) :
    AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val owner = activity
        when (mode) {
            // Mode 0 passes true and any other mode passes false. A null view throws here.
            0 -> owner.showPopupMenu(view!!, position, true)
            else -> owner.showPopupMenu(view!!, position, false)
        }
    }
}
