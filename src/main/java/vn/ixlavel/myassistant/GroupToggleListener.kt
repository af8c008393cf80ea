/*
 * Expands or collapses one group of an ExpandableListView on click, the direction being fixed by
 * collapse at construction.
 */
package vn.ixlavel.myassistant

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView

class GroupToggleListener(
    val collapse: Boolean,
    val listView: ViewGroup,
    val groupPosition: Int,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (collapse) {
            (listView as ExpandableListView).collapseGroup(groupPosition)
            Log.e("DEBUG_LIST", "-----------collapseGroup-----------")
        } else {
            (listView as ExpandableListView).expandGroup(groupPosition)
            Log.e("DEBUG_LIST", "-----------expandGroup-----------")
        }
    }
}
