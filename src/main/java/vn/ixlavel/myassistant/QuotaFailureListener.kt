/*
 * On query failure, still publishes the quota with the given balance and premium flag, treating
 * purchased as false.
 */
package vn.ixlavel.myassistant

import com.google.android.gms.tasks.OnFailureListener

class QuotaFailureListener(val chatBalance: Int, val premium: Boolean) : OnFailureListener {
    override fun onFailure(p0: Exception) {
        ChatQuotaHelper.publishQuota(ChatQuotaInfo(chatBalance, premium, false))
    }
}
