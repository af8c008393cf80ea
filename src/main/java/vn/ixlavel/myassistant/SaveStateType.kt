/*
 * Gson type token that keeps the generic MutableList<PlaybackStateBackup> type for
 * deserialization.
 */
package vn.ixlavel.myassistant

import com.google.gson.reflect.TypeToken

class SaveStateType: TypeToken<MutableList<PlaybackStateBackup>>()
