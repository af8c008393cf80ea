package vn.ixlavel.myassistant

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Posted start-up steps; [kind] picks what [target] is: 1 a Context whose mic bubble is asked for
 * again after a boot start, 7 an Activity with nothing to show that closes, 8 the speech
 * recognizer whose warm-up is checked.
 */
class StartupTask(private val target: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                val context = target as Context
                try {
                    val intent = Intent(context, OverlayService::class.java).putExtra("LAYOUT_TYPE", "MIC")
                    ContextCompat.startForegroundService(context, intent)
                } catch (e: Exception) {
                    Logger.logMessage("BootTiming", "overlay recheck failed: ${e.message}")
                }
            }
            7 -> (target as Activity).finish()
            8 -> (target as SpeechRecognizerManager).restartIfStuck()
        }
    }
}
