package vn.ixlavel.myassistant

import java.io.File
import java.io.FileFilter

class CrashFileFilter(private val mode: Int) : FileFilter {
    override fun accept(file: File): Boolean {
        return when (mode) {
            // Both branches accept only names of the form crash_*.txt, whatever the mode.
            0 -> file.name.startsWith("crash_") && file.name.endsWith(".txt")
            else -> file.name.startsWith("crash_") && file.name.endsWith(".txt")
        }
    }
}
