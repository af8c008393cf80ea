/*
 * Save-button handler for the address rename dialog. It trims the typed name and launches
 * activity.renameAddress on the lifecycle scope, passing the original name ref, the address, the
 * list flag and the position.
 */
package vn.ixlavel.myassistant

import android.content.DialogInterface
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class RenameAddressClickListener(private val input: EditText, private val activity: AddressManagerActivity, private val nameRef: Ref.ObjectRef<Any?>, private val info: AddressInfo, private val named: Boolean, private val position: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val newName = input.text.toString().trim()
        activity.lifecycleScope.launch { activity.renameAddress(newName, nameRef as Ref.ObjectRef<String?>, info, named, position) }
    }
}
