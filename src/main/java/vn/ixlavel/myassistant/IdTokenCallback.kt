/*
 * Adapts a success/failure task callback to one function: a success value is passed through
 * unchanged, and any failure is logged and reported as the string "UNAUTHENTICATED", whatever the
 * kind.
 */
package vn.ixlavel.myassistant

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

class IdTokenCallback(
    private val kind: Int,
    private val callback: (Any?) -> Any?
) : OnSuccessListener<Any?>, OnFailureListener {
    override fun onSuccess(o: Any?) {
        callback(o)
    }

    override fun onFailure(e: Exception) {
        when (kind) {
            1 -> {
                Log.w("ChatManager", "getIdToken failed", e)
                callback("UNAUTHENTICATED")
            }

            else -> {
                Log.w("ChatManager", "getIdToken failed", e)
                callback("UNAUTHENTICATED")
            }
        }
    }
}
