/*
 * Gates the welcome message by re-posting itself every 250 ms until the MIC overlay and speech
 * recognizer are both ready or the retries run out, then deciding once. It skips the welcome when
 * it was spoken recently without a boot, when it has already started, when the greeting is
 * disabled, or when music is playing on a non-boot start. Otherwise it stores a
 * BootWelcomeRunnable in BootWelcomeCoordinator and runs it now or after 2500 ms.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.os.SystemClock

/**
 * Waits until the MIC overlay and STT are ready (at most 8 retries), then schedules the welcome message once.
 */
class TrySpeakRunnable(
    private val service: OverlayService,
    private val startTime: Long
) : Runnable {
    /**
     * Counts retries for this instance; 8 retries at 250 ms apart add about 2 seconds.
     */
    private var attempts = 0

    override fun run() {
        val micReady = service.speechController?.overlayViews?.containsKey("MIC") == true
        val sttReady = service.speechManager?.isReady() == true
        val elapsed = System.currentTimeMillis() - startTime

        if ((micReady && sttReady) || attempts >= 8) {
            Logger.logMessage(
                "BootTiming",
                "welcome gate done (+${elapsed}ms) mic=$micReady stt=$sttReady attempts=$attempts"
            )
            val appContext = service.applicationContext
            // getAndSet clears the flag, so only the first gate pass after OverlayServiceWorker
            // arms it counts as a boot start.
            val fromBoot = BootWelcomeCoordinator.welcomeArmed.getAndSet(false)
            val context = appContext.applicationContext
            val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            val spokenAt = prefs.getLong("welcome_spoken_elapsed_realtime", -1L)
            if (spokenAt >= 0L) {
                val now = SystemClock.elapsedRealtime()
                // Spoken within the last 12 hours of the current boot
                if (spokenAt <= now && now - spokenAt < 43200000L && !fromBoot) {
                    Logger.logMessage("BootTiming", "welcome already spoken this boot — skip (service restart)")
                    MyApp.ensureHeavyInit("welcome_finished")
                    return
                }
            }
            // compareAndSet lets the welcome start only once per arming, because
            // OverlayServiceWorker is what resets musicAbort to false.
            if (!BootWelcomeCoordinator.musicAbort.compareAndSet(false, true)) {
                Logger.logMessage("BootTiming", "welcome already started — skip")
                return
            }
            if (!prefs.getBoolean("GREETING_ENABLED", true)) {
                Logger.logMessage("BootTiming", "GREETING_ENABLED=false — skip welcome")
                BootWelcomeCoordinator.finishWelcome(context, "greeting_disabled")
                return
            }
            if (!fromBoot && BootWelcomeCoordinator.isMusicPlaying(context)) {
                Logger.logMessage("BootTiming", "music playing — skip welcome on service restart")
                BootWelcomeCoordinator.finishWelcome(context, "skip_while_music")
                return
            }
            val message = prefs.getString("WELCOME_MESSAGE", null)?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.welcome_message_text)
            val waitForAudio = prefs.getBoolean("WELCOME_WAIT_AUDIO_READY", false)
            val scheduledAt = System.currentTimeMillis()
            // With WELCOME_WAIT_AUDIO_READY set, the task is posted to the main handler after 2500
            // ms; otherwise it runs on the current thread now.
            val delay = if (waitForAudio) 2500L else 0L
            Logger.logMessage(
                "BootTiming",
                "welcome schedule fromBoot=$fromBoot waitForAudio=$waitForAudio delay=${delay}ms msgLen=${message.length}"
            )
            val task = BootWelcomeRunnable(context, message, scheduledAt, fromBoot)
            BootWelcomeCoordinator.pendingRunnable = task
            if (delay > 0L) {
                BootWelcomeCoordinator.mainHandler.postDelayed(task, delay)
                return
            }
            task.run()
        } else {
            attempts++
            service.delayHandler.postDelayed(this, 250L)
        }
    }
}
