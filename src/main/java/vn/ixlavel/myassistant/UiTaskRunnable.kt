/*
 * Wraps one small task as a Runnable: taskType picks the branch in run, target is the object acted
 * on and payload is the data handed to it. Both are stored untyped and cast only inside run, so a
 * mismatched pairing fails with ClassCastException when the task executes, not when it is built.
 * Each branch does its work and returns, and the else branch covers every taskType outside 0 to 7.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import vn.ixlavel.myassistant.music.spotify.SpotifyMusicCoordinator

class UiTaskRunnable : Runnable {
    private val taskType: Int
    private val target: Any?
    private val payload: Any?

    constructor(
        taskType: Int,
        target: Any?,
        payload: Any?
    ) {
        this.taskType = taskType
        this.target = target
        this.payload = payload
    }

    /**
     * Builds a type 1 task that shows the song's title on textViewTitle.
     */
    constructor(adapter: MusicExpandableAdapter, textViewTitle: TextView, song: Song) : this(1, textViewTitle, song)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (taskType) {
            0 -> {
                val callback = target as (List<Song>) -> Unit
                val nearbySongs = payload as List<Song>
                callback(nearbySongs)
                return
            }

            1 -> {
                val label = target as TextView
                val track = payload as Song
                val title = track.title
        label.text = title
        // Marquee scrolling only runs on a single-line view that is selected; a repeat limit of -1
        // scrolls without end.
        label.isSingleLine = true
        label.ellipsize = TextUtils.TruncateAt.MARQUEE
        label.setMarqueeRepeatLimit(-1)
        label.isSelected = true
        label.isFocusable = true
        label.isFocusableInTouchMode = true
        label.setHorizontallyScrolling(true)
        label.viewTreeObserver.addOnGlobalLayoutListener(MarqueeLayoutListener(label, title))
                return
            }

            2 -> {
                val player = target as MyPlayer
                // When the player has no visualizerView, the waveform is dropped.
                player.visualizerView?.setWaveform(payload as ByteArray)
                return
            }

            3 -> {
                val visualizerView = target as MusicVisualizer
                visualizerView.setWaveform(payload as ByteArray)
                return
            }

            4 -> {
                val overlayService = target as OverlayService
                val pending = payload as SpotifyMusicCoordinator.PendingChoice
        // The choice is stored and flagged as pending before the prompt is shown and spoken, and
        // an OverlayServiceAction is handed to speakThen.
        overlayService.pendingSpotifyChoice = pending
        overlayService.isSpotifyChoicePending = true
        overlayService.showFeedbackText(pending.prompt)
        val action = OverlayServiceAction(overlayService, 10)
        overlayService.speakThen(pending.prompt, action)
                return
            }

            5 -> {
                val context = target as Context
                val message = payload as String
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                return
            }

            6 -> {
        // The payload supplies the SettingsActivity that the label is computed from; the target is
        // the button that shows it.
        val defaultAssistantLabel = AssistantRoleHelper.getDefaultAssistantLabel(payload as SettingsActivity)
                val roleValue = target as Button
                roleValue.text = defaultAssistantLabel
                return
            }

            7 -> {
                // The callback may be null. If a session is already detecting or priming, nothing
                // starts and the callback runs at once.
                val manager = target as SpeechRecognizerManager
                val callback = payload as (() -> Unit)?
                if (manager.detecting || manager.priming) {
                    Log.d("SpeechRecognizerManager", "Bỏ phiên mồi — đã có phiên khác đang chạy")
                    callback?.invoke()
                } else {
                    try {
                        if (manager.recognizer == null) {
                            manager.startListening()
                        }
                        Log.d("SpeechRecognizerManager", "SpeechRecognizer created — priming để bind thật tới RecognitionService")
                        // On success the callback is not run here but kept in pendingCallback.
                        // Priming and ready are set before the recognizer starts listening.
                        manager.priming = true
                        manager.ready = true
                        manager.pendingCallback = callback
                        manager.recognizer?.startListening(manager.buildRecognizerIntent())
                        // Cancelling any earlier restart task first leaves a single StartupTask
                        // pending, due 15 seconds later.
                        manager.cancelRestartTask()
                        val restartTask = StartupTask(manager, 8)
                        manager.restartTask = restartTask
                        manager.handler.postDelayed(restartTask, 15000L)
                    } catch (e: Exception) {
                        Log.e("SpeechRecognizerManager", "SpeechRecognizer pre-warm failed: ${e.message}")
                        // On failure both flags are cleared and the callback runs immediately, so
                        // a caller waiting on it is not left waiting.
                        manager.priming = false
                        manager.ready = false
                        callback?.invoke()
                    }
                }
                return
            }

            else -> {
                // The accessor must use a reading mode (0, 2 or 3) so that its result is a
                // Boolean. The reset callback runs only when the flag is false.
                val accessor = target as FlagAccessor
                if (!(accessor() as Boolean)) {
                    val resetFlag = payload as () -> Unit
                    resetFlag()
                }
            }
        }
    }
}
