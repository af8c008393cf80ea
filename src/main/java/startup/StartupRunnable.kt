/*
 * A Runnable whose kind picks a startup step for the stored context. Kind 0 moves kind 1 onto a
 * background thread, and kind 1 calls ProfileInstaller.b. Kind 2 calls AppCompatDelegate.p, and
 * any other kind calls ProviderInstaller.b.
 */
package startup

import android.content.Context
import executors.ResultCallback
import androidx.appcompat.app.AppCompatDelegate
import androidx.profileinstaller.ProfileInstaller
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.functions.`FirebaseFunctions$Companion$maybeInstallProviders$2$1`
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class StartupRunnable : Runnable {
    val kind: Int
    val context: Context

    constructor(context: Context, kind: Int) {
        this.kind = kind
        this.context = context
    }

    override fun run() {
        val self = context
        when (kind) {
            0 -> {
                // Zero core threads, a maximum of one and no keep-alive. The pool starts a single
                // worker for the queued task, and that worker ends once the queue is empty, so the
                // pool holds no thread afterwards.
                val tp =
                    ThreadPoolExecutor(
                        0,
                        1,
                        0,
                        TimeUnit.MILLISECONDS,
                        LinkedBlockingQueue(),
                    )
                tp.execute(StartupRunnable(self, 1))
            }

            1 -> {
                val d = ResultCallback(0)
                ProfileInstaller.b(
                    self,
                    d,
                    ProfileInstaller.a,
                    false,
                )
            }

            2 -> {
                AppCompatDelegate.p(self)
            }

            else -> {
                ProviderInstaller.b(self, `FirebaseFunctions$Companion$maybeInstallProviders$2$1`())
            }
        }
    }
}
