/*
 * Logs each AI response under the MainActivity tag, with its online flag, its balance (which may
 * be null) and its text.
 */
package vn.ixlavel.myassistant

import kotlin.jvm.functions.Function3

class AiResponseLogger : Function3<String, Boolean, Int?, Unit> {
    override fun invoke(text: String, online: Boolean, balance: Int?) { Logger.logMessage("MainActivity", "AI response | online=${online} | balance=${balance} | text=${text}") }
}
