/*
 * Singleton that gives callers one shared Gson instance to reuse.
 */
package vn.ixlavel.myassistant

import com.google.gson.Gson

object PlaybackStateManager {
    val gson = Gson()
}
