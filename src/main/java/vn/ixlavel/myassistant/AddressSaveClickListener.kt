/*
 * Dialog confirm handler that appends a new AddressInfo built from the three text fields to the
 * activity's stored address list, with no check for duplicates.
 */
package vn.ixlavel.myassistant

import android.content.DialogInterface
import android.widget.EditText
import kotlinx.coroutines.runBlocking

class AddressSaveClickListener(val nameInput: EditText, val addressInput: EditText, val coordsInput: EditText, val settingsActivity: SettingsActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val newAddress = AddressInfo(nameInput.text.toString(), addressInput.text.toString(), coordsInput.text.toString())
        // runBlocking blocks the calling thread through both the load and the save.
        val addresses = runBlocking { settingsActivity.getAddressList() }.toMutableList()
        addresses.add(newAddress)
        runBlocking { settingsActivity.saveAddressList(ArrayList(addresses)) }
    }
}
