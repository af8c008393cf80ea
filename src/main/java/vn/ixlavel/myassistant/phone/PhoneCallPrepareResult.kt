package vn.ixlavel.myassistant.phone

/**
 * Ready carries a resolved target. Error carries a message for the user.
 */
internal sealed class PhoneCallPrepareResult {
    data class Ready(val target: ResolvedCallTarget) : PhoneCallPrepareResult()
    data class Error(val message: String) : PhoneCallPrepareResult()
    /** Several contacts match the spoken name: the user picks one. */
    data class Choose(val targets: List<ResolvedCallTarget>) : PhoneCallPrepareResult()
}
