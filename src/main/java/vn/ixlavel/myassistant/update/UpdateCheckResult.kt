/*
 * The outcome of an update check, where only Available carries the offered update's details.
 */
package vn.ixlavel.myassistant.update

sealed class UpdateCheckResult {
    data object UpToDate : UpdateCheckResult()
    data class Available(val update: AvailableUpdate) : UpdateCheckResult()
    data object Failed : UpdateCheckResult()
    data object Busy : UpdateCheckResult()
}
