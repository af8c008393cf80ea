/*
 * Accepts only names starting with MyAssistant_ and ending in .txt; a null name throws.
 */
package vn.ixlavel.myassistant

import java.io.File
import java.io.FilenameFilter

class BackupFileFilter : FilenameFilter {
    override fun accept(dir: File?, name: String?): Boolean {
        return name!!.startsWith("MyAssistant_") && name.endsWith(".txt")
    }
}
