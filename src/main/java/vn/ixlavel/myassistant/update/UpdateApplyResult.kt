/*
 * The three possible outcomes of applying an update: downloaded, started or failed.
 */
package vn.ixlavel.myassistant.update

sealed class UpdateApplyResult {
    data object Downloaded : UpdateApplyResult()
    data object Started : UpdateApplyResult()
    data object Failed : UpdateApplyResult()
}
