/*
 * Gson type token that keeps the generic List<PlaybackStateBackup> type for deserialization.
 */
package vn.ixlavel.myassistant

import com.google.gson.reflect.TypeToken

class PlaybackStateListType: TypeToken<List<PlaybackStateBackup>>()
