/*
 * Pairs a map app's package name with the name shown to users.
 */
package vn.ixlavel.myassistant

data class MapAppInfo(
    val packageName: String,
    val displayName: String
)
