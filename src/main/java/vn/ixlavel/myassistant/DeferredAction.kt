/*
 * Zero-argument callback that casts its payload by kind: 0 reloads chat quota for a Context, 1
 * dismisses a dialog, 2 runs a wrapped Function0, and any other kind returns the scope built for a
 * MyApp.
 */
package vn.ixlavel.myassistant

import android.content.Context
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

// kind selects how the payload is used when invoked.
class DeferredAction : Function0<Any?> {
    val kind: Int
    val payload: Any?
    override fun invoke(): Any? {
        when (this.kind) {
            0 -> {
                val context: Context = this.payload as Context
                ChatQuotaHelper.loadQuota(context)
                return Unit
            }
            1 -> {
                ((this.payload as Ref.ObjectRef<*>).element as AlertDialog?)?.dismiss()
                return Unit
            }
            2 -> {
                (this.payload as Function0<*>).invoke()
                return Unit
            }
            else -> {
                return CoroutineCrashHelper.instance.createAppScope(this.payload as MyApp)
            }
        }
    }

    constructor(payload: Any?, kind: Int) {
        this.kind = kind
        this.payload = payload
    }
}
