package vn.ixlavel.myassistant

import android.content.DialogInterface
import java.io.File

class FileSelectionListener(val selectedFiles: ArrayList<File>, val files: Array<File>?) : DialogInterface.OnMultiChoiceClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int, isChecked: Boolean) {
        if (isChecked) {
            // which indexes files, so files must be non-null and in the dialog's item order.
            // Unchecking removes the matching entry.
            selectedFiles.add(files!![which])
        } else {
            selectedFiles.remove(files!![which])
        }
    }
}
