/*
 * Reports scan progress as a callback that takes current and total counts, setting the
 * coordinator's shared progress to running and logging the pass number with a percentage.
 */
package app.audio.progress

import android.util.Log
import kotlin.jvm.internal.Ref
import vn.ixlavel.myassistant.audio.LoudnessScanCoordinator

class ScanProgressReporter(private val pass: Ref.IntRef) : Function2<Int, Int, Unit> {
    override fun invoke(current: Int, total: Int) {
        LoudnessScanCoordinator.progress.value = LoudnessScanCoordinator.ScanProgress(
            LoudnessScanCoordinator.Phase.RUNNING,
            current,
            total,
        )
        // The pass holder is shared and mutable, so this reads the value its owner set most
        // recently.
        val passNumber = pass.element
        // Clamping total to 1 avoids division by zero; 3 of 8 gives 300/8 = 37, truncated.
        val percent = current * 100 / total.coerceAtLeast(1)
        Log.i("LoudnessScanCoordinator", "Tiến độ lượt #$passNumber: $current/$total ($percent%)")
        return
    }
}
