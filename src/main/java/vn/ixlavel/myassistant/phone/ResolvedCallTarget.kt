/*
 * A number to dial with an optional contact name, carried by PhoneCallPrepareResult.
 */
package vn.ixlavel.myassistant.phone

data class ResolvedCallTarget(
    val phoneNumber: String,
    val contactName: String?
)
