/*
 * Result callback taking a string: kind 0 ignores it and reloads the chat quota. Any other kind
 * shows the string as a long toast, except UNAUTHENTICATED, which shows a login message and opens
 * settings.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.content.Intent
import android.widget.Toast
import kotlin.jvm.functions.Function1

class ChatResultHandler(val context: Context, val kind: Int) : Function1<String, Any?> {
    override fun invoke(p1: String): Any? {
        return when(kind){
            0-> {
                ChatQuotaHelper.loadQuota(context)
                Unit
            }
            else -> {
                if (p1 == "UNAUTHENTICATED") {
                    Toast.makeText(context, R.string.chat_topup_login_required, Toast.LENGTH_LONG).show()
                    val intent = Intent(context, SettingsActivity::class.java)
                    // NEW_TASK is needed because context may not be an Activity, such as a service
                    // or application context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } else {
                    Toast.makeText(context, p1, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
