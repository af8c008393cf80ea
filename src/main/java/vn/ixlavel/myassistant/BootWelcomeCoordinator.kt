/*
 * Holds the process-wide state of the boot welcome speech as atomic flags, along with the
 * main-thread work still queued for it. attemptWelcome speaks the text through Speech. On a TTS
 * error or a thrown exception during a boot run, it queues a delayed retry on mainHandler, for up
 * to three retries at growing delays. A retry gives up when music is playing. finishWelcome runs
 * once per armed welcome: it sets welcomeDone, cancels the queued first attempt and retries,
 * stores the spoken time and triggers heavy init. interruptWelcome stops the speech and ends the
 * welcome through the same path.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean

/** Trạng thái welcome khi boot. */
object BootWelcomeCoordinator {

    @JvmField val welcomeDone = AtomicBoolean(false)
    @JvmField val musicAbort = AtomicBoolean(false)
    @JvmField val speakInProgress = AtomicBoolean(false)
    @JvmField val welcomeArmed = AtomicBoolean(false)
    /**
     * Cleared when attempt 0 runs, since it is then no longer queued, and removed from the handler
     * in cancelPendingWelcome.
     */
    var pendingRunnable: Runnable? = null

    val mainHandler = Handler(Looper.getMainLooper())

    /** Các retry TTS đang chờ; bị huỷ trong cancelPendingWelcome. */
    val scheduledRetries = mutableListOf<Runnable>()

    /** Huỷ welcome đang chờ + các retry TTS. */
    @JvmStatic
    fun cancelPendingWelcome() {
        pendingRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingRunnable = null
        scheduledRetries.forEach { mainHandler.removeCallbacks(it) }
        scheduledRetries.clear()
    }

    /** Dừng TTS welcome và kết thúc welcome nếu chưa xong. */
    @JvmStatic
    fun interruptWelcome(context: Context) {
        cancelPendingWelcome()
        try { Speech.getInstance(context.applicationContext).stopSpeaking() } catch (e: Exception) {}
        // Skips the finish if it already happened, and finishWelcome's compareAndSet would also
        // ignore a second call.
        if (!welcomeDone.get()) finishWelcome(context.applicationContext, "user_voice_interrupt")
    }

    @JvmStatic
    fun isMusicPlaying(context: Context): Boolean =
        try {
            // Reads the instance field first so getInstance does not create a player. Any
            // exception, including a failed cast, counts as not playing.
            if (MyPlayer.instance != null) {
                (MyPlayer.getInstance(context).player as androidx.media3.common.BasePlayer).isPlaying
            } else false
        } catch (e: Exception) { false }

    @JvmStatic
    fun finishWelcome(context: Context, reason: String) {
        // Only the first caller per armed welcome gets past this, so a late onDone, onError or
        // retry returns here.
        if (!welcomeDone.compareAndSet(false, true)) return
        cancelPendingWelcome() // dọn retries + pending runnable
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Stored as elapsedRealtime, and BootReceiver removes this key on the next boot.
        prefs.edit()
            .putLong("welcome_spoken_elapsed_realtime", SystemClock.elapsedRealtime())
            .apply()
        Logger.logMessage("BootTiming", "welcome DONE reason=$reason")
        MyApp.ensureHeavyInit("welcome_finished")
    }

    /** Độ trễ các lần thử lại welcome TTS: 3s, 8s, 15s. */
    @JvmField val RETRY_DELAYS_MS = longArrayOf(3_000L, 8_000L, 15_000L)

    @JvmStatic
    fun attemptWelcome(
        attempt: Int,
        speechStartRealtime: Long,
        context: Context,
        text: String,
        fromBoot: Boolean,
    ) {
        if (welcomeDone.get()) return
        if (attempt == 0) pendingRunnable = null
        // Ở các lần retry, nếu nhạc đang phát thì bỏ welcome.
        if (attempt > 0 && isMusicPlaying(context)) {
            Logger.logMessage("BootTiming", "welcome abort retry — music playing")
            finishWelcome(context, "abort_retry_music")
            return
        }
        val elapsed = System.currentTimeMillis() - speechStartRealtime
        Logger.logMessage("BootTiming", "welcome speak attempt=$attempt elapsed=${elapsed}ms")
        speakInProgress.set(false)
        try {
            val speech = Speech.getInstance(context)
            // A boot run retries while attempt < 3: attempt 0 failing retries in 3 s, 1 in 8 s, 2
            // in 15 s, and a failure on attempt 3 finishes with tts_error. Non-boot runs finish on
            // the first error.
            speech.speak(
                text,
                true,
                false,
                onError = {
                    if (fromBoot && attempt < 3) {
                        scheduleRetry(context, text, attempt, speechStartRealtime)
                    } else {
                        finishWelcome(context, "tts_error")
                    }
                },
                onDone = {
                    finishWelcome(context, "tts_finished")
                },
            )
        } catch (e: Exception) {
            Logger.logMessage("BootTiming", "welcome speak failed: ${e.message}")
            if (fromBoot && attempt < 3) scheduleRetry(context, text, attempt, speechStartRealtime)
            else finishWelcome(context, "speak_exception")
        }
    }

    @JvmStatic
    fun scheduleRetry(context: Context, text: String, attempt: Int, speechStartRealtime: Long) {
        // attempt indexes RETRY_DELAYS_MS directly. Both shown callers pass attempt below 3, which
        // stays inside its three entries.
        val delay = RETRY_DELAYS_MS[attempt]
        Logger.logMessage("BootTiming", "welcome retry#${attempt + 1} in ${delay}ms")
        val retryTask = RetryWelcomeTask(context, text, attempt, speechStartRealtime)
        // Kept in the list so cancelPendingWelcome can remove it from the handler before it fires.
        scheduledRetries.add(retryTask)
        mainHandler.postDelayed(retryTask, delay)
    }

}
