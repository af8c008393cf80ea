/*
 * Runs one of several deferred actions on a single target object selected by an integer kind, with
 * no second argument. Each branch casts the target and reads any further input from the target's
 * own fields, such as counters, pending callbacks, views, or database handles. Several branches
 * tear something down in a fixed order: cancel pending work before removing a view, notify
 * listeners before releasing surfaces, drop triggers before clearing tables.
 */
package app.dispatch

import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.activity.ComponentDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView

import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieTask
import com.airbnb.lottie.utils.Utils
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.appcheck.internal.DefaultTokenRefresher
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.core.TransactionRunner

import java.io.ByteArrayInputStream

import kotlinx.coroutines.Job

import vn.ixlavel.myassistant.data.local.AppDatabase
import vn.ixlavel.myassistant.data.local.SongFtsSchema
import vn.ixlavel.myassistant.overlay.CommandFeedbackOverlayController
import vn.ixlavel.myassistant.overlay.SpeechOverlayController
import vn.ixlavel.myassistant.overlay.YoutubeOverlayController

/**
 * Kinds above 16 and any negative kind fall to the last branch, which requires a
 * CarouselLayoutManager target.
 */
class TaskRunnable(
    val target: Any?,
    val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> ComponentDialog.b(target as ComponentDialog)
            1 -> {
                val target = target as ProcessLifecycleOwner
                val registry = target.f
                // ON_PAUSE is checked first so c can be set in the same run; with a = 0, b = 0, c
                // = false this dispatches ON_PAUSE, sets c, then dispatches ON_STOP and sets d.
                if (target.b == 0) {
                    target.c = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // With b nonzero and c still false, neither event is dispatched.
                if (target.a == 0 && target.c) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    target.d = true
                }
            }
            2 -> {
                val target = target as View
                // The !! throws if the service lookup returns null; flag 1 is
                // InputMethodManager.SHOW_IMPLICIT.
                ContextCompat.getSystemService(target.context, InputMethodManager::class.java)!!
                    .showSoftInput(target, 1)
            }
            3 -> {
                val target = target as AppDatabase
                val compiledQuery = target.j().p0()
                // The three triggers are dropped before any DELETE, so none of them can fire while
                // the tables are cleared.
                compiledQuery.w("DROP TRIGGER IF EXISTS songs_fts_insert")
                compiledQuery.w("DROP TRIGGER IF EXISTS songs_fts_delete")
                compiledQuery.w("DROP TRIGGER IF EXISTS songs_fts_update")
                compiledQuery.w("DELETE FROM songs")
                // Only the branch where the FTS table already exists clears it and recreates the
                // triggers; the other branch only creates the table.
                if (SongFtsSchema.tableExists(compiledQuery)) {
                    compiledQuery.w("DELETE FROM songs_fts")
                    SongFtsSchema.createTriggers(compiledQuery)
                } else {
                    SongFtsSchema.createFtsTable(compiledQuery)
                }
            }
            4 -> DefaultTokenRefresher.b(target as DefaultTokenRefresher)
            5 -> (target as ListenerRegistration).remove()
            6 -> TransactionRunner.b(target as TransactionRunner)
            7 -> {
                val target = target as DefaultAudioSink
                // Nothing happens below 300000: 299999 is skipped, while 300000 or more calls
                // q.g() and resets g0 to 0.
                if (target.g0 >= 300000L) {
                    target.q.g()
                    target.g0 = 0L
                }
            }
            8 -> {
                val target = target as TextInputLayout
                target.d.requestLayout()
            }
            9 -> {
                val target = target as CommandFeedbackOverlayController
                val pending = target.pendingTask
                if (pending != null) {
                    // Removing the pending callback first keeps it from running after the overlay
                    // is gone.
                    target.handler.removeCallbacks(pending)
                }
                target.pendingTask = null
                val value = target.overlayView
                if (value != null) {
                    try {
                        // removeView is called only when the view is attached, and any exception
                        // it throws is swallowed.
                        if (value.parent != null) {
                            target.windowManager.removeView(value)
                        }
                    } catch (_: Exception) {
                    }
                }
                // Cleared whether or not removal succeeded, so a later run finds nothing to
                // remove.
                target.overlayView = null
            }
            10 -> (target as SpeechOverlayController).removeDeleteZone()
            11 -> {
                val target = target as YoutubeOverlayController
                // Throws if currentIndex is outside videos; the same item then goes to both
                // onVideoSelected and bindVideoView.
                val value = target.videos[target.currentIndex]
                target.onVideoSelected(value)
                target.bindVideoView(value, target.overlayViewYoutube)
            }
            // A null target makes this a no-op.
            12 -> (target as Job?)?.cancel()
            13 -> {
                val target = target as SphericalGLSurfaceView
                val listener = target.j
                if (listener != null) {
                    // Listeners are told only when a surface exists, and before the texture and
                    // surface are released.
                    target.a.forEach { it.A() }
                }
                val value = target.i
                if (value != null) {
                    value.release()
                }
                if (listener != null) {
                    listener.release()
                }
                // Both fields are cleared even if they were already null, so a repeat run releases
                // nothing twice.
                target.i = null
                target.j = null
            }
            14 -> Utils.b(target as ByteArrayInputStream)
            15 -> {
                val target = target as LottieDrawable
                val semaphore = target.P
                val callback = target.r
                if (callback != null) {
                    try {
                        semaphore.acquire()
                        // The callback runs while holding the semaphore; an InterruptedException
                        // is swallowed, and release runs in finally in every case.
                        callback.q(target.b.c())
                    } catch (_: InterruptedException) {
                    } finally {
                        semaphore.release()
                    }
                }
            }
            16 -> (target as LottieTask<*>).c()
            else -> (target as CarouselLayoutManager).s0()
        }
    }
}
