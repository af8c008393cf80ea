package vn.ixlavel.myassistant

/** Quota chat: balance -1 = Premium (không giới hạn). */
data class ChatQuotaInfo(
    val balance: Int,
    val isPremium: Boolean,
    val hasPurchased: Boolean,
)
