package vn.ixlavel.myassistant

import android.content.DialogInterface
import java.io.File

class FileSelectionListener(val selectedFiles: ArrayList<File>, val files: Array<File>?) : DialogInterface.OnMultiChoiceClickListener {
    override fun onClick(di: DialogInterface?, i: Int, z: Boolean) {
        var selectedFiles1 = selectedFiles
        if (z) {
            // i indexes files, so files must be non-null and in the dialog's item order.
            // Unchecking removes the matching entry.
            selectedFiles1.add(files!![i])
        } else {
            selectedFiles1.remove(files!![i])
        }
    }
}
