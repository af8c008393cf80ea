/*
 * Completes a quota refresh from a Firestore query. It builds a ChatQuotaInfo from the stored
 * remaining count and premium flag plus a purchase flag taken from the snapshot, then publishes it
 * through ChatQuotaHelper.
 */
package vn.ixlavel.myassistant;

import com.google.firebase.firestore.QuerySnapshot;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class QuotaUpdateCallback implements Function1 {
    public final int remaining;
    public final boolean wasPremium;

    public QuotaUpdateCallback(int remaining, boolean wasPremium) {
        this.remaining = remaining;
        this.wasPremium = wasPremium;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        QuerySnapshot querySnapshot = (QuerySnapshot) obj;
        Pair cachedQuota = ChatQuotaHelper.cachedQuota;
        // One or more matching documents count as a purchase; their contents are not read.
        boolean hasPurchased = !querySnapshot.isEmpty();
        ChatQuotaInfo chatQuotaInfo = new ChatQuotaInfo(this.remaining, this.wasPremium, hasPurchased);
        ChatQuotaHelper.publishQuota(chatQuotaInfo);
        return Unit.INSTANCE;
    }
}
