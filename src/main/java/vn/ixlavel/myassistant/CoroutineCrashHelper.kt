package vn.ixlavel.myassistant

import android.app.Application
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Builds the app-wide coroutine scope: a failing job is written to the crash log and does not
 * cancel its siblings.
 */
class CoroutineCrashHelper private constructor() {

    fun createAppScope(app: Application): CoroutineScope {
        val handler = CoroutineExceptionHandler { _, throwable ->
            CrashHandler.logError(app, "AppScope", "Uncaught coroutine exception", throwable)
        }
        return CoroutineScope(SupervisorJob() + Dispatchers.Default + handler)
    }

    companion object {
        val instance = CoroutineCrashHelper()
    }
}
