/*
 * Two unrelated callbacks, chosen by constructor. The one-string form (kind 0) takes a Firestore
 * quota snapshot: a missing document publishes null, and premium or purchasing users are published
 * at once. Anyone else first triggers a query for one PAID order by e-mail, and the success and
 * failure listeners publish the result. The form taking a MusicCollector (kind 1) ignores the
 * collector and turns a regex match into input, cased like the match.
 */
package vn.ixlavel.myassistant

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale
import kotlin.jvm.functions.Function1

class ChatQuotaCheck : Function1<Any?, Any?> {
    val kind: Int
    val input: String

    override fun invoke(p1: Any?): Any? {
        when (this.kind) {
            0 -> {
                // Reads the user's quota document; input holds the account e-mail.
                val snapshot: DocumentSnapshot = p1 as DocumentSnapshot
                if (!snapshot.exists()) {
                    ChatQuotaHelper.publishQuota(null)
                } else {
                    // An absent chat_balance becomes 0; the flags count only when stored as true,
                    // so an absent or null value reads as false.
                    val chatBalance: Int = snapshot.getLong("chat_balance")?.toInt() ?: 0
                    val premium: Boolean = snapshot.getBoolean("is_premium") == true
                    val purchased: Boolean = snapshot.getBoolean("has_purchased_chats") == true
                    if (!premium && !purchased) {
                        FirebaseFirestore.getInstance().collection("orders")
                            .whereEqualTo("email", this.input).whereEqualTo("status", "PAID").limit(1L).get()
                            .addOnSuccessListener(MultiCallbackListener(QuotaUpdateCallback(chatBalance, premium), 8))
                            .addOnFailureListener(QuotaFailureListener(chatBalance, premium))
                    } else {
                        ChatQuotaHelper.publishQuota(ChatQuotaInfo(chatBalance, premium, purchased))
                    }
                }
                return Unit
            }
            else -> {
                // Replacement text that follows the case of the matched word.
                val result: MatchResult = p1 as MatchResult
                val groupValue: String = result.value
                val locale: Locale = Locale.getDefault()
                val strReplace: String
                // Examples with input "world": match "HELLO" gives "WORLD", "Hello" gives "World"
                // and "hello" gives "world"; a digit-only match equals its own uppercase, so it
                // also gives "WORLD".
                if (groupValue == groupValue.uppercase(locale)) {
                    strReplace = this.input.uppercase(locale)
                } else if (groupValue.firstOrNull()?.isUpperCase() == true) {
                    strReplace = this.input.replaceFirstChar { it.titlecase(locale) }
                } else {
                    strReplace = this.input.lowercase(locale)
                }
                return strReplace
            }
        }
    }

    constructor(input: String) {
        this.kind = 0
        this.input = input
    }

    constructor(collector: MusicCollector, input: String) {
        this.kind = 1
        this.input = input
    }
}
