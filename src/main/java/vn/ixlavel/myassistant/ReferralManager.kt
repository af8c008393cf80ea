/*
 * Holds the default FirebaseFunctions instance, fetched when a ReferralManager is constructed.
 */
package vn.ixlavel.myassistant

import com.google.firebase.functions.FirebaseFunctions

class ReferralManager {
    val functions = FirebaseFunctions.getInstance()
}
