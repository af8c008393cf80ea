package vn.ixlavel.myassistant

import java.io.File
import java.io.FileFilter

class CrashFileFilter(private val mode: Int) : FileFilter {
    override fun accept(file: File): Boolean {
        return when (mode) {
            // Both branches accept only CrashHandler's files, crash_android_*.log, whatever the mode.
            0 -> file.name.startsWith("crash_android_") && file.name.endsWith(".log")
            else -> file.name.startsWith("crash_android_") && file.name.endsWith(".log")
        }
    }
}
