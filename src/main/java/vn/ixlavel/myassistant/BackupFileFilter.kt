package vn.ixlavel.myassistant

import java.io.File
import java.io.FilenameFilter

class BackupFileFilter : FilenameFilter {
    override fun accept(file: File?, s: String?): Boolean {
        // Only Logger's files, log_*.txt, pass. A null name throws.
        return s!!.startsWith("log_") && s.endsWith(".txt")
    }
}
