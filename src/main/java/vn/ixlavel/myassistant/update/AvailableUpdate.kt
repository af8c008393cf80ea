/*
 * Holds an offered update's remote version code and optional message.
 */
package vn.ixlavel.myassistant.update

data class AvailableUpdate(
    val remoteVersionCode: Long,
    val message: String?
)
