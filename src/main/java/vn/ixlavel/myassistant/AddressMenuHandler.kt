/*
 * Handles the rename and delete entries of an address row's popup menu in AddressManagerActivity.
 * The named flag picks which of the activity's two lists, namedAddresses or unnamedAddresses,
 * position indexes into, so position must be valid for that list when the item is clicked. Rename
 * builds a text dialog whose Save button passes the typed name to RenameAddressClickListener, and
 * delete launches deleteAddressAndReload on the activity's lifecycle scope.
 */
package vn.ixlavel.myassistant

import android.view.MenuItem
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class AddressMenuHandler(private val activity: AddressManagerActivity, private val position: Int, private val named: Boolean) : androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_rename -> {
                // The ref starts as an empty string, and only named addresses seed it with their
                // current name. The field therefore opens prefilled for renames and blank for
                // unnamed entries, and the same ref is handed on to the save listener.
                val ref = Ref.ObjectRef<Any?>()
                ref.element = ""
                val addr: AddressInfo
                if (named) {
                    addr = activity.namedAddresses[position]
                    ref.element = addr.name
                } else {
                    addr = activity.unnamedAddresses[position]
                }
                val input = EditText(ContextThemeWrapper(activity, R.style.CustomEditText)).apply { inputType = android.text.InputType.TYPE_CLASS_TEXT; hint = "Nhập tên đại diện"; setText(ref.element as CharSequence); setPadding(40, 20, 40, 20) }
                val container = FrameLayout(activity).apply { layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(50, 30, 50, 30) }; addView(input) }
                val dialog = MaterialAlertDialogBuilder(activity, R.style.MyAlertDialogTheme).setTitle(activity.getString(R.string.name_address_title_for, addr.address)).setView(container)
                // The listener reads the EditText only when Save is pressed, so the name is
                // captured at that moment and not when the dialog is built.
                dialog.setPositiveButton(activity.getString(R.string.save), RenameAddressClickListener(input, activity, ref, addr, named, position))
                dialog.setNegativeButton(activity.getString(R.string.overlay_dialog_cancel), null)
                dialog.show()
                true
            }
            R.id.menu_delete -> {
                val addr = if (named) activity.namedAddresses[position] else activity.unnamedAddresses[position]
                // The delete runs as a coroutine tied to the activity's lifecycle, so it is
                // cancelled if the activity is destroyed. The menu returns true at once without
                // waiting for it.
                activity.lifecycleScope.launch { activity.deleteAddressAndReload(addr) }
                true
            }
            else -> false
        }
    }
}
