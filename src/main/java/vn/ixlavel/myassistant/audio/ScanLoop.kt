/*
 * Runs repeated loudness scan passes with LoudnessScanner and publishes the state to
 * LoudnessScanCoordinator._progress. Each pass publishes RUNNING, calls scanAll and adds that
 * pass's success and failure counts to running totals. Passes repeat while the scope is active and
 * items remain. When none remain, it publishes SKIPPED if no pass ran, and DONE with the totals
 * otherwise. If showOverlay is set, it shows the start overlay once and calls showDone at the end.
 * A CancellationException is rethrown, and any other exception publishes ERROR. The finally block
 * clears scanJob however the loop ends.
 */
package vn.ixlavel.myassistant.audio

import android.content.Context
import android.os.SystemClock
import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import app.audio.progress.ScanProgressReporter
import vn.ixlavel.myassistant.audio.LoudnessScanCoordinator.Phase
import vn.ixlavel.myassistant.audio.LoudnessScanCoordinator.ScanProgress
import vn.ixlavel.myassistant.audio.LoudnessScanner.ScanSummary

private const val TAG = "LoudnessScanCoordinator"

internal suspend fun CoroutineScope.runScanLoop(
    context: Context,
    showOverlay: Boolean,
    source: String,
) {
    val startAll = SystemClock.elapsedRealtime()
    // IntRef is a mutable holder handed to ScanProgressReporter, so the reporter reads the same
    // object whose element the loop increments.
    val pass = Ref.IntRef()
    var okTotal = 0
    var failTotal = 0
    // Limits showStartAndStayAlive to the first pass of this run.
    var overlayShown = false
    try {
        val scanner = LoudnessScanner(context)
        while (isActive) {
            val pending = scanner.countUnscanned()
            if (pending == 0) {
                // Zero passes means nothing was pending at the start. Otherwise an earlier pass
                // looped back and the recount found nothing, so DONE is reported with gainDbMin
                // and gainDbMax set to 0, since no pass summary is in scope here.
                if (pass.element == 0) {
                    Log.i(TAG, "Không có bài cần scan loudness — đã đồng bộ xong trước đó")
                    LoudnessScanCoordinator._progress.value = ScanProgress(Phase.SKIPPED)
                } else {
                    Log.i(TAG, "Đồng bộ âm lượng hoàn tất sau ${pass.element} lượt " +
                        "(ok=$okTotal fail=$failTotal)")
                    val total = okTotal + failTotal
                    LoudnessScanCoordinator._progress.value = ScanProgress(
                        Phase.DONE,
                        total,
                        total,
                        okTotal,
                    )
                    if (showOverlay) {
                        LoudnessScanCoordinator.showDone(
                            context,
                            ScanSummary(
                                total = total,
                                success = okTotal,
                                failed = failTotal,
                                elapsedMs = SystemClock.elapsedRealtime() - startAll,
                                gainDbMin = 0f,
                                gainDbMax = 0f,
                                cancelled = false,
                            ),
                        )
                    }
                }
                break
            }
            // Incremented before logging, so passes are numbered from 1.
            pass.element++
            Log.i(TAG, "Lượt quét #${pass.element}: còn $pending bài chưa đồng bộ " +
                "(source=$source)")
            LoudnessScanCoordinator._progress.value = ScanProgress(
                Phase.RUNNING,
                0,
                pending,
            )
            // There is no else branch, so once the overlay has been shown, later passes do nothing
            // here.
            when {
                showOverlay && !overlayShown -> {
                    Log.i(TAG, "Hiển thị overlay + TTS bắt đầu scan")
                    LoudnessScanCoordinator.showStartAndStayAlive(context)
                    overlayShown = true
                }
                !showOverlay -> {
                    Log.i(TAG, "Tiếp tục đồng bộ im lặng — source=$source pass=${pass.element}")
                }
            }
            val reporter = ScanProgressReporter(pass)
            val summary = scanner.scanAll(reporter)
            okTotal += summary.success
            failTotal += summary.failed
            // Recounted after the pass, because this count, not the summary, decides whether to
            // loop again.
            val remaining = scanner.countUnscanned()
            Log.i(TAG, "Lượt #${pass.element} xong: ok=${summary.success} fail=${summary.failed} " +
                "cancelled=${summary.cancelled} còn lại=$remaining")
            // delay is cancellable, so cancelling the scope during the wait ends the loop through
            // the catch and rethrow.
            if (summary.cancelled && remaining > 0 && isActive) {
                Log.w(TAG, "Lượt quét bị hủy — chờ 2000ms rồi tiếp tục $remaining bài")
                delay(2000)
                continue
            }
            // Continuing goes back to the count at the top, which either starts another pass or
            // finishes through the pending == 0 branch.
            if (remaining > 0 && isActive) {
                Log.w(TAG, "Vẫn còn $remaining bài — chạy lượt tiếp theo")
                continue
            }
            // The loop can also reach this point with items left when the scope is no longer
            // active, and then it breaks without publishing a final state. For example, passes of
            // ok 5/fail 1 and then ok 2/fail 0 give DONE(8, 8, 7). The gain range comes from the
            // last pass only.
            if (remaining == 0) {
                val elapsed = SystemClock.elapsedRealtime() - startAll
                Log.i(TAG, "HOÀN TẤT đồng bộ source=$source passes=${pass.element} " +
                    "wall=${elapsed}ms ok=$okTotal fail=$failTotal")
                val total = okTotal + failTotal
                LoudnessScanCoordinator._progress.value = ScanProgress(
                    Phase.DONE,
                    total,
                    total,
                    okTotal,
                )
                if (showOverlay) {
                    LoudnessScanCoordinator.showDone(
                        context,
                        ScanSummary(
                            total = total,
                            success = okTotal,
                            failed = failTotal,
                            elapsedMs = elapsed,
                            gainDbMin = summary.gainDbMin,
                            gainDbMax = summary.gainDbMax,
                            cancelled = false,
                        ),
                    )
                }
            }
            break
        }
    } catch (e: Exception) {
        // Cancellation is not a failure: it goes on to the caller.
        if (e is CancellationException) throw e
        Log.e(TAG, "Scan loudness THẤT BẠI source=$source after " +
            "${SystemClock.elapsedRealtime() - startAll}ms", e)
        LoudnessScanCoordinator._progress.value = ScanProgress(Phase.ERROR)
    } finally {
        // The finally block runs on success, on error and on cancellation, so scanJob is always
        // cleared.
        LoudnessScanCoordinator.scanJob = null
        Log.d(TAG, "scanJob cleared (source=$source)")
    }
}
