/*
 * Routes a single callback value to one of eight behaviours chosen by the fixed kind, casting both
 * the stored target and the argument to the types that branch expects. A kind paired with a target
 * or argument of another type throws ClassCastException at invoke time. Most branches perform a UI
 * or logging side effect and return Unit. Kind 4 instead returns a Boolean id comparison.
 */
package vn.ixlavel.myassistant

import android.util.Log
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.functions.HttpsCallableResult

/**
 * [Function1] that routes its argument to one of several handlers, selected by [kind].
 */
class CallbackDispatcher(
    private val target: Any,
    private val kind: Int
) : Function1<Any?, Any?> {
    /**
     * The target's type depends on kind: a DocumentSnapshot, a MainActivity, a function, a
     * MyPlayer, a PlaybackStateBackup, a ReferralApplyCallback, a TextView, or a
     * ShareReceiverActivity for any other value.
     */
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> {
                // The argument is ignored here; only the snapshot captured as target decides which
                // message is logged.
                val docSnapshot = target as DocumentSnapshot
                Log.d("Firebase", if (docSnapshot.exists()) "User profile merged" else "User profile created (merge)")
                Unit
            }

            1 -> {
                val error = p1 as String
                Logger.logMessage("MainActivity", "Purchase failed: $error")
                val mainActivity = target as MainActivity
                // The error string itself is the toast text, shown with the application context.
                Toast.makeText(mainActivity.applicationContext, error, Toast.LENGTH_LONG).show()
                Unit
            }

            2 -> {
                val songs = p1 as List<*>
                (target as (Any?) -> Any?).invoke(songs)
                Unit
            }

            3 -> {
                val bytes = p1 as ByteArray
                val player = target as MyPlayer
                val view = player.visualizerView
                // The bytes are handed to the view's UI thread through UiTaskRunnable kind 2; if
                // the player has no visualizer view, the frame is silently dropped.
                view?.post(UiTaskRunnable(2, player, bytes))
                Unit
            }

            // This returns a Boolean, not Unit: true when the argument's id equals the
            // target's, so it works as a match predicate.
            4 -> {
                val other = p1 as PlaybackStateBackup
                val thisId = (target as PlaybackStateBackup).id
                other.id == thisId
            }

            5 -> {
                // Numbers are read through Number and toInt, so an integer or a floating value
                // both work. For example, data {"remainingBalance": 42.0} gives remaining 42, and
                // bonus falls back to 10 because the key is absent.
                val resultData = (p1 as HttpsCallableResult).data as? Map<*, *>
                val remaining = (resultData?.get("remainingBalance") as? Number)?.toInt()
                val bonus = (resultData?.get("bonusChats") as? Number)?.toInt() ?: 10
                (target as ReferralApplyCallback).invoke(remaining, bonus)
                Unit
            }

            6 -> {
                // The argument's value is not used, but the cast still requires it to be a String.
                p1 as String
                val textView = target as TextView
                textView.setText(R.string.referral_code_load_failed)
                Unit
            }

            else -> {
                val inputName = p1 as String
                val receiverActivity = target as ShareReceiverActivity
                Toast.makeText(receiverActivity, receiverActivity.getString(R.string.saved, inputName), Toast.LENGTH_LONG).show()
                // The activity finishes right after the toast, so this branch ends the share flow.
                receiverActivity.finish()
                Unit
            }
        }
    }
}
